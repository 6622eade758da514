// Stand-in for Minecraft 1.21.11's class_2758 (state/property/IntProperty): plain, called members only.
package net.minecraft;

public class class_2758 extends class_2769 {
}
