// Stand-in for Minecraft 1.21.11's class_2480 (block/ShulkerBoxBlock): plain, called members only.
package net.minecraft;

public class class_2480 extends class_2237 {
    /**
     * Minecraft's constructor also takes a dye color, which may be null; this one takes settings
     * only.
     */
    public class_2480(class_4970.class_2251 settings) { super(settings); }
}
