// Stand-in for Minecraft 1.21.11's class_5541 (block/AmethystBlock): plain, called members only.
package net.minecraft;

public class class_5541 extends class_2248 {
    public class_5541(class_4970.class_2251 settings) { super(settings); }
}
