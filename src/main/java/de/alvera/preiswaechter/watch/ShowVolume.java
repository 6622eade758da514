package de.alvera.preiswaechter.watch;

/**
 * Der Lautstärkefaktor für Wiedergaben.
 */
public final class ShowVolume {

    private ShowVolume() {
    }

    /**
     * Der Faktor für eine Stellung in Prozent: bis 100 quadratisch, darüber
     * linear.
     */
    public static float gain(int level) {
        // Negative levels are clamped to 0, and there is no upper limit.
        float value = Math.max(0, level) / 100F;
        // Example: 50 gives 0.25, 100 gives 1.0 and 150 gives 1.5, so the curve is continuous at
        // 100.
        return value <= 1 ? value * value : value;
    }

}
