// Stand-in for Minecraft 1.21.11's class_549 (client/render/entity/model/AbstractHorseEntityModel): plain, called members only.
package net.minecraft;

public abstract class class_549 extends class_583 {
}
