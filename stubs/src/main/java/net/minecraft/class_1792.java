// Stand-in for Minecraft 1.21.11's class_1792 (item/Item): plain, called members only.
package net.minecraft;

public class class_1792 implements class_1935 {
}
