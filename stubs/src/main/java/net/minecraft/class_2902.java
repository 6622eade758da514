// Stand-in for Minecraft 1.21.11's class_2902 (world/Heightmap): plain, called members only.
package net.minecraft;

public class class_2902 {
    public static enum class_2903 implements class_3542 { // Type
        field_13202("WORLD_SURFACE"), // WORLD_SURFACE
        field_13197("MOTION_BLOCKING"); // MOTION_BLOCKING

        private final String id;

        class_2903(String id) { this.id = id; }

        @Override public String method_15434() { return id; } // asString
    }
}
