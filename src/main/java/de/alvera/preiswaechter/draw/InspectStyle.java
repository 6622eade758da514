package de.alvera.preiswaechter.draw;

import static de.alvera.preiswaechter.draw.DrawStyle.inOutSine;
import static de.alvera.preiswaechter.draw.DrawStyle.seg;
import static de.alvera.preiswaechter.draw.DrawStyle.sin;

/**
 * Die Spielarten des Anschauens: was die Haende mit einem gezogenen Gegenstand tun.
 *
 * <ul>
 *   <li>{@link #LOOK} — vors Gesicht heben, ein kurzes Drehen</li>
 *   <li>{@link #ADMIRE} — hoch heben und im Halbkreis drehen</li>
 *   <li>{@link #EDGE} — entlang der Klinge pruefen</li>
 *   <li>{@link #TOSS} — hochwerfen, kurz fliegen, wieder gefangen</li>
 *   <li>{@link #FLOURISH} — Schwuenge vor der Brust</li>
 *   <li>{@link #SPIN} — Drehen auf der Fingerspitze</li>
 *   <li>{@link #SALTO} — eine Drehung in der Luft</li>
 *   <li>{@link #RANDOM} — beim Start wird eine der anderen gewaehlt</li>
 * </ul>
 */
public enum InspectStyle {

    /** Vors Gesicht heben und kurz drehen dabei — die Grundgeste des Anschauens. */
    LOOK("Betrachten", 3600) {
        // hands() gets k already remapped to [0,1] over the span between IN and OUT, and t as raw
        // progress; handsAt then scales the result by hold(t), so every offset here fades in and
        // out with the gesture.
        @Override DrawPose hands(float k, float t) {
            float over = over(k);                           // heben
            float back = back(k);                           // zuruecksinken
            float turn = sin(PI * seg(k, 0.50f, 1.0f));     // eine kurze Wendung
            return new DrawPose(
                0, 0.03f + 0.006f * sin(t * 9), 0.07f,
                -10 * turn,                                 // ein Mustern dabei …
                -12 * over + 16 * back,                     // … und heben vor die Augen
                3 * sin(k * 2 * PI), 1);                    // federn, nicken
        }
        @Override HeldPose item(float k, float t) {
            float turn = sin(PI * seg(k, 0.50f, 1.0f));
            return HOLD.plus(0, 0, 0, 0, 0, 6 * turn,
                165 * (over(k) - back(k)));
        }
        @Override HandGrip hand(float k, float t) { return HandGrip.HOLD.rolled(70 * (over(k) - back(k))); }
        @Override public float glint(float k) { return pulse(k, 0.86f); }
        @Override public float[] sparkles() { return new float[]{0.86f}; }

        // Lift and sink do not overlap: the lift ends at k=0.40 and the sink starts at 0.50, so
        // over-back stays at 1 in between and the item holds its 165-degree roll while turn runs
        // from 0.50 to 1.0.
        private float over(float k) { return inOutSine(seg(k, 0.06f, 0.40f)); }
        private float back(float k) { return inOutSine(seg(k, 0.50f, 0.84f)); }
    },

    /** Hoch heben, die Figur in einem langsamen Halbkreis. */
    ADMIRE("Bewundern", 3800) {
        @Override DrawPose hands(float k, float t) {
            // Rises during the first quarter and drops during the last 15 percent; in between up
            // is exactly 1.
            float up = inOutSine(seg(k, 0.0f, 0.25f)) * (1 - inOutSine(seg(k, 0.85f, 1.0f)));
            return new DrawPose(
                -0.03f * up, 0.08f * up, -0.02f * up,
                14 * up,                                    // Arme gehen hoch
                -16 + 32 * turn(k),                         // die Figur im Halbkreis drehen
                3 * sin(t * 5), 1);                         // leichtes Schwanken
        }
        @Override HeldPose item(float k, float t) {
            return HOLD.plus(0, 0, 0, -6, 0, -6, -180 * turn(k));
        }
        @Override HandGrip hand(float k, float t) { return HandGrip.HOLD.rolled(-60 * turn(k)); }
        private float turn(float k) { return inOutSine(seg(k, 0.12f, 0.88f)); }
        @Override public float glint(float k) { return Math.max(pulse(k, 0.36f), pulse(k, 0.66f)); }
        @Override public float[] sparkles() { return new float[]{0.36f, 0.66f}; }
    },

