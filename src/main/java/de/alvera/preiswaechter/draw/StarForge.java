package de.alvera.preiswaechter.draw;

/**
 * Die Schmiede des Sternenlichts: die Runen des Stabs beginnen zu glühen, Sternsplitter ziehen heran, der Schlag
 * lässt den Stab erscheinen, er wird gedreht und gezeigt und kehrt dann an seinen Platz zurück; danach fällt nur das
 * Glühen ab.
 */
public final class StarForge {

    // Zeitmarken der Sequenz (0..1).
    public static final float LIT = 0.12f;       // die Runen glühen voll
    public static final float FORGED = 0.42f;    // der Splitterschlag
    public static final float SHOWN = 0.78f;     // der fertige Stab wird zurückgeführt
    public static final float HUM_AT = 0.0f;

    public static final float STRIKE_AT = FORGED;
    public static final float GLEAM_AT = SHOWN - 0.08f;
    public static final float READY_AT = SHOWN + 0.17f;

    public static final int SHARDS = 14;
    static final float FORGE_X = -0.26f, FORGE_Y = 0.24f, FORGE_Z = -0.10f;

    private StarForge() {}

    // ── Leuchtend: die Runen glühen, hell bis kurz nach dem Schlag, dann klingen sie ab ─────

    /** Erzählform: Helligkeit der Runen (0..1). */
    public static float runes(float seq) {
        if (seq < LIT) return DrawStyle.outCubic(DrawStyle.seg(seq, HUM_AT, LIT));
        // Full brightness holds until 0.05 after the strike and then fades linearly to zero at
        // SHOWN.
        if (seq < FORGED + 0.05f) return 1f;
        return 1f - DrawStyle.seg(seq, FORGED + 0.05f, SHOWN);
    }

    /** Wie weit sich die Runen schon drehen: von 0.15 bis 1.05 zwischen LIT und FORGED. */
    public static float runeTurn(float seq) {
        return 0.15f + 0.90f * DrawStyle.seg(seq, LIT, FORGED);
    }

    // Ankunft je Splitter, nach einer Wurzelkurve zwischen LIT und FORGED verteilt.

    public static float arrival(int idx) {
        // Arrivals follow a square-root curve from LIT to FORGED: shard 0 at about 0.20, the last
        // exactly at 0.42, so arrivals bunch up early and thin out toward the strike.
        return 0.12f + (FORGED - LIT) * (float) Math.sqrt((idx + 1) / (float) SHARDS);
    }

    // Aufbruch: Ankunft minus eine feste Flugzeit, nicht vor 0.02.

    public static float departure(int idx) {
    // Flight time is 0.16 unless clipped: early shards would start before 0.02, so their flight is
    // shortened.
    return Math.max(0.02f, arrival(idx) - 0.16f);
    }

    /** Das grelle Aufblitzen des Schlags (0..1). */
    public static float flash(float seq) {
        if (seq < FORGED || seq >= FORGED + 0.12f) return 0f;
        float t = (seq - FORGED) / 0.12f;
        // A squared decay over 0.12, e.g. 0.25 at the halfway point.
        return (1f - t) * (1f - t);
    }

    /** Der hell glühende Stab nach der Schmiedung. */
    public static float glow(float seq) {
        if (seq < FORGED || seq >= 0.97f) return 0f;
        if (seq < FORGED + 0.03f) return 1f;
        return 1f - DrawStyle.seg(seq, FORGED + 0.03f, 0.97f);
    }

    // ── Leibhaftig: das Erscheinen, die Drehung, die Rückkehr ─────────

    static DrawPose pose(float seq) {
        // Before the strike the staff waits at the forge point at scale 0.001, so it is
        // effectively invisible.
        if (seq < FORGED) return new DrawPose(FORGE_X, FORGE_Y, FORGE_Z, 0f, 0f, 0f, 0.001f);
        float strike = DrawStyle.outElastic(DrawStyle.seg(seq, FORGED, FORGED + 0.12f));
        float rise = DrawStyle.seg(seq, FORGED + 0.06f, SHOWN);
        // posed stays 1 until SHOWN and then falls to 0 with an overshoot at seq 1; offsets and
        // tilts scale with it.
        float posed = 1f - DrawStyle.outBack(DrawStyle.seg(seq, SHOWN, 1f), 1.3f);
        float spin = -360f * DrawStyle.inOutSine(rise);
        float dx = FORGE_X * posed;
        float dy = FORGE_Y * posed + 0.015f * DrawStyle.sin(2f * (float) Math.PI * rise) * posed;
        float dz = FORGE_Z * posed;
        return new DrawPose(dx, dy, dz,
                -10f * posed, spin * posed, 8f * posed * DrawStyle.sin((float) Math.PI * rise),
                Math.max(0.001f, strike));
    }
}
