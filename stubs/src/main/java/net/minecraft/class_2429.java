// Stand-in for Minecraft 1.21.11's class_2429 (block/ConnectingBlock): plain, called members only.
package net.minecraft;

public abstract class class_2429 extends class_2248 {
    public static final class_2746 field_11332 = class_2741.field_12489; // NORTH
    public static final class_2746 field_11335 = class_2741.field_12487; // EAST
    public static final class_2746 field_11331 = class_2741.field_12540; // SOUTH
    public static final class_2746 field_11328 = class_2741.field_12527; // WEST
    public static final class_2746 field_11327 = class_2741.field_12519; // UP
    public static final class_2746 field_11330 = class_2741.field_12546; // DOWN

    /**
     * Minecraft's ConnectingBlock also takes a radius and leaves the six faces and their default
     * values to its subclasses; this stub registers the faces itself and sets all six to false.
     */
    protected class_2429(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11332, false).method_11657(field_11335, false).method_11657(field_11331, false)
                .method_11657(field_11328, false).method_11657(field_11327, false).method_11657(field_11330, false));
    }
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11332, field_11335, field_11331, field_11328, field_11327, field_11330);
    }
}
