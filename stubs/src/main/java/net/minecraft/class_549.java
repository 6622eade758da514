// Stand-in for Minecraft 1.21.11's class_549 (client/render/entity/model/AbstractHorseEntityModel): plain, called members only.
package net.minecraft;

public class class_549<T extends class_10019> extends class_583<T> {
    public class_549(class_630 root) { super(root); }
}
