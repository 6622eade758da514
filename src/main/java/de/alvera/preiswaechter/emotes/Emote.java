/*
 * Defines the built-in emotes and their categories, and derives the display values used to play
 * and preview them. Each constant stores a category, a label, a hint, the length of one cycle in
 * seconds and a loop flag. The switch-based methods then compute further values from the constant
 * or its prop: whether the posture is low, the middle height, the fade times, whether the player
 * can walk, the attached prop, and the preview time and angle. Category collects its emotes by
 * scanning all constants. of() turns user text into a constant, and favourites() and save()
 * convert a favourites list to a comma-separated line and back.
 */
package de.alvera.preiswaechter.emotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Die eingebauten Emotes, jeweils mit Kategorie, Anzeigename, Hinweis,
 * Länge eines Durchgangs und ob sie in Schleife laufen.
 */
public enum Emote {

    // — Tanzen —
    GRIDDY(Category.DANCE, "Griddy", "Fersen tippen, Arme schwingen, Brille aus Händen", 2.0F, true),
    FLOSS(Category.DANCE, "Floss", "Hüfte hin, Arme her – vorne, hinten", 0.9F, true),
    TWERK(Category.DANCE, "Twerk", "Vorgebeugt, Hände auf den Knien, Po wackelt", 0.44F, true),
    HIP_SWAY(Category.DANCE, "Hüftschwung", "Arme locker, die Hüfte schwingt", 1.2F, true),
    BUNNY(Category.DANCE, "Hasenohren", "Hände als Ohren auf dem Kopf, Hüfte wippt", 0.7F, true),
    MOONWALK(Category.DANCE, "Moonwalk", "Gleitet Schritt für Schritt zurück", 1.2F, true),
    ROBOT(Category.DANCE, "Roboter", "Ruckartig von Pose zu Pose", 3.2F, true),
    CHICKEN(Category.DANCE, "Ententanz", "Schnabel, Flügel, wackeln, klatschen", 4.0F, true),
    WORM(Category.DANCE, "Wurm", "Auf dem Bauch: eine Welle durch den ganzen Körper", 1.5F, true),
    // — Memes —
    SIX_SEVEN(Category.MEME, "6-7", "Beide Hände wiegen ab: so lala", 0.9F, true),
    /**
     * DAB is one of the constants whose loops flag is false. Those run through their length once
     * instead of repeating.
     */
    DAB(Category.MEME, "Dab", "Kopf in die Armbeuge, der andere Arm schräg hoch", 1.9F, false),
    LOSER(Category.MEME, "Verloren", "Das L an der Stirn und seitlich hüpfen", 1.2F, true),
    HYPE(Category.MEME, "Hype", "Springen und die Fäuste in die Luft", 0.8F, true),
    MEWING(Category.MEME, "Mewing", "Finger auf die Lippen, Kinn hoch, kühler Blick", 2.4F, true),
    RIZZ(Category.MEME, "Rizz", "Hand am Kinn, lässig zurückgelehnt", 2.2F, true),
    AURA(Category.MEME, "Aura", "Ganz ruhig wiegen, große Armwellen – Aura farmen", 4.8F, true),
    SELFIE(Category.MEME, "Selfie", "Handy hoch, Pose, Blitz – drei Posen", 3.6F, true),
    // — Tiere & Mobs —
    DOG(Category.ANIMAL, "Hund", "Auf allen Vieren, Schwanz wedelt, Kopf schief", 3.2F, true),
    BEG(Category.ANIMAL, "Männchen", "Sitzen, Pfoten hoch und betteln", 2.4F, true),
    CAT(Category.ANIMAL, "Katze", "Vorne tief, hinten hoch – dann Pfote putzen", 5.0F, true),
    BEAR(Category.ANIMAL, "Bär", "Schwer tapsen – und sich brüllend aufrichten", 2.2F, true),
    CRAB(Category.ANIMAL, "Krabbengang", "Bauch nach oben, seitlich hin und her", 2.0F, true),
    FROG(Category.ANIMAL, "Frosch", "Tief hocken, Beine breit – und hüpfen", 1.8F, true),
    SEAL(Category.ANIMAL, "Robbe", "Auf dem Bauch, Oberkörper hoch, Flossen klatschen", 2.0F, true),
    // — Chillen —
    IN_LOVE(Category.CHILL, "Verliebt", "Auf dem Bauch, Kinn auf den Händen, Beine wippen", 1.8F, true),
    HEART(Category.CHILL, "Herzhände", "Die Arme zum Herz vor dem Kinn, sanft wiegen", 2.0F, true),
    SLEEP(Category.CHILL, "Schlafen", "Eingerollt auf der Seite, ruhig atmen", 3.2F, true),
    STARGAZE(Category.CHILL, "Sterne gucken", "Auf dem Rücken, Hände hinter dem Kopf", 4.0F, true),
    FAINT(Category.CHILL, "Ohnmacht", "Hand an die Stirn, taumeln – und umkippen", 3.0F, true),
    // — Sport & Magie —
    PUSH_UPS(Category.SPORT, "Liegestütze", "Runter und hoch, immer weiter", 1.6F, true),
    PLANK(Category.SPORT, "Planking", "Brett halten – und zittern", 2.0F, true),
    HEADSTAND(Category.SPORT, "Kopfstand", "Auf dem Kopf, die Beine wackeln", 2.4F, true),
    TIME_STOP(Category.SPORT, "Zeitstopp", "Hand hoch – die Zeit steht still", 3.4F, false),
    LEVITATE(Category.SPORT, "Schweben", "Abheben, Arme auf, langsam drehen", 3.0F, true),

