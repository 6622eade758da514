// Stand-in for Minecraft 1.21.11's class_5632 (item/tooltip/TooltipData): plain, called members only.
package net.minecraft;

public interface class_5632 {
}
