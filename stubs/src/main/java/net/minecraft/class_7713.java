// Stand-in for Minecraft 1.21.11's class_7713 (block/HangingSignBlock): plain, called members only.
package net.minecraft;

public class class_7713 extends class_2478 {
    public class_7713(class_4970.class_2251 settings) { super(settings); }
}
