package de.alvera.preiswaechter.v1_21_11;

/**
 * One way a weapon is summoned on the arsenal stage. Each implementation is a small stage of its
 * own, timing its sounds with the {@link #passed passed} rule.
 */
interface Summoning {
    float ahead();

    float headroom();

    /** Sets the stage up. */
    void setUp(ArsenalStage stage);

    /** Fires the stage's events whose moment was just crossed. */
    void events(ArsenalStage stage, float sec, float dt);

    void draw(ArsenalStage stage, float dt);

    float[] tool(ArsenalStage stage, float dt);

    /** True when the stage clock moved past {@code key} since the last frame, less than a second ago. */
    static boolean passed(ArsenalStage s, float sec, float key) {
        // Fires once per crossing: no event on the first frame (lastSec negative), nor after a
        // jump of a second or more.
        return s.lastSec >= 0 && sec - s.lastSec < 1f && s.lastSec < key && sec >= key;
    }
}
