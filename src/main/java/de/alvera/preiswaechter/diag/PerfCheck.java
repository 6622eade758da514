/*
 * Measures frame times for 60 seconds, together with the time ChronoKit spends at its measuring
 * points and in events. start() resets the shared static counters and sets running. frame() is
 * called once per rendered frame: it records the interval since the previous frame in milliseconds
 * and, once 60 seconds have passed, clears running and runs finish. Pairs of begin() and end()
 * around measured code add nanoseconds per Part while a check is running. finish computes average
 * FPS, the 1 % low, stutters and ChronoKit's share, prints four chat lines and appends a block to
 * leistung.txt; only running and lastSummary are volatile.
 */
package de.alvera.preiswaechter.diag;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.event.EventBus;
import de.alvera.labyshim.notification.Notification;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ui.Look;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Leistungscheck: misst 60 Sekunden lang die Bildzeiten und die Zeit, die
 * ChronoKit an seinen Messstellen und in Ereignissen verbraucht, meldet das
 * Ergebnis im Chat und hängt es an leistung.txt an.
 */
public final class PerfCheck {
    /**
     * Check length, 60 s in nanoseconds; frame() compares it against the time elapsed since
     * startedAt.
     */
    private static final long LENGTH_NANOS = 60_000_000_000L;
    /**
     * Any frame at or above 50 ms counts as a stutter.
     */
    private static final long STUTTER_NANOS = 50_000_000L;

    private static final int ACCENT = 0x3DE0FF;

    /** Wofür ChronoKit Zeit verbraucht. */
    public enum Part {
        WORLD("Welt (Mimis, Shows, Markierungen)"),
        HUD("HUD-Anzeigen"),
        COSMETICS("Cosmetics an Spielern");

        /**
         * Label shown before this part's milliseconds in the chat line and in the log.
         */
        private final String label;

        Part(String label) {
            this.label = label;
        }
    }

    private static volatile boolean running;
    /**
     * Frame times in milliseconds; the array stays empty until start() allocates it, and only the
     * first count entries are valid.
     */
    private static float[] frames = new float[0];
    private static int count;
    private static long startedAt;
    private static long lastFrame;
    private static final long[] SPENT = new long[Part.values().length];
    /**
     * Baseline of EventBus.spentNanos(); finish subtracts it, so only event time during the check
     * is counted.
     */
    private static long eventsAtStart;
    private static volatile String lastSummary;

    private PerfCheck() {
    }

    /** Läuft gerade ein Check? */
    public static boolean running() {
        return running;
    }

    /** Das Ergebnis des letzten Checks, oder null. */
    public static String lastSummary() {
        return lastSummary;
    }

    /** Fängt an zu messen, ab dem nächsten Bild. */
    public static void start() {
        // 36,000 entries is 60 s × 600 FPS; beyond that frame intervals are dropped, but the check
        // still ends on time.
        frames = new float[36_000]; // 60 s bei bis zu 600 FPS
        count = 0;
        Arrays.fill(SPENT, 0);
        eventsAtStart = EventBus.spentNanos();
        // A zero lastFrame makes the first frame after start only set the timestamp, without
        // recording an interval.
        lastFrame = 0;
        startedAt = System.nanoTime();
        // running is set after all the resets, so begin() returns a timestamp only once the
        // counters are cleared.
        running = true;
        Notification.builder()
                .title(Component.text("Leistungscheck läuft", TextColor.color(ACCENT)))
                .text(Component.text("60 Sekunden – spiel einfach normal weiter.", NamedTextColor.GRAY))
                .duration(4000)
                .buildAndPush();
    }

    /** Rechnet das fertige Bild ab und beendet den Check nach 60 Sekunden. */
    public static void frame() {
        if (!running) {
            return;
        }
        long now = System.nanoTime();
        // The bound check stops writes past the array when the frame rate is above 600 FPS.
        if (lastFrame != 0 && count < frames.length) {
            frames[count++] = (now - lastFrame) / 1_000_000f;
        }
        lastFrame = now;
        if (now - startedAt >= LENGTH_NANOS) {
            // running is cleared before finish, so further frame() calls return at once and
            // begin() returns 0 again.
            running = false;
            finish(now);
        }
    }

    /** Startet die Stoppuhr an einer Messstelle – 0, wenn gerade kein Check läuft. */
    public static long begin() {
        // 0 is the marker for "not measuring"; end() skips it, so code that started while no check
        // was running is not counted.
        return running ? System.nanoTime() : 0;
    }

    /** Bucht, was an einer Messstelle vergangen ist. */
    public static void end(Part part, long since) {
        if (since != 0) {
            SPENT[part.ordinal()] += System.nanoTime() - since;
        }
    }

