// Stand-in for Minecraft 1.21.11's class_3486 (registry/tag/FluidTags): plain, called members only.
package net.minecraft;

public class class_3486 {
    public static class_6862 field_15517; // ?
}
