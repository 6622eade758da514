// Stand-in for Minecraft 1.21.11's class_1453 (entity/passive/ParrotEntity): plain, called members only.
package net.minecraft;

public class class_1453 extends class_1296 {
    public class_1453.class_7989 variant = class_7989.RED_BLUE;

    public class_1453(class_1937 world) { super(world); width = 0.5F; height = 0.9F; }

    public static enum class_7989 implements class_3542 { // Variant
        RED_BLUE("red_blue"), BLUE("blue"), GREEN("green"), YELLOW_BLUE("yellow_blue"), GRAY("gray");

        private final String id;

        class_7989(String id) { this.id = id; }

        @Override public String method_15434() { return id; } // asString
    }
}
