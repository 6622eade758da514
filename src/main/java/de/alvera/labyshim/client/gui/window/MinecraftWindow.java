package de.alvera.labyshim.client.gui.window;

import de.alvera.labyshim.client.gui.screen.ScreenWrapper;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Stateless bridge to the vanilla window and current screen. Screens are passed in as objects
 * and converted to vanilla screens through {@link ScreenWrapper#toVanilla}.
 */
public final class MinecraftWindow {

    public void displayScreen(Object screen) {
        class_310 mc = class_310.method_1551();
        // Conversion happens on the calling thread; only the actual screen switch is deferred to
        // the client thread.
        class_437 vanilla = ScreenWrapper.toVanilla(screen);
        // Screen changes are queued on the client thread, so the new screen may not be current yet
        // when this returns.
        mc.execute(() -> mc.method_1507(vanilla));
    }

    public ScreenWrapper currentScreen() {
        class_437 screen = class_310.method_1551().field_1755;
        // A fresh wrapper is made per call, so identity comparisons between results do not hold.
        return screen == null ? null : new ScreenWrapper(screen);
    }

    public boolean isScreenOpened() {
        return class_310.method_1551().field_1755 != null;
    }

    public void closeScreen() {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> mc.method_1507(null));
    }

    public int getScaledWidth() {
        return class_310.method_1551().method_22683().method_4486();
    }

    public int getScaledHeight() {
        return class_310.method_1551().method_22683().method_4502();
    }
}
