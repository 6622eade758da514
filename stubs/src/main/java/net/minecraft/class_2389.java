// Stand-in for Minecraft 1.21.11's class_2389 (block/PaneBlock): plain, called members only.
package net.minecraft;

public class class_2389 extends class_2310 {
    public class_2389(class_4970.class_2251 settings) { super(settings); }
}
