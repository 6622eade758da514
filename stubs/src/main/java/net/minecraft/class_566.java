// Stand-in for Minecraft 1.21.11's class_566 (client/render/entity/model/EndermanEntityModel): plain, called members only.
package net.minecraft;

public class class_566 extends class_572 {
}