    // — Gesten —
    WAVE(Category.GESTURE, "Winken", "Hand hoch und freundlich winken", 2.4F, false),
    CLAP(Category.GESTURE, "Klatschen", "Applaus, mit Wippen", 1.0F, true),
    BOW(Category.GESTURE, "Verbeugen", "Hand auf den Bauch, tiefe Verbeugung", 2.8F, false),
    SALUTE(Category.GESTURE, "Salutieren", "Hacken zusammen, Hand an die Stirn", 2.4F, false),
    FACEPALM(Category.GESTURE, "Facepalm", "Hand vors Gesicht, Kopf schütteln", 2.8F, false),
    SHRUG(Category.GESTURE, "Achselzucken", "Schultern hoch, Hände auf – keine Ahnung", 1.8F, false),
    CHEER(Category.GESTURE, "Jubeln", "Arme hoch, hüpfen, feiern", 1.2F, true),
    CRY(Category.GESTURE, "Weinen", "Hände vor die Augen, schluchzen, Tränen", 2.4F, true),
    STOMP(Category.GESTURE, "Wütend stampfen", "Fäuste, stampfen, Dampf ablassen", 1.2F, true),

    // — Nachtrag: Chillen, Memes, Tiere —
    YAWN(Category.CHILL, "Gähnen", "Strecken, gähnen, Arme runter", 3.6F, false),
    COFFEE(Category.CHILL, "Kaffee trinken", "Tasse in der Hand, ab und zu ein Schluck", 4.0F, true),
    POPCORN(Category.CHILL, "Popcorn", "Eimer im Arm, eins nach dem anderen", 2.4F, true),
    SNOW_ANGEL(Category.CHILL, "Schneeengel", "Auf dem Rücken, Arme und Beine fächern", 2.2F, true),
    AIR_GUITAR(Category.MEME, "Luftgitarre", "Breitbeinig, schrammeln, Kopf nicken", 1.6F, true),
    ZOMBIE(Category.ANIMAL, "Zombie", "Arme vor, Kopf schief, schlurfen", 2.4F, true),

    // — Sport & Magie (Nachtrag) —
    BACKFLIP(Category.SPORT, "Rückwärtssalto", "In die Knie, Absprung, Salto, Landung", 1.5F, false),
    CARTWHEEL(Category.SPORT, "Rad schlagen", "Ein Rad hin und eins zurück", 3.0F, false),

    // — Sitzen —
    GAMER_CHAIR(Category.SIT, "Gamerstuhl", "Zocken im Gamerstuhl, dreht sich leicht", 8.0F, true),
    BEAN_BAG(Category.SIT, "Sitzsack", "Tief eingesunken, Hände hinter dem Kopf", 5.0F, true),
    THRONE(Category.SIT, "Thron", "Auf dem Thron, das Kinn auf der Faust", 6.0F, true),
    DECK_CHAIR(Category.SIT, "Liegestuhl", "Zurückgelehnt, Hände hinterm Kopf, Sonnenschirm", 6.0F, true),
    CAMPFIRE(Category.SIT, "Lagerfeuer", "Auf dem Klotz, Hände am Feuer wärmen", 5.0F, true),
    FLOOR_SIT(Category.SIT, "Bodensitz", "Auf dem Boden, zurückgelehnt auf die Hände", 5.0F, true),

