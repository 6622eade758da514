// Stand-in for Minecraft 1.21.11's class_3680 (client/render/entity/model/CatEntityModel): plain, called members only.
package net.minecraft;

public class class_3680 extends class_582 {
}
