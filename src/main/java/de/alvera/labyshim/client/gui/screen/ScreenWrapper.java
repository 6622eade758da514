package de.alvera.labyshim.client.gui.screen;

import de.alvera.labyshim.client.gui.screen.activity.Activity;
import de.alvera.labyshim.client.gui.screen.activity.ActivityScreen;

import net.minecraft.class_437;

/**
 * Schlanker Wrapper um ein vanilla {@link class_437}. Eine {@link Activity} wird fuer
 * vanilla per {@link #toVanilla(Object)} in eine {@link ActivityScreen} eingepackt.
 */
public final class ScreenWrapper {

    private final class_437 vanilla;

    public ScreenWrapper(class_437 vanilla) {
        this.vanilla = vanilla;
    }

    public class_437 vanilla() {
        return this.vanilla;
    }

    /**
     * Wandelt einen Screen in einen vanilla {@link class_437} um —
     * {@link Activity}-Screens werden in eine {@link ActivityScreen} eingepackt, entpackte
     * {@link ScreenWrapper} liefern ihr Basis-Screen, alles andere wird unverändert durchgereicht.
     */
    public static class_437 toVanilla(Object screen) {
        if (screen == null) {
            return null;
        }
        if (screen instanceof Activity activity) {
            // A new ActivityScreen is created on every call, so repeated calls give distinct
            // screens.
            return new ActivityScreen(activity);
        }
        if (screen instanceof ScreenWrapper wrapper) {
            return wrapper.vanilla;
        }
        // Any other non-null type throws ClassCastException.
        return (class_437) screen;
    }

    /** {@code true}, sobald ein {@link Activity} eingepackt wurde ({@link ActivityScreen}). */
    public boolean isActivity() {
        return this.vanilla instanceof ActivityScreen;
    }
}
