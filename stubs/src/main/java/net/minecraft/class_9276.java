// Stand-in for Minecraft 1.21.11's class_9276 (component/type/BundleContentsComponent): plain, called members only.
package net.minecraft;

public class class_9276 implements class_5632 {
    public Iterable method_57421() { return null; } // iterate
}
