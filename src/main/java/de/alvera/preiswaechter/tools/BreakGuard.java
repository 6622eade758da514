package de.alvera.preiswaechter.tools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bruch-Sperre: entscheidet, ob ein Schlag mit einem Werkzeug noch erlaubt ist.
 *
 * <p>Der Server zieht die Haltbarkeit ab; der Client sieht sie erst, wenn die Antwort zurück ist.
 * Darum merkt sich die Sperre jeden gesendeten Schlag, bis er sicher in der angezeigten
 * Haltbarkeit steckt, und rechnet die noch unterwegs befindlichen Schläge ab. Ein Werkzeug wird
 * gesperrt, sobald der nächste Schlag es unter den eingestellten Rest bringen würde.
 */
public final class BreakGuard {

    /** Allowance for server tick and jitter on top of a round trip. */
    private static final long SLACK_MS = 250;
    /** Strokes with a block sequence wait for the acknowledgement, but not longer than this. */
    private static final long SEQUENCED_MS = 5_000;
    /**
     * After the acknowledgement a stroke still counts for a moment: the new durability comes in
     * the same server tick, but not necessarily before the acknowledgement.
     */
    private static final long AFTER_ACK_MS = 150;

    /** One stroke that has been sent and may not show in the durability yet. */
    private static final class Stroke {
        final int cost;
        /**
         * Acknowledgements only match strokes from the same world, since sequence numbers from
         * another world say nothing about this one.
         */
        final int world;
        final int sequence;
        final long sentAt;
        /**
         * -1 means no acknowledgement yet; drop then waits on age alone.
         */
        long ackedAt = -1;

        Stroke(int cost, int world, int sequence, long sentAt) {
            this.cost = cost;
            this.world = world;
            this.sequence = sequence;
            this.sentAt = sentAt;
        }
    }

    /** Strokes in flight per tool key ("off" or "main" plus the hotbar slot). */
    private final Map<String, Deque<Stroke>> inFlight = new HashMap<>();
    /** Last known round trip, for strokes without a block sequence. */
    private int pingMs = 100;

    /**
     * Ob der nächste Schlag erlaubt ist.
     *
     * @param toolKey        Schlüssel des Werkzeugs
     * @param durabilityLeft Haltbarkeit, wie der Client sie gerade sieht
     * @param cost           was der Schlag kostet
     * @param rest           Rest, der mindestens bleiben muss
     * @param pingMs         aktuelle Latenz in Millisekunden
     * @param now            Zeitpunkt in Millisekunden
     * @return {@code true}, wenn nach allen unterwegs befindlichen Schlägen und diesem noch
     *         mindestens {@code rest} übrig bleiben
     */
    public boolean allows(String toolKey, int durabilityLeft, int cost, int rest, int pingMs, long now) {
        // The latest ping is kept for every tool, so strokes without a sequence that are already
        // in flight are judged by the current round trip, not the one at send time.
        this.pingMs = Math.max(0, pingMs);
        int pending = 0;
        Deque<Stroke> strokes = inFlight.get(toolKey);
        if (strokes != null) {
            // Settled strokes must go before summing, or their cost would be counted twice: once
            // in durabilityLeft and once as pending.
            drop(strokes, now);
            for (Stroke stroke : strokes) pending += stroke.cost;
            // Empty queues are removed so the map holds only tools with strokes in flight, which
            // keeps the walk in acked short.
            if (strokes.isEmpty()) inFlight.remove(toolKey);
        }
        // Example: 14 left, 2 in flight, cost 2, rest 10 -> 10 would remain, still allowed.
        return durabilityLeft - pending - cost >= rest;
    }

    /**
     * Merkt einen gesendeten Schlag.
     *
     * @param toolKey  Schlüssel des Werkzeugs
     * @param cost     was der Schlag kostet
     * @param world    Kennung der Welt, in der er gesendet wurde
     * @param sequence Blockfolge-Nummer, oder -1 ohne
     * @param now      Zeitpunkt in Millisekunden
     */
    public void sent(String toolKey, int cost, int world, int sequence, long now) {
        // A stroke that costs nothing would not change the sum, so it is not kept.
        if (cost <= 0) return;
        inFlight.computeIfAbsent(toolKey, key -> new ArrayDeque<>())
                .addLast(new Stroke(cost, world, sequence, now));
    }

    /**
     * Der Server hat die Blockfolge bis {@code sequence} in dieser Welt bestätigt.
     *
     * @param world    Kennung der Welt
     * @param sequence bestätigte Blockfolge-Nummer
     * @param now      Zeitpunkt in Millisekunden
     */
    public void acked(int world, int sequence, long now) {
        // Sequences are not tied to a tool, so one acknowledgement is checked against every tool's
        // queue.
        for (Deque<Stroke> strokes : inFlight.values()) {
            for (Stroke stroke : strokes) {
                // Sequences count up, so one acknowledgement covers every earlier stroke.
                if (stroke.ackedAt < 0 && stroke.sequence >= 0 && stroke.world == world
                        && stroke.sequence <= sequence) {
                    // Only the first acknowledgement stamps the time, so later ones do not stretch
                    // the AFTER_ACK_MS window.
                    stroke.ackedAt = now;
                }
            }
        }
    }

    /** Removes strokes that must show in the durability by now. */
    private void drop(Deque<Stroke> strokes, long now) {
        for (Iterator<Stroke> it = strokes.iterator(); it.hasNext(); ) {
            Stroke stroke = it.next();
            // Example for a stroke without a sequence: with a ping of 100 it is dropped once it is
            // older than 2 * 100 + 250 = 450 ms.
            long age = now - stroke.sentAt;
            boolean settled;
            if (stroke.ackedAt >= 0) {
                // Example: acknowledged at 1000, the stroke still counts up to 1150 and is dropped
                // from 1151 on.
                settled = now - stroke.ackedAt > AFTER_ACK_MS;
            } else if (stroke.sequence >= 0) {
                // A lost acknowledgement (e.g. after a world change) must not lock forever.
                settled = age > SEQUENCED_MS;
            } else {
                // No acknowledgement comes for attacks: two round trips plus slack, to be safe.
                settled = age > 2L * pingMs + SLACK_MS;
            }
            // A negative age means the clock moved back; the stroke is dropped then.
            if (settled || age < 0) it.remove();
        }
    }
}
