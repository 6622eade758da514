// Stand-in for Minecraft 1.21.11's class_476 (client/gui/screen/ingame/GenericContainerScreen): plain, called members only.
package net.minecraft;

/** The screen of a chest-style container: its rows of slots above the player's inventory. */
public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        field_2779 = 114 + handler.method_17388() * 18;
    }
}
