/*
 * Keeps the last 32 sent sequence numbers and their send times in a static ring. On each
 * acknowledgement it turns the newest covered send into a round-trip sample and blends it into
 * rttMs. A sample can only form if noteSent ran for a sequence before the onAck that covers it.
 */
package de.alvera.preiswaechter.v1_21_11.build.spray;

import java.util.Arrays;

import net.minecraft.class_638;

/** Verfolgt bestätigte Sequenzen und schätzt daraus die Rundlaufzeit. */
public final class NetTracker {

    private static final int HISTORY = 32;
    private static final int[] sentSeq = new int[HISTORY];
    private static final long[] sentAt = new long[HISTORY];
    private static int cursor;
    private static int lastAcked;
    private static double rttMs = 100;

    private NetTracker() {}

    /** Verbindungswechsel: Rundlauf-Zustand zurück. */
    public static void reset() {
        lastAcked = 0;
        Arrays.fill(sentAt, 0);
    }

    public static int currentSequence(class_638 level) {
        return ((SequenceSource) level).preiswaechter$currentSequence();
    }

    public static boolean isAcked(int sequence) {
        return lastAcked >= sequence;
    }

    public static void noteSent(int sequence) {
        sentSeq[cursor] = sequence;
        sentAt[cursor] = System.nanoTime();
        cursor = (cursor + 1) % HISTORY;
    }

    public static void onAck(int ackedUpTo) {
        if (ackedUpTo > lastAcked) lastAcked = ackedUpTo;
        long now = System.nanoTime();
        int best = -1;
        long bestAt = 0;
        for (int i = 0; i < HISTORY; i++) {
            // A zero send time marks a free or already used slot. Every covered entry is cleared,
            // so each send yields at most one sample.
            if (sentAt[i] == 0 || sentSeq[i] > ackedUpTo) continue;
            if (sentSeq[i] > best) {
                best = sentSeq[i];
                bestAt = sentAt[i];
            }
            sentAt[i] = 0;
        }
        if (best >= 0) {
            // Samples are capped at 1000 ms. With rttMs 100 and a 200 ms sample, the new estimate
            // is 100·0.8 + 200·0.2 = 120.
            double sample = Math.min((now - bestAt) / 1_000_000.0, 1000);
            rttMs = rttMs * 0.8 + sample * 0.2;
        }
    }

    public static double rttMs() {
        return rttMs;
    }

    public static int rttTicks() {
        // Rounds up, so 120 ms gives 2.4 and then 3 ticks.
        return (int) Math.ceil(rttMs / 50);
    }
}
