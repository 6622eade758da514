// Stand-in for Minecraft 1.21.11's class_7715 (block/WallHangingSignBlock): plain, called members only.
package net.minecraft;

public class class_7715 extends class_2478 {
    public static final class_2754<class_2350> field_40375 = class_2383.field_11177; // FACING

    public class_7715(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_40375, class_2350.field_11043));
    }
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_40375); }
}
