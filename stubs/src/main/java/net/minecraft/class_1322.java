// Stand-in for Minecraft 1.21.11's class_1322 (entity/attribute/EntityAttributeModifier): plain, called members only.
package net.minecraft;

/**
 * Minecraft's modifier also carries an identifier; this stub keeps only the amount and the
 * operation.
 */
public record class_1322(double comp_2449, class_1322.class_1323 comp_2450) {
    public static enum class_1323 implements class_3542 { // Operation
        field_6328("add_value"), // ADD_VALUE
        ADD_MULTIPLIED_BASE("add_multiplied_base"),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        private final String id;

        class_1323(String id) { this.id = id; }

        @Override public String method_15434() { return id; } // asString
    }
}