    // — Unterwegs (mit Fahrzeug, man kann dabei laufen) —
    BROOM(Category.RIDE, "Besenflug", "Auf dem Hexenbesen schweben – du kannst laufen", 3.0F, true),
    MAGIC_CARPET(Category.RIDE, "Teppichflug", "Im Schneidersitz auf dem fliegenden Teppich – laufen geht", 3.0F, true),
    HOBBY_HORSE(Category.RIDE, "Steckenpferd", "Auf dem Steckenpferd galoppieren – lauf los", 1.0F, true),
    HOVERBOARD(Category.RIDE, "Hoverboard", "Seitlich auf dem schwebenden Brett – du kannst laufen", 3.0F, true),
    JETPACK(Category.RIDE, "Jetpack", "Mit dem Raketenrucksack schweben – du kannst laufen", 3.0F, true),
    CLOUD(Category.RIDE, "Wolkenritt", "Auf der Wolke sitzen, die Beine baumeln – laufen geht", 3.4F, true),

    /**
     * The order of the constants above is the order of values(). That order decides the list order
     * in Category.emotes() and which constant of() tries first.
     */
    ;

    /**
     * Standard-Favoriten, wenn keine gespeichert sind.
     */
    public static final List<Emote> DEFAULT_FAVOURITES = List.of(
            GRIDDY, SIX_SEVEN, DOG, IN_LOVE, AURA, HEART, FLOSS, TWERK);

    /**
     * Höchstzahl an Favoriten.
     */
    public static final int MAX_FAVOURITES = 9;

    /** Kategorien mit ihrem Anzeigenamen. */
    public enum Category {
        /**
         * Categories are declared in a different order from their first appearance among the
         * emotes; for example, GESTURE comes before ANIMAL here.
         */
        DANCE("Tanzen"),
        MEME("Memes"),
        GESTURE("Gesten"),
        ANIMAL("Tiere & Mobs"),
        CHILL("Chillen"),
        SIT("Sitzen"),
        RIDE("Unterwegs"),
        SPORT("Sport & Magie");

        private final String label;

        Category(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** Alle Emotes dieser Kategorie, in Definitionsreihenfolge. */
        public List<Emote> emotes() {
            // Builds a new list on each call by scanning every emote, so later constants land at
            // the end of their group. For example, CHILL yields IN_LOVE, HEART, SLEEP, STARGAZE,
            // FAINT, then YAWN, COFFEE, POPCORN, SNOW_ANGEL.
            List<Emote> result = new ArrayList<>();
            for (Emote emote : Emote.values()) {
                // Enum constants are singletons, so comparing by identity is enough.
                if (emote.category == this) {
                    result.add(emote);
                }
            }
            return result;
        }
    }

    private final Category category;
    private final String label;
    private final String hint;
    /**
     * Seconds per cycle. Every preview time in pictureTime() is below this value, for example
     * GRIDDY 1.5 against 2.0.
     */
    private final float length;
    private final boolean loops;

    Emote(Category category, String label, String hint,
          float length, boolean loops) {
        this.category = category;
        this.label = label;
        this.hint = hint;
        this.length = length;
        this.loops = loops;
    }

    public Category category() {
        return category;
    }

    public String label() {
        return label;
    }

    public String hint() {
        return hint;
    }

    /** Dauer eines Durchgangs, in Sekunden. */
    public float length() {
        return length;
    }

    /** Ob die Bewegung in Schleife läuft. */
    public boolean loops() {
        return loops;
    }

    /**
     * Ob sich die Bewegung tief am Boden abspielt (Hocken, Liegen, Sitzen).
     */
    public boolean low() {
        // The true cases are the crouching, lying and sitting emotes. HEADSTAND, BACKFLIP and the
        // RIDE emotes are not among them. middle() and view() fall back on this flag for emotes
        // they do not list themselves.
        return switch (this) {
            case WORM, DOG, BEG, CAT, BEAR, CRAB, FROG, SEAL,
                    IN_LOVE, SLEEP, STARGAZE, FAINT,
                    PUSH_UPS, PLANK, SNOW_ANGEL,
                    GAMER_CHAIR, BEAN_BAG, THRONE, DECK_CHAIR, CAMPFIRE, FLOOR_SIT -> true;
            default -> false;
        };
    }

    /**
     * Mittelhöhe der Darstellung je nach Prop bzw. tiefer Haltung;
     * -1, wenn kein eigener Wert gilt.
     */
    public float middle() {
        // Switches on prop(), not on the emote itself, so only the seat and flight props get fixed
        // heights. An emote without one of those props uses 0.55 if it is low and -1 otherwise.
        // For example, FLOOR_SIT has no prop but is low, so it gets 0.55. WAVE gets -1, and
        // COFFEE, whose MUG prop is not listed, also gets -1.
        return switch (prop()) {
            case GAMER_CHAIR, THRONE, DECK_CHAIR -> 1.12F;
            case BEAN_BAG, CAMPFIRE -> 0.75F;
            case JETPACK -> 1.5F;
            case CLOUD -> 1.85F;
            default -> low() ? 0.55F : -1F;
        };
    }

