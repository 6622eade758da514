// Stand-in for Minecraft 1.21.11's class_2336 (block/EnderChestBlock): plain, called members only.
package net.minecraft;

public class class_2336 extends class_4739 {
    public static final class_2754<class_2350> field_10984 = class_2383.field_11177; // FACING

    public class_2336(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_10984, class_2350.field_11043));
    }
    /**
     * Only FACING here; the game's ender chest states also carry WATERLOGGED.
     */
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_10984); }
}
