// Stand-in for Minecraft 1.21.11's class_490 (client/gui/screen/ingame/InventoryScreen): plain, called members only.
package net.minecraft;

public class class_490 extends class_10260 {
}
