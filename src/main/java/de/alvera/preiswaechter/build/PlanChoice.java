package de.alvera.preiswaechter.build;

/**
 * Welcher Bauplan gewinnt, wenn mehrere in Reichweite stehen.
 */
public final class PlanChoice {

    /** Kein Ziel nah genug. */
    public static final int NONE = -1;

    private PlanChoice() {
    }

    /**
     * @param distances Abstand je Plan (quadriert), {@link Double#MAX_VALUE} fuer "unbekannt"
     * @param current   der bisherige Sieger aus einem frueheren Blick, oder {@link #NONE}
     * @param preferred der zuletzt ausgewaehlte Plan
     * @param reach     wie nah es sein muss, damit ueberhaupt ein Plan mitspielt
     * @param grace     Spielraum, um den ein bevorzugter Plan weiter weg sein darf als der naechste
     * @return der gewaehlte Plan oder {@link #NONE}
     */
    public static int choose(double[] distances, int current, int preferred, double reach, double grace) {
        var nearest = NONE;
        var best = Double.MAX_VALUE;
        // The comparison is strict, so on equal distances the lower index wins. If every distance
        // is MAX_VALUE, nearest stays NONE.
        for (var i = 0; i < distances.length; ++i)
            if (distances[i] < best) {
                best = distances[i];
                nearest = i;
            }

        // The current winner is kept only while its distance is known, even if it is out of reach.
        var kept = current >= 0 && current < distances.length && distances[current] != Double.MAX_VALUE;
        // Ausser Reichweite bleibt der bisherige Sieger, falls es einen gibt.
        if (nearest == NONE || best > reach * reach)
            return kept ? current : NONE;
        // Nicht mehr als "grace" weiter weg als der naechste Plan.
        var limit = Math.pow(Math.sqrt(best) + grace, 2);
        // The preferred plan wins over the current one when both are within the limit.
        if (preferred >= 0 && preferred < distances.length && distances[preferred] <= limit)
            return preferred;
        return kept && distances[current] <= limit ? current : nearest;
    }
}
