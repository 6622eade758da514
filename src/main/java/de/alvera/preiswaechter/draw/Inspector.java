package de.alvera.preiswaechter.draw;

import java.util.Arrays;

/**
 * Takt des Anschauens: startet eine {@link InspectStyle}, verfolgt ihren Fortschritt und
 * liefert die Posen von Haenden und Gegenstand dazu. RANDOM wird beim Start zu einer
 * echten Geste aufgeloest, ohne die zuletzt gewaehlte sofort zu wiederholen.
 */
public final class Inspector {

    private InspectStyle playing;
    private long startedAt;
    private int length;
    private String item;
    private InspectStyle lastRandom;
    /** eingefrorene Geste und ihr Fortschritt; solange gesetzt, steht die Zeit still */
    private InspectStyle frozen;
    private float frozenAt;
    /** Zeitlupen-Faktor: 1 = normal, darueber langsamer. */
    private float slow = 1;

    public void start(InspectStyle style, InspectStyle[] filter, String source, long now, int power) {
        if (style == InspectStyle.RANDOM) {
            InspectStyle[] pool = filter == null || filter.length == 0 ? InspectStyle.playable() : filter;
            // Filter null or empty means all real gestures; RANDOM must not be in the filter, or
            // it would start as a pose with 0 ms.
            style = pool[(int) (Math.random() * pool.length)];
            // With only one candidate, a repeat is allowed; otherwise the next one in the pool is
            // taken, wrapping round at the end.
            if (style == lastRandom && pool.length > 1) { // sofortige Wiederholung -> naechste der Runde
                style = pool[(Arrays.asList(pool).indexOf(style) + 1) % pool.length];
            }
            lastRandom = style;
        }
        this.playing = style;
        this.item = source;
        this.startedAt = now;
        // Dauer skaliert mit 100/power (mindestens 25), gestreckt durch die Zeitlupe, mindestens 400 ms
        float tempo = style.millis() * 100f / Math.max(25, power);
        // slow is read at start time, so slowDown does not change a gesture that is already
        // running.
        this.length = Math.max(400, Math.round(tempo * slow));
    }

    public void cancel() { this.playing = null; }

    /** Wechselt der Gegenstand in der Hand, bricht die laufende Geste ab. */
    public void holding(String source) {
        // source must not be null, otherwise equals throws.
        if (playing != null && !source.equals(item)) playing = null;
    }

    /** Fortschritt 0..1, oder -1 ausserhalb eines Anschauens. */
    public float progress(long now) {
        // A frozen gesture wins over the clock and over any playing gesture, and never runs out.
        if (frozen != null) return frozenAt;
        if (playing == null) return -1;
        float t = (float) (now - startedAt) / length;
        // Side effect: reading progress after the end clears playing; every pose getter goes
        // through here.
        if (t >= 1) { playing = null; return -1; }
        return t;
    }

    /** aktiv? */
    public boolean active(long now) { return progress(now) >= 0; }

    public InspectStyle style() { return frozen != null ? frozen : playing; }

    /** Pose des Gegenstands, {@code null} ausserhalb eines Anschauens */
    public HeldPose item(long now) { float t = progress(now); InspectStyle guide = style(); return t < 0 || guide == null ? null : guide.itemAt(t); }

    /** Hand-Pose, oder {@code null} ausserhalb eines Anschauens */
    public DrawPose hands(long now) { float t = progress(now); InspectStyle guide = style(); return t < 0 || guide == null ? null : guide.handsAt(t); }

    /** Griff der Hand; ein gesetzter Griff aus {@link #tuneHand} hat Vorrang */
    public HandGrip hand(long now) { float t = progress(now); InspectStyle guide = style(); return t < 0 || guide == null ? null : tuned != null ? tuned : guide.handAt(t); }

    private HandGrip tuned;

    /** ersetzt den berechneten Griff, solange gesetzt; {@code null} = wieder berechnen */
    public void tuneHand(HandGrip pose) { this.tuned = pose; }

    /** Zeitlupe fuer folgende Starts; Werte unter 1 zaehlen als 1. */
    public void slowDown(float factor) { this.slow = Math.max(1, factor); }

    /** friert die Geste {@code style} bei Fortschritt {@code t} ein; {@code null} hebt es auf */
    public void freeze(InspectStyle style, float t) {
        this.frozen = style;
        this.frozenAt = t;
    }
}
