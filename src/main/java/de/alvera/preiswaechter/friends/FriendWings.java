package de.alvera.preiswaechter.friends;

/**
 * Welche Flügel ein Kind trägt. "Passend" überlässt die Wahl der Art des Kindes.
 */
public enum FriendWings {

    /**
     * The plain label of AUTO is "Keine", so without a pack it reads as no wings.
     */
    AUTO("Passend", "Keine"),
    FEATHER("Federn", "Federn"),
    FAIRY("Fee", "Fee"),
    BAT("Fledermaus", "Fledermaus"),
    DRAGON("Drache", "Drache"),
    BUTTERFLY("Schmetterling", "Schmetterling");

    private final String label;
    private final String plain;

    FriendWings(String label, String plain) {
        this.label = label;
        this.plain = plain;
    }

    /** Bezeichnung im Menü; ohne Paket die schlichte Variante. */
    public String label(boolean pack) { return pack ? label : plain; }

    /** Löst "Passend" für ein Kind mit den Flügeln auf, die zu ihm gehören. */
    public FriendWings on(FriendKind kind) {
        // Only AUTO is resolved through the kind; every explicit choice stays as it is.
        return this == AUTO ? kind.wings() : this;
    }

    public static FriendWings of(String name) {
        // A null name, for a missing field, means AUTO, just like an unknown name.
        if (name == null) return AUTO;
        for (FriendWings wings : values()) {
            if (wings.name().equalsIgnoreCase(name)) return wings;
        }
        return AUTO;
    }
}
