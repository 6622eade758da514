// Stand-in for Minecraft 1.21.11's class_1827 (item/VerticallyAttachableBlockItem): plain, called members only.
package net.minecraft;

public class class_1827 extends class_1747 {
    private final class_2248 wallBlock;

    public class_1827(class_2248 standingBlock, class_2248 wallBlock, class_1792.class_1793 settings) { super(standingBlock, settings); this.wallBlock = wallBlock; }

    public class_2248 wallBlock() { return wallBlock; }
}
