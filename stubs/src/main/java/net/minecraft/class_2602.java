// Stand-in for Minecraft 1.21.11's class_2602 (network/listener/ClientPlayPacketListener): plain, called members only.
package net.minecraft;

public interface class_2602 {
    default void method_11109(class_2653 p0) { } // onScreenHandlerSlotUpdate
    default void method_11145(class_2641 p0) { } // onCommandTree
    default void method_11153(class_2649 p0) { } // onInventory
    default void method_61188(class_9835 p0) { } // onSetPlayerInventory
}
