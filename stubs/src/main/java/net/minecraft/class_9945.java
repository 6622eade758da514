// Stand-in for Minecraft 1.21.11's class_9945 (client/render/entity/model/DonkeyEntityModel): plain, called members only.
package net.minecraft;

public class class_9945 extends class_549<class_10013> {
    public class_9945(class_630 root) { super(root); }
}
