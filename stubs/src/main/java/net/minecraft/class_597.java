// Stand-in for Minecraft 1.21.11's class_597 (client/render/entity/model/QuadrupedEntityModel): plain, called members only.
package net.minecraft;

public class class_597 extends class_583 {
}
