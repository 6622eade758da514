package de.alvera.preiswaechter.watch;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Spielt die Töne und Effekt-Sounds des Addons ab; Notenfolgen werden über
 * mehrere Ticks verteilt.
 */
public final class ShopSounds {

    /** Der Notenblock-Glockenton des Spiels. */
    private static final ResourceLocation CHIME = ResourceLocation.create("minecraft", "block.note_block.chime");

    /** Die Tonhöhen der Grundmelodie. */
    private static final float[] PITCHES = {1.19F, 0.89F};

    /** Mindestabstand zweier Töne, in Ticks. */
    private static final int NOTE_GAP_TICKS = 4;

    /** Mindestabstand zweier Töne beim Leeren der Truhe, in Millisekunden. */
    private static final long MIN_GAP_MS = 3000;

    private final PreiswaechterConfig config;

    private final ChimeOutput output;

    /**
     * Pitches of the notes still to be played, oldest first; onTick removes one note at a time.
     */
    private final Deque<Float> pending = new ArrayDeque<>();

    /**
     * Ticks still to wait before the next note; zero means the next POST tick plays one.
     */
    private int wait;

    /**
     * Wall-clock time of the last empty-chest chime; it starts at 0, so the first call always
     * passes the gap check.
     */
    private long lastPlayed;

    /** Der Ordner der eigenen Sounds; {@code null}, wenn keiner gesetzt ist. */
    private Path own;

    /** Unterdrückt alle Töne; Effekte werden stattdessen protokolliert. */
    private boolean silent;

    /**
     * @param output die Ausgabe der Töne; ohne sie spielt das Spiel die Noten
     *               selbst
     */
    public ShopSounds(PreiswaechterConfig config, ChimeOutput output) {
        this.config = config;
        this.output = output;
    }

    /** Setzt den Ordner der eigenen Sounds. */
    public void ownSounds(Path directory) {
        own = directory;
    }

    /** Ob zur Vorgabe eine eigene Sounddatei vorhanden ist. */
    public boolean hasOwn(String sound) {
        return ownFile(sound) != null;
    }

    /**
     * Die Datei zu einer Vorgabe mit dem Präfix {@code eigen:}; gesucht wird
     * zuerst nach {@code .ogg}, dann nach {@code .wav}.
     */
    private Path ownFile(String key) {
        // Only presets with the "eigen:" prefix map to files, and only while a folder is set;
        // anything else yields null.
        if (own == null || !key.startsWith("eigen:")) {
            return null;
        }
        String title = key.substring("eigen:".length());
        // The order sets priority: if both "x.ogg" and "x.wav" exist, the .ogg file wins.
        for (String extension : new String[] {".ogg", ".wav"}) {
            Path file = own.resolve(title + extension);
            if (Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    /** Schaltet alle Töne ab und verwirft ausstehende Noten. */
    public void silence() {
        // This flag is never reset here, so once silenced, notes and effects stay off for the life
        // of this object.
        silent = true;
        pending.clear();
    }

    /**
     * Spielt den Ton beim Leeren der Truhe, sofern eingeschaltet und höchstens
     * einmal je {@link #MIN_GAP_MS}.
     */
    public void chestEmptied() {
        var now = System.currentTimeMillis();
        // The gap is measured from the last sound that actually played, so calls blocked inside
        // the gap do not extend it.
        if (!config.soundOnEmpty().get() || now - lastPlayed < MIN_GAP_MS) {
            return;
        }
        lastPlayed = now;
        play();
    }

    /** Spielt die Grundmelodie. */
    public void play() {
        notes(PITCHES);
    }

    /**
     * Spielt einen Effekt-Sound, sofern Zeichen-Sounds eingeschaltet sind.
     *
     * @param key       die gespeicherte Vorgabe
     * @param semitones die Tonhöhe
     * @param volume    die Lautstärke, von 0 bis 1
     */
    public void effect(String key, float semitones, float volume) {
        // Example: sound volume 50, volume 0.8 and show volume 50 give 0.5 * 0.8 * 0.25 = 0.1.
        float gain = config.soundVolume().get() / 100.0F * volume
            * ShowVolume.gain(config.showVolume().get());
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Logging happens before the drawSound and output checks, so a silent effect is still
        // logged when drawing sounds are off.
        if (silent && addon != null) {
            addon.logger().info(String.format(Locale.ROOT, "[Ton] %s Lautstärke %.3f", key, gain));
        }
        if (output == null || !config.drawSound().get() || silent) {
            return;
        }
        if (key.startsWith("eigen:")) {
            Path file = ownFile(key);
            if (file != null) {
                // If no matching file exists, the effect is dropped; there is no fallback to a
                // built-in sound.
                output.playFile(file, gain);
            }
        } else {
            output.playSound(key, semitones, gain);
        }
    }

    /** Bricht die laufenden Effekt-Sounds ab. */
    public void stopEffects() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (silent && addon != null) {
            addon.logger().info("[Ton] Animation abgebrochen: Sounds gestoppt");
        }
        if (output != null) {
            output.stopSounds();
        }
    }

    /** Drei fallende Noten als Warnung. */
    public void warning() {
        notes(new float[] {0.84F, 0.71F, 0.59F});
    }

    /** Der Ton für einen Kunden. */
    public void customer() {
        // Reuses the base melody pitches in reverse order and adds a higher third note.
        notes(new float[] {PITCHES[1], PITCHES[0], 1.5F});
    }

    /** Der Bereit-Ton. */
    public void ready() {
        notes(new float[] {PITCHES[1], PITCHES[0]});
    }

    /**
     * @param stacked die Tonhöhen der nacheinander zu spielenden Noten
     */
    private void notes(float[] stacked) {
        // A new sequence replaces any unfinished one instead of queueing behind it.
        pending.clear();
        if (silent) {
            return;
        }
        for (float note : stacked) {
            pending.add(note);
        }
        // With wait at 0, the first note plays on the next POST tick.
        wait = 0;
    }

    @Subscribe
    public void onTick(GameTickEvent event) {
        // The post-decrement means wait = 4 skips four POST ticks, so notes play every fifth tick.
        if (event.phase() != Phase.POST || pending.isEmpty() || wait-- > 0) {
            return;
        }
        // Notes use only the sound volume setting; unlike effect(), they do not apply ShowVolume.
        float volume = config.soundVolume().get() / 100.0F;
        float semitones = pending.poll();
        // Ohne eigene Ausgabe spielt das Spiel den Ton selbst.
        if (output == null || !output.play(semitones, volume)) {
            // Here the second argument is volume and the third is pitch, the reverse of the order
            // in ChimeOutput.play.
            Laby.labyAPI().minecraft().sounds().playSound(CHIME, volume, semitones);
        }
        wait = NOTE_GAP_TICKS;
    }

}
