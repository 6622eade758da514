// Stand-in for Minecraft 1.21.11's class_408 (client/gui/screen/ChatScreen): plain, called members only.
package net.minecraft;

public class class_408 extends class_437 {
}
