// Stand-in for Minecraft 1.21.11's class_1707 (screen/GenericContainerScreenHandler): plain, called members only.
package net.minecraft;

public class class_1707 extends class_1703 {
    public int method_17388() { return 0; } // getRows
}
