// Stand-in for Minecraft 1.21.11's class_2746 (state/property/BooleanProperty): plain, called members only.
package net.minecraft;

public class class_2746 extends class_2769 {
}
