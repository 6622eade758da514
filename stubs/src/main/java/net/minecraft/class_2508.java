// Stand-in for Minecraft 1.21.11's class_2508 (block/SignBlock): plain, called members only.
package net.minecraft;

public class class_2508 extends class_2478 {
    public static final class_2758 field_11559 = class_2741.field_12532; // ROTATION

    public class_2508(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11559, 0));
    }
    /**
     * Minecraft also adds WATERLOGGED.
     */
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11559); }
}
