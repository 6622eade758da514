// Stand-in for Minecraft 1.21.11's class_1836 (item/tooltip/TooltipType): plain, called members only.
package net.minecraft;

public interface class_1836 {
    default boolean method_8035() { return false; } // isAdvanced
}
