// Stand-in for Minecraft 1.21.11's class_4543 (world/biome/source/BiomeAccess): plain, called members only.
package net.minecraft;

public class class_4543 {
    private final long field_20641; // seed

    public class_4543(long seed) { this.field_20641 = seed; }
}
