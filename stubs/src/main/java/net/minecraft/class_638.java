// Stand-in for Minecraft 1.21.11's class_638 (client/world/ClientWorld): plain, called members only.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_7202 field_37951; // pendingUpdateManager
    public Iterable method_18112() { return null; } // getEntities
    public class_631 method_2935() { return null; } // ?
    public void method_41927(int p0) { } // handlePlayerActionResponse
    public void method_41928(class_2338 p0, class_2680 p1, int p2) { } // handleBlockUpdate
}
