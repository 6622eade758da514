// Stand-in for Minecraft 1.21.11's class_7920 (?): plain, called members only.
package net.minecraft;

public enum class_7920 implements class_3542 {
    field_41122("slim"), // SLIM
    field_41123("wide"); // WIDE

    private final String name;
    class_7920(String name) { this.name = name; }
    @Override public String method_15434() { return name; }
}
