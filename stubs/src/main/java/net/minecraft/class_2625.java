// Stand-in for Minecraft 1.21.11's class_2625 (block/entity/SignBlockEntity): plain, called members only.
package net.minecraft;

public class class_2625 extends class_2586 {
    public class_8242 method_49853() { return null; } // getFrontText
    public class_8242 method_49854() { return null; } // getBackText
}