    /** Die Klinge entlang pruefen: vorn und hinten ruhen, der Blick wandert dazwischen. */
    EDGE("Klinge pr\u00fcfen", 3600) {
        @Override DrawPose hands(float k, float t) {
            float travel = inOutSine(k);                    // vorn → hinten
            float tilt = sin(PI * k);                       // die Klinge kippt ins Licht
            return new DrawPose(
                0.08f - 0.16f * travel, 0.04f, 0.03f,
                8 * tilt, -6 * tilt, 4 * tilt, 1);
        }
        @Override HeldPose item(float k, float t) {
            float tilt = sin(PI * k);
            return HOLD.plus(0, 0.02f, 0, -14 * tilt, 0, 62, 70 * tilt);
        }
        @Override HandGrip hand(float k, float t) { return HandGrip.HOLD.rolled(25 * sin(PI * k)); }
        @Override public float sweep(float k) {
            float s = seg(k, 0.14f, 0.88f);
            // s is k remapped once more over 0.14..0.88; only the middle part of s from 0.30 to
            // 0.72 gives a sweep value, and anything outside it returns -1, meaning no sweep.
            return (s < 0.30f || s > 0.72f) ? -1 : inOutSine(seg(s, 0.30f, 0.72f));
        }
        @Override public float glint(float k) { return pulse(k, 0.80f); }
        @Override public float[] sparkles() { return new float[]{0.80f}; }
    },

    /** Hochwerfen und wieder auffangen. */
    TOSS("Hochwerfen", 3000) {
        // Unlike the other gestures, TOSS times everything on the raw t, so its moments such as
        // FLY_FROM and FLY_TO line up with flying(), caught() and thrown(), which are also given
        // in raw progress.
        @Override DrawPose hands(float k, float t) {
            float throwTo = sin(PI * seg(t, 0.08f, 0.16f)); // Vorschwung aus den Haenden
            float snatch = sin(PI * seg(t, 0.14f, 0.22f));
            float catchIt = sin(PI * seg(t, 0.50f, 0.60f));
            float settle = sin(PI * seg(t, 0.60f, 0.88f));
            return new DrawPose(
                0, -0.05f * throwTo + 0.06f * snatch - 0.07f * catchIt - 0.02f * up(t),
                0, 6 * up(t) + 10 * settle, 12 * settle, 0, 1);
        }
        // der Gegenstand steigt, ueberschlaegt sich in der Luft und faellt in die Haende zurueck
        @Override HeldPose item(float k, float t) {
            // up is linear flight progress from 0 to 1, while up(t) is a sine arch that is 0 on
            // the ground and 1 at the top of the flight; the tumble uses the linear value, the
            // height uses the arch.
            float up = seg(t, FLY_FROM, FLY_TO);
            float tumble = 720 * inOutSine(up);                      // zwei volle Ueberschlaege
            return HOLD.plus(0, 0.34f * up(t), -0.03f * up(t),
                    -tumble, 0, -6 * up(t), 0)
                    .about(up > 0 && up < 1 ? 0.5f : 0);              // im Flug um die Mitte drehen
        }

        // Outside the flight window the arch is forced to 0, so the hand and item are exactly at
        // rest before the throw and after the catch.
        private float up(float k) {                          // 1 in der Luftmitte, 0 in den Haenden
            float f = seg(k, FLY_FROM, FLY_TO);
            return (f <= 0 || f >= 1) ? 0 : sin(PI * f);
        }
        @Override HandGrip hand(float k, float t) {
            // Ramps up from 0.14 to 0.17 and back down from 0.47 to 0.50, so the hand is fully
            // open just for the flight and closes again right at the catch at 0.50.
            float release = seg(t, FLY_FROM, 0.17f) * (1 - seg(t, 0.47f, FLY_TO));
            return HandGrip.HOLD.moved(0.01f * up(t), -0.03f * up(t), 0)
                    .rolled(-20 * up(t)).freed(release);         // Hand auf … und wieder zu
        }
        @Override public boolean flying(float k) { return k > FLY_FROM && k < FLY_TO; }
        @Override public float caught() { return FLY_TO; }
        @Override public float thrown() { return 0.15f; }
        @Override public float glint(float k) { return pulse(k, 0.72f); }
        @Override public float[] sparkles() { return new float[]{0.72f}; }
    },

