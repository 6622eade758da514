// Stand-in for Minecraft 1.21.11's class_1306 (util/Arm): plain, called members only.
package net.minecraft;

public enum class_1306 implements class_3542 {
    field_6182("left"), // LEFT
    field_6183("right"); // RIGHT

    private final String id;

    class_1306(String id) { this.id = id; }

    public class_1306 method_5928() { return this == field_6182 ? field_6183 : field_6182; } // getOpposite
    @Override public String method_15434() { return id; } // asString
}
