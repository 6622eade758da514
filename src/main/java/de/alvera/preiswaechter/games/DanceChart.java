package de.alvera.preiswaechter.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A generated four-lane chart for the dance battle, and the scoring of one
 * run over it. The chart follows from its seed alone, so every run with the
 * same seed gets the same arrows.
 */
public final class DanceChart {

    /** The four arrow lanes, left to right. */
    public static final int LANES = 4;

    /** One beat: 120 beats per minute. */
    public static final long BEAT_MS = 500;

    /** Lead-in before the first note. */
    public static final long LEAD_MS = 3000;

    /**
     * Number of arrows in one chart; generation stops once the list holds this many.
     */
    public static final int NOTES = 44;

    /** Timing windows for a perfect and a good hit. */
    public static final long PERFECT_MS = 70;
    /**
     * A hit further off than this is no hit at all: press ignores the note and update counts it
     * missed.
     */
    public static final long GOOD_MS = 140;

    private DanceChart() {
    }

    /** One arrow: when it is due, and which lane it is in. */
    public record Note(long at, int lane) {
    }

    /** One chart from one seed: the same seed always gives the same arrows. */
    public static List<Note> of(long seed) {
        // A seeded Random, so of(seed) always gives the same list for the same seed.
        var random = new Random(seed);
        var chart = new ArrayList<Note>();
        long at = LEAD_MS;
        // The first lane is drawn, so even the opening arrow depends on the seed.
        int lane = random.nextInt(LANES);
        while (chart.size() < NOTES) {
            // Gaps are a full beat, or half a beat from the thirteenth arrow on, so the times
            // strictly increase.
            chart.add(new Note(at, lane));
            // After the first dozen notes, some gaps shrink to half a beat.
            at += chart.size() > 12 && random.nextFloat() < 0.35f ? BEAT_MS / 2 : BEAT_MS;
            // Always move on to a different lane.
            lane = (lane + (1 + random.nextInt(3))) % LANES;
        }
        // With 44 notes the last arrow lands between 3000 + 43*250 = 13750 ms and 3000 + 43*500 =
        // 24500 ms.
        return chart;
    }

    /** When the chart ends: the last arrow, with room to land it. */
    public static long length(List<Note> chart) {
        // Half the lead-in after the last arrow; an empty chart ends when the lead-in does.
        return chart.isEmpty() ? LEAD_MS : chart.get(chart.size() - 1).at() + LEAD_MS / 2;
    }

    /** Points for a hit this far off the note: perfect, good, or nothing. */
    public static int points(long offset) {
        long off = Math.abs(offset);
        // Both windows include their edge: 70 ms off still scores 3, and 140 ms off still scores
        // 1.
        return off <= PERFECT_MS ? 3 : off <= GOOD_MS ? 1 : 0;
    }

    /** One run over the chart: the judgments, the streak and the score. */
    public static final class Run {

        private final List<Note> notes;
        /**
         * One flag per note, set once the note is hit or missed; a judged note is never judged
         * again.
         */
        private final boolean[] done;

        private int score;
        private int hits;
        private int perfect;
        private int streak;
        private int best;
        private int missed;
        /**
         * Stays -1 until the first press or miss, so the screen can tell that nothing was judged
         * yet.
         */
        private int lastResult = -1;
        private long lastAt;

        public Run(List<Note> notes) {
            this.notes = notes;
            this.done = new boolean[notes.size()];
        }

        /**
         * Press a lane at {@code now} ms: hit the nearest open note in that
         * lane if it is within {@link #GOOD_MS}, otherwise break the streak.
         */
        public void press(int lane, long now) {
            // When two open notes are equally near, the one earlier in the list wins, since only a
            // strictly smaller offset replaces it.
            int bestIndex = -1;
            long bestOffset = Long.MAX_VALUE;
            for (int i = 0; i < notes.size(); i++) {
                var n = notes.get(i);
                if (done[i] || n.lane() != lane) {
                    continue;
                }
                long off = now - n.at();
                if (Math.abs(off) > GOOD_MS) {
                    continue;
                }
                if (Math.abs(off) < Math.abs(bestOffset)) {
                    bestOffset = off;
                    bestIndex = i;
                }
            }
            // A press with no note in reach still counts as a judgment: it sets lastAt and shows
            // as a miss.
            lastAt = now;
            if (bestIndex < 0) {
                streak = 0;
                lastResult = 0;
                return;
            }
            done[bestIndex] = true;
            int p = points(bestOffset);
            // The bonus is the streak before this hit, capped at 10 and divided by 5: 0 for
            // streaks 0 to 4, 1 for 5 to 9, and 2 from 10 on.
            score += p + Math.min(streak, 10) / 5; // streak bonus
            hits++;
            if (p == 3) {
                perfect++;
            }
            streak++;
            best = Math.max(best, streak);
            lastResult = p;
        }

        /** Notes that passed out of reach count as misses and break the streak. */
        public void update(long now) {
            for (int i = 0; i < notes.size(); i++) {
                // A note becomes a miss only once it is more than GOOD_MS past, the same edge at
                // which press stops reaching it.
                if (done[i] || now - notes.get(i).at() <= GOOD_MS) {
                    continue;
                }
                done[i] = true;
                missed++;
                streak = 0;
                lastResult = 0;
                lastAt = now;
            }
        }

        /** The chart is over once its length has passed. */
        public boolean finished(long now) {
            return now >= length(notes);
        }

        public boolean done(int index) {
            return done[index];
        }

        public int score() {
            return score;
        }

        public int hits() {
            return hits;
        }

        public int perfect() {
            return perfect;
        }

        public int streak() {
            return streak;
        }

        public int best() {
            return best;
        }

        public int missed() {
            return missed;
        }

        /** 3 perfect, 1 good, 0 miss, -1 before the first judgment. */
        public int lastResult() {
            return lastResult;
        }

        public long lastAt() {
            return lastAt;
        }

        public List<Note> notes() {
            return notes;
        }
    }
}
