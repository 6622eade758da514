package de.alvera.preiswaechter.music;

import java.util.Locale;

/**
 * Die Stimmung eines Lieds: bestimmt Himmel, Licht, Teilchen und die Farbe der Liedzeile.
 * Gespeichert wird sie mit ihrem Namen; „AUTO“ heißt, sie kommt von der Musikrichtung.
 */
public enum Mood {

    CHILL("Entspannt", "Pollen am Tag, Glühwürmchen in der Nacht, Nebel und ein sanft grüner Himmel",
            LyricInk.Tint.MINT),
    ROCK("Rock", "Glut und Asche, ein rot glühender Himmel, Scheinwerfer in Rot und Weiß und Feuer auf der Bühne",
            LyricInk.Tint.EMBER),
    ELECTRO("Elektro", "Neonfunken, ein violetter Himmel, Laser und nachts ein Gitter bis zum Horizont",
            LyricInk.Tint.ICE),
    POP("Pop", "Schwebende Lichtkugeln, Glitzerschnüre im Refrain und ein rosa Himmel",
            LyricInk.Tint.ROSE),
    HIPHOP("Hip-Hop", "Goldflitter, ein goldener Himmel und Scheinwerfer in Gold und Lila",
            LyricInk.Tint.GOLD),
    CLASSIC("Klassik", "Sternenstaub, Laternen, die in den Himmel steigen, und ein tiefblauer Himmel",
            LyricInk.Tint.MOON);

    private final String label;
    private final String look;
    private final LyricInk.Tint tint;

    Mood(String label, String look, LyricInk.Tint tint) {
        this.label = label;
        this.look = look;
        this.tint = tint;
    }

    /** Der Name für den Nutzer. */
    public String label() {
        return label;
    }

    /** Wie die Stimmung aussieht, in einem Satz. */
    public String look() {
        return look;
    }

    /** Die Farbe der Liedzeile zu dieser Stimmung. */
    public LyricInk.Tint tint() {
        return tint;
    }

    /** Die Stimmung zum Namen, groß oder klein geschrieben; null für unbekannte Namen und „AUTO“. */
    public static Mood of(String name) {
        if (name == null) return null;
        String wanted = name.strip().toUpperCase(Locale.ROOT);
        for (Mood mood : values())
            if (mood.name().equals(wanted)) return mood;
        return null;
    }
}
