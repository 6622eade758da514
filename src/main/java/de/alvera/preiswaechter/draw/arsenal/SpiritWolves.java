package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The spirit wolf pack. Six wolves run in from afar, spiral onto a ring
 * around the center and sit down to howl. A larger leader then walks in
 * carrying the aquamarine, releases it so it floats free, and finally the
 * whole pack lifts off into the sky while the night fades.
 */
public final class SpiritWolves implements ArsenalShow {

    public static final SpiritWolves SHOW = new SpiritWolves();

    public static final int MILLIS = 30500;

    // ── Choreography (seconds) ──────────────────────────────────────────
    public static final float DUSK = 0.0f;        // night falls
    public static final float MOONRISE = 0.6f;    // the moon starts rising
    public static final float CALL = 3.2f;        // first wolf call
    public static final float PACK = 4.6f;        // first pack wolf sets off
    public static final float RISEN = 6.0f;       // moon fully risen
    public static final float GATHER = 13.4f;     // runs end, wolves head for their seats
    public static final float SIT = 15.6f;        // all seated
    public static final float HOWL = 16.0f;       // staggered howls
    public static final float LEADER = 17.6f;     // the leader appears
    public static final float WALK = 20.0f;       // leader walks in
    public static final float ARRIVE = 24.0f;     // leader arrives
    public static final float DROP = 24.4f;       // aquamarine released
    public static final float HANDOVER = 25.6f;   // aquamarine handed over
    public static final float REFORM = 26.3f;
    public static final float DISSOLVE = 26.4f;   // pack lifts off (0.2 s apart per wolf)
    public static final float FADE = 27.4f;
    public static final float GONE = 30.2f;

    // ── Geometry ────────────────────────────────────────────────────────
    public static final int PACK_SIZE = 6;
    public static final int LEAD = PACK_SIZE;     // index 6 is the leader
    public static final int WOLVES = PACK_SIZE + 1;
    public static final float PACK_SCALE = 2.4f;
    public static final float LEAD_SCALE = 3.4f;
    public static final float MOON_EL = 17f;
    public static final float MOON_RADIUS = 8.5f;
    public static final float CIRCLE = 8.0f;
    public static final float FAR = 34.0f;
    public static final float FROM_ANGLE = -45.0f;
    public static final float SPEED = 9.5f;
    public static final float ENTRY = 3.4f;       // seconds of the inward spiral
    public static final float SPACING = 0.66f;    // seconds between the six launches
    // Seat angles on the ring, in degrees.
    public static final float[] SEATS = {80, 52, 24, -24, -52, -80};
    public static final float SEAT_RADIUS = 8.5f;

    // ── Leader ──────────────────────────────────────────────────────────
    public static final float LEAD_FROM = 24.0f;  // leader's starting distance
    public static final float LEAD_STOP = 5.2f;   // where the leader stops
    public static final float[] FLOAT_TO = {0.5f, 2.4f, 2.9f}; // where the aquamarine floats to
    public static final float TOOL_CARRIED = 2.6f;
    public static final float TOOL_FLOAT = 1.7f;

    // ── Geometry in wolf-local units ────────────────────────────────────
    private static final float[] PIVOT = {7 / 16f, 0.656f};   // muzzle roll pivot
    private static final float[] MOUTH = {0.26f, -0.15f};      // muzzle tip
    private static final float STEP = 0.05f;
    private static final float[][][] TRACK = new float[PACK_SIZE][][];

    static {
        for (int i = 0; i < PACK_SIZE; i++) TRACK[i] = track(i);
    }

