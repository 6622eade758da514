// Stand-in for Minecraft 1.21.11's class_3218 (server/world/ServerWorld): plain, called members only.
package net.minecraft;

public class class_3218 extends class_1937 implements class_10245, class_5281 {
}
