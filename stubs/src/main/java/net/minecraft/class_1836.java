// Stand-in for Minecraft 1.21.11's class_1836 (item/tooltip/TooltipType): plain, called members only.
package net.minecraft;

public interface class_1836 {
    class_1836 field_41070 = () -> false; // BASIC
    class_1836 field_41071 = () -> true; // ADVANCED

    boolean method_8035(); // isAdvanced
    default boolean method_47370() { return false; } // isCreative
}
