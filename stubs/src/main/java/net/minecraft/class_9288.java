// Stand-in for Minecraft 1.21.11's class_9288 (component/type/ContainerComponent): plain, called members only.
package net.minecraft;

public class class_9288 {
    public Iterable method_59714() { return null; } // iterateNonEmpty
}
