// Stand-in for Minecraft 1.21.11's class_2760 (block/enums/BlockHalf): plain, called members only.
package net.minecraft;

public enum class_2760 implements class_3542 {
    field_12619("top"), // TOP
    field_12617("bottom"); // BOTTOM

    private final String name;
    class_2760(String name) { this.name = name; }
    @Override public String method_15434() { return name; }
    @Override public String toString() { return name; }
}
