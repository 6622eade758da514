/*
 * Turns a DanceGame's due song notes into client sounds and also plays short interface cues for
 * taps, misses, combos, counts and results. pump asks the game for notes due by now, and play maps
 * each one: MIDI values -1 to -3 choose fixed sounds at pitch 1, while other values choose an
 * instrument by name, add a per-song octave offset cached in SHIFTS, fold the note into the
 * instrument's two-octave range and turn it into a pitch. All state is static, and SHIFTS keeps
 * one entry per song and instrument pair for as long as the class is loaded.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.games.DanceGame;
import de.alvera.preiswaechter.games.DanceSong;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

/** Spielt die Noten eines Tanzliedes und die Klänge der Oberfläche ab. */
final class DanceSound {

    /**
     * The range runs from low to low + 24 semitones.
     */
    private record Instrument(class_6880<class_3414> sound, int low) {}

    /** Instrumentname des Liedes -> Klang und tiefste MIDI-Note seines Zwei-Oktaven-Bereichs. */
    private static final Map<String, Instrument> INSTRUMENTS = new HashMap<>();
    static {
        INSTRUMENTS.put("harfe", new Instrument(class_3417.field_15114, 54));
        INSTRUMENTS.put("pling", new Instrument(class_3417.field_14622, 54));
        INSTRUMENTS.put("bit", new Instrument(class_3417.field_18311, 54));
        INSTRUMENTS.put("banjo", new Instrument(class_3417.field_18312, 54));
        INSTRUMENTS.put("vibraphon", new Instrument(class_3417.field_18308, 54));
        INSTRUMENTS.put("bass", new Instrument(class_3417.field_14624, 30));
        INSTRUMENTS.put("didgeridoo", new Instrument(class_3417.field_18310, 30));
        INSTRUMENTS.put("gitarre", new Instrument(class_3417.field_14903, 42));
        INSTRUMENTS.put("floete", new Instrument(class_3417.field_14989, 66));
        INSTRUMENTS.put("kuhglocke", new Instrument(class_3417.field_18309, 66));
        INSTRUMENTS.put("glocke", new Instrument(class_3417.field_14793, 78));
        INSTRUMENTS.put("glockenspiel", new Instrument(class_3417.field_14725, 78));
        INSTRUMENTS.put("xylophon", new Instrument(class_3417.field_14776, 78));
    }

    private DanceSound() {}

    /** Spielt alle bis zum angegebenen Zeitpunkt fälligen Noten des Liedes. */
    static void pump(DanceGame game, long now) {
        // With no game or no song nothing plays and due notes are not fetched.
        if (game == null || game.song() == null) return;
        for (DanceSong.Sound sound : game.soundsDue(now)) play(game.song(), sound);
    }

    private static void play(DanceSong song, DanceSong.Sound sound) {
        // Volume is capped at 1 and then scaled to 80 %.
        float volume = Math.min(1f, sound.volume()) * 0.8f;
        switch (sound.midi()) {
            case -3 -> note(class_3417.field_15204, 1f, volume * 0.6f);
            case -2 -> note(class_3417.field_14708, 1f, volume * 0.8f);
            case -1 -> note(class_3417.field_15047, 1f, volume);
            default -> {
                // Instrument names not in the map fall back to "harfe".
                Instrument instrument = INSTRUMENTS.getOrDefault(sound.instrument(), INSTRUMENTS.get("harfe"));
                // After the shift, the note is moved by whole octaves into the range; e.g. harfe
                // (low 54) with midi 40 goes to 52, then to 64.
                int midi = sound.midi() + shift(song, sound.instrument(), instrument);
                while (midi < instrument.low) midi += 12;
                while (midi > instrument.low + 24) midi -= 12;
                // Range middle plays at pitch 1 and the ends at 0.5 and 2; e.g. with low 54, midi
                // 54 gives 0.5, 66 gives 1 and 78 gives 2.
                note(instrument.sound, (float) Math.pow(2, (midi - instrument.low - 12) / 12.0), volume);
            }
        }
    }

