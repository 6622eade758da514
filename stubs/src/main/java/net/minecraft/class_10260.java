// Stand-in for Minecraft 1.21.11's class_10260 (client/gui/screen/ingame/RecipeBookScreen): plain, called members only.
package net.minecraft;

public abstract class class_10260 extends class_465 {
}
