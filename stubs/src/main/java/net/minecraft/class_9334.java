// Stand-in for Minecraft 1.21.11's class_9334 (component/DataComponentTypes): plain, called members only.
package net.minecraft;

public class class_9334 {
    public static final class_9331<class_9279> field_49628 = type("custom_data"); // CUSTOM_DATA
    public static final class_9331<class_2561> field_49631 = type("custom_name"); // CUSTOM_NAME
    public static final class_9331<class_2561> field_50239 = type("item_name"); // ITEM_NAME
    public static final class_9331<class_2960> field_54199 = type("item_model"); // ITEM_MODEL
    public static final class_9331<class_9290> field_49632 = type("lore"); // LORE
    public static final class_9331<class_9304> field_49633 = type("enchantments"); // ENCHANTMENTS
    public static final class_9331<class_9285> field_49636 = type("attribute_modifiers"); // ATTRIBUTE_MODIFIERS
    public static final class_9331<class_9280> field_49637 = type("custom_model_data"); // CUSTOM_MODEL_DATA
    public static final class_9331<class_9304> field_49643 = type("stored_enchantments"); // STORED_ENCHANTMENTS
    public static final class_9331<class_9209> field_49646 = type("map_id"); // MAP_ID
    public static final class_9331<class_9288> field_49622 = type("container"); // CONTAINER
    public static final class_9331<class_9276> field_49650 = type("bundle_contents"); // BUNDLE_CONTENTS
    /**
     * These are typed Object here; the game's tool, weapon and glider types hold ToolComponent,
     * WeaponComponent and Unit.
     */
    public static final class_9331<Object> field_50077 = type("tool"); // TOOL
    public static final class_9331<Object> field_55878 = type("weapon"); // WEAPON
    public static final class_9331<class_10192> field_54196 = type("equippable"); // EQUIPPABLE
    public static final class_9331<Object> field_54197 = type("glider"); // GLIDER

    /** A component type known by its id, as the item codec reads it. */
    public record Type<T>(class_2960 id) implements class_9331<T> {
        @Override public String toString() { return id.toString(); }
    }

    private static <T> class_9331<T> type(String id) { return new Type<>(class_2960.method_60656(id)); }
}
