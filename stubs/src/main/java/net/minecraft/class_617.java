// Stand-in for Minecraft 1.21.11's class_617 (client/render/entity/model/VexEntityModel): plain, called members only.
package net.minecraft;

public class class_617 extends class_583 implements class_3881 {
}