    private static void finish(long now) {
        double seconds = (now - startedAt) / 1e9;
        // n is at least 1 so the per-frame averages never divide by zero when no interval was
        // recorded.
        int n = Math.max(1, count);
        float[] sorted = Arrays.copyOf(frames, count);
        Arrays.sort(sorted);
        double millis = 0;
        int stutters = 0;
        for (int i = 0; i < count; i++) {
            millis += frames[i];
            if (frames[i] * 1e6 >= STUTTER_NANOS) {
                stutters++;
            }
        }
        double avgFrame = millis / n;
        double avgFps = count / seconds;
        // Frame time at position floor(count*0.99)-1 of the ascending sort, close to the 99th
        // percentile: for example, 6,000 frames give position 5,939. Math.max keeps a single frame
        // at position 0.
        float low = count == 0 ? 0 : sorted[Math.max(0, (int) Math.floor(count * 0.99) - 1)];
        // Converted to FPS: a 25 ms frame gives 40 FPS; a zero time gives 0 instead of infinity.
        double onePercentFps = low <= 0 ? 0 : 1000f / low;
        // ChronoKits eigene Zeit: was die Messstellen gezählt haben, plus die
        // Zeit in Ereignissen.
        long eventNanos = EventBus.spentNanos() - eventsAtStart;
        // Milliseconds per frame: for example, 300 ms of measuring-point and event time over 6,000
        // frames gives 0.05 ms.
        double ownMillis = (Arrays.stream(SPENT).sum() + eventNanos) / 1e6 / n;
        // Percentage of the average frame time: 0.05 ms of a 16.7 ms frame is about 0.3 %.
        double share = avgFrame <= 0 ? 0 : ownMillis / avgFrame * 100;
        boolean sodium = FabricLoader.getInstance().isModLoaded("sodium");
        String verdict;
        int verdictColor;
        // Under 5 % counts as unnoticeable, 5 % to under 15 % as acceptable, and anything higher
        // as costly.
        if (share < 5) {
            verdict = "✔ ChronoKit bremst nicht spürbar";
            verdictColor = 0x3DDC84;
        } else if (share < 15) {
            verdict = "ChronoKit kostet etwas, aber im grünen Bereich";
            verdictColor = 0xFFC83D;
        } else {
            verdict = "ChronoKit kostet spürbar – Partikel auf „Wenig“ stellen hilft";
            verdictColor = 0xFF4D4D;
        }
        List<String> parte = new ArrayList<>();
        for (Part part : Part.values()) {
            parte.add(part.label + " " + Look.money(SPENT[part.ordinal()] / 1e6 / n) + " ms");
        }
        parte.add("Ereignisse " + Look.money(eventNanos / 1e6 / n) + " ms");
        // Kept for lastSummary() as a short line with average FPS and ChronoKit's share.
        lastSummary = "Ø " + Math.round(avgFps) + " FPS · ChronoKit "
                + Look.money(share) + " %";

        say(Component.text("ChronoKit » ", TextColor.color(ACCENT))
                .append(Component.text("Leistungscheck (60 s): ", NamedTextColor.WHITE))
                .append(Component.text("Ø " + Math.round(avgFps) + " FPS"
                        + " · 1 %-Tief " + Math.round(onePercentFps) + " FPS"
                        + " · " + stutters + " Ruckler über 50 ms", NamedTextColor.GRAY)));
        say(Component.text("  ChronoKit selbst: " + Look.money(ownMillis) + " ms"
                + " pro Bild (" + Look.money(share) + " % der Bildzeit)",
                NamedTextColor.GRAY));
        say(Component.text("  " + String.join(" · ", parte), NamedTextColor.DARK_GRAY));
        say(Component.text("  Sodium: " + (sodium ? "an" : "aus") + " · ",
                NamedTextColor.GRAY)
                .append(Component.text(verdict, TextColor.color(verdictColor))));

        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // The log is written only when the addon and its data directory exist; CREATE and APPEND
        // add to the file instead of replacing it.
        if (addon != null && addon.dataDirectory() != null) {
            List<String> log = new ArrayList<>();
            log.add("Leistungscheck " + LocalDateTime.now());
            log.add(count + " Bilder in " + Look.money(seconds) + " s"
                    + " · Ø " + Look.money(avgFps) + " FPS · Ø " + Look.money(avgFrame)
                    + " ms · 1 %-Tief " + Look.money(onePercentFps) + " FPS ("
                    + Look.money(low) + " ms) · Ruckler über 50 ms: " + stutters);
            log.add("ChronoKit: " + Look.money(ownMillis) + " ms pro Bild = "
                    + Look.money(share) + " % · " + String.join(" · ", parte));
            log.add("Sodium: " + (sodium ? "an" : "aus") + " · " + verdict);
            // The empty entry leaves a blank line between the results of separate checks.
            log.add("");
            try {
                Files.writeString(addon.dataDirectory().resolve("leistung.txt"),
                        String.join(System.lineSeparator(), log) + System.lineSeparator(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) {
                // Mitschrift nach außen darf den Spielbetrieb nicht berühren
            }
        }
    }

    private static void say(Component text) {
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(text);
    }

    /** Wohin die Mitschrift geht. */
    public static Path file(PreiswaechterAddon addon) {
        // The same path that finish appends to.
        return addon.dataDirectory().resolve("leistung.txt");
    }
}