    /**
     * Einblendzeit in ms; Sitz-Emotes blenden länger ein.
     */
    public long fadeIn() {
        // Only SIT emotes use the longer values, here 850 ms in and 460 ms out in fadeOut(). Every
        // other category uses 260 and 300.
        return category == Category.SIT ? 850 : 260;
    }

    /** Ausblendzeit in ms, wie bei {@link #fadeIn()}. */
    public long fadeOut() {
        return category == Category.SIT ? 460 : 300;
    }

    /** Ob man während des Emotes laufen kann (Unterwegs-Emotes). */
    public boolean moves() {
        // True only for the six RIDE emotes, each of which also has its own vehicle prop in
        // prop().
        return category == Category.RIDE;
    }

    /** Welches Prop an den Spieler gehängt wird. */
    public enum Prop {
        NONE, BROOM, CARPET, HORSE, GAMER_CHAIR, BEAN_BAG, THRONE, DECK_CHAIR,
        CAMPFIRE, MUG, POPCORN, HOVERBOARD, JETPACK, CLOUD
    }

    public Prop prop() {
        // Thirteen emotes map one-to-one onto the thirteen props other than NONE. Every other
        // emote returns NONE.
        return switch (this) {
            case COFFEE -> Prop.MUG;
            case POPCORN -> Prop.POPCORN;
            case GAMER_CHAIR -> Prop.GAMER_CHAIR;
            case BEAN_BAG -> Prop.BEAN_BAG;
            case THRONE -> Prop.THRONE;
            case DECK_CHAIR -> Prop.DECK_CHAIR;
            case CAMPFIRE -> Prop.CAMPFIRE;
            case BROOM -> Prop.BROOM;
            case MAGIC_CARPET -> Prop.CARPET;
            case HOBBY_HORSE -> Prop.HORSE;
            case HOVERBOARD -> Prop.HOVERBOARD;
            case JETPACK -> Prop.JETPACK;
            case CLOUD -> Prop.CLOUD;
            default -> Prop.NONE;
        };
    }

    /** Zeitpunkt (in Sekunden) für das Vorschaubild. */
    public float pictureTime() {
        // There is no default branch, so the switch must list every constant. A new emote without
        // a case here will not compile. Each value lies inside the emote's cycle, for example
        // TWERK 0.43 within 0.44 and FAINT 2.4 within 3.0.
        return switch (this) {
            case GRIDDY -> 1.5F;
            case FLOSS -> 0.875F;
            case TWERK -> 0.43F;
            case HIP_SWAY -> 0.3F;
            case BUNNY -> 0.62F;
            case MOONWALK -> 0.3F;
            case ROBOT -> 0.95F;
            case CHICKEN -> 1.48F;
            case WORM -> 0.3F;
            case SIX_SEVEN -> 0.23F;
            case DAB -> 1F;
            case LOSER -> 0.25F;
            case HYPE -> 0.3F;
            case MEWING -> 0.6F;
            case RIZZ -> 0.55F;
            case AURA -> 0.3F;
            case SELFIE -> 0.6F;
            case DOG -> 0.95F;
            case BEG -> 0.5F;
            case CAT -> 0.9F;
            case BEAR -> 0.4F;
            case CRAB -> 0.5F;
            case FROG -> 0.5F;
            case SEAL -> 0.3F;
            case IN_LOVE -> 0.35F;
            case HEART -> 0.6F;
            case SLEEP -> 1F;
            case STARGAZE -> 1.2F;
            case FAINT -> 2.4F;
            case PUSH_UPS -> 0.39F;
            case PLANK -> 0.6F;
            case HEADSTAND -> 0.7F;
            case TIME_STOP -> 1.5F;
            case LEVITATE -> 1.6F;
            case WAVE -> 0.9F;
            case CLAP -> 0.25F;
            case BOW -> 1.4F;
            case SALUTE -> 1F;
            case FACEPALM -> 1.2F;
            case SHRUG -> 0.9F;
            case CHEER -> 0.45F;
            case CRY -> 0.6F;
            case STOMP -> 0.35F;
            case YAWN -> 1.3F;
            case COFFEE -> 1.5F;
            case POPCORN -> 0.9F;
            case SNOW_ANGEL -> 0.55F;
            case AIR_GUITAR -> 0.3F;
            case ZOMBIE -> 0.6F;
            case BACKFLIP -> 0.62F;
            case CARTWHEEL -> 0.38F;
            case GAMER_CHAIR -> 1F;
            case BEAN_BAG -> 1F;
            case THRONE -> 1F;
            case DECK_CHAIR -> 1F;
            case CAMPFIRE -> 1F;
            case FLOOR_SIT -> 1F;
            case BROOM -> 0.8F;
            case MAGIC_CARPET -> 0.8F;
            case HOBBY_HORSE -> 0.3F;
            case HOVERBOARD -> 0.6F;
            case JETPACK -> 0.4F;
            case CLOUD -> 0.45F;
        };
    }

