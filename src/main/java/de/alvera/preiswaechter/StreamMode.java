package de.alvera.preiswaechter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/*Streaming-Modus: blendet ChronoKit aus. Welche Arten sichtbar bleiben, bestimmt der Keep-Schalter.*/
public final class StreamMode {

    /*So lange steht nach einem Umschalten die Hinweismeldung am Schirm, dann verblasst sie*/
    public static final long NOTE_MS = 2000L;

    /**
     * Zero means no toggle has happened in this session; note() relies on that.
     */
    private static long switchedAt;

    private static boolean switchedOn;

    /*Eine Art, die der Keep-Schalter trotz Streaming-Modus sichtbar laesst*/
    public enum Keep {
        COSMETICS("cosmetics", "Cosmetics"),
        MIMIS("mimis", "Mimis"),
        EMOTES("emotes", "Emotes"),
        ANIMATIONS("animationen", "Animationen");

        private final String id;
        private final String label;

        Keep(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return this.id;
        }

        public String label() {
            return this.label;
        }
    }

    private StreamMode() {
    }

    /*Die Config; null, solange es kein Addon gibt*/
    private static PreiswaechterConfig config() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        return addon == null ? null : addon.configuration();
    }

    /*Ist der Streaming-Modus gerade an*/
    public static boolean on() {
        var config = config();
        return config != null && config.streamMode().get();
    }

    /*Muss diese Art verborgen bleiben: Modus an und vom Keep-Schalter nicht behalten*/
    public static boolean hides(Keep keep) {
        // False whenever the mode is off, whatever the keep switch holds.
        return on() && !keeps(keep);
    }

    /*Haelt der Keep-Schalter diese Art sichtbar*/
    public static boolean keeps(Keep keep) {
        var config = config();
        // No addon or config means nothing is kept.
        return config != null && kept(config.streamKeep().get()).contains(keep.id());
    }

    /*Alles verbergen, was keiner Keep-Art zugeordnet ist: gilt, solange der Modus an ist*/
    public static boolean hidesAll() {
        return on();
    }

    /*Sollen bei laufendem Stream-Modus auch die Helfer pausieren*/
    public static boolean helpersPaused() {
        var config = config();
        // Only counts while the mode itself is on, so a stored helper flag has no effect with the
        // mode off.
        return config != null && config.streamMode().get() && config.streamHelpers().get();
    }

    /*Die Keep-Spalte als Menge: komma-getrennte, getrimmte, kleingeschriebene Namen, leere fallen weg*/
    static Set<String> kept(String raw) {
        // Insertion order is kept so that toggled() writes the ids back in their stored order.
        Set<String> set = new LinkedHashSet<>();
        if (raw != null) {
            Arrays.stream(raw.split(","))
                    .map(part -> part.trim().toLowerCase(Locale.ROOT))
                    .filter(part -> !part.isEmpty())
                    .forEach(set::add);
        }
        return set;
    }

    /*Eine Keep-Spaltenfassung mit dem Schalter fuer who gedreht, rein auf Text*/
    static String toggled(String raw, Keep who) {
        // Works on text only, without reading or writing the config. Example: " Mimis, emotes"
        // toggled for MIMIS gives "emotes"; toggled again it gives "emotes,mimis".
        Set<String> set = kept(raw);
        // remove returns false when the id was absent, so the same call both turns an id off and
        // decides to turn it on.
        if (!set.remove(who.id())) {
            set.add(who.id());
        }
        return String.join(",", set);
    }

    /*Schaltet den Keep-Schalter fuer who und schreibt die Config fort*/
    public static void toggleKeep(Keep who) {
        var config = config();
        if (config == null) {
            return;
        }
        // Because the value passes through kept(), it is written back trimmed and lowercased.
        config.streamKeep().set(toggled(config.streamKeep().get(), who));
        // Not reached when config() is null, because the early return comes first.
        PreiswaechterAddon.get().saveSettings();
    }

    /*Schaltet die Helfer-Pause und schreibt die Config fort*/
    public static void togglePauseHelpers() {
        var config = config();
        if (config == null) {
            return;
        }
        config.streamHelpers().set(!config.streamHelpers().get());
        PreiswaechterAddon.get().saveSettings();
    }

    /*Schaltet um und schreibt die Config fort*/
    public static void toggle() {
        var config = config();
        if (config == null) {
            return;
        }
        boolean on = !config.streamMode().get();
        config.streamMode().set(on);
        PreiswaechterAddon.get().saveSettings();
        // Records the time only after saving, so the note measures from when the change took
        // effect.
        switchedAt = System.currentTimeMillis();
        switchedOn = on;
    }

    /*Die Hinweismeldung zum letzten Umschalten, solange sie noch am Schirm steht*/
    public static String note() {
        long age = System.currentTimeMillis() - switchedAt;
        // Returns null both before any toggle and once more than NOTE_MS has passed.
        if (switchedAt == 0L || age > NOTE_MS) {
            return null;
        }
        return switchedOn
                ? "Streaming-Modus an \u00b7 ChronoKit ausgeblendet"
                : "Streaming-Modus aus \u00b7 ChronoKit wieder sichtbar";
    }

    /*Deckkraft der Meldung: kurz einblenden, stehen lassen, zum Ende verblassen*/
    public static float noteAlpha() {
        // Before any toggle switchedAt is 0, so age is huge and the result is 0.
        long age = System.currentTimeMillis() - switchedAt;
        if (age < 150L) {
            // Fades in over the first 150 ms. Example: age 75 gives 0.5.
            return age / 150f;
        }
        if (age > 1600L) {
            // Fades out over the last 400 ms before NOTE_MS. Example: age 1800 gives 0.5; at 2000
            // and after it is clamped to 0.
            return Math.max(0f, (NOTE_MS - age) / 400f);
        }
        return 1f;
    }

    /*Ob beim letzten Umschalten eingeschaltet wurde*/
    public static boolean noteOn() {
        return switchedOn;
    }
}
