package de.alvera.preiswaechter.draw;

/**
 * Die Seelenernte: sechs Geister steigen einer nach dem anderen auf, kreisen in einem weiten Orbit um den Hebel,
 * ziehen ihre Bahn immer enger und stürzen am Ende einer nach dem anderen in den Hebel. Der Nebel steigt zu Beginn
 * auf und verzieht sich wieder, und jeder gesaugte Geist lässt das Glühen ein wenig stärker werden.
 */
public final class SoulHarvest {

    // Zeitmarken der Sequenz (0..1).
    public static final float MIST = 0.08f;      // der Nebel ist ganz aufgestiegen
    /**
     * Mist rises over WHISPER_AT..MIST, holds at full until RISEN, then fades linearly to zero at
     * TAKEN, when the last ghost is drawn in.
     */
    public static final float RISEN = 0.30f;     // ab hier verzieht sich der Nebel
    public static final float CIRCLE = 0.32f;    // die Kreisbahnen beginnen
    public static final float RAISED = 0.50f;    // der Stab ist ganz gehoben
    public static final float TAKEN = 0.84f;     // letzter Geist im Hebel
    public static final float WHISPER_AT = 0.0f;
    public static final float CIRCLE_AT = CIRCLE;
    public static final float DONE_AT = TAKEN + 0.01f;

    public static final int GHOSTS = 6;
    static final float RAISE_X = -0.20f, RAISE_Y = 0.17f, RAISE_Z = -0.10f;
    static final float RADIUS = 2.4f;

    private SoulHarvest() {}

    /**
     * Erzählform: der Nebel steigt an, während die Geister entweichen, und verzieht sich bis zur letzten Seele wieder.
     */
    public static float mist(float progress) {
        if (progress < RISEN) return DrawStyle.outCubic(DrawStyle.seg(progress, WHISPER_AT, MIST));
        return 1.0f - DrawStyle.seg(progress, RISEN, TAKEN);
    }

    // Jeder Geist steigt ein wenig nach dem vorigen auf.

    public static float rises(int i) {
        // Ghost 0 rises at 0.04 and ghost 5 at 0.215, all before CIRCLE, so every ghost is visible
        // when the orbits begin.
        return 0.04f + 0.035f * i;
    }

    // Der Moment, in dem Geist i im Hebel verschwindet; die Geister verteilen sich gleichmäßig bis TAKEN.
    public static float taken(int i) {
        // Ghost i vanishes at 0.60 + 0.24*(i+1)/6, so ghost 0 at 0.64 and ghost 5 exactly at TAKEN
        // (0.84); an index at or above GHOSTS would land past TAKEN.
        return 0.60f + (TAKEN - 0.60f) * (i + 1) / GHOSTS;
    }

    // Beginn des Sturzes in den Hebel, kurz vor dem Verschwinden.
    public static float dives(int i) {
        // The dive starts 0.12 before vanishing, e.g. 0.52 for ghost 0, which is after RAISED; for
        // ghost 5 it is 0.72.
        return taken(i) - 0.12f;
    }

    // ── Gestaltform ────────────────────────────────────────────────────────────

