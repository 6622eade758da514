// Stand-in for Minecraft 1.21.11's class_5955 (block/Oxidizable): plain, called members only.
package net.minecraft;

public interface class_5955 {
    enum class_5811 implements class_3542 { // OxidationLevel
        field_28704("unaffected"), // UNAFFECTED
        field_28705("exposed"), // EXPOSED
        field_28706("weathered"), // WEATHERED
        field_28707("oxidized"); // OXIDIZED

        private final String name;
        class_5811(String name) { this.name = name; }
        @Override public String method_15434() { return name; }
    }
}