    /** Blickwinkel fürs Vorschaubild, in Grad. */
    public float view() {
        // Listed emotes get a fixed angle. The rest fall back to -62 degrees if low and -25
        // otherwise. For example, DOG is not listed but is low, so it gets -62, and WAVE gets -25.
        // WORM, CRAB, PUSH_UPS and PLANK are low, but their explicit -90 applies first.
        return switch (this) {
            case FLOSS, SNOW_ANGEL, CARTWHEEL -> -15F;
            case TWERK -> 150F;
            case MOONWALK, WORM, CRAB, PUSH_UPS, PLANK, BOW, BACKFLIP -> -90F;
            case BROOM, MAGIC_CARPET, HOBBY_HORSE, CLOUD -> -55F;
            case HOVERBOARD -> 70F;
            case JETPACK -> 145F;
            default -> low() ? -62F : -25F;
        };
    }

    /** Kennung: der Enum-Name in Kleinbuchstaben. */
    public String id() {
        // Locale.ROOT keeps the result independent of the default locale, so SIX_SEVEN always
        // becomes "six_seven". save() writes this form and of() reads it back.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Findet einen Emote anhand der Kennung oder des Labels (auch ohne Leerzeichen und Bindestriche). */
    public static Emote of(String name) {
        // A missing name gives null, the same result as an unknown name.
        if (name == null) {
            return null;
        }
        // The input is trimmed once here, so padded entries from a comma list still match.
        String query = name.trim();
        for (Emote emote : values()) {
            // Three checks are tried in order for each emote, and the first emote that passes
            // wins. They compare the query with the id, with the label, and with the label after
            // removing spaces and hyphens from both. For example, "six_seven", "6-7" and "67" all
            // find SIX_SEVEN, and "sternegucken" finds STARGAZE. "six seven" matches nothing,
            // because the id keeps its underscore.
            if (emote.id().equalsIgnoreCase(query)
                    || emote.label.equalsIgnoreCase(query)
                    || emote.label.replace(" ", "").replace("-", "")
                    .equalsIgnoreCase(query.replace(" ", "").replace("-", ""))) {
                return emote;
            }
        }
        return null;
    }

    /** Liest eine komma-getrennte Liste; ohne Eingabe gelten die Standard-Favoriten. */
    public static List<Emote> favourites(String joined) {
        List<Emote> result = new ArrayList<>();
        // Null or blank input returns a mutable copy of the defaults, so callers can edit it
        // without touching the immutable List.of.
        if (joined == null || joined.isBlank()) {
            return new ArrayList<>(DEFAULT_FAVOURITES);
        }
        // Each part goes through of(), which trims it. Unknown parts, duplicates and anything
        // beyond MAX_FAVOURITES are dropped silently. For example, "dab, DAB,foo,griddy" gives
        // [DAB, GRIDDY].
        for (String part : joined.split(",")) {
            Emote emote = Emote.of(part);
            // The size check runs per entry, so after nine accepted emotes every further part is
            // skipped.
            if (emote != null && !result.contains(emote) && result.size() < MAX_FAVOURITES) {
                result.add(emote);
            }
        }
        return result;
    }

    /** Macht aus einer Liste wieder eine komma-getrennte Zeile. */
    public static String save(List<Emote> list) {
        // "-" is not blank and matches no id or label, so favourites("-") returns an empty list
        // rather than the defaults. An empty list therefore survives a save and reload unchanged.
        if (list.isEmpty()) {
            return "-"; // bewusst leer — nicht "fehlt, nimm den Standard"
        }
        StringBuilder out = new StringBuilder();
        for (Emote emote : list) {
            // A comma is added before every id except the first. For example, [GRIDDY, SIX_SEVEN]
            // becomes "griddy,six_seven", which favourites() reads back in the same order.
            out.append(out.length() == 0 ? "" : ",").append(emote.id());
        }
        return out.toString();
    }
}
