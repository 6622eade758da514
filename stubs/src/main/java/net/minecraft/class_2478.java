// Stand-in for Minecraft 1.21.11's class_2478 (block/AbstractSignBlock): plain, called members only.
package net.minecraft;

public abstract class class_2478 extends class_2237 {
    /**
     * Minecraft's constructor also takes the wood type; this one takes settings only.
     */
    public class_2478(class_4970.class_2251 settings) { super(settings); }
}
