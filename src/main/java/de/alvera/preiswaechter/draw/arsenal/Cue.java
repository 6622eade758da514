package de.alvera.preiswaechter.draw.arsenal;

/**
 * Ein zeitgenauer Sound-Ruf einer Druckzeichnung: Zeitpunkt, Sound, Tonhöhe und Lautstärke. Eigene Sounds tragen
 * das Präfix {@link #OWN}; {@link #unless} nennt optional einen eigenen Sound, der mit diesem Ruf zusammenhängt.
 */
public record Cue(float at, String sound, float pitch, float loudness, String unless) {
    /** Namenspraefix fuer die eigenen Sounds. */
    public static final String OWN = "eigen:";

    /** A tone by Minecraft's own sound id. */
    public static Cue at(float at, String sound, float pitch, float loudness) {
        // A null unless means the cue names no related own sound.
        return new Cue(at, sound, pitch, loudness, null);
    }

    /** An own tone, {@link #OWN} prefixed, at normal pitch. */
    public static Cue own(float at, String name, float loudness) {
        // The own name is prefixed here, so callers pass it without OWN.
        return new Cue(at, OWN + name, 1.0f, loudness, null);
    }

    /** A copy of this tone with the named own sound (prefixed with {@link #OWN}) as its {@code unless}. */
    public Cue unless(String name) {
        // This returns a new record and leaves this one unchanged. The name gets the OWN prefix,
        // matching own().
        return new Cue(this.at, this.sound, this.pitch, this.loudness, OWN + name);
    }
}
