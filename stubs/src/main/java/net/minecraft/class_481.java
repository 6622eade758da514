// Stand-in for Minecraft 1.21.11's class_481 (client/gui/screen/ingame/CreativeInventoryScreen): plain, called members only.
package net.minecraft;

/** The creative inventory screen, over the player's own slots. */
public class class_481 extends class_465<class_1703> {
    public class_481(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43471("itemGroup.inventory"));
    }
}
