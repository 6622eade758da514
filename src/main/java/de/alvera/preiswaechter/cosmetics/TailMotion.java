package de.alvera.preiswaechter.cosmetics;

/**
 * Federnde Bewegung eines Schweifs. Je Glied gibt es einen Seiten- und
 * einen Rückenwinkel, die jeweils gedämpft auf einen Zielwinkel aus den
 * Eingaben gezogen werden. Die Winkel sind in Bogenmaß.
 */
public final class TailMotion {

    private static final float DAMPING = 0.32F;  // Dämpfungsgrad der Federn
    static final float SWAY_TIME = 2.9F;         // Periode des Schwingens in Sekunden
    static final float SWAY = 0.20F;             // Ausschlag des Schwingens

    static final float SIDE_MAX = 0.30F;
    static final float BACK_MIN = -0.35F, BACK_MAX = 1.30F;

    /** Eingaben für einen Schritt. */
    public static final class Input {
        /** Verstrichene Zeit in Sekunden. */
        public float dt;
        /** Laufende Zeit in Sekunden. */
        public float seconds;

        /** Gehphase und Gehgeschwindigkeit. */
        public float walk, walkSpeed;
        /** Bewegung nach vorn, rechts und oben. */
        public float forward, right, up;
        /** Drehung. */
        public float turn;

        public boolean sneaking;
        /** Anteil des Fliegens, 0 bis 1. */
        public float flying;
        public boolean swimming, sleeping;
        /** Stärke der Bewegung, 0 bis 1. */
        public float amount = 1.0F;
        /** Vorführung: nur seitliches Schwingen. */
        public boolean showcase;
    }

    private final int joints;
    private final float[] side, sideSpeed;
    private final float[] back, backSpeed;
    private final float[] sideShare, backShare;
    /** Federung je Glied: zur Spitze weicher. */
    private final float[] quick;
    private final float phase;
    private boolean started;

    /**
     * @param joints Anzahl der Glieder, mindestens eins.
     * @param seed   bestimmt die Phase des Schwingens.
     */
    public TailMotion(int joints, long seed) {
        if (joints < 1) throw new IllegalArgumentException("ein Schweif braucht Glieder");
        this.joints = joints;
        this.side = new float[joints];
        this.sideSpeed = new float[joints];
        this.back = new float[joints];
        this.backSpeed = new float[joints];
        this.sideShare = new float[joints];
        this.backShare = new float[joints];
        this.quick = new float[joints];

        // Anteile je Glied am Gesamtwinkel; das erste Glied trägt den größten.
        for (int i = 0; i < joints; i++) {
            // t runs from 0 at the root to 1 at the tip; a single joint gets t = 0.
            float t = joints == 1 ? 0 : i / (float) (joints - 1);

            // For the side, the root takes 0.40; the remaining 0.60 is shared out from 1.6 down to
            // 0.4 times the average, so the total is 1.0 exactly only when the shares average out.
            sideShare[i] = i == 0
                ? 0.40F
                : 0.60F / (joints - 1) * (1.6F - 1.2F * t);

            // For the back, root 0.70, second 0.16, then 0.14 split evenly over the rest; with at
            // least three joints the total is 1.0.
            backShare[i] = i == 0
                ? 0.70F
                : i == 1 ? 0.16F : 0.14F / Math.max(1, joints - 2);

            // quick is the natural angular frequency; 7.5 at the root, 4.3 at the tip, so the tip
            // lags behind.
            quick[i] = 7.5F - 3.2F * t;
        }

        // Multiplicative hashing of the seed gives 16 bits, mapped onto a phase from 0 to 2π.
        this.phase = (seed * 0x9E3779B97F4A7C15L >>> 40 & 0xFFFF) / 65536.0F * 6.2831855F;
    }

    public int joints() { return joints; }

    /** Seitenwinkel des Glieds, in Bogenmaß. */
    public float side(int joint) { return side[joint]; }

    /** Rückenwinkel des Glieds, in Bogenmaß. */
    public float back(int joint) { return back[joint]; }

    /** Alle Seitenwinkel, gefolgt von allen Rückenwinkeln. */
    public float[] angles() {
        float[] angles = new float[joints * 2];
        System.arraycopy(side, 0, angles, 0, joints);
        System.arraycopy(back, 0, angles, joints, joints);
        return angles;
    }

