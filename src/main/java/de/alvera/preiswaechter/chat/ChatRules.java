package de.alvera.preiswaechter.chat;

import de.alvera.preiswaechter.StreamMode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat-safety rules, kept out of the UI so the clickable menu can ask the
 * exact questions the keyboard does.
 *
 * <ul>
 *   <li><b>One public ad every 15 minutes.</b> A line counts as an ad when it
 *       names a command that is not an info command, or contains an offer
 *       word.</li>
 *   <li><b>No repeats.</b> The same public line never goes out twice inside two
 *       minutes.</li>
 *   <li><b>A genuine answer is not an ad</b> even when it contains one: a line
 *       that addresses somebody who recently wrote is let through.</li>
 * </ul>
 */
public final class ChatRules {

    /** Minimum spacing between two identical public lines (anti-spam). */
    public static final long REPEAT_INTERVAL_MS = 120_000;
    /** Click guard: a clicked entry is not sent again immediately. */
    public static final long CLICK_GUARD_MS = 800;
    /** At most one advertisement per 15 minutes. */
    public static final long AD_INTERVAL_MS = 900_000;

    /** How long somebody stays "waiting for an answer" after messaging you. */
    public static final long ANSWER_WINDOW_MS = 600_000;

    /** How long after a send a server refusal can still undo its records. */
    public static final long REFUSAL_MS = 3_000;

    /** Phrase contained in the server's chat cooldown refusal. */
    private static final String REFUSAL = "zwischen jeder Chat Eingabe";

    /** A command starts a word — a stray "/" mid-message is no offer. */
    private static final Pattern COMMAND = Pattern.compile("(^|\\s)/([a-zA-Z][\\p{L}\\d_-]*)");

    /** Commands that describe the server rather than advertise offers. */
    private static final Set<String> INFO_COMMANDS = Set.of(
            "regelwerk", "regeln", "regel", "rules", "help", "hilfe", "discord",
            "dc", "vote", "voten", "spawn", "rtp", "ah", "auktionshaus",
            "markt", "jobs", "job", "jobitem", "kit", "kits", "msg", "tell", "w",
            "r", "pay", "bal", "money", "geld", "tpa", "tpahere", "tpaccept",
            "tpdeny", "ec", "enderchest", "craft", "wb", "werkbank", "trash",
            "müll", "muell", "report", "support", "ticket", "bewerben", "team",
            "ts", "teamspeak", "website", "chronokit", "opbk", "home", "sethome");

    /** Wares, warps, hand-signs: anything that reads as an offer. */
    private static final Pattern AD_WORDS = Pattern.compile(
            "(?iu)\\b(shop|verkaufe|verkauf|angebot|angebote|vorbei|günstig\\w*|billig\\w*"
            + "|preise|sale|rabatt\\w*|kaufen|warp)\\b");

    /** A word that may precede the addressed name in an answer, such as "Hey" or "@". */
    private static final Pattern GREETING = Pattern.compile("(?iu)(hey|hi|hallo|moin|servus|yo|jo|ja|klar|gerne|@)$");

    /** Color codes dress an ad up, they do not make it one. */
    private static final Pattern CODES = Pattern.compile("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])");

    /** Whether a line advertises (ad cadence applies). */
    public static boolean isAd(String text) {
        // Color codes become a space rather than nothing, so a code cannot glue two words together
        // or hide a word boundary: "&lshop" becomes " shop" and still matches.
        text = CODES.matcher(text).replaceAll(" ");
        return advertisingCommand(text) || AD_WORDS.matcher(text).find();
    }

