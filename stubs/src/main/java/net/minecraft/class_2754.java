// Stand-in for Minecraft 1.21.11's class_2754 (state/property/EnumProperty): plain, called members only.
package net.minecraft;

public class class_2754 extends class_2769 {
}
