// Stand-in for Minecraft 1.21.11's class_10746 (?): plain, called members only.
package net.minecraft;

public class class_10746 extends class_560 {
    public class_10746(class_630 root) { super(root); }
}
