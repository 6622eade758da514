/*
 * Defines the five built-in games, each with a display label, an item name used as a button icon
 * and a one-sentence description. `of` resolves typed text to a game, first by constant name and
 * then by German aliases, and returns null for null or unmatched input.
 */
package de.alvera.preiswaechter.games;

import java.util.Locale;

/**
 * Die fünf eingebauten Spiele mit Mimi.
 */
public enum MimiGame {

    DUEL("Schere-Stein-Papier", "shears",
            "Schere, Stein oder Papier: wer zuerst 3 Runden gewinnt"),
    FOUR("Vier in einer Reihe", "red_concrete",
            "Vier Steine in eine Reihe, schräg zählt auch"),
    SOCCER("Mimi-Fußball", "slime_ball",
            "Lauf in den Ball: wer zuerst 3 Tore hat"),
    DANCE("Tanz-Battle", "jukebox",
            "Drück die Pfeile im Takt, wer besser trifft, gewinnt"),
    KART("Mimi-Gokart", "minecart",
            "Drei Runden auf einer deiner Bahnen: wer zuerst im Ziel ist");

    private final String label;
    private final String icon;
    private final String about;

    MimiGame(String label, String icon, String about) {
        this.label = label;
        this.icon = icon;
        this.about = about;
    }

    public String label() {
        return label;
    }

    /** Item-Name als Symbol für die Schaltfläche. */
    public String icon() {
        return icon;
    }

    /** Ein Satz, worum es im Spiel geht. */
    public String about() {
        return about;
    }

    /** Liest einen Namen; neben den Konstanten gelten auch deutsche Kurznamen wie "Duell" oder "Vier". */
    public static MimiGame of(String name) {
        if (name == null) {
            return null;
        }
        // `Locale.ROOT` keeps uppercasing the same on every system, so "duel" always becomes
        // "DUEL" and matches its constant.
        String key = name.toUpperCase(Locale.ROOT);
        for (MimiGame game : values()) {
            if (game.name().equals(key)) {
                return game;
            }
        }
        // Aliases are tried only when no constant name matched, so "vier" yields FOUR and "schach"
        // yields null.
        return switch (key) {
            case "DUELL", "SCHERE", "SSP", "SCHERESTEINPAPIER" -> DUEL;
            case "VIER", "VIERGEWINNT" -> FOUR;
            // Java uppercases ß to SS, so a typed "fußball" reaches this case as "FUSSBALL".
            case "FUSSBALL", "FUßBALL", "BALL" -> SOCCER;
            case "TANZ", "TANZEN" -> DANCE;
            case "GOKART", "RENNEN" -> KART;
            default -> null;
        };
    }
}
