package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_1937;
import net.minecraft.class_310;

/**
 * The sky's time of day and sun direction, read from the client world.
 */
final class SkyClock {

    private SkyClock() {}

    /**
     * How the day is, 0 to 1: high noon, horizon, midnight, horizon, noon
     * again. Returns 0 when there is no world.
     */
    static float timeOfDay() {
        class_1937 level = class_310.method_1551().field_1687;
        if (level == null) return 0f;
        // Subtracting 0.25 puts noon (time 6000) at 0, and the floor keeps the fraction in 0..1
        // for any day count.
        double raw = level.method_8532() / 24000.0 - 0.25;
        double day = raw - Math.floor(raw);
        // Eases the day fraction with a cosine term.
        return (float) ((day * 2.0 + (0.5 - Math.cos(day * Math.PI) / 2.0)) / 3.0);
    }

    /**
     * The sun's direction for the current time of day.
     */
    static float[] sun() {
        double angle = timeOfDay() * Math.PI * 2.0;
        return new float[] {(float) -Math.sin(angle), (float) Math.cos(angle), 0f};
    }

    /**
     * How much of a day it is: 1 at midday, 0 at midnight, from the sun's height.
     */
    static float daylight() {
        // Clamped to 0..1; full light is reached once the sun's height is 0.22, and it is 0 below
        // -0.18.
        return Math.max(0f, Math.min(1f, sun()[1] * 2.5f + 0.45f));
    }
}
