package de.alvera.labyshim.client.gui.screen.container;

import de.alvera.labyshim.client.gui.screen.ScreenWrapper;

import net.minecraft.class_1735;
import net.minecraft.class_465;

/**
 * Read-only view of a vanilla container screen's slot layout.
 */
public final class ContainerScreenView {

    private final class_465<?> screen;

    /**
     * Private: instances come only from of(), which guarantees the wrapped screen is a container
     * screen.
     */
    private ContainerScreenView(class_465<?> screen) {
        this.screen = screen;
    }

    /**
     * Wrap the given screen, or return {@code null} if it is not a vanilla container screen.
     */
    public static ContainerScreenView of(ScreenWrapper screen) {
        // Returns null both for a null wrapper and for any screen that is not a container screen,
        // so callers must check.
        return screen != null && screen.vanilla() instanceof class_465<?> handled
                ? new ContainerScreenView(handled)
                : null;
    }

    /**
     * @return the number of slots in the displayed container
     */
    public int slotCount() {
        // Reads the live slot list on each call, so the count follows the currently displayed
        // container.
        return this.screen.method_17577().field_7761.size();
    }

    /**
     * @return a read-only view of the slot at {@code index}
     */
    public ContainerSlotView slot(int index) {
        // An out-of-range index throws from the list. A new view is created on each call.
        class_1735 slot = this.screen.method_17577().field_7761.get(index);
        return new ContainerSlotView(slot);
    }
}
