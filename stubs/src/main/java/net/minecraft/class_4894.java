// Stand-in for Minecraft 1.21.11's class_4894 (client/gui/screen/ingame/ForgingScreen): plain, called members only.
package net.minecraft;

public abstract class class_4894 extends class_465 implements class_1712 {
}
