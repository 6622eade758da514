// Stand-in for Minecraft 1.21.11's class_1304 (entity/EquipmentSlot): plain, called members only.
package net.minecraft;

/**
 * Minecraft also has body and saddle slots, which this stub lacks.
 */
public enum class_1304 implements class_3542 {
    field_6173("mainhand"), // MAINHAND
    field_6171("offhand"), // OFFHAND
    field_6166("feet"), // FEET
    field_6172("legs"), // LEGS
    field_6174("chest"), // CHEST
    field_6169("head"); // HEAD

    private final String id;

    class_1304(String id) { this.id = id; }

    @Override public String method_15434() { return id; } // asString
}
