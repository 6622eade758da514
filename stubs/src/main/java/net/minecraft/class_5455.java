// Stand-in for Minecraft 1.21.11's class_5455 (registry/DynamicRegistryManager): plain, called members only.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
    class_5455 field_40585 = new class_5455() { }; // EMPTY
}
