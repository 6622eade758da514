// Stand-in for Minecraft 1.21.11's class_498 (client/gui/screen/ingame/SignEditScreen): plain, called members only.
package net.minecraft;

public class class_498 extends class_7743 {
}
