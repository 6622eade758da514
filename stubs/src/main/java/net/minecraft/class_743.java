// Stand-in for Minecraft 1.21.11's class_743 (client/input/KeyboardInput): plain, called members only.
package net.minecraft;

public class class_743 extends class_744 {
}
