package de.alvera.preiswaechter.music;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Die Pegel des gehörten Programms, wie sie das Hilfsskript meldet: gesammelt für die Suche nach
 * dem Musikeinsatz, dazu eine geglättete Energie und ein Zähler der Schläge.
 * <p>
 * {@link #add} läuft auf dem Thread des Skripts, alles andere auf dem Spiel-Thread.
 * </p>
 */
public final class Loudness {

    /** Ein Pegel und wann er gemeldet wurde. */
    public record Sample(long at, float peak) {}

    /** So lange werden Pegel aufgehoben – lange genug für ein Video-Intro. */
    static final long KEPT_MS = 360_000;
    /** Höchstens so viele Pegel. */
    static final int MOST = 8_000;
    /** Ohne neuen Pegel gilt das Hören danach als abgerissen. */
    static final long LIVE_MS = 1_500;
    /** Zeitkonstanten der schnellen Hüllkurve und des mittleren Pegels, in Sekunden. */
    static final float FAST = 0.12F, AVERAGE = 0.5F;
    /** So schnell sinkt die Decke, gegen die die Energie gemessen wird, je Sekunde. */
    static final float CEILING_FALL = 0.03F;
    /** Ein Schlag ist so viel lauter als der mittlere Pegel, und kommt frühestens nach dieser Pause. */
    static final float KICK = 1.35F;
    static final long KICK_GAP_MS = 220;

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private long last = Long.MIN_VALUE;
    private float fast;
    private float average;
    private float ceiling;
    private float energy;
    private long lastKick = Long.MIN_VALUE;
    private volatile int kicks;

    /** Nimmt einen Pegel (0 bis 1) auf; ein negativer heißt, es gab keinen, und zählt nicht. */
    public synchronized void add(float peak, long atMillis) {
        if (!(peak >= 0)) return;
        peak = Math.min(1F, peak);
        samples.addLast(new Sample(atMillis, peak));
        while (samples.size() > MOST || !samples.isEmpty() && atMillis - samples.peekFirst().at() > KEPT_MS)
            samples.pollFirst();

        // The first sample sets the envelopes directly; later ones ease in by the time since the last.
        float seconds = last == Long.MIN_VALUE ? 0F : Math.max(0F, Math.min(1F, (atMillis - last) / 1000F));
        if (last == Long.MIN_VALUE) {
            fast = average = peak;
        } else {
            fast += (peak - fast) * (1F - (float) Math.exp(-seconds / FAST));
        }
        // The kick is tested against the average before this sample pulls it up.
        boolean kick = last != Long.MIN_VALUE && peak > average * KICK && peak > ceiling * 0.35F
                && peak > 0.01F && (lastKick == Long.MIN_VALUE || atMillis - lastKick >= KICK_GAP_MS);
        if (last != Long.MIN_VALUE)
            average += (peak - average) * (1F - (float) Math.exp(-seconds / AVERAGE));
        if (kick) {
            lastKick = atMillis;
            kicks++;
        }
        // The ceiling jumps up to any louder level and sinks slowly, so a quiet song still reaches full energy.
        ceiling = Math.max(fast, ceiling * (1F - CEILING_FALL * seconds));
        energy = ceiling <= 0.001F ? 0F : Math.min(1F, fast / ceiling);
        last = atMillis;
    }

    /** Die Pegel, die nach {@code t} gemeldet wurden, in ihrer Reihenfolge. */
    public synchronized Iterable<Sample> since(long t) {
        List<Sample> after = new ArrayList<>();
        for (Sample sample : samples)
            if (sample.at() > t) after.add(sample);
        return after;
    }

    /** Ob gerade Pegel ankommen. */
    public synchronized boolean live(long now) {
        return last != Long.MIN_VALUE && now - last <= LIVE_MS;
    }

    /** Wie laut es gerade ist, gemessen an den lautesten Stellen der letzten Zeit (0 bis 1). */
    public synchronized float energy() {
        return energy;
    }

    /** Zählt jeden gehörten Schlag; nur der Wechsel zählt. */
    public int kicks() {
        return kicks;
    }
}
