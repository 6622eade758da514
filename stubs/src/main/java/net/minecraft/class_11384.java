// Stand-in for Minecraft 1.21.11's class_11384 (client/gui/render/state/GuiElementRenderState): plain, called members only.
package net.minecraft;

/** Something drawn in the gui: where it is. */
public interface class_11384 {
    class_8030 comp_4274(); // bounds
}
