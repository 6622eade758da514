package de.alvera.preiswaechter.jobs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Erkennt, wenn derselbe Erfahrungsgewinn über beide Wege (Chat und anderswo) gemeldet wird,
 * damit er nur einmal zählt. Eine Meldung gilt als Echo, wenn die andere Quelle in den letzten
 * {@value #WINDOW_MS} ms denselben Beruf mit derselben Erfahrung gemeldet hat.
 */
final class JobEchoes {

    /** Zeitfenster, in dem eine zweite Meldung als Echo gilt. */
    static final long WINDOW_MS = 3000;

    private record Told(String category, double amount, boolean chat, long at) {
    }

    private final Deque<Told> open = new ArrayDeque<>();

    /**
     * Meldet einen Gewinn. true: Echo einer Meldung aus der anderen Quelle, nicht buchen.
     * Sonst wird die Meldung gemerkt.
     */
    boolean echo(String category, double xp, boolean chat, long now) {
        // Also drops entries stamped after now, so that a clock that jumps back does not keep them
        // alive.
        open.removeIf(told -> now - told.at() > WINDOW_MS || told.at() > now);
        Iterator<Told> it = open.iterator();
        while (it.hasNext()) {
            Told told = it.next();
            // Only a report from the other source with the same category and practically the same
            // amount counts as an echo. Repeats from the same source are all counted.
            if (told.chat() != chat && told.category().equals(category)
                    && Math.abs(told.amount() - xp) < 1e-6) {
                // A match is consumed, so a report cancels at most one echo.
                it.remove();
                return true;
            }
        }
        open.addLast(new Told(category, xp, chat, now));
        return false;
    }

    /** Vergisst alle offenen Meldungen. */
    void clear() {
        open.clear();
    }
}
