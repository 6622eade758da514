package de.alvera.labyshim.event.client.gui.screen;

import de.alvera.labyshim.client.gui.screen.ScreenWrapper;
import de.alvera.labyshim.event.Event;

import net.minecraft.class_437;

/**
 * Fired when a screen is displayed. Carries a fresh wrapper around the supplied screen;
 * {@code null} = no screen.
 */
public final class ScreenDisplayEvent implements Event {

    private final ScreenWrapper screen;

    public ScreenDisplayEvent(final class_437 vanillaScreen) {
        // A null screen stays null instead of being wrapped, so listeners must check for null.
        this.screen = vanillaScreen == null ? null : new ScreenWrapper(vanillaScreen);
    }

    /** The screen now being displayed, or {@code null} when none. */
    public ScreenWrapper getScreen() {
        return this.screen;
    }
}
