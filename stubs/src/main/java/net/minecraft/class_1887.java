// Stand-in for Minecraft 1.21.11's class_1887 (enchantment/Enchantment): plain, called members only.
package net.minecraft;

public record class_1887(class_2561 comp_2686, int maxLevel) { // description
    /**
     * No grey or curse-red colour is put on the name here, unlike Minecraft.
     */
    public static class_2561 method_8179(class_6880<class_1887> enchantment, int level) { // getName
        class_5250 name = enchantment.comp_349().comp_2686().method_27661();
        if (level != 1 || enchantment.comp_349().maxLevel() != 1)
            name.method_27693(" ").method_10852(class_2561.method_43471("enchantment.level." + level));
        return name;
    }
}
