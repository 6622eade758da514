// Stand-in for Minecraft 1.21.11's class_2346 (block/FallingBlock): plain, called members only.
package net.minecraft;

public abstract class class_2346 extends class_2248 {
    public class_2346(class_4970.class_2251 settings) { super(settings); }
}
