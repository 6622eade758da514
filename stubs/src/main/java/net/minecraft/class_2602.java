// Stand-in for Minecraft 1.21.11's class_2602 (network/listener/ClientPlayPacketListener): plain, called members only.
package net.minecraft;

public interface class_2602 {
    void method_11109(class_2653 packet); // onScreenHandlerSlotUpdate
    void method_11145(class_2641 packet); // onCommandTree
    void method_11153(class_2649 packet); // onInventory
    void method_61188(class_9835 packet); // onSetPlayerInventory
}
