// Stand-in for Minecraft 1.21.11's class_2472 (block/SeaPickleBlock): plain, called members only.
package net.minecraft;

public class class_2472 extends class_2261 {
    public static final class_2758 field_11472 = class_2741.field_12543; // PICKLES
    public static final class_2746 field_11475 = class_2741.field_12508; // WATERLOGGED

    public class_2472(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11472, 1).method_11657(field_11475, true));
    }
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11472, field_11475); }
}