    /**
     * Führt die Federn um {@code in.dt} weiter. Beim ersten Aufruf werden
     * die Zielwinkel direkt gesetzt.
     */
    public void step(Input in) {
        float amount = clamp(in.amount, 0, 1);
        // NaN or infinite dt counts as 0; more than 0.25 s is cut so a long pause cannot launch
        // the springs.
        float dt = Float.isFinite(in.dt) ? clamp(in.dt, 0, 0.25F) : 0;

        if (!started) {
            started = true;
            for (int i = 0; i < joints; i++) {
                side[i] = targetSide(in, i, amount);
                back[i] = targetBack(in, i, amount);
            }
            return;
        }

        // Runs after the first-call branch, so even a step with dt 0 sets the initial angles.
        if (dt <= 0) return;

        // In Teilschritte von höchstens 1/120 s zerlegen, höchstens zehn.
        int steps = Math.max(1, Math.min(10, (int) Math.ceil(dt / (1 / 120.0F))));
        dt /= steps;

        for (int iter = 0; iter < steps; iter++) {
            for (int i = 0; i < joints; i++) {
                float freq = quick[i];
                float target = targetSide(in, i, amount);
                float backTarget = targetBack(in, i, amount);

                // Semi-implicit Euler: the velocity is updated first and the new velocity then
                // moves the angle.
                sideSpeed[i] += (freq * freq * (target - side[i]) - 2 * DAMPING * freq * sideSpeed[i]) * dt;
                side[i] += sideSpeed[i] * dt;

                // Der Rücken ist stärker gedämpft.
                backSpeed[i] += (freq * freq * (backTarget - back[i]) - 2 * DAMPING * freq * 1.4F * backSpeed[i]) * dt;
                back[i] += backSpeed[i] * dt;

                // Only the angle is limited, not the speed; a spring resting against the limit
                // keeps its speed.
                side[i] = clamp(side[i], -SIDE_MAX, SIDE_MAX);
                back[i] = clamp(back[i], BACK_MIN, BACK_MAX);
            }
        }
    }

    private float targetSide(Input in, int joint, float amount) {
        // Sleeping or amount 0 give a target of 0; the springs fall back to rest, they do not jump
        // there.
        if (in.sleeping || amount <= 0.0F) return 0.0F;

        float t = in.seconds * 6.2831855F / SWAY_TIME;
        // Langsam schwankende Stärke des Schwingens.
        float envelope = 0.80F + 0.35F * (float) Math.sin(in.seconds * 6.2831855F / 11.0F + phase);
        float climb = (float) Math.sin(t + phase - joint * 0.42F);

        float shake = SWAY * envelope * climb;

        if (in.showcase) {
            return amount * sideShare[joint] * shake;
        }

        float fly = clamp(in.flying, 0, 1);
        // Walking sway fades out as flying increases.
        float gWalk = clamp(in.walkSpeed, 0, 1) * (1.0F - fly);

        // Pendeln im Gehtakt, zur Spitze hin verzögert.
        float shuffle = 0.36F * gWalk * (float) Math.sin(in.walk * 0.6662F - joint * 0.35F);

        // Ausschlag beim Drehen und beim seitlichen Bewegen.
        float turn = clamp(0.09F * in.turn, -0.38F, 0.38F);
        float strafe = clamp(-0.06F * in.right, -0.30F, 0.30F);

        float gait = shake * (1.0F - 0.50F * gWalk) * (1.0F - fly) + shuffle;

        // Schnelleres Schwingen im Flug.
        gait += fly * 0.70F * (float) Math.sin(in.seconds * 6.2831855F / 1.9F + phase - joint * 0.5F);

        if (in.sneaking) gait *= 0.55F;

        return amount * sideShare[joint] * (gait + turn + strafe);
    }

    private float targetBack(Input in, int joint, float amount) {
        if (in.sleeping || amount <= 0.0F || in.showcase) return 0.0F;

        float fly = clamp(in.flying, 0, 1);
        float gWalk = clamp(in.walkSpeed, 0, 1);

        float cur = 0.0F;

        // Anheben bei Vorwärtsbewegung, leichtes Senken beim Rückwärtsgehen.
        cur += in.forward >= 0
            ? 0.06F * Math.min(in.forward, 8.0F)
            : Math.max(-0.10F, 0.03F * in.forward);
        // Anheben beim Gehen, mit Wippen im Gehtakt.
        cur += 1.05F * (float) Math.sqrt(gWalk);
        cur += 0.06F * gWalk * (float) Math.cos(in.walk * 1.3324F - joint * 0.4F);

        // Anheben beim Fallen, leichtes Senken beim Steigen.
        cur += in.up < 0
            ? 0.055F * Math.min(-in.up, 12.0F)
            : -Math.min(0.20F, 0.05F * in.up);

        if (in.swimming) cur += 0.25F;
        if (in.sneaking) cur *= 0.6F;

        // Im Flug bleibt der Schweif weitgehend unten.
        return amount * backShare[joint] * clamp(cur * (1.0F - 0.85F * fly), -0.25F, 1.5F);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
