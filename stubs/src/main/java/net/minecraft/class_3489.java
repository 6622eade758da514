// Stand-in for Minecraft 1.21.11's class_3489 (registry/tag/ItemTags): plain, called members only.
package net.minecraft;

public class class_3489 {
    public static class_6862 field_42612; // ?
    public static class_6862 field_42613; // ?
    public static class_6862 field_42615; // ?
}