    /** Whether the text sends anybody to a command other than an info command. */
    private static boolean advertisingCommand(String text) {
        Matcher commands = COMMAND.matcher(text);
        while (commands.find()) {
            // Group 2 is the command name without the slash. It is lowercased with the root
            // locale, so "/Spawn" matches the lowercase info set.
            if (!INFO_COMMANDS.contains(commands.group(2).toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** Whether the text, with color codes removed, names a command other than an info command. */
    public static boolean namesCommand(String message) {
        return advertisingCommand(CODES.matcher(message).replaceAll(" "));
    }

    /**
     * Normalized public line (see key) mapped to the time it was last sent; used for the repeat
     * rule.
     */
    private final Map<String, Long> publicSent = new HashMap<>();

    /** Who wrote to us lately, by name (lowercase, tilde off). */
    private final Map<String, Long> heard = new HashMap<>();

    /** Our own name, kept out of the table — addressing yourself answers nothing. */
    private String me = "";
    /**
     * User switch for the ad cadence. The effective state also depends on stream mode; see
     * adGuard().
     */
    private boolean adGuard = true;
    /** Last ad time per place — "" for no place. */
    private final Map<String, Long> lastAds = new HashMap<>();

    /** When anything was last sent, for the click guard. */
    private long lastSend;

    /**
     * A ledger entry as it was before a send: key, previous value (null when there was none) and
     * the time of the send.
     */
    private record Before(String key, Long value, long at) {}

    /** Ledger values before the last send, so a refused send can be undone. */
    private Before adBefore;
    private Before repeatBefore;

    /** The player's name, so a line from him never answers his own ad. */
    public void me(String name) {
        // Stored lowercase and trimmed so heard() can compare it with normalized names. Null
        // becomes "".
        this.me = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** Records that a player wrote at {@code now}, for answer detection. */
    public synchronized void heard(String name, long now) {
        name = name(name);
        // Names under three characters and our own name are never recorded, so they can never
        // count as addressees.
        if (name.length() < 3 || name.equals(me)) return;
        // Pruning on every call keeps the table limited to players heard within the answer window.
        heard.values().removeIf(t -> now - t > ANSWER_WINDOW_MS);
        heard.put(name, now);
    }

    /**
     * Whether the message addresses, within its first three words, a player
     * who wrote inside the answer window. Words before the name must look like
     * a greeting.
     */
    public synchronized boolean answer(String message, long now) {
        // A null message counts as empty. Words are split on whitespace and on , : ; ! ?
        String[] words = CODES.matcher(message == null ? "" : message)
                .replaceAll(" ").trim().split("[\\s,:;!?]+");
        // Only the first three words are inspected. The loop stops at the first word that is
        // neither a recent speaker nor a greeting.
        for (int i = 0; i < Math.min(3, words.length); i++) {
            // "@Name" is looked up as "Name".
            String word = words[i].startsWith("@") ? words[i].substring(1) : words[i];
            Long heardAt = heard.get(name(word));
            if (heardAt != null && now - heardAt <= ANSWER_WINDOW_MS) return true;
            // Tested on the raw word, so a lone "@" or "Hey" may precede the name, but other words
            // end the search.
            if (!GREETING.matcher(words[i]).matches()) return false;
        }
        return false;
    }

    /** A speaker's name the way {@link #heard} stores it: no tilde, no case. */
    private static String name(String player) {
        player = player == null ? "" : player.trim();
        if (player.startsWith("~")) player = player.substring(1);
        return player.toLowerCase(Locale.ROOT);
    }

    public record Verdict(boolean allowed, String reason, long waitMs) {
        static final Verdict OK = new Verdict(true, "", 0);
    }

    /**
     * Checks an outgoing message.
     *
     * @param message text to send
     * @param publicChat whether it goes to the public channel at all
     * @param now current time
     * @return whether the message may be sent and, if not, why and for how long
     */
    public Verdict check(String message, boolean publicChat, long now) {
        return check(message, publicChat, now, "");
    }

    /** As {@link #check(String, boolean, long)}, with the ad cadence scoped by {@code place}. */
    public Verdict check(String message, boolean publicChat, long now, String place) {
        return check(message, publicChat, now, place, false);
    }

    /**
     * As {@link #check(String, boolean, long, String)}; with {@code waivedAd}
     * the ad cadence does not apply.
     */
    public Verdict check(String message, boolean publicChat, long now, String place,
                         boolean waivedAd) {
        // The click guard runs before the public check, so it blocks private sends too. Example:
        // lastSend 1000, now 1500 gives a wait of 300 ms.
        if (now - lastSend < CLICK_GUARD_MS)
            return new Verdict(false, "Schon gesendet", CLICK_GUARD_MS - (now - lastSend));
        if (!publicChat) return Verdict.OK;

        // This is 0 when the ad guard is off, so no line is then refused as an ad.
        long adWait = adWait(now, place);
        // An ad is refused only while the cadence is running, and only if it is neither waived nor
        // an answer to a recent speaker.
        if (isAd(message) && adWait > 0 && !waivedAd && !answer(message, now))
            return new Verdict(false, "Werbung nur alle 15 Minuten" + where(place), adWait);

        // The repeat rule applies to every public line, ads or not.
        Long last = publicSent.get(key(message));
        if (last != null && now - last < REPEAT_INTERVAL_MS)
            return new Verdict(false,
                    "Dieselbe Nachricht nicht gleich nochmal (Spam)", REPEAT_INTERVAL_MS - (now - last));

        return Verdict.OK;
    }

    /** " auf <place>", or nothing without one. */
    public static String where(String place) {
        return place == null || place.isEmpty() ? "" : " auf " + place;
    }

    /** Records a message as sent (call only after it actually left). */
    public void sent(String message, boolean publicChat, long now) {
        sent(message, publicChat, now, "");
    }

    /** As {@link #sent(String, boolean, long)}, but the ad counts against {@code place}. */
    public void sent(String message, boolean publicChat, long now, String place) {
        sent(message, publicChat, now, place, false);
    }

    /** As {@link #sent(String, boolean, long, String)}, matching the exempted {@link #check} call. */
    public void sent(String message, boolean publicChat, long now, String place, boolean waivedAd) {
        // The click guard stamp is set for private sends as well.
        lastSend = now;
        if (!publicChat) return;
        // Drop repeat entries older than the repeat interval.
        publicSent.values().removeIf(t -> now - t > REPEAT_INTERVAL_MS);
        String key = key(message);
        // put returns the overwritten stamp, which refused() restores.
        repeatBefore = new Before(key, publicSent.put(key, now), now);
        // The same exemptions as in check(), so only ads that check() would have cadenced are
        // recorded.
        if (isAd(message) && !waivedAd && !answer(message, now))
            advertised(now, place);
    }

    /** Records an ad for {@code place}, keeping the previous stamp for undo after a refusal. */
    public synchronized void advertised(long at, String place) {
        place = place == null ? "" : place;
        // The earlier stamp for this place becomes the undo target, unless an undo point for the
        // same place less than REFUSAL_MS old already exists.
        Long previous = lastAds.put(place, at);
        // Repeated records for the same place within the refusal window keep
        // the earliest undo point.
        if (adBefore == null || !adBefore.key.equals(place) || at - adBefore.at > REFUSAL_MS)
            adBefore = new Before(place, previous, at);
    }

    /** A server message came through — pending sends can no longer be undone by a refusal. */
    public synchronized void newMessage() {
        // Clearing both undo points means a later refusal can no longer roll back an older send.
        adBefore = null;
        repeatBefore = null;
    }

    /** Whether this is the server's chat cooldown refusal. */
    public static boolean isRefusal(String message) {
        return message != null && message.contains(REFUSAL);
    }

    /**
     * The server refused the last send — undo what that send recorded.
     *
     * @return whether an ad record was undone
     */
    public synchronized boolean refused(long now) {
        // Both undo points are taken and cleared first, so a second refusal cannot undo the same
        // send twice.
        Before ad = adBefore;
        Before repeat = repeatBefore;
        adBefore = null;
        repeatBefore = null;
        // The repeat entry created by the refused send must go (restoring
        // the entry the send overwrote); otherwise the next retry would be
        // blocked as a repeat.
        if (repeat != null && now - repeat.at <= REFUSAL_MS) undo(publicSent, repeat);
        // The ad stamp is rolled back only when the refusal arrives within REFUSAL_MS of the
        // recorded ad.
        if (ad != null && now - ad.at <= REFUSAL_MS) {
            undo(lastAds, ad);
            return true;
        }
        return false;
    }

    private static void undo(Map<String, Long> ledger, Before before) {
        // A null previous value means the key was absent, so the entry is removed instead of being
        // set to null.
        if (before.value == null) ledger.remove(before.key);
        else ledger.put(before.key, before.value);
    }

    /** A copy of the ad ledger. */
    public Map<String, Long> lastAds() {
        return Map.copyOf(lastAds);
    }

    /** Puts an ad stamp into the ledger; never moves a stamp backwards. */
    public void restoreLastAd(String place, long at) {
        // Max merge: restoring an older stamp never shortens a running cadence.
        lastAds.merge(place == null ? "" : place, at, Math::max);
    }

    /** Milliseconds until the next public ad for no place is allowed. */
    public long adWait(long now) {
        return adWait(now, "");
    }

    /** As {@link #adWait(long)}, for {@code place}'s own ledger. */
    public long adWait(long now, String place) {
        if (!adGuard()) return 0;
        Long last = lastAds.get(place == null ? "" : place);
        // A stamp of 0 or below counts as no ad. Example: 300 000 ms after the last ad, the wait
        // is 600 000 ms.
        return last == null || last <= 0 ? 0 : Math.max(0, AD_INTERVAL_MS - (now - last));
    }

    /** The effective state — off while helpers are paused by stream mode. */
    public boolean adGuard() {
        return adGuard && !StreamMode.helpersPaused();
    }

    public void adGuard(boolean adGuard) {
        this.adGuard = adGuard;
    }

    /** A wait, rounded up to seconds or minutes. */
    public static String waitText(long millis) {
        // Rounds up: 1001 ms gives 2 s, and 61 000 ms gives 61 s, which becomes 2 Min.
        long seconds = (millis + 999) / 1000;
        if (seconds < 60) return seconds + " s";
        return ((seconds + 59) / 60) + " Min.";
    }

    /** A rule refusal, with its countdown where there is one. */
    public static String refusal(Verdict verdict) {
        // Waits of one second or less show no countdown.
        return verdict.reason() + (verdict.waitMs() > 1000
                ? " – noch " + waitText(verdict.waitMs()) : "");
    }

    /** Normalization target for duplicates: case, repeated spaces, edges. */
    private static String key(String message) {
        // Example: "  Hallo   Welt " becomes "hallo welt". Color codes are not stripped here.
        return message.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}
