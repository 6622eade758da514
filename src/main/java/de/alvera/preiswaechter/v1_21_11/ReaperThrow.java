package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;

import net.minecraft.class_1799;

/**
 * The reaper's throw, per client: one in flight at a time (re-casting restarts it).
 */
public final class ReaperThrow {

    private static class_1799 thrown = class_1799.field_8037;
    private static long startedAt;
    private static boolean landed;

    private ReaperThrow() {
    }

    /** Starts a throw of the given stack. */
    public static void begin(class_1799 reaper) {
        // Replaces any throw in flight and restarts its timing and landing sound.
        thrown = reaper;
        startedAt = System.currentTimeMillis();
        landed = false;
        sound("entity/player/attack/sweep1", 1.45f, 0.45f);
    }

    /** Progress of the throw in [0,1) over 560 ms; -1 when nothing is in flight. */
    public static float progress(long now) {
        // An empty stack means nothing is in flight.
        if (thrown.method_7960()) return -1;
        float t = (now - startedAt) / 560.0f;
        // The landing sound plays once per throw, at 80% (448 ms), and only when progress is
        // polled.
        if (!landed && t >= 0.8f) {
            landed = true;
            sound("item/armor/equip_chain3", 0.7f, 0.3f); // the landing
        }
        // The throw clears itself when polled at or past 560 ms, so a caller then sees -1.
        if (t >= 1f) {
            thrown = class_1799.field_8037;
            return -1;
        }
        return t;
    }

    public static class_1799 stack() {
        return thrown;
    }

    /** Plays a sound effect if the addon is loaded. */
    private static void sound(String path, float volume, float pitch) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon != null) addon.sounds().effect(path, volume, pitch);
    }
}
