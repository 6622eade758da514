// Stand-in for Minecraft 1.21.11's class_4543 (world/biome/source/BiomeAccess): plain, called members only.
package net.minecraft;

public class class_4543 {
    public long field_20641; // seed
}
