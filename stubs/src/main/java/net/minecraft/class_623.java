// Stand-in for Minecraft 1.21.11's class_623 (client/render/entity/model/ZombieEntityModel): plain, called members only.
package net.minecraft;

public class class_623<S extends class_10086> extends class_3968<S> {
    public class_623(class_630 root) { super(root); }
}
