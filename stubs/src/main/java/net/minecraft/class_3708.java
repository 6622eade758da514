// Stand-in for Minecraft 1.21.11's class_3708 (block/BarrelBlock): plain, called members only.
package net.minecraft;

public class class_3708 extends class_2237 {
    public static final class_2754<class_2350> field_16320 = class_2741.field_12525; // FACING

    public class_3708(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_16320, class_2350.field_11043));
    }
    /**
     * Only FACING here; Minecraft's barrel also has the OPEN property.
     */
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_16320); }
}
