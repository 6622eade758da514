// Stand-in for Minecraft 1.21.11's class_9460 (entity/EquipmentHolder): plain, called members only.
package net.minecraft;

public interface class_9460 {
    class_1799 method_6118(class_1304 slot); // getEquippedStack
}
