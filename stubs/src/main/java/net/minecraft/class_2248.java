// Stand-in for Minecraft 1.21.11's class_2248 (block/Block): plain, called members only.
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    public class_5250 method_9518() { return null; } // getName
    public class_2680 method_9564() { return null; } // getDefaultState
    public class_2689 method_9595() { return null; } // getStateManager
}
