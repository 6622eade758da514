// Stand-in for Minecraft 1.21.11's class_1827 (item/VerticallyAttachableBlockItem): plain, called members only.
package net.minecraft;

public class class_1827 extends class_1747 {
}
