// Stand-in for Minecraft 1.21.11's class_1733 (screen/ShulkerBoxScreenHandler): plain, called members only.
package net.minecraft;

public class class_1733 extends class_1703 {
}
