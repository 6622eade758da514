// Stand-in for Minecraft 1.21.11's class_1747 (item/BlockItem): plain, called members only.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) { super(settings); this.block = block; }

    public class_2248 method_7711() { return block; } // getBlock
    @Override public String method_7876() { return block.method_9539(); } // getTranslationKey
}
