// Stand-in for Minecraft 1.21.11's class_3481 (registry/tag/BlockTags): plain, called members only.
package net.minecraft;

public class class_3481 {
    public static class_6862 field_15503; // ?
}
