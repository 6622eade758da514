package de.alvera.preiswaechter.emotes;

/**
 * Ziel-Pose der sechs Körperteile als Rotationen und Verschiebungen, dazu die
 * Lage der ganzen Figur und die Verlagerung des Oberkörpers.
 *
 * <p>Alle Winkel in Grad.
 */
public final class EmotePose {
    /**
     * Part indices into the per-part arrays; every index passed to part or move must lie in 0 to
     * PARTS - 1.
     */
    public static final int HEAD = 0, BODY = 1, RIGHT_ARM = 2, LEFT_ARM = 3;
    public static final int RIGHT_LEG = 4, LEFT_LEG = 5;
    public static final int PARTS = 6;

    /** Seite einer Gliedmaße. */
    public enum Side { RIGHT, LEFT }

    public final float[] rx = new float[PARTS];
    public final float[] ry = new float[PARTS];
    public final float[] rz = new float[PARTS];
    public final float[] px = new float[PARTS];
    public final float[] py = new float[PARTS];
    public final float[] pz = new float[PARTS];
    /**
     * A part counts as posed only while its flag is true. mix blends only flagged parts, so
     * rotation values of unflagged parts have no effect there.
     */
    public final boolean[] set = new boolean[PARTS];

    /** Lage der ganzen Figur: Verschiebung und Drehung. */
    public float lift, ahead, side, pitch, roll, turn, pivot;
    /** Verlagerung des Oberkörpers. */
    public float torsoLean, torsoTurn, torsoTilt;
    /** Gehbewegung. */
    public float walk, walkPos;

    /**
     * Resets every part to unset and zeroes the placement and torso values, so the pose can be
     * filled again for the next frame.
     */
    public EmotePose clear() {
        for (int i = 0; i < PARTS; i++) {
            rx[i] = ry[i] = rz[i] = 0f;
            px[i] = py[i] = pz[i] = 0f;
            set[i] = false;
        }
        lift = ahead = side = pitch = roll = turn = pivot = 0f;
        torsoLean = torsoTurn = torsoTilt = 0f;
        return this;
    }

    public EmotePose copy(EmotePose other) {
        for (int i = 0; i < PARTS; i++) {
            rx[i] = other.rx[i]; ry[i] = other.ry[i]; rz[i] = other.rz[i];
            px[i] = other.px[i]; py[i] = other.py[i]; pz[i] = other.pz[i];
            set[i] = other.set[i];
        }
        lift = other.lift; ahead = other.ahead; side = other.side;
        pitch = other.pitch; roll = other.roll; turn = other.turn; pivot = other.pivot;
        torsoLean = other.torsoLean; torsoTurn = other.torsoTurn; torsoTilt = other.torsoTilt;
        return this;
    }

    /**
     * Überblendet die Pose mit einer anderen. Körperteile werden nur dort
     * übernommen, wo {@code other} sie gesetzt hat; noch nicht gesetzte Teile
     * werden direkt kopiert. {@code t} ist der Anteil von {@code other}.
     */
    public EmotePose mix(EmotePose other, float t) {
        // Parts that other has not set are left unchanged. Parts set only in other are copied
        // whole, whatever t is. Only parts set on both sides are interpolated, e.g. rx 0 toward 40
        // with t = 0.25 gives 10.
        for (int i = 0; i < PARTS; i++) {
            if (!other.set[i]) continue;
            if (!set[i]) {
                rx[i] = other.rx[i]; ry[i] = other.ry[i]; rz[i] = other.rz[i];
                px[i] = other.px[i]; py[i] = other.py[i]; pz[i] = other.pz[i];
                set[i] = true;
            } else {
                rx[i] += (other.rx[i] - rx[i]) * t;
                ry[i] += (other.ry[i] - ry[i]) * t;
                rz[i] += (other.rz[i] - rz[i]) * t;
                px[i] += (other.px[i] - px[i]) * t;
                py[i] += (other.py[i] - py[i]) * t;
                pz[i] += (other.pz[i] - pz[i]) * t;
            }
        }
        // Whole-figure and torso values have no set flag, so they are always interpolated.
        lift += (other.lift - lift) * t;
        ahead += (other.ahead - ahead) * t;
        side += (other.side - side) * t;
        pitch += (other.pitch - pitch) * t;
        roll += (other.roll - roll) * t;
        turn += (other.turn - turn) * t;
        pivot += (other.pivot - pivot) * t;
        torsoLean += (other.torsoLean - torsoLean) * t;
        torsoTurn += (other.torsoTurn - torsoTurn) * t;
        torsoTilt += (other.torsoTilt - torsoTilt) * t;
        return this;
    }

