// Stand-in for Minecraft 1.21.11's class_746 (client/network/ClientPlayerEntity): plain, called members only.
package net.minecraft;

public class class_746 extends class_742 {
    public class_744 field_3913; // input
    public class_634 field_3944; // networkHandler
    public boolean method_7290(boolean p0) { return false; } // dropSelectedItem
}
