// Stand-in for Minecraft 1.21.11's class_3988 (entity/passive/MerchantEntity): plain, called members only.
package net.minecraft;

public abstract class class_3988 extends class_1296 {
    protected class_3988(class_1937 world) { super(world); }
}
