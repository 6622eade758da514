// Stand-in for Minecraft 1.21.11's class_490 (client/gui/screen/ingame/InventoryScreen): plain, called members only.
package net.minecraft;

/** The player's inventory screen. */
public class class_490 extends class_10260<class_1723> {
    public class_490(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43471("container.crafting"));
    }
}
