// Stand-in for Minecraft 1.21.11's class_10747 (?): plain, called members only.
package net.minecraft;

public class class_10747 extends class_560 {
    public class_10747(class_630 root) { super(root); }
}
