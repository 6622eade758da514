// Stand-in for Minecraft 1.21.11's class_481 (client/gui/screen/ingame/CreativeInventoryScreen): plain, called members only.
package net.minecraft;

public class class_481 extends class_465 {
}