    /** Zweieinhalb Schwuenge vor der Brust, dann zurueck in die Ruhe. */
    FLOURISH("Schwung", 3400) {
        @Override DrawPose hands(float k, float t) {
            float swing = swing(k);
            return new DrawPose(
                0.03f * swing, 0.02f, 0.02f,
                -4 * Math.abs(swing),                       // Arme folgen dem Bogen leicht
                8 * swing,
                -10 * swing, 1);                            // und kippen mit
        }
        @Override HeldPose item(float k, float t) {
            float swing = swing(k);
            return HOLD.plus(0, 0, 0,
                0, -20 * swing,                             // eine kleine Gierdrehung
                52 * swing,                                 // weit ausholen
                30 * swing);                                // und kippen
        }
        @Override HandGrip hand(float k, float t) { return HandGrip.HOLD.rolled(-35 * swing(k)); }

        private float swing(float k) {
            float amp = inOutSine(seg(k, 0.0f, 0.10f)) * (1 - inOutSine(seg(k, 0.74f, 0.90f)));
            // 2.5 full periods over k in [0,1]; amp fades in up to k=0.10 and out from 0.74 to
            // 0.90, so the swinging stops short of the end of the gesture.
            return amp * sin(k * PI * 2 * 2.5f);            // zweieinhalb Schwuenge vor der Brust
        }
        // These are k positions from 0.08 to 0.75 converted to raw progress with IN + (OUT-IN)*k;
        // for example 0.14 + 0.74*0.25 = 0.325.
        @Override public float[] swooshes() { return new float[]{0.14f + 0.74f * 0.08f, 0.14f + 0.74f * 0.25f,
                                                                 0.14f + 0.74f * 0.42f, 0.14f + 0.74f * 0.58f,
                                                                 0.14f + 0.74f * 0.75f}; }
        @Override public float glint(float k) { return pulse(k, 0.84f); }
        @Override public float[] sparkles() { return new float[]{0.84f}; }
    },

    /** Ein Dreh auf der Fingerspitze: der Gegenstand kreist zweimal, dann wird er wieder gefasst. */
    SPIN("Fingerdreh", 3200) {
        @Override DrawPose hands(float k, float t) {
            float settle = sin(PI * seg(k, 0.62f, 0.72f));  // Schub beim Fassen
            float held = sin(PI * seg(k, 0.67f, 1.0f));     // Hand zieht sich danach zurueck
            return new DrawPose(
                0, 0.02f - 0.03f * settle, 0.02f,
                6 * held, 12 * held, 0, 1);
        }

        @Override HeldPose item(float k, float t) {
            float w = inOutSine(seg(k, 0.67f, 0.90f)) * (1 - inOutSine(seg(k, 0.90f, 1.0f)));
            // -720 times spun gives two full turns on the spot; about(0.28f) turns the item around
            // a point near the finger, and w adds a short roll after it is taken hold of again.
            return HOLD.plus(0, 0, 0, 0, 0, -720 * spun(k), 40 * w).about(0.28f);   // zwei Drehungen
        }

        @Override HandGrip hand(float k, float t) {
            float s = spun(k);
            // Finger contact from 0.06 to 0.10, let go from 0.58 to 0.62, matching the spin window
            // that ends at SPUN.
            float hold = seg(k, 0.06f, 0.10f) * (1 - seg(k, 0.58f, 0.62f));
            return HandGrip.HOLD.moved(                     // die Fingerspitze kreist leicht mit
                    -0.03f * hold + 0.006f * hold * sin(s * 4 * PI * 2),
                    0.05f * hold + 0.006f * hold * sin(s * 4 * PI * 2 + PI * 0.5f), 0)
                    .rolled(-20 * hold).freed(hold);
        }

        // This takes raw progress, maps it to k and then through spun; the 2 percent margins at
        // each end keep the still phases from counting as flying.
        @Override public boolean flying(float k) { float s = spun(seg(k, 0.14f, 0.88f)); return s > 0.02f && s < 0.98f; }
        // The raw-progress counterpart of SPUN: 0.14 + 0.74*0.62 = 0.5988. The same holds for
        // sparkles 0.7172 (k=0.78) and the swooshes (k=0.24, 0.34, 0.44).
        @Override public float caught() { return 0.5988f; }
        @Override public float[] swooshes() { return new float[]{0.3176f, 0.3916f, 0.4656f}; }
        @Override public float glint(float k) { return pulse(k, 0.7172f); }
        @Override public float[] sparkles() { return new float[]{0.7172f}; }

        /** Fortschritt der Drehung bis zum Fassen */
        private float spun(float k) { return inOutSine(seg(k, 0.06f, SPUN)); }
    },

