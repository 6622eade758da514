// Stand-in for Minecraft 1.21.11's class_2415 (util/BlockMirror): plain, called members only.
package net.minecraft;

public enum class_2415 implements class_3542 {
    field_11302("none"), // NONE
    field_11300("left_right"), // LEFT_RIGHT
    field_11301("front_back"); // FRONT_BACK

    private final String id;

    class_2415(String id) { this.id = id; }

    @Override public String method_15434() { return id; } // asString
}
