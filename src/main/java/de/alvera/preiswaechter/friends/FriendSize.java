package de.alvera.preiswaechter.friends;

/** Wie groß ein Kind mitläuft. */
public enum FriendSize {
    SMALL("Klein", 0.42f),
    MINI("Mini", 0.34f),
    TINY("Winzig", 0.27f);

    private final String label;
    private final float scale;

    FriendSize(String label, float scale) {
        this.label = label;
        this.scale = scale;
    }

    /** Bezeichnung in Einstellungen und Listen. */
    public String label() { return label; }

    /** Skalierungsfaktor. */
    public float scale() { return scale; }

    /** Größe in Prozent, aus dem Maßstab umgerechnet. */
    public int percent() { return Math.round(24f * scale / 32f * 100f); }

    public static FriendSize of(String name) {
        for (FriendSize size : values()) {
            if (size.name().equalsIgnoreCase(name)) return size;
        }
        // Unknown or null names fall back to MINI, so bad relay input still gives a size.
        return MINI;
    }
}
