// Stand-in for Minecraft 1.21.11's class_5611 (client/util/math/Vector2f): plain, called members only.
package net.minecraft;

public class class_5611 {
}
