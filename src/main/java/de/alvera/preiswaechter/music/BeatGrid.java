package de.alvera.preiswaechter.music;

import java.util.List;

/**
 * Holds a tempo as a beat grid and keeps it on the beat. The tempo in beats per minute is taken
 * as given; from a list of hit times the phase of the beats and the first beat of the bar are
 * searched, with the tempo refined by at most {@link #CORRECT}. The phase is only used if the
 * hits show a clear pulse; otherwise only the tempo is kept.
 */
public final class BeatGrid {

    /** How far the tempo may depart from the given one, to both sides. */
    static final float CORRECT = 0.015F;

    /** How clearly the hits must stand in step before a phase may be chosen in their place. */
    static final float TRUST = 0.34F;

    /** Minimum number of hits before the tempo is searched around the given one. */
    static final int MIN_LINES = 6;

    /** Beats per bar. */
    public static final int BAR = 4;

    private final float bpm;
    private final double period;

    private double offset;
    private final int downbeat;

    /** Whether the offset is known and not only chosen. */
    private final boolean tied;

    /** How clearly beats and tempo matched, from 0 to 1. */
    private final float fit;

    /**
     * Where in the beat the current moment stands and which stroke it is.
     *
     * @param beat  which beat it is, counted from the grid's offset
     * @param phase 0..1 over the beat
     * @param inBar 0 on the first beat of the bar
     */
    public record Tick(long beat, float phase, int inBar) {

        public boolean downbeat() {
            return inBar == 0;
        }
    }

    private BeatGrid(float bpm, double offset, int downbeat, boolean tied, float fit) {
        this.bpm = bpm;
        // This is milliseconds per beat; for example 120 bpm gives 500 ms.
        this.period = 60_000.0 / bpm;
        this.offset = offset;
        this.downbeat = downbeat;
        this.tied = tied;
        this.fit = fit;
    }

    // ------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------

    /** A grid without phase that simply starts when it is turned on. */
    public static BeatGrid plain(float bpm) {
        return new BeatGrid(bpm, 0.0, 0, false, 0.0F);
    }

    /**
     * Shapes the given tempo into a grid. The starting tempo stands; when enough hits
     * come along it is sharpened by at most {@link #CORRECT}.
     */
    public static BeatGrid fit(float guess, List<Long> beats) {
        if (beats.size() < 3) {
            return plain(guess);
        }

        float bestBpm = guess;
        double bestScore = -1;
        double bestOffset = 0;
        float bestFit = 0;

        // With fewer than MIN_LINES hits only the given tempo is tried. Math.max keeps the
        // division below from being by zero.
        int halfSteps = beats.size() >= MIN_LINES ? 30 : 0;
        for (int step = -halfSteps; step <= halfSteps; step++) {
            // With 30 half-steps there are 61 candidates in 0.05% steps; 120 bpm spans 118.2 to
            // 121.8.
            float candidate = guess * (1 + CORRECT * step / Math.max(1, halfSteps));
            double period = 60_000.0 / candidate;

            double sumCos = 0;
            double sumSin = 0;
            for (long beat : beats) {
                // Each hit becomes an angle on a circle one period long, so hits in step point the
                // same way.
                double angle = 2 * Math.PI * (beat % period) / period;
                sumCos += Math.cos(angle);
                sumSin += Math.sin(angle);
            }

            // r runs from 0 (scattered) to 1 (every hit at the same phase).
            float r = (float) (Math.hypot(sumCos, sumSin) / beats.size());
            // ties favour the given tempo
            double score = r - 0.02 * Math.abs(step) / Math.max(1, halfSteps);

            if (score > bestScore) {
                bestScore = score;
                bestBpm = candidate;
                bestFit = r;

                double angle = Math.atan2(sumSin, sumCos) / (2 * Math.PI);
                // atan2 gives −0.5..0.5 turns; this is wrapped to 0..1 and scaled to milliseconds
                // within the beat.
                bestOffset = (angle < 0 ? angle + 1 : angle) * period;
            }
        }

        // Without a clear pulse only the given tempo counts.
        float random = 1.8F / (float) Math.sqrt(beats.size());
        // The bar rises with fewer hits: 9 hits need r ≥ 0.6, while from about 35 hits on the
        // 0.306 floor governs.
        if (bestFit < Math.max(0.306F, random)) {
            return new BeatGrid(guess, 0, 0, false, bestFit);
        }

        // The first beat of the bar is the position with the most hits.
        double period = 60_000.0 / bestBpm;
        int[] votes = new int[BAR];
        for (long beat : beats) {
            // floorMod keeps the index in 0..3 for hits before the offset.
            votes[Math.floorMod(Math.round((beat - bestOffset) / period), BAR)]++;
        }
        int best = 0;
        for (int i = 1; i < BAR; i++) {
            if (votes[i] > votes[best]) {
                best = i;
            }
        }
        // Only used when that position holds at least 40% of the hits.
        int downbeat = votes[best] * 10 >= beats.size() * 4 ? best : 0;

        return new BeatGrid(bestBpm, bestOffset, downbeat, true, bestFit);
    }

    // ------------------------------------------------------------------
    // Running
    // ------------------------------------------------------------------

    /** The place on the beat of the current moment. */
    public Tick at(long now) {
        double position = (now - offset) / period;
        long beat = (long) Math.floor(position);
        // inBar counts from the chosen downbeat; floorMod keeps it at 0..3 for negative beats.
        return new Tick(beat, (float) (position - beat), Math.floorMod(beat - downbeat, BAR));
    }

    /**
     * Brings the beat into step after a hit: the offset moves by {@code rate} of the distance
     * to the nearest beat. Only a hit near a beat counts.
     */
    public void nudge(long hitAt, float rate) {
        double position = (hitAt - offset) / period;
        // off lies in −0.5..0.5 beats.
        double off = position - Math.rint(position);
        // Hits farther than 0.28 of a beat from the nearest beat, such as offbeats, leave the grid
        // alone.
        if (Math.abs(off) < 0.28) {
            // Example: rate 0.25, off 0.1 and a 500 ms period move the offset by 12.5 ms.
            offset += off * period * rate;
        }
    }

    public float bpm() {
        return bpm;
    }

    /** Whether the offset is known and not merely chosen. */
    public boolean tied() {
        return tied;
    }

    public float fit() {
        return fit;
    }

    public double offset() {
        return offset;
    }
}