    /** Hoch und eine ganze Drehung in der Luft, weich wieder gefangen. */
    SALTO("Salto", 3000) {
        @Override DrawPose hands(float k, float t) {
            float lift = sin(PI * seg(k, IN, IN + 0.10f));                 // Vorschwung aus der Hand …
            float catchIt = sin(PI * seg(k, FLIP_TO, FLIP_TO + 0.10f));    // … und der weiche Fang
            float after = sin(PI * seg(k, FLIP_TO + 0.08f, 1.0f));
            return new DrawPose(
                0, 0.04f * lift - 0.05f * catchIt, 0.02f,
                8 * after,
                -12 * after, 0, 1);
        }
        @Override HeldPose item(float k, float t) {
            // eine Drehung um die Querachse, dabei kurz angehoben
            float up = seg(k, FLIP_FROM, FLIP_TO);
            float h = (up <= 0 || up >= 1) ? 0 : sin(PI * up);
            return HOLD.plus(0, 0.14f * h, 0.02f * h, -360 * inOutSine(up), 0, 0, 0)
                    .about(up > 0 && up < 1 ? 0.45f : 0);      // im Flug um einen Punkt im Gegenstand
        }

        @Override HandGrip hand(float k, float t) {
            float hold = seg(k, FLIP_FROM, FLIP_FROM + 0.04f) * (1 - seg(k, FLIP_TO - 0.04f, FLIP_TO));
            return HandGrip.HOLD.rolled(-15 * hold).freed(hold);   // die Hand laesst los
        }

        // FLIP_FROM and FLIP_TO are k values, so raw progress is first mapped into k; caught()
        // 0.5692 = 0.14 + 0.74*0.58 and thrown() 0.288 = 0.14 + 0.74*0.20.
        @Override public boolean flying(float k) { float s = seg(k, IN, OUT); return s > FLIP_FROM && s < FLIP_TO; }
        @Override public float caught() { return 0.5692f; }
        @Override public float thrown() { return 0.288f; }
        @Override public float glint(float k) { return pulse(k, 0.732f); }
        @Override public float[] sparkles() { return new float[]{0.732f}; }
    },

    /** Keine Geste — das Spiel waehlt pro Anschauen selbst eine der echten. */
    RANDOM("Zuf\u00e4llig", 0) {
        // Never played itself: Inspector.start swaps RANDOM for a real gesture, so these REST
        // poses only apply if RANDOM is called directly.
        @Override DrawPose hands(float k, float t) { return DrawPose.REST; } // gewaehlt wird vorher
        @Override HeldPose item(float k, float t) { return HeldPose.REST; }
    };

    private static final float PI = 3.1415927f;
    /** Anteil der Zeit, in dem die Geste real laeuft: davor einblenden, danach ausblenden. */
    static final float IN = 0.14f, OUT = 0.88f;
    /** Wurf-Momente (in der normalisierten Geste): wann er fliegt und wann er landet. */
    private static final float FLY_FROM = 0.14f, FLY_TO = 0.50f;
    /** Ende der Drehung beim Fingerdreh */
    private static final float SPUN = 0.62f;
    /** Anfang und Ende des Saltos */
    private static final float FLIP_FROM = 0.20f, FLIP_TO = 0.58f;
    public static final float[] PIVOT = { 0.10f, -0.32f, -0.95f };
    /** Grundhaltung des Gegenstands, auf die alle Gesten aufsetzen */
    static final HeldPose HOLD = new HeldPose(
            -0.531f, 0.282f, -0.198f, 0, -80, 0, 0, 0);

