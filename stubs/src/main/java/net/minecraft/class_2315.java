// Stand-in for Minecraft 1.21.11's class_2315 (block/DispenserBlock): plain, called members only.
package net.minecraft;

public class class_2315 extends class_2237 {
    public static final class_2754<class_2350> field_10918 = class_2741.field_12525; // FACING
    public static final class_2746 field_10920 = class_2741.field_12497; // TRIGGERED

    public class_2315(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_10918, class_2350.field_11043).method_11657(field_10920, false));
    }
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_10918, field_10920); }
}
