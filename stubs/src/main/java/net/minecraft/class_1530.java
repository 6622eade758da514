// Stand-in for Minecraft 1.21.11's class_1530 (entity/decoration/AbstractDecorationEntity): plain, called members only.
package net.minecraft;

public abstract class class_1530 extends class_9691 {
}
