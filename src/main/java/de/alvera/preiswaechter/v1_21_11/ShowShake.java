package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.StreamMode;

/** The screen shake from the war and arsenal shows. */
public final class ShowShake {
    private ShowShake() {
    }

    /** The shake, scaled by the configured strength; {@code 0} in stream mode or when switched off. */
    public static float now() {
        // Stream mode wins over every setting.
        if (StreamMode.hides(StreamMode.Keep.ANIMATIONS)) {
            return 0f;
        }
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon != null && !addon.configuration().showShake().get()) {
            return 0f;
        }
        // Without an addon the shake is used at full strength; the setting is a percentage, so 50
        // halves it.
        float strength = addon == null ? 1f
                : addon.configuration().showShakeStrength().get() / 100f;
        return Math.max(WarWorld.shake(), ArsenalWorld.shake()) * strength;
    }
}
