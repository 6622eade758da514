// Stand-in for Minecraft 1.21.11's class_2381 (block/MushroomBlock): plain, called members only.
package net.minecraft;

public class class_2381 extends class_2248 {
    public static final class_2746 field_11171 = class_2741.field_12489; // NORTH
    public static final class_2746 field_11172 = class_2741.field_12487; // EAST
    public static final class_2746 field_11170 = class_2741.field_12540; // SOUTH
    public static final class_2746 field_11167 = class_2741.field_12527; // WEST
    public static final class_2746 field_11166 = class_2741.field_12519; // UP
    public static final class_2746 field_11169 = class_2741.field_12546; // DOWN

    /**
     * Unlike Minecraft's mushroom block, which makes all six faces true in its default state, this
     * stub's constructor sets no default face values.
     */
    public class_2381(class_4970.class_2251 settings) { super(settings); }
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11166, field_11169, field_11171, field_11172, field_11170, field_11167);
    }
}