    /** Setzt den Kopf; die zweite und dritte Achse werden gespiegelt. */
    public EmotePose head(float pitch, float yaw, float roll) {
        return part(HEAD, pitch, -yaw, -roll);
    }

    /** Verlagert den Oberkörper additiv. */
    public EmotePose torso(float pitch, float tilt, float side) {
        // Adds to the current values instead of replacing them, so several calls on one pose
        // accumulate.
        torsoLean += pitch;
        torsoTurn += tilt;
        torsoTilt += side;
        return this;
    }

    /** Setzt den Körper; die zweite und dritte Achse werden gespiegelt. */
    public EmotePose body(float pitch, float twist, float side) {
        return part(BODY, pitch, -twist, -side);
    }

    /** Setzt einen einzelnen Arm über seine Richtung. */
    public EmotePose arm(Side s, float azimuth, float polar) {
        return limb(s == Side.RIGHT ? RIGHT_ARM : LEFT_ARM, s, azimuth, polar);
    }

    /**
     * Same as arm, but for a leg.
     */
    public EmotePose leg(Side s, float azimuth, float polar) {
        return limb(s == Side.RIGHT ? RIGHT_LEG : LEFT_LEG, s, azimuth, polar);
    }

    public EmotePose arms(float azimuth, float polar) {
        return arm(Side.RIGHT, azimuth, polar).arm(Side.LEFT, azimuth, polar);
    }

    public EmotePose legs(float azimuth, float polar) {
        return leg(Side.RIGHT, azimuth, polar).leg(Side.LEFT, azimuth, polar);
    }

    /**
     * Gliedpose als Richtung relativ zum Körper, nicht als einzelne Drehungen.
     * Die Richtung aus {@code azimuth} und {@code polar} wird in eine Beugung
     * und eine Drehung um die Gliedachse umgerechnet; die Seite spiegelt die
     * seitliche Komponente.
     */
    private EmotePose limb(int index, Side s, float azimuth, float polar) {
        // Worked values: azimuth 0 and polar 0 gives bend 0 and roll 0. Azimuth 90 and polar 0
        // gives bend -90 and roll 0. Polar 90 gives bend -90 with roll 90 on the right side and
        // -90 on the left.
        double a = Math.toRadians(azimuth);
        double e = Math.toRadians(polar);
        double fx = Math.cos(e) * Math.cos(a);
        double fy = Math.cos(e) * Math.sin(a);
        double fz = Math.sin(e);
        double nx = s == Side.RIGHT ? -fz : fz;
        double ny = -fy;
        // Clamped because rounding can push fx slightly outside [-1, 1], where acos returns NaN.
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, fx)));
        // Bei fast gestrecktem Glied ist die Drehrichtung unbestimmt.
        double roll = Math.sin(angle) < 0.0001 ? 0.0 : Math.atan2(-nx, -ny);
        // The bend is stored negated, and the third rotation is always zero for limbs.
        return part(index, (float) -Math.toDegrees(angle), (float) Math.toDegrees(roll), 0f);
    }

    /**
     * Overwrites the rotation and marks the part as set. An index outside 0 to PARTS - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public EmotePose part(int i, float x, float y, float z) {
        rx[i] = x; ry[i] = y; rz[i] = z;
        set[i] = true;
        return this;
    }

    /** Verschiebt ein Körperteil. */
    public EmotePose move(int i, float x, float y, float z) {
        // Does not mark the part as set, so an offset on a part without a rotation is skipped by
        // mix.
        px[i] = x; py[i] = y; pz[i] = z;
        return this;
    }

    /** Hebt, schiebt vor/zurück und seitwärts. */
    public EmotePose place(float up, float fwd, float right) {
        lift = up; ahead = fwd; side = right;
        return this;
    }

    /** Kippt, rollt und dreht die ganze Figur. */
    public EmotePose tip(float pitchDeg, float rollDeg, float yawDeg, float spinDeg) {
        pitch = pitchDeg; roll = rollDeg; turn = yawDeg; pivot = spinDeg;
        return this;
    }
}
