// Stand-in for Minecraft 1.21.11's class_2484 (block/SkullBlock): plain, called members only.
package net.minecraft;

public class class_2484 extends class_2248 {
    /**
     * Minecraft's constructor also takes the skull type; this one takes settings only.
     */
    public class_2484(class_4970.class_2251 settings) { super(settings); }

    public interface class_2485 extends class_3542 { // SkullType
    }
}
