package de.alvera.preiswaechter.friends;

import de.alvera.preiswaechter.cosmetics.Cosmetic;

import java.util.List;
import java.util.Locale;

/**
 * The hats a friend may wear. The ear hats are backed by a cosmetic model and
 * may carry one of its colours.
 */
public enum FriendHat {
    /**
     * Labels are shown to users; codes are stored through name(), so renaming a constant makes
     * saved codes fall back to NONE.
     */
    NONE("Keiner", null),
    CROWN("Krone", null),
    TOP_HAT("Zylinder", null),
    PARTY("Partyhut", null),
    WITCH("Hexenhut", null),
    FLOWERS("Blumenkranz", null),
    BOW("Schleife", null),
    SANTA("Zipfelmütze", null),
    HEADPHONES("Kopfhörer", null),
    SUNGLASSES("Sonnenbrille", null),
    BUNNY_EARS("Hasenohren", "hasenohren"),
    FLOPPY_EARS("Schlappohren", "schlappohren"),
    CAT_EARS("Katzenohren", "katzenohren"),
    FOX_EARS("Fuchsohren", "fuchsohren"),
    WOLF_EARS("Wolfsohren", "wolfsohren"),
    DOG_EARS("Hundeohren", "hundeohren"),
    BEAR_EARS("Bärenohren", "baerenohren"),
    MOUSE_EARS("Mausohren", "mausohren"),
    COW_EARS("Kuhohren", "kuhohren"),
    REINDEER_EARS("Rentierohren", "rentierohren"),
    /** Ears like the wearer's own — has no cosmetic model and never takes a colour. */
    MY_EARS("Wie meine Ohren", null);

    /** Separates the hat name from its colour in a stored code. */
    private static final String COLOUR = "__";

    private final String label;
    private final String ears;

    FriendHat(String label, String ears) {
        this.label = label;
        this.ears = ears;
    }

    public String label() {
        return label;
    }

    public boolean ears() {
        // MY_EARS counts as an ear hat even though it has no model.
        return ears != null || this == MY_EARS;
    }

    /** The cosmetic model of the ear hat — {@code null} for hats without one. */
    public Cosmetic cosmetic() {
        // Looks the model up each call with the design id; if the lookup fails, colours() sees
        // null.
        return ears == null ? null : Cosmetic.of(ears);
    }

    /**
     * The colours that may be chosen for these ears: the model's variants
     * without the {@code eigen} variant. Empty for hats without a model.
     */
    public List<Cosmetic.Variant> colours() {
        Cosmetic cosmetic = cosmetic();
        if (cosmetic == null) {
            return List.of();
        }
        return cosmetic.variants().stream()
                .filter(variant -> !"eigen".equals(variant.id()))
                .toList();
    }

    /**
     * Resolves a wanted colour (case-insensitive, trimmed) to a variant id —
     * {@code null} for hats without colours. Unknown or missing words fall
     * back to the first colour.
     */
    public String colour(String wanted) {
        List<Cosmetic.Variant> colours = colours();
        if (colours.isEmpty()) {
            return null;
        }
        for (Cosmetic.Variant variant : colours) {
            // A null wanted becomes the empty string, so it matches no id and falls to the first
            // colour.
            if (variant.id().equalsIgnoreCase(wanted == null ? "" : wanted.trim())) {
                return variant.id();
            }
        }
        return colours.get(0).id();
    }

    /**
     * The code a choice stores: the hat alone when there is no colour or it
     * is the first one, otherwise the hat joined to the upper-case colour.
     */
    public String word(String wanted) {
        String colour = colour(wanted);
        List<Cosmetic.Variant> colours = colours();
        // The first colour is the default and is not written out. of() reads a code without a
        // colour back as the same hat.
        if (colour == null || colour.equals(colours.get(0).id())) {
            return name();
        }
        // Example: a bunny-ears choice of a variant "rosa" is stored as BUNNY_EARS__ROSA.
        return name() + COLOUR + colour.toUpperCase(Locale.ROOT);
    }

    /** The colour part of a code, lower-case — {@code null} if there is none. */
    public static String colourOf(String code) {
        if (code == null) {
            return null;
        }
        int index = code.indexOf(COLOUR);
        // Takes everything after the first separator, so colourOf("BUNNY_EARS__ROSA") gives
        // "rosa".
        return index < 0 ? null : code.substring(index + COLOUR.length()).toLowerCase(Locale.ROOT);
    }

    /** Reads a stored code; unknown or missing codes give {@link #NONE}. */
    public static FriendHat of(String code) {
        if (code != null) {
            int index = code.indexOf(COLOUR);
            // Constant names hold single underscores only, so the first "__" always marks the
            // start of the colour.
            String hat = index < 0 ? code : code.substring(0, index);
            for (FriendHat value : values()) {
                if (value.name().equalsIgnoreCase(hat)) {
                    return value;
                }
            }
        }
        return NONE;
    }
}
