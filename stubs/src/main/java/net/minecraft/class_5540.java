// Stand-in for Minecraft 1.21.11's class_5540 (block/AbstractCandleBlock): plain, called members only.
package net.minecraft;

public abstract class class_5540 extends class_2248 {
    public class_5540(class_4970.class_2251 settings) { super(settings); }
}
