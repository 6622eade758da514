// Stand-in for Minecraft 1.21.11's class_2400 (particle/SimpleParticleType): plain, called members only.
package net.minecraft;

public class class_2400 implements class_2394 {
    private final class_2960 id;

    public class_2400(class_2960 id) { this.id = id; }

    public class_2960 id() { return id; }
    @Override public String toString() { return id.toString(); }
}
