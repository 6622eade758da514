package de.alvera.preiswaechter.items;

/**
 * Geschwindigkeitsbonus eines Gegenstands.
 *
 * @param amount  Rohbetrag
 * @param percent true, wenn der Betrag ein Anteil ist (1 = 100 %), sonst ein Faktor
 * @param slot    Slot, für den der Bonus gilt
 */
public record SpeedBonus(double amount, boolean percent, String slot) {

    /** Bonus als angezeigter Text, z. B. »+15 %«. */
    public String text() {
        // For a share, 0.15 becomes "+15 %". For a factor, 0.05 / 0.1 * 100 gives "+50 %".
        // Negative values get their "-" from the number itself.
        if (percent) return (amount >= 0 ? "+" : "") + format(amount * 100) + " %";
        // Faktor: 0,1 gilt als 100 %.
        return (amount >= 0 ? "+" : "") + format(amount / 0.1 * 100) + " %";
    }

    /**
     * Rounds to one decimal place and uses a comma as the separator. For example, 12.34 gives
     * "12,3" and 15.0 gives "15".
     */
    private static String format(double value) {
        double rounded = Math.round(value * 10) / 10.0;
        return rounded == Math.rint(rounded)
                ? String.valueOf((long) rounded) : String.valueOf(rounded).replace('.', ',');
    }
}