    /**
     * Oktavversatz je Lied und Instrument: der, bei dem die wenigsten Noten außerhalb des
     * Zwei-Oktaven-Bereichs des Instruments liegen.
     */
    private static final Map<String, Integer> SHIFTS = new HashMap<>();

    private static int shift(DanceSong song, String instrument, Instrument choice) {
        // Computed once per song id and instrument name, then reused from the cache.
        return SHIFTS.computeIfAbsent(song.id() + "/" + instrument, key -> {
            int best = 0, dropped = Integer.MAX_VALUE;
            // Strict < keeps the earliest candidate on a tie, so 0 wins over any shift with equal
            // misses, and -12 wins over +12.
            for (int candidate : new int[] {0, -12, 12, -24, 24}) {
                int misses = 0;
                for (DanceSong.Sound sound : song.sounds()) {
                    int over = sound.midi() + candidate;
                    // Only this instrument's notes with midi >= 0 count; the negative fixed-sound
                    // codes are ignored.
                    if (sound.instrument().equals(instrument) && sound.midi() >= 0
                            && (over < choice.low || over > choice.low + 24)) misses++;
                }
                if (misses < dropped) { dropped = misses; best = candidate; }
            }
            return best;
        });
    }

    /** Spielt einen Ton ohne Ortung mit Tonhöhe und Lautstärke. */
    private static void note(class_6880<class_3414> id, float pitch, float volume) {
        class_310.method_1551().method_1483()
                .method_4873(new class_1109(id.comp_349().comp_3319(), class_3419.field_15247,
                        volume, pitch, class_1113.method_43221(), false, 0,
                        class_1113.class_1114.field_5478, 0, 0, 0, true));
    }

    /** UI-Feedback bei Trefferbewertung, Fehlschlag und Ergebnis. */
    private static void ui(class_6880<class_3414> id, float pitch, float volume) {
        // Unwraps the holder and delegates to the plain-sound overload.
        ui(id.comp_349(), pitch, volume);
    }

    private static void ui(class_3414 id, float pitch, float volume) {
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(id, pitch, volume));
    }

    static void tap(int grade) {
        // Grade 0 gives pitch 1.9, grade 1 gives 1.6 and any other grade 1.3; grades 3 and up are
        // also quieter (0.12 instead of 0.22).
        ui(class_3417.field_15204, grade == 0 ? 1.9f : grade == 1 ? 1.6f : 1.3f, grade >= 3 ? 0.12f : 0.22f);
    }

    static void miss() {
        ui(class_3417.field_14624, 0.55f, 0.25f);
    }

    /** Klang für eine Trefferserie; höher, je länger die Serie. */
    static void combo(int streak) {
        // Pitch rises by 1/250 per streak step and stops at 1.8 from a streak of 200 on; e.g.
        // streak 50 gives 1.2.
        ui(class_3417.field_26980, 1f + Math.min(0.8f, streak / 250f), 0.9f);
        ui(class_3417.field_14725, 1.5f, 0.5f);
    }

    /** Zählton; der betonte Schlag klingt tiefer und lauter. */
    static void count(boolean onBeat) {
        ui(onBeat ? class_3417.field_14793 : class_3417.field_15204, onBeat ? 1.2f : 1.5f, onBeat ? 0.6f : 0.4f);
    }

    /**
     * -1 and 1 have their own sounds and every other value plays the default; DanceScreen passes 1
     * for a new best and 0 otherwise.
     */
    static void end(int result) {
        switch (result) {
            case -1 -> {
                ui(class_3417.field_14624, 0.8f, 0.5f);
                ui(class_3417.field_18310, 0.6f, 0.35f);
            }
            case 1 -> ui(class_3417.field_15195, 1f, 0.7f);
            default -> ui(class_3417.field_14725, 1f, 0.5f);
        }
    }
}
