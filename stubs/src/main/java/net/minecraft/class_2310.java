// Stand-in for Minecraft 1.21.11's class_2310 (block/HorizontalConnectingBlock): plain, called members only.
package net.minecraft;

/**
 * Only the four side properties are defined here, while Minecraft's class also defines a
 * waterlogged one.
 */
public abstract class class_2310 extends class_2248 {
    public static final class_2746 field_10905 = class_2741.field_12489; // NORTH
    public static final class_2746 field_10907 = class_2741.field_12487; // EAST
    public static final class_2746 field_10904 = class_2741.field_12540; // SOUTH
    public static final class_2746 field_10903 = class_2741.field_12527; // WEST

    protected class_2310(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_10905, false).method_11657(field_10907, false)
                .method_11657(field_10904, false).method_11657(field_10903, false));
    }
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_10905, field_10907, field_10904, field_10903);
    }
}
