/*
 * Plays short mono sounds by decoding audio into float samples, then resampling them by speed and
 * volume into 16-bit little-endian bytes for Java Sound clips. Every public call returns at once
 * and queues its work on one daemon worker thread, which alone reads and writes the sample caches
 * and the list of playing clips. playSound and playFile read a stop counter when they queue a
 * sound and check it again when the task runs, so sounds queued before the latest stopSounds are
 * dropped. A failure in play sets the broken flag, and from then on each play method returns
 * false.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.watch.ChimeOutput;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_4228;

@Implements(ChimeOutput.class)
public class VersionedChimeOutput implements ChimeOutput {

    /**
     * load turns this key into the resource id built from "sounds/" + key + ".ogg".
     */
    private static final String CHIME = "note/icechime";

    /** PCM -1..1 + Abspielrate in Hz. */
    private record Sample(float[] data, float rate) {}

    /** Alle Töne laufen seriell auf einem eigenen Daemon-Worker, damit er das Beenden des Spiels nicht aufhält. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // Only this one thread runs the queued tasks, which is why samples, files and playing can
        // be plain unsynchronized collections.
        Thread t = new Thread(r, "ChronoKit-Ton");
        t.setDaemon(true);
        return t;
    });

    /**
     * Decoded resource sounds keyed by their key; entries are added on first use and never
     * removed.
     */
    private final Map<String, Sample> samples = new HashMap<>();
    /**
     * The key includes the last-modified millis, so an edited file (a.wav@1000 becoming
     * a.wav@2000) is decoded again, while the old entry stays in the map.
     */
    private final Map<String, Sample> files = new HashMap<>(); // Datei-Cache: pfad@änderung -> PCM
    /**
     * Only playSound and playFile add clips here; the STOP listener removes them, or stopSounds
     * clears the whole list.
     */
    private final List<Clip> playing = new ArrayList<>();
    /**
     * Callers increment this and the worker reads it; volatile makes the new count visible across
     * the two threads.
     */
    private volatile int stops;
    /**
     * Set on the worker and read by callers before they queue anything.
     */
    private volatile boolean broken;

    @Override
    public boolean play(float speed, float volume) {
        // Returning false tells the caller that nothing was queued.
        if (broken) return false;
        worker.execute(() -> {
            try {
                // The chime clip is not added to playing and ignores stops, so stopSounds does not
                // cut it short.
                playNow(CHIME, speed, volume);
            } catch (Exception | LinkageError e) {
                broken = true; // eigene Ausgabe klemmt: ab jetzt der Vanilla-Ton
                // The fallback is handed to client.execute, so it runs on that executor rather
                // than on the sound worker.
                class_310 client = class_310.method_1551();
                client.execute(() -> client.method_1483().method_4873(class_1109.method_4757(class_3417.field_14725.comp_349(), speed, volume)));
            }
        });
        return true; // Fallback ist eingeplant, also „klingt ja“
    }

    @Override
    public boolean playSound(String key, float speed, float volume) {
        if (broken) return false;
        // Snapshot taken on the caller's thread: if stops is 3 here and stopSounds runs before the
        // task, the task sees 3 != 4 and skips.
        int seen = stops;
        worker.execute(() -> {
            if (seen != stops) return; // zwischenzeitlich wurde gestoppt: dieser Ton nicht mehr
            // Errors are swallowed without setting broken, so a bad key only silences that one
            // sound.
            try { playing.add(playNow(key, speed, volume)); }
            catch (Exception | LinkageError e) { /* klingt bloss nicht */ }
        });
        return true;
    }

    @Override
    public boolean playFile(Path file, float volume) {
        if (broken) return false;
        int seen = stops;
        worker.execute(() -> {
            if (seen != stops) return;
            try {
                // Files.getLastModifiedTime throws for a missing file, and the catch below then
                // skips the sound.
                String ck = file + "@" + Files.getLastModifiedTime(file).toMillis();
                Sample sample = files.get(ck);
                if (sample == null) {
                    // The extension check ignores case, and every file that does not end in .wav
                    // goes to the OGG decoder.
                    sample = file.toString().toLowerCase(Locale.ROOT).endsWith(".wav") ? loadWav(file) : loadOgg(file);
                    files.put(ck, sample);
                }
                // Speed is fixed at 1, so a file plays at its own rate and pitch.
                playing.add(playNow(sample, 1f, volume));
            } catch (Exception | LinkageError e) { /* klingt bloss nicht */ }
        });
        return true;
    }

    @Override
    public void stopSounds() {
        // The count rises before the stop task is queued, so playSound and playFile tasks already
        // waiting in the queue see the new value and skip.
        stops++;
        worker.execute(() -> {
            // Stopping fires STOP events whose cleanup tasks run later on this same worker, after
            // this loop, so the list is never changed while it is iterated, and their remove finds
            // nothing once it has been cleared.
            for (Clip clip : playing) { clip.stop(); clip.close(); } // close() gibt die Leitung sofort frei
            playing.clear();
        });
    }

    private Clip playNow(String key, float speed, float volume) throws Exception {
        Sample sample = samples.get(key);
        // If load throws, nothing is cached, so the next call tries to load again.
        if (sample == null) samples.put(key, sample = load(key)); // `samples` wird nur auf dem Worker benutzt
        return playNow(sample, speed, volume);
    }

    private Clip playNow(Sample sample, float speed, float volume) throws Exception {
        float[] data = sample.data();
        // Speed scales the length: 1000 samples at speed 1.25 give 800 frames, which raises the
        // pitch, and speed 0.5 would give 2000.
        int frames = (int) (data.length / speed);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) { // Tonhöhe per linearer Interpolation
            // Example: at speed 1.5 and i = 3, p = 4.5 and lo = 4, so the output lies halfway
            // between data[4] and data[5].
            float p = i * speed;
            int lo = (int) p;
            float a = data[Math.min(lo, data.length - 1)];
            // Past the last sample, b is 0, so the final frame is blended toward silence.
            float b = lo + 1 < data.length ? data[lo + 1] : 0f;
            // Clamping makes loud input clip instead of wrapping: a sample of 0.8 at volume 1.5
            // gives 1.2 × 32767, which is cut to 32767.
            int s = Math.max(-32768, Math.min(32767, Math.round((a + (b - a) * (p - lo)) * volume * 32767f)));
            // Low byte first, matching the little-endian AudioFormat opened below.
            pcm[2 * i] = (byte) s; pcm[2 * i + 1] = (byte) (s >> 8);
        }
        Clip clip = AudioSystem.getClip();
        // Aufräumen nach dem Ende läuft wieder auf dem Worker, damit `playing` nur dort angefasst wird
        clip.addLineListener(ev -> { if (ev.getType() == LineEvent.Type.STOP) worker.execute(() -> { clip.close(); playing.remove(clip); }); });
        // Mono, 16 bit, signed, little-endian, at the sample's own rate; the speed change is
        // already in the bytes.
        clip.open(new AudioFormat(sample.rate(), 16, 1, true, false), pcm, 0, pcm.length);
        clip.start();
        return clip;
    }

    // ──────────────────────────── Laden ────────────────────────────

    private static Sample load(String key) throws IOException {
        var id = class_2960.method_60656("sounds/" + key + ".ogg");
        // A missing resource becomes an IOException, and try-with-resources closes the stream on
        // both paths.
        try (var in = class_310.method_1551().method_1478().method_14486(id).orElseThrow(() -> new IOException("no " + id)).method_14482()) {
            return decode(in);
        }
    }

    private static Sample loadOgg(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return decode(in); } // der OGG-Dekoder des Spiels
    }

    private static Sample loadWav(Path file) throws Exception {
        try (AudioInputStream src = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat sf = src.getFormat();
            // getChannels can report AudioSystem.NOT_SPECIFIED (-1), and max keeps ch at 1 or more
            // so the divisions below stay valid.
            int ch = Math.max(1, sf.getChannels());
            // Java-Bordmittel wandeln die WAV-Datei in 16 Bit PCM
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(sf.getSampleRate(), 16, ch, true, false), src);
                 ByteArrayOutputStream mem = new ByteArrayOutputStream()) {
                pcm.transferTo(mem);
                byte[] raw = mem.toByteArray();
                // A trailing partial frame is dropped: 10 stereo bytes give 10 / 4 = 2 frames.
                float[] out = new float[raw.length / (2 * ch)]; // 16 Bit, Little-Endian
                for (int f = 0; f < out.length; f++) {
                    float sum = 0;
                    // The masked low byte and the sign-keeping high byte form a signed short, and
                    // dividing by 32768 maps it into -1 up to just under 1.
                    for (int c = 0; c < ch; c++) { int p = (f * ch + c) * 2; sum += (short) ((raw[p] & 0xFF) | (raw[p + 1] << 8)) / 32768f; }
                    out[f] = sum / ch; // Kanäle zu Mono mitteln
                }
                // The conversion changed only the sample size, so the source rate still applies.
                return new Sample(out, sf.getSampleRate());
            }
        }
    }

    private static Sample decode(InputStream in) throws IOException {
        FloatArrayList buf = new FloatArrayList();
        AudioFormat format;
        // The format is read first, then method_59758 is called with buf::add until it returns
        // false, collecting every float into buf.
        try (class_4228 dec = new class_4228(in)) {
            format = dec.method_19719();
            while (dec.method_59758(buf::add)) { /* drain */ }
        }
        int ch = Math.max(1, format.getChannels());
        // Example: 6 floats in stereo give 3 mono frames; a leftover float that doesn't fill a
        // frame is ignored.
        float[] out = new float[buf.size() / ch]; // Kanäle liegen verschachtelt
        for (int f = 0; f < out.length; f++) {
            float sum = 0;
            for (int c = 0; c < ch; c++) sum += buf.getFloat(f * ch + c);
            out[f] = sum / ch; // Kanäle zu Mono mitteln
        }
        return new Sample(out, format.getSampleRate());
    }
}
