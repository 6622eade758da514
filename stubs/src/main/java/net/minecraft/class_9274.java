// Stand-in for Minecraft 1.21.11's class_9274 (component/type/AttributeModifierSlot): plain, called members only.
package net.minecraft;

public enum class_9274 implements class_3542 {
    field_49216("any"), field_49217("mainhand"), field_49218("offhand"), field_49219("hand"), field_49220("feet"),
    field_49221("legs"), field_49222("chest"), field_49223("head"), field_49224("armor"), field_49225("body"), field_55946("saddle");

    private final String name;
    class_9274(String name) { this.name = name; }
    @Override public String method_15434() { return name; } // asString
}
