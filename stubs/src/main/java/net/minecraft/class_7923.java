// Stand-in for Minecraft 1.21.11's class_7923 (registry/Registries): plain, called members only.
package net.minecraft;

public class class_7923 {
    /** Registry keys of the registries below (the game keeps them in RegistryKeys). */
    public static final class_5321<class_2378<class_2248>> BLOCK_KEY = class_5321.method_29180(class_2960.method_60656("block"));
    public static final class_5321<class_2378<class_1792>> ITEM_KEY = class_5321.method_29180(class_2960.method_60656("item"));
    public static final class_5321<class_2378<Object>> FLUID_KEY = class_5321.method_29180(class_2960.method_60656("fluid"));

    /**
     * Blocks and items are put in by the static code of Blocks and Items, which runs before the first read; any other
     * block or item id of the game's namespace gets a plain block (with its item) when it is first asked for.
     */
    public static final class_7922<class_2248> field_41175 = new class_2378.Simple<>(BLOCK_KEY, class_2960.method_60656("air"), class_7923::bootstrap, class_2246::plain); // BLOCK
    public static final class_7922<class_1792> field_41178 = new class_2378.Simple<>(ITEM_KEY, class_2960.method_60656("air"), class_7923::bootstrap, id -> field_41175.method_63535(id).method_8389()); // ITEM

    private static void bootstrap() {
        java.util.Objects.hashCode(class_2246.field_10124);
        java.util.Objects.hashCode(class_1802.field_8162);
    }
}
