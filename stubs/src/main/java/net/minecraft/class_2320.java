// Stand-in for Minecraft 1.21.11's class_2320 (block/TallPlantBlock): plain, called members only.
package net.minecraft;

public class class_2320 extends class_2261 {
    /**
     * No HALF property here, unlike the game's tall plants, whose states carry it.
     */
    public class_2320(class_4970.class_2251 settings) { super(settings); }
}
