// Stand-in for Minecraft 1.21.11's class_1723 (screen/PlayerScreenHandler): plain, called members only.
package net.minecraft;

public class class_1723 {
}