    private SpiritWolves() {}

    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }
    @Override public float spin() { return 0.75f; }

    private static final Cue[] CUES = buildCues();

    @Override public Cue[] cues() { return CUES; }

    // ── Phase helpers ───────────────────────────────────────────────────

    /** Launch moment of pack wolf i. */
    public static float start(int i) { return PACK + SPACING * i; }

    /**
     * When wolf i leaves its seat: the pack lifts one after another, the
     * leader last.
     */
    public static float takeoff(int i) {
        float nextRow = 27.5f;                 // the leader, after the pack
        // Pack wolves lift off from 26.4 s to 27.4 s, 0.2 s apart. The leader instead goes at 27.5
        // s, just after the last one.
        float ring = DISSOLVE + 0.2f * i;
        return i == LEAD ? nextRow : ring;
    }

    /** Spiral approach and entry onto the ring, baked per wolf as {x, z, arcLen} every STEP seconds. */
    private static float[][] track(int index) {
        // samples from PACK to SIT; the run itself ends at GATHER
        int count = Math.round((SIT - PACK) / STEP) + 1;
        int runEnd = Math.round((GATHER - PACK) / STEP);
        float[][] pts = new float[count][3];
        double a = Math.toRadians(FROM_ANGLE);
        double r = FAR;
        double lastA = 0;
        double lastR = CIRCLE;
        for (int i = 0; i <= runEnd; i++) {
            double t = PACK + i * STEP;
            // Until its own launch, a wolf keeps the starting angle and radius FROM_ANGLE and FAR,
            // so the early samples are identical.
            if (t > start(index)) {
                double elapsed = t - start(index);
                double v = SPEED;
                if (elapsed < ENTRY) {
                    double q = elapsed / ENTRY;
                    // The radius follows a cosine ease from FAR to CIRCLE over ENTRY seconds,
                    // starting and ending with zero radial speed.
                    r = FAR + (CIRCLE - FAR) * (1 - Math.cos(Math.PI * q)) / 2;
                    double dr = -(FAR - CIRCLE) * (Math.PI / 2) * Math.sin(Math.PI * q) / ENTRY;
                    // The radial speed during the spiral is subtracted so the total ground speed
                    // stays near SPEED. The peak radial speed is 26·π/2/3.4 ≈ 12.0, which is above
                    // 9.5, so the floor of 4.0 holds the tangential speed at 2 units/s instead of
                    // letting it become negative.
                    v = Math.sqrt(Math.max(4.0, SPEED * SPEED - dr * dr));
                } else {
                    r = CIRCLE;
                }
                // Arc-length speed divided by the radius gives the angular step.
                a += v / r * STEP;
            }
            lastA = a;
            lastR = r;
            pts[i][0] = (float) a;
            pts[i][1] = (float) r;
        }
        // Hermite ease from the end of the run onto the seat, leaving along
        // the running tangent and always turning forward.
        double ramp = SIT - GATHER;
        // This is the start tangent of the Hermite ease, chosen so the angular speed matches
        // running on the ring: 9.5/8 rad/s over 2.2 s gives an arc of ≈ 2.61 rad.
        double arc = SPEED / CIRCLE * ramp;
        double seatTurn = ((Math.toRadians(SEATS[index]) - lastA) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI);
        // If the remaining turn is smaller than a third of the tangent arc, the curve would
        // overshoot and run backwards. One full lap is added so the wolf keeps turning forward.
        if (seatTurn < arc / 3) seatTurn += 2 * Math.PI;
        for (int j = runEnd + 1; j < count; j++) {
            // At the last index u is (220−176)·0.05/2.2 = 1, so the track ends exactly on the
            // seat.
            double u = Math.min(1.0, (j - runEnd) * STEP / ramp);
            double h10 = u * u * u - 2 * u * u + u;
            double h01 = -2 * u * u * u + 3 * u * u;
            pts[j][0] = (float) (lastA + arc * h10 + seatTurn * h01);
            pts[j][1] = (float) (lastR + (SEAT_RADIUS - lastR) * h01);
        }
        // Lateral sway during the run, then positions and arc length.
        float len = 0;
        float lastX = 0;
        float lastZ = 0;
        // This pass overwrites the {angle, radius} pairs in place with {x, z, arcLen}. It must run
        // after both passes above.
        for (int i = 0; i < count; i++) {
            float t = PACK + i * STEP;
            float local = t - start(index);
            // The sway fades in one second after the spiral and fades out over 0.6 s from GATHER,
            // so it never disturbs the entry or the seat.
            float ride = 0.7f * Ease.sin(local * 1.7f + index * 1.3f)
                    * Ease.seg(local, ENTRY, ENTRY + 1f)
                    * (1 - Ease.seg(t, GATHER, GATHER + 0.6f));
            float ang = pts[i][0];
            float rr = pts[i][1] + ride;
            // Angle 0 points along +z, matching the atan2(dx, dz) headings used elsewhere.
            float x = (float) Math.sin(ang) * rr;
            float z = (float) Math.cos(ang) * rr;
            if (i > 0) len += (float) Math.hypot(x - lastX, z - lastZ);
            pts[i][0] = x;
            pts[i][1] = z;
            pts[i][2] = len;
            lastX = x;
            lastZ = z;
        }
        return pts;
    }

    /** (x, z, arcLen) of pack wolf index at absolute time t. */
    private static float[] sample(int index, float t) {
        float[][] a = TRACK[index];
        // Times before PACK clamp to the first sample and times after SIT to the last. A wolf
        // therefore waits at its starting point before launch and stays on its seat afterwards.
        float f = Ease.clamp((t - PACK) / STEP, 0, a.length - 1);
        int lo = (int) Math.floor(f);
        int hi = Math.min(a.length - 1, lo + 1);
        float u = f - lo;
        return new float[]{Ease.mix(a[lo][0], a[hi][0], u), Ease.mix(a[lo][1], a[hi][1], u),
                Ease.mix(a[lo][2], a[hi][2], u)};
    }

    /** (x, z, yaw) of pack wolf index's seat on the ring. */
    public static float[] seat(int index) {
        float[][] a = TRACK[index];
        float[] end = a[a.length - 1];
        // The seated yaw is 0.55 of the seat angle. For example, a seat at 80° faces 44°.
        return new float[]{end[0], end[1], SEATS[index] * 0.55f};
    }

    /** Where wolf index starts its lift-off: its seat, or the leader's stop. */
    public static float[] home(int index) {
        return index == LEAD ? new float[]{0, LEAD_STOP, 0} : seat(index);
    }

    // ── Wolf body state ─────────────────────────────────────────────────

    /** {x, y, z, yaw, runPhase, gait, sit, howl, alpha, scale, pitch, headTurn, muzzle}. */
    public static float[] wolf(int index, float t) {
        float[] f = new float[13];
        boolean lead = index == LEAD;
        f[9] = lead ? LEAD_SCALE : PACK_SCALE;
        float go = takeoff(index);
        // The lift-off check runs before the leader branch, so after takeoff both the pack and the
        // leader use flight.
        if (t >= go) return flight(index, t - go, f);
        if (lead) return leader(t, f);
        float start = start(index);
        if (t < SIT) {
            float[] here = sample(index, t);
            float[] behind = sample(index, t - STEP);
            float[] ahead = sample(index, t + STEP);
            // A central difference over ±STEP gives the ground speed. Below 0.3, for example while
            // a wolf waits before launch, the heading falls back to 135°.
            float speed = (float) Math.hypot(ahead[0] - behind[0], ahead[1] - behind[1]) / (2 * STEP);
            float chase = speed > 0.3f
                    ? (float) Math.toDegrees(Math.atan2(ahead[0] - behind[0], ahead[1] - behind[1])) : 135;
            float u = Ease.inOutSine(Ease.seg(t, SIT - 0.7f, SIT));
            // ease the heading onto the seat's yaw before sitting down
            float yaw = chase + KeyPath.turn(chase, seat(index)[2]) * u;
            f[0] = here[0];
            f[2] = here[1];
            f[3] = yaw;
            // The run phase comes from the distance actually travelled, so the legs keep step with
            // the ground.
            f[4] = here[2] * 1.6f;
            f[5] = Ease.clamp(speed / 7f, 0.15f, 1) * (1 - u * 0.85f);
            f[8] = Ease.seg(t, start, start + 0.8f);
            return f;
        }
        float[] s = seat(index);
        f[0] = s[0];
        f[2] = s[1];
        f[3] = s[2];
        f[4] = TRACK[index][TRACK[index].length - 1][2] * 1.6f;
        f[6] = 1;
        f[7] = howl(index, t);
        f[8] = 1;
        // turn the head toward the leader while he walks in
        float glance = Ease.window(t, WALK, 20.7f, 26.1f, DISSOLVE);
        if (glance > 0) {
            // This recursion ends at once, because the leader's state never samples the pack
            // wolves.
            float[] l = wolf(LEAD, t);
            float want = (float) Math.toDegrees(Math.atan2(l[0] - s[0], l[2] - s[1]));
            f[11] = Ease.clamp(KeyPath.turn(s[2], want), -50, 50) * glance;
        }
        f[12] = -50 * f[7];   // raise the muzzle with the howl
        return f;
    }

    public static float howl(int index, float t) {
        if (index == LEAD) return Ease.window(t, LEADER + 1.2f, HOWL + 3.2f, HOWL + 3.4f, HOWL + 3.9f);
        float on = HOWL + 0.25f * index;
        return Ease.window(t, on, on + 0.4f, 18.9f + 0.12f * index, 19.4f + 0.12f * index);
    }

    private static float[] leader(float t, float[] f) {
        f[3] = 180;
        f[8] = Ease.seg(t, LEADER + 0.2f, LEADER + 1.4f);
        float u = Ease.seg(t, WALK, ARRIVE);
        f[2] = Ease.mix(LEAD_FROM, LEAD_STOP, Ease.inOutSine(u));
        // walking speed along the eased approach drives the gait
        float pace = 29.53097f * Ease.sin((float) Math.PI * u) / 4;
        f[4] = (LEAD_FROM - f[2]) * 1.5f;
        f[5] = Ease.clamp(pace / 5, 0, 0.8f);
        f[7] = howl(LEAD, t);
        f[12] = -50 * f[7] + 34 * Ease.window(t, ARRIVE + 0.1f, ARRIVE + 0.4f, ARRIVE + 0.9f, ARRIVE + 1.6f);
        // turn around before lifting off
        if (t >= DISSOLVE + 0.5f) {
            // The leader turns from 180° to 360° over 0.55 s so that he faces away before his own
            // lift-off at 27.5 s.
            f[3] = 180 + 180 * Ease.inOutSine(Ease.seg(t, DISSOLVE + 0.5f, DISSOLVE + 1.05f));
            f[5] = 0.4f;
            // After the turn-around starts, the run phase keeps advancing so the legs move while
            // he turns.
            f[4] += (t - DISSOLVE - 0.5f) * 4;
        }
        return f;
    }

    /** Lift-off: follows the Bezier path, turning to face along it. */
    private static float[] flight(int index, float t, float[] f) {
        float[] home = home(index);
        float[] s = flightAt(index, home, t);
        float[] w = flightAt(index, home, t + STEP);
        float dx = w[0] - s[0];
        float dy = w[1] - s[1];
        float dz = w[2] - s[2];
        float horiz = (float) Math.hypot(dx, dz);
        f[0] = s[0];
        f[1] = s[1];
        f[2] = s[2];
        // heading along the path, pitch from the climb
        float want = (float) Math.toDegrees(Math.atan2(dx, dz));
        // The body eases from its resting yaw onto the path heading during the first 0.35 s of
        // flight.
        f[3] = home[2] + KeyPath.turn(home[2], want) * Ease.inOutSine(Ease.seg(t, 0, 0.35f));
        f[4] = (index == LEAD ? 0 : TRACK[index][TRACK[index].length - 1][2] * 1.6f) + t * 16;
        f[5] = 1;
        f[8] = 1 - Ease.seg(t, 1, 2.5f);
        // The max guards the division when the motion is purely vertical. Pitch is limited to
        // 0°–45°.
        f[10] = Ease.clamp((float) Math.toDegrees(Math.atan2(dy, Math.max(1e-4f, horiz))), 0, 45);
        return f;
    }

    /** Quadratic Bezier from the seat up and away into the sky over 2.6 s. */
    private static float[] flightAt(int index, float[] home, float t) {
        // The exponent 1.5 makes the lift-off start slowly and speed up along the curve.
        float u = (float) Math.pow(Ease.seg(t, 0, 2.6f), 1.5);
        float hx = home[0];
        float hz = home[1];
        float cx = index == LEAD ? 0 : hx * 0.8f;
        float cz = hz + (index == LEAD ? 12 : 9);
        float ex = hx * 0.35f;
        float cy = index == LEAD ? 4 : 3;
        float m = 1 - u;
        float w0 = m * m;
        float w1 = 2 * u * m;
        float w2 = u * u;
        return new float[]{w0 * hx + w1 * cx + w2 * ex,
                w1 * cy + w2 * 38,
                w0 * hz + w1 * cz + w2 * 66};
    }

    /** Muzzle tip of the leader. */
    public static float[] mouth(float t) {
        float[] b = wolf(LEAD, t);
        double g = Math.toRadians(b[12]);
        // The muzzle-tip offset is rotated by the muzzle angle before the pivot is added and the
        // result scaled by the wolf's size.
        float ax = MOUTH[0] * (float) Math.cos(g) + MOUTH[1] * (float) Math.sin(g);
        float az = -MOUTH[0] * (float) Math.sin(g) + MOUTH[1] * (float) Math.cos(g);
        float ax2 = (PIVOT[0] + ax) * b[9];
        float az2 = (PIVOT[1] + az) * b[9];
        double h = Math.toRadians(b[3]);
        // The side offset follows the body yaw; the height offset is added straight to y.
        return new float[]{b[0] + (float) Math.sin(h) * ax2, b[1] + az2,
                b[2] + (float) Math.cos(h) * ax2};
    }

    /** {x, y, z, scale, roll, glow} of the aquamarine. */
    public static float[] tool(float t) {
        // The glow drops to zero at HANDOVER instead of fading.
        float glow = Ease.seg(t, LEADER + 0.5f, LEADER + 1.4f) * (t < HANDOVER ? 1 : 0);
        if (t < DROP) {
            float[] m = mouth(t);
            return new float[]{m[0], m[1], m[2], TOOL_CARRIED, 0, glow};
        }
        // The float starts from the muzzle position at DROP, so there is no jump when the leader
        // releases the aquamarine.
        float[] m = mouth(DROP);
        float u = Ease.outCubic(Ease.seg(t, DROP, HANDOVER - 0.3f));
        // The bob peaks at 0.6 halfway through the float and is back at zero when the aquamarine
        // arrives.
        float bob = 0.6f * Ease.sin((float) Math.PI * u);
        return new float[]{Ease.mix(m[0], FLOAT_TO[0], u),
                Ease.mix(m[1], FLOAT_TO[1], u) + bob, Ease.mix(m[2], FLOAT_TO[2], u),
                Ease.mix(TOOL_CARRIED, TOOL_FLOAT, u), u, glow};
    }

    // ── Szenenwerte ─────────────────────────────────────────────────────

    public static float night(float t) {
        return Ease.window(t, 0.1f, 2.6f, DISSOLVE + 1f, GONE - 0.3f);
    }

    /** Moon elevation while it rises. */
    public static float moonEl(float t) {
        // The moon rises from elevation −14 to 17.
        return Ease.mix(MOON_EL - 31, MOON_EL, Ease.inOutSine(Ease.seg(t, MOONRISE, RISEN)));
    }

    /** Moon brightness: comes up with the moon, fades at the end, and swells
     *  during the howl and the leader's call. */
    public static float moonLight(float t) {
        // The swell factors add together: during the leader's call the brightness can reach up to
        // 1.55 times its base.
        return Ease.seg(t, MOONRISE, MOONRISE + 1.5f)
                * (1 - Ease.seg(t, DISSOLVE + 1f, GONE - 0.4f))
                * (1 + (0.3f * Ease.window(t, HOWL, HOWL + 1f, HOWL + 3f, WALK)
                + 0.25f * Ease.window(t, LEADER, LEADER + 0.5f, WALK, WALK + 1f)));
    }

    /** A beam of moonlight on the leader. */
    public static float moonbeam(float t) {
        return Ease.window(t, LEADER - 0.2f, LEADER + 0.5f, 19.6f, 21.2f);
    }

    @Override
    public float shake(float t) {
        return Ease.impulse(t, LEADER + 0.4f, 0.18f, 0.4f)
                + Ease.impulse(t, DROP, 0.1f, 0.3f)
                + Ease.impulse(t, DISSOLVE, 0.15f, 0.4f);
    }

    @Override
    public float flash(float t) {
        return Math.max(Ease.flash(t, LEADER + 0.4f, 0.18f, 0.8f), Ease.flash(t, takeoff(LEAD), 0.15f, 0.7f));
    }

    @Override
    public int flashColor() { return 0xD8E8FF; }

    @Override
    public float veil(float t) { return 0.36f * night(t); }
    @Override
    public int veilColor() { return 0x081430; }

    // ── Cues ────────────────────────────────────────────────────────────

    private static Cue[] buildCues() {
        List<Cue> c = new ArrayList<>();
        // dusk: beacon hum, wind, crickets
        c.add(Cue.at(0.2f, "block/beacon/deactivate", 0.5f, 0.3f));
        c.add(Cue.at(0.4f, "item/elytra/elytra_loop", 0.4f, 0.35f));
        c.add(Cue.at(1.2f, "block/deadbush/sandblock_version/crickets", 0.9f, 0.4f));
        c.add(Cue.at(CALL + 5.8f, "block/deadbush/sandblock_version/crickets", 0.85f, 0.3f));
        // the moon starts to glow
        c.add(Cue.at(MOONRISE + 0.4f, "block/beacon/power1", 0.5f, 0.4f));
        c.add(Cue.at(MOONRISE + 1.2f, "block/amethyst/resonate1", 0.5f, 0.4f));

        // the call: two whines
        c.add(Cue.at(CALL, "mob/wolf/sad/whine", 0.5f, 0.45f));
        c.add(Cue.at(CALL + 0.15f, "mob/wolf/big/whine", 0.6f, 0.3f));
        // one bark per wolf as it sets off
        for (int i = 0; i < PACK_SIZE; i++)
            c.add(Cue.at(start(i) + 0.1f, "mob/wolf/big/bark" + (1 + i % 3), 0.75f + 0.04f * i, 0.3f));

        // footsteps while the pack runs
        for (float t = PACK + 0.6f; t < SIT; t += 0.32f) {
            // The step index cycles through five step sounds and three pitches.
            int n = Math.round((t - PACK) / 0.32f);
            c.add(Cue.at(t, "mob/wolf/step" + (1 + n % 5), 0.6f + 0.05f * (n % 3), 0.22f));
        }
        // panting and a swoop during the run
        c.add(Cue.at(CALL + 6.3f, "mob/wolf/big/panting", 0.8f, 0.3f));
        c.add(Cue.at(CALL + 8.6f, "mob/phantom/swoop1", 1.6f, 0.2f));

        // staggered whines from the seated pack
        for (int i = 0; i < PACK_SIZE; i++) {
            c.add(Cue.at(HOWL + 0.25f * i, i % 2 == 0 ? "mob/wolf/sad/whine" : "mob/wolf/classic/whine",
                    0.5f + 0.05f * i, 0.5f));
        }
        c.add(Cue.at(HOWL + 0.3f, "block/beacon/ambient", 0.6f, 0.35f));

        // the leader appears
        c.add(Cue.at(LEADER, "mob/wolf/big/whine", 0.55f, 0.45f));
        c.add(Cue.at(LEADER, "block/beacon/activate", 0.6f, 0.5f));
        c.add(Cue.at(LEADER + 0.4f, "block/respawn_anchor/charge1", 0.7f, 0.4f));
        c.add(Cue.at(LEADER + 0.6f, "block/amethyst/shimmer", 0.8f, 0.6f));
        // the leader's howl
        c.add(Cue.at(LEADER + 1.2f, "mob/wolf/big/whine", 0.45f, 0.9f));
        c.add(Cue.at(LEADER + 1.25f, "mob/wolf/sad/whine", 0.42f, 0.6f));
        // the leader's walk
        for (float t = WALK + 0.3f; t < ARRIVE; t += 0.55f)
            c.add(Cue.at(t, "mob/wolf/step" + (1 + Math.round((t - WALK) / 0.55f) % 5), 0.5f, 0.45f));

        // arrival and the aquamarine floating free
        c.add(Cue.at(24.2f, "mob/wolf/big/panting", 0.7f, 0.35f));
        c.add(Cue.at(DROP, "block/amethyst/resonate2", 1.2f, 0.5f));
        c.add(Cue.at(DROP + 0.1f, "block/amethyst/shimmer", 1.3f, 0.5f));
        c.add(Cue.at(HANDOVER, "note/bell", 1.2f, 0.35f));
        c.add(Cue.at(DISSOLVE, "mob/wolf/big/bark2", 0.7f, 0.4f));    // the lift-off bark

        // lift-off: one chime per wolf, then the leader and the fade
        for (int i = 0; i < PACK_SIZE; i++)
            c.add(Cue.at(takeoff(i) + 0.05f, "block/amethyst/step" + (1 + i * 2), 0.8f + 0.06f * i, 0.35f));
        c.add(Cue.at(DISSOLVE + 0.3f, "mob/phantom/swoop2", 1.5f, 0.3f));
        c.add(Cue.at(takeoff(LEAD), "mob/wolf/big/whine", 0.5f, 0.6f));
        c.add(Cue.at(takeoff(LEAD) + 0.1f, "block/beacon/deactivate", 1.2f, 0.4f));
        c.add(Cue.at(FADE, "block/beacon/ambient", 1.4f, 0.25f));
        c.add(Cue.at(GONE - 1.4f, "block/amethyst/shimmer", 0.9f, 0.4f));
        // Cues are added in story order, not time order. For example, the crickets at 9.0 s are
        // added before the moon cues at 1.0 s, so the list must be sorted.
        c.sort(Comparator.comparingDouble(Cue::at));
        return c.toArray(new Cue[0]);
    }
}
