// Stand-in for Minecraft 1.21.11's class_2261 (block/PlantBlock): plain, called members only.
package net.minecraft;

public abstract class class_2261 extends class_2248 {
    public class_2261(class_4970.class_2251 settings) { super(settings); }
}
