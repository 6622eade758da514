// Stand-in for Minecraft 1.21.11's class_3481 (registry/tag/BlockTags): plain, called members only.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15503 = class_6862.method_40092(class_7923.BLOCK_KEY, class_2960.method_60656("leaves")); // LEAVES

    private class_3481() { }
}
