// Stand-in for Minecraft 1.21.11's class_10260 (client/gui/screen/ingame/RecipeBookScreen): plain, called members only.
package net.minecraft;

/** A container screen with a recipe book. */
public abstract class class_10260<T extends class_1703> extends class_465<T> {
    protected class_10260(T handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }
}
