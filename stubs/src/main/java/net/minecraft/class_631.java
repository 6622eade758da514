// Stand-in for Minecraft 1.21.11's class_631 (client/world/ClientChunkManager): plain, called members only.
package net.minecraft;

public class class_631 extends class_2802 {
    private final class_638 world;

    public class_631(class_638 world) { this.world = world; }

    @Override public class_2818 method_12126(int x, int z, boolean create) { // getWorldChunk
        // Ignores create; Minecraft gives an empty chunk there, not null.
        return world.method_8393(x, z) ? world.method_8497(x, z) : null;
    }
}