    /**
     * Der Ort eines Geistes, aufgespannt über die Achsen {@code rd} und {@code ru}: er steigt auf, umrundet den Hebel
     * in enger werdenden Kreisen und stürzt zuletzt ins Herz ({@code heart}). Schreibt die Position nach
     * {@code out[0..2]} und die Deckkraft nach {@code out[3]}; liefert false, solange der Geist nicht sichtbar ist.
     */
    public static boolean ghost(int idx, float seq, float[] rd, float[] ru,
                                float[] heart, float[] out) {
        float enter = rises(idx);
        float drown = taken(idx);
        // Visible only in [rises, taken); outside that window out is left untouched and callers
        // must not read it.
        if (seq < enter || seq >= drown) return false;

        // Jeder Geist startet mit eigenem Winkelversatz; eine volle Umdrehung bis kurz vor seinem Sturz.
        float theta = (idx - 2.5f) * 0.32f
                + (2f * (float) Math.PI) * DrawStyle.inOutSine(DrawStyle.seg(seq, CIRCLE, dives(idx) + 0.02f));
        float enterL = DrawStyle.outCubic(DrawStyle.seg(seq, enter, enter + 0.18f));
        // The radius shrinks from 4.2 to RADIUS between entry+0.08 and the fixed time 0.38; for
        // ghost 5 that window is only 0.085 wide.
        float rad = 4.2f - (4.2f - RADIUS) * DrawStyle.seg(seq, enter + 0.08f, 0.38f);
        float lift = -1.62f + (1.62f
                + (-0.35f + 0.15f * (idx % 3) + 0.20f * DrawStyle.sin(seq * 9.0f + idx * 1.7f))) * enterL;
        float cx = rad * DrawStyle.sin(theta), cz = rad * (float) Math.cos(theta);
        float[] pos = new float[3];
        for (int i = 0; i < 3; i++) {
            pos[i] = rd[i] * cz + ru[i] * lift;
        }
        // The orbit's x part is added to the world x axis directly and is not taken along rd or
        // ru.
        pos[0] += cx;

        // Entlang der Geraden Geist→Herz in den Hebel, immer schneller.
        float dive = DrawStyle.seg(seq, dives(idx), drown);
        // The cubic makes the dive accelerate: halfway through, the ghost has only covered an
        // eighth of the way to the heart.
        float covered = dive * dive * dive;
        for (int i = 0; i < 3; i++) {
            out[i] = pos[i] + (heart[i] - pos[i]) * covered;
        }
        float fade = 0.25f + 0.75f * enterL;
        // Opacity starts at 0.25 on entry and drops to 15 percent of its value when the ghost
        // reaches the heart.
        out[3] = fade * (1f - 0.85f * covered);
        return true;
    }

    // Wird der Geist im Herz des Hebels gesaugt, klingt ein kurzer Ausschlag ab.

    public static float taken(int idx, float seq) {
        float t = taken(idx);
        // The pulse lasts 0.06 after ghost idx vanishes, falling linearly from 1 to 0;
        // neighbouring pulses are 0.04 apart, so they overlap.
        if (seq < t || seq >= t + 0.06f) return 0f;
        return 1f - (seq - t) / 0.06f;
    }

    /** Das Glühen des Hebels: wächst mit jedem gesaugten Geist und klingt danach ab. */
    public static float glow(float seq) {
        int done = 0;
        for (int i = 0; i < GHOSTS; i++) if (seq >= taken(i)) done++;
        float base = 0.85f * (done / (float) GHOSTS);
        // Until just after DONE_AT the glow is 0.85 per finished-ghost share plus 0.15 from
        // raising the staff; at 0.86 that is 1.0, from where it fades linearly to zero by 0.98.
        if (seq < DONE_AT + 0.01f) return base + 0.15f * DrawStyle.seg(seq, CIRCLE, RAISED);
        return 1f - DrawStyle.seg(seq, DONE_AT + 0.01f, 0.98f);
    }

    // ── Leibhaftig: das Heben des Stabs, das Zucken bei jedem Saugen, das Zurückrollen ─────

    static DrawPose pose(float seq) {
        float roll = DrawStyle.outCubic(DrawStyle.seg(seq, WHISPER_AT, 0.14f));
        float home = DrawStyle.inOutSine(DrawStyle.seg(seq, CIRCLE, RAISED))
                * (1f - DrawStyle.outBack(DrawStyle.seg(seq, DONE_AT + 0.02f, 1f), 1.3f));
        float gone = 0f;
        for (int i = 0; i < GHOSTS; i++) gone += taken(i, seq);
        // The jerk scales with the sum of current suck pulses, so two overlapping pulses twitch
        // harder.
        float jerk = 0.012f * gone * DrawStyle.sin(80f * seq);
        float dx = -0.20f * home + jerk;
        float dy = 0.17f * home - 0.50f * (1f - roll);
        return new DrawPose(dx, dy, -0.10f * home,
                -15f * home - 6f * gone, 0f, 25f * home, 1.0f);
    }
}
