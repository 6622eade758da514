// Stand-in for Minecraft 1.21.11's class_1646 (entity/passive/VillagerEntity): plain, called members only.
package net.minecraft;

public class class_1646 extends class_3988 {
    public class_1646(class_1937 world) { super(world); height = 1.95F; }
}
