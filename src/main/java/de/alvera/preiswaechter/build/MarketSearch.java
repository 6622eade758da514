package de.alvera.preiswaechter.build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Die Marktsuche: Was fehlt, welche Erinnerung gibt es schon, und was ist erlaubt.
 */
public final class MarketSearch {

    /** Mindestabstand zwischen zwei geoeffneten Marktsuchen. */
    public static final long OPEN_GAP_MS = 3000;
    /** Mindestabstand zwischen zwei Hinweisen zum selben Material. */
    public static final long HINT_GAP_MS = 45_000;
    /** So lange bleibt das zuletzt gesuchte Material abrufbar. */
    public static final long REMEMBER_MS = 60_000;

    /**
     * Once this many materials have hint times stored, hint() first drops the expired ones and
     * clears everything if that was not enough, so the map never grows past this size.
     */
    private static final int MAX_REMEMBERED = 256;

    /**
     * Only upper-case letters, digits and underscores, 1 to 64 characters, so nothing else can end
     * up in the market command.
     */
    private static final Pattern MATERIAL = Pattern.compile("[A-Z0-9_]{1,64}");
    /**
     * A section sign and the character after it, for example "§c", is one formatting code and is
     * removed as a pair.
     */
    private static final Pattern FORMAT = Pattern.compile("§.");

    private final Map<String, Long> lastHint = new HashMap<>();
    /**
     * MIN_VALUE marks "never opened"; open() tests it before subtracting, because now - MIN_VALUE
     * would overflow.
     */
    private long lastOpen = Long.MIN_VALUE;
    private String lastMissing;
    private long lastMissingAt;

    /**
     * Marktnamen aus der Minecraft-Kennung. Andere Namensraeume als "minecraft"
     * werden abgelehnt.
     *
     * @return der Marktname oder {@code null}, wenn die Kennung keinen gueltigen Namen ergibt.
     */
    public static String material(String id) {
        if (id == null)
            return null;
        id = id.trim();
        // Without a colon the id is read as a bare name, so "stone" and "minecraft:stone" both
        // give "STONE".
        var sep = id.indexOf(':');
        if (sep >= 0) {
            if (!id.substring(0, sep).equals("minecraft"))
                return null;
            id = id.substring(sep + 1);
        }
        // Locale.ROOT keeps the upper-casing the same on every system locale; the pattern only
        // allows ASCII A-Z.
        id = id.toUpperCase(Locale.ROOT);
        // AIR passes the pattern but is not something to search for, so it is rejected as well.
        return valid(id) && !id.equals("AIR") ? id : null;
    }

    /** Passt der Name in den Marktbefehl? Nur dann darf er hinein. */
    public static boolean valid(String type) {
        return type != null && MATERIAL.matcher(type).matches();
    }

    /** Der ganze Befehl, ohne dass ein Aufrufer ihn von Hand zusammensetzt. */
    public static String command(String type) {
        if (!valid(type))
            throw new IllegalArgumentException("Kein Marktname: " + type);
        return "markt search " + type;
    }

    /**
     * Enthaelt die Meldung den gesuchten Text, ohne Formatcodes und ohne
     * Beachtung der Gross- und Kleinschreibung?
     *
     * @param quote der gesuchte Text
     */
    public static boolean easyPlaceFailed(String message, String quote) {
        if (message == null || quote == null)
            return false;
        var want = clean(quote);
        // An empty quote, or one that is empty after cleaning, never counts as a match; otherwise
        // every message would contain it.
        return !want.isEmpty() && clean(message).contains(want);
    }

    private static String clean(String text) {
        return FORMAT.matcher(text).replaceAll("").trim().toLowerCase(Locale.ROOT);
    }

    /** Darf die Marktsuche jetzt geoeffnet werden? Wenn ja, wird das Material gemerkt. */
    public boolean open(String missing, long now) {
        // The first call always succeeds. After that, calls less than OPEN_GAP_MS apart are
        // refused and do not reset the timer, so a refused call does not push the next allowed
        // time back.
        if (!valid(missing) || lastOpen != Long.MIN_VALUE && now - lastOpen < OPEN_GAP_MS)
            return false;
        lastOpen = now;
        lastMissing = missing;
        lastMissingAt = now;
        return true;
    }

    /** Darf zu diesem Material schon wieder ein Hinweis kommen? */
    public boolean hint(String missing, long now) {
        if (!valid(missing))
            return false;
        var last = lastHint.get(missing);
        if (last != null && now - last < HINT_GAP_MS)
            return false;
        // The trim only runs when a new entry is about to be added and the map is full. Entries
        // older than HINT_GAP_MS would be allowed again anyway, so dropping them changes nothing.
        if (lastHint.size() >= MAX_REMEMBERED) {
            lastHint.values().removeIf(time -> now - time >= HINT_GAP_MS);
            if (lastHint.size() >= MAX_REMEMBERED)
                lastHint.clear();
        }
        lastHint.put(missing, now);
        return true;
    }

    /** Das zuletzt gesuchte Material, solange es noch frisch ist, sonst {@code null}. */
    public String recent(long now) {
        // The time limit is exclusive: with lastMissingAt = 1000, now = 60999 still returns the
        // material and 61000 does not.
        return lastMissing != null && now - lastMissingAt < REMEMBER_MS ? lastMissing : null;
    }

    /** Vergisst alles Gemerkte. */
    public void reset() {
        lastHint.clear();
        lastOpen = Long.MIN_VALUE;
        lastMissing = null;
        lastMissingAt = 0;
    }
}
