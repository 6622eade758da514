// Stand-in for Minecraft 1.21.11's class_2404 (block/FluidBlock): plain, called members only.
package net.minecraft;

public class class_2404 extends class_2248 {
    /**
     * Minecraft's constructor also takes the fluid; this one takes settings only.
     */
    public class_2404(class_4970.class_2251 settings) { super(settings); }
}
