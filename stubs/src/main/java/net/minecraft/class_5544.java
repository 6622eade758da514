// Stand-in for Minecraft 1.21.11's class_5544 (block/CandleBlock): plain, called members only.
package net.minecraft;

public class class_5544 extends class_5540 {
    public static final class_2758 field_27174 = class_2741.field_27220; // CANDLES
    public static final class_2746 field_27175 = class_2741.field_12548; // LIT

    public class_5544(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_27174, 1).method_11657(field_27175, false));
    }
    /**
     * This stub omits WATERLOGGED, which the game's candle also registers.
     */
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_27174, field_27175); }
}
