// Stand-in for Minecraft 1.21.11's class_5544 (block/CandleBlock): plain, called members only.
package net.minecraft;

public class class_5544 extends class_5540 {
    public static class_2758 field_27174; // CANDLES
    public static class_2746 field_27175; // LIT
}
