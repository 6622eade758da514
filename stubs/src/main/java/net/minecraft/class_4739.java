// Stand-in for Minecraft 1.21.11's class_4739 (block/AbstractChestBlock): plain, called members only.
package net.minecraft;

public abstract class class_4739 extends class_2237 {
    public class_4739(class_4970.class_2251 settings) { super(settings); }
}