    private final String label;
    private final int millis;

    InspectStyle(String label, int millis) { this.label = label; this.millis = millis; }
    public String label() { return label; }
    public int millis() { return millis; }

    /** Faktor, mit dem eine Geste wirkt: blendet bis IN ein und ab OUT wieder aus. */
    static float hold(float k) {
        // Equals 1 only between IN and OUT; at t=0.07 it is inOutSine(0.5).
        return inOutSine(seg(k, 0, IN)) * (1 - inOutSine(seg(k, OUT, 1)));
    }

    /** Glimmen um Moment {@code t}: kurz davor, gipfelt im Moment, erloescht danach */
    static float pulse(float k, float t) {
        // The window is asymmetric: a linear rise over 0.04 before t, then a linear fall over 0.14
        // after it; at k=t the value is 1.
        if (k < t - 0.04f || k > t + 0.14f) return 0;
        return k < t ? (k - t + 0.04f) / 0.04f : 1 - (k - t) / 0.14f;
    }

    /** Die rohe Geste mit k in [0,1] und dem ungestreckten Fortschritt t. */
    abstract DrawPose hands(float k, float t);

    abstract HeldPose item(float k, float t);

    HandGrip hand(float k, float t) { return HandGrip.HOLD; }

    public float glint(float k) { return 0; }
    public float[] sparkles() { return new float[0]; }
    /** Fortschritt eines Blicks entlang der Klinge, -1 = keiner */
    public float sweep(float k) { return -1; }
    public boolean flying(float k) { return false; }

    /** Momente fuer Schwung-Geraeusche; leer = keine */
    public float[] swooshes() { return new float[0]; }

    /** Moment, in dem der Gegenstand wieder gefangen wird; -1 = nie */
    public float caught() { return -1; }
    /** Moment, in dem der Gegenstand losgelassen wird; -1 = nie */
    public float thrown() { return -1; }

    public static HeldPose holding() { return HOLD; }

    /** Hand-Pose bei Fortschritt t; ausserhalb der Geste REST */
    public DrawPose handsAt(float t) {
        // The ends 0 and 1 themselves also count as outside.
        if (t <= 0 || t >= 1) return DrawPose.REST;
        DrawPose pose = hands(k(t), t);
        float hold = hold(t);
        // Scaled by hold on every axis, so at the start and end of the gesture the pose merges
        // smoothly into rest; the last argument stays 1 and is not scaled.
        return new DrawPose(pose.x() * hold, pose.y() * hold, pose.z() * hold,
                pose.rotX() * hold, pose.rotY() * hold, pose.rotZ() * hold, 1);
    }

    /** Pose des Gegenstands bei Fortschritt t; ausserhalb der Geste REST */
    public HeldPose itemAt(float t) {
        if (t <= 0 || t >= 1) return HeldPose.REST;
        HeldPose pose = item(k(t), t);
        float hold = hold(t);
        // The pivot is kept as it is, because a scaled pivot would shift the turning point while
        // fading.
        return new HeldPose(pose.x() * hold, pose.y() * hold, pose.z() * hold,
                pose.rotX() * hold, pose.rotY() * hold, pose.rotZ() * hold, pose.roll() * hold, pose.pivot());
    }

    /** aktueller Griff der Hand (hidden ausserhalb der Geste) */
    public HandGrip handAt(float t) {
        if (t <= 0 || t >= 1) return HandGrip.HIDDEN;
        float hold = hold(t);
        // Below 0.02 of fade the hand stays hidden, so a nearly invisible grip never flickers into
        // view.
        return hold < 0.02f ? HandGrip.HIDDEN : hand(k(t), t).shown(hold);
    }

    /** Ohne RANDOM: alle echten Gesten. */
    public static InspectStyle[] playable() { return new InspectStyle[]{ LOOK, ADMIRE, EDGE, TOSS, FLOURISH, SPIN, SALTO }; }

    private static float k(float t) { return seg(t, IN, OUT); }
}
