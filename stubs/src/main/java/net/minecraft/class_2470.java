// Stand-in for Minecraft 1.21.11's class_2470 (util/BlockRotation): plain, called members only.
package net.minecraft;

public enum class_2470 implements class_3542 {
    field_11467("none"), // NONE
    field_11463("clockwise_90"), // CLOCKWISE_90
    field_11464("180"), // CLOCKWISE_180
    field_11465("counterclockwise_90"); // COUNTERCLOCKWISE_90

    private final String id;

    class_2470(String id) { this.id = id; }

    public class_2470 method_10501(class_2470 other) { return values()[(ordinal() + other.ordinal()) % 4]; } // rotate
    @Override public String method_15434() { return id; } // asString
}
