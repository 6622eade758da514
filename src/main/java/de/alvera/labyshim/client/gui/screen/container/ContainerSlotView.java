package de.alvera.labyshim.client.gui.screen.container;

import de.alvera.labyshim.client.world.item.ItemStack;

import net.minecraft.class_1661;
import net.minecraft.class_1735;

/**
 * Framework-free view of a single slot, see {@link ContainerScreenView}.
 */
public final class ContainerSlotView {

    private final class_1735 slot;

    ContainerSlotView(class_1735 slot) {
        this.slot = slot;
    }

    /**
     * @return {@code true} if this slot belongs to the player's own inventory
     */
    public boolean isPlayerInventory() {
        // Tells the player's own slots apart from the container's slots by the type of the backing
        // inventory.
        return this.slot.field_7871 instanceof class_1661;
    }

    /**
     * @return the item stack currently in this slot
     */
    public ItemStack itemStack() {
        // Wraps the stack present at call time. A later change to the slot is not reflected.
        return ItemStack.of(this.slot.method_7677());
    }
}
