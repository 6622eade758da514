// Stand-in for Minecraft 1.21.11's class_11260 (?): plain, called members only.
package net.minecraft;

public class class_11260 extends class_583<class_11262> {
    public class_11260(class_630 root) { super(root); }
}
