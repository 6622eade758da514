package de.alvera.preiswaechter.draw.arsenal;

import java.util.Random;

/**
 * GolemWake - ein Golem fügt sich Block für Block zusammen, erwacht, brüllt,
 * stampft, schreitet heran und kniet. Das Tor in seiner Brust öffnet sich zur
 * Übergabe und schließt sich wieder; er erhebt sich, grüßt und zerfällt.
 */
public final class GolemWake implements ArsenalShow {
    public static final GolemWake SHOW = new GolemWake();
    public static final int MILLIS = 31000;
    private GolemWake() { }

    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }
    @Override public float spin() { return 1.0f; }
    @Override public Cue[] cues() { return CUES; }

    // ------------------------------------------------------------ acts ---

    public static final float RUMBLE   = 0.0f;   // Saal bebt
    public static final float ASSEMBLE = 1.2f;   // die Blöcke fliegen ein
    public static final float ASSEMBLED = 8.2f;
    public static final float EYES     = 8.5f;   // Augen fackeln auf
    public static final float HEART    = 9.0f;
    public static final float STRAIGHTEN = 9.4f;
    public static final float ROAR     = 10.8f;
    public static final float STAMP    = 12.6f;
    public static final float STAMP_2  = 13.6f;
    public static final float WALK     = 14.6f;  // er schreitet her
    public static final float WALKED   = 17.8f;
    public static final float KNEEL    = 18.2f;
    public static final float KNELT    = 19.6f;
    public static final float OPEN     = 20.0f;  // Tor rastet auf
    public static final float OPENED   = 20.8f;
    public static final float OFFER    = 21.0f;
    public static final float HANDOVER = 22.5f;
    public static final float REFORM   = 23.2f;
    public static final float CLOSE    = 23.4f;  // Tor schließt
    public static final float RISE     = 24.0f;  // er richtet sich auf
    public static final float RISEN    = 25.4f;
    public static final float SALUTE   = 25.5f;  // Gruß
    public static final float CRUMBLE  = 27.0f;
    public static final float GONE     = 30.6f;

    /** Root z at the start and at the end of the walk. */
    public static final float START_F = 16.5f;
    public static final float END_F = 11.0f;

    // -------------------------------------------------- Teile und Steine ---

    /** Part indices. */
    public static final int PELVIS = 0, TORSO = 1, HEAD = 2, ARM_L = 3, ARM_R = 4,
            THIGH_L = 5, SHIN_L = 6, THIGH_R = 7, SHIN_R = 8, DOOR_L = 9, DOOR_R = 10,
            PARTS = 11;

    /** Part parent (-1 = root). */
    public static final int[] PARENT = { -1, 0, 1, 1, 1, 0, 5, 0, 7, 1, 1 };

    /** Joint offset from the parent pivot. */
    public static final float[][] JOINT = {
            {  0,  6.5f,  0 },   // 0 PELVIS
            {  0,  0.5f,  0 },   // 1 TORSO
            {  0,  5.0f,  0 },   // 2 HEAD
            {  5.5f, 4.0f, 0 },  // 3 ARM_L
            { -5.5f, 4.0f, 0 },  // 4 ARM_R
            {  2,  -0.5f, 0 },   // 5 THIGH_L
            {  0,  -3.0f, 0 },   // 6 SHIN_L
            { -2,  -0.5f, 0 },   // 7 THIGH_R
            {  0,  -3.0f, 0 },   // 8 SHIN_R
            {  2,  2.5f,  2 },   // 9 DOOR_L
            { -2,  2.5f,  2 },   // 10 DOOR_R
    };

    /** Block materials. */
    public static final int IRON = 0;
    public static final int STONE = 1;
    public static final int EARTH = 2;
    public static final int GOLD = 3;
    public static final int HEART_STONE = 4;
    public static final int EYE = 5;
    public static final int DARK = 6;
    public static final int MOSS = 7;

    /**
     * One row per block, positioned in its part's frame.
     *                                       part  x     y     z     mat */
    public static final float[][] BLOCKS;

    /** Per-block timing, same indexing as BLOCKS. */
    public static final float[] SET_OFF;     // time its flight starts
    public static final float[][] FROM;      // where it flies in from
    public static final float[] BREAK;       // time it breaks off

    /** Seconds a block is in flight. */
    public static final float FLIGHT = 0.9f;

    static {
        java.util.List<float[]> blocks = new java.util.ArrayList<float[]>();
        // pelvis: an 8 x 3 slab, iron on the +z face
        for (int dx = 0; dx < 8; dx++)
            for (int dz = -1; dz <= 1; dz++)
                blocks.add(new float[] { PELVIS, dx - 3.5f, 0, dz, dz == 1 ? 0 : 2 });
        // legs: a solid 3 x 3 x 3 thigh and shin per side, hanging below the joint
        for (int side = 0; side < 2; side++) {
            int leg = side == 0 ? THIGH_L : THIGH_R;
            int shin = side == 0 ? SHIN_L : SHIN_R;
            for (int y = 0; y < 3; y++)
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        // +z face iron, earth core, the rest stone with a gold bottom course
                        int fill = dz == 1 ? 0 : (dx != 0 || dz != 0 ? (y == 2 ? 3 : 1) : 2);
                        blocks.add(new float[] { leg, dx, -0.5f - y, dz, fill });
                        int fillS = dz == 1 ? (y == 0 ? 3 : 0) : (y == 2 ? 6 : 7);
                        blocks.add(new float[] { shin, dx, -0.5f - y, dz, fillS });
                    }
            // toe: a dark row in front of the lowest course
            for (int dx = -1; dx <= 1; dx++)
                blocks.add(new float[] { shin, dx, -2.5f, 2, 6 });
        }
        // torso: a hollow 9 x 5 x 4 hull with an opening in the +z face
        for (int hx = 0; hx < 9; hx++)
            for (int hy = 0; hy < 5; hy++)
                for (int hz = 0; hz < 4; hz++) {
                    float ex = hx - 4, ey = hy + 0.5f, ez = hz - 1.5f;
                    boolean hull = hx == 0 || hx == 8 || hy == 0 || hy == 4 || hz == 0 || hz == 3;
                    if (!hull) continue;
                    // Leaves a 3 x 3 gap in the front face, with ex -1..1 and ey 1.5..3.5, in
                    // front of the heart stone.
                    boolean pane = hz == 3 && Math.abs(ex) <= 1.5f && ey >= 1.5f && ey <= 3.5f;
                    if (pane) continue;   // the opening
                    // The front face has a gold (3) rim and iron (0) inside; the back is earth
                    // (2), the side walls dark (6), the rest stone (1).
                    int mat = hz == 3 ? (hy == 4 || hy == 0 || hx == 0 || hx == 8 ? 3 : 0) :
                            (hz == 0 ? 2 : (hx == 0 || hx == 8 ? 6 : 1));
                    blocks.add(new float[] { TORSO, ex, ey, ez, mat });
                }
        // heart stone: 2 x 2 inside the torso, behind the opening
        for (float fx : new float[] { -0.5f, 0.5f })
            for (float fy : new float[] { 2, 3 })
                blocks.add(new float[] { TORSO, fx, fy, 0.5f, HEART_STONE });
        // doors: a 2 x 3 plate each
        for (int i = 0; i < 2; i++)  // 2 x 3, gold centre on the inner column
            for (int dz = -1; dz <= 1; dz++) {
                blocks.add(new float[] { DOOR_L, -0.5f - i, dz, -0.5f,
                        dz == 0 && i == 0 ? GOLD : 0 });
                blocks.add(new float[] { DOOR_R, 0.5f + i, dz, -0.5f,
                        dz == 0 && i == 0 ? GOLD : 0 });
            }
        // head: a hollow 4 x 3 x 4 hull, eyes in the +z face under a gold brow
        for (int ax = 0; ax < 4; ax++)
            for (int ay = 0; ay < 3; ay++)
                for (int az = 0; az < 4; az++) {
                    boolean wall = ax == 0 || ax == 3 || ay == 0 || ay == 2 || az == 0 || az == 3;
                    if (!wall) continue;
                    float bx = ax - 1.5f, by = ay + 0.5f, bz = az - 1.5f;
                    int mat = az == 3 && ay == 1 && (ax == 1 || ax == 2) ? EYE
                            : (az == 3 && ay == 2 ? GOLD
                            : (az == 0 ? STONE : IRON));
                    blocks.add(new float[] { HEAD, bx, by, bz, mat });
                }
        // arms: a gold shoulder cap, an iron-and-dark hand, and a 2 x 2 column in between
        for (int side = 0; side < 2; side++) {
            int arm = side == 0 ? ARM_L : ARM_R;
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    blocks.add(new float[] { arm, dx, 0.5f, dz, GOLD });    // shoulder cap
                    for (int ly = 0; ly < 2; ly++)
                        blocks.add(new float[] { arm, dx, -7.5f - ly, dz,
                                ly == 0 ? IRON : DARK });
                }
            for (int ly = 0; ly < 7; ly++)
                for (float rx : new float[] { -0.5f, 0.5f })
                    for (float rz : new float[] { -0.5f, 0.5f })
                        blocks.add(new float[] { arm, rx, -0.5f - ly, rz,
                                rz > 0 ? IRON : (ly % 3 == 1 ? MOSS : EARTH) });
        }

        BLOCKS = blocks.toArray(new float[0][]);

        // The fixed seed makes every run produce the same set-off times, flight origins and break
        // times, so sounds and effects keyed to fixed times stay in step with the blocks.
        Random rnd = new Random(1717);
        SET_OFF = new float[BLOCKS.length];
        FROM = new float[BLOCKS.length][];
        BREAK = new float[BLOCKS.length];
        // Chosen so that the latest start plus FLIGHT lands at ASSEMBLED: 1.2 + 6.1 + 0.9 = 8.2.
        float span = 6.0999994f;  // flights start within this span after ASSEMBLE
        for (int i = 0; i < BLOCKS.length; i++) {
            // Lower blocks settle first; the jitter lets a block edge ahead of
            // a neighbour above it.
            float row = Ease.clamp(restHeight(i) / 15.5f, 0f, 1f);
            // The row weight is 0.9 and the random share 0.1, so jitter stays in 0..1 and SET_OFF
            // stays within ASSEMBLE .. ASSEMBLE + span. With span 6.0999994 and FLIGHT 0.9 the
            // last block lands by about 8.2, which is ASSEMBLED.
            float jitter = Ease.clamp(row * 0.9f + 0.1f * rnd.nextFloat(), 0f, 1f);
            SET_OFF[i] = ASSEMBLE + span * jitter;
            // Drawn in from an arc around z 16.5.
            double ang = Math.toRadians(-70 + 140 * rnd.nextDouble());
            float dist = 7 + 15 * rnd.nextFloat();
            FROM[i] = new float[] { (float) Math.sin(ang) * dist * 1.3f,
                    (float) Math.cos(ang) * dist + 16.5f };
            // Origins nearer than z 4 are pushed back to z 4..7. This draws an extra random number
            // only for those blocks, so changing the arc or distance shifts every later value from
            // the seeded generator.
            if (FROM[i][1] < 4) FROM[i][1] = 4 + rnd.nextFloat() * 3;
            // Higher blocks break off first.
            BREAK[i] = CRUMBLE + 2.6f * (1f - row) + 0.3f * rnd.nextFloat();
        }
        // CUES is built at the end of this static block, after BLOCKS and the timing arrays exist;
        // its own declaration sits further down, so moving this line above them or into a field
        // initializer would change what the cue list can read.
        CUES = buildCues();
    }

    /** Height a block rests at: its own y plus every joint offset up the chain. */
    private static float restHeight(int block) {
        float[] b = BLOCKS[block];
        float y = b[2];
        // Walks the parent chain to the root, adding each joint's y offset; PARENT[0] is -1, which
        // ends the loop. A pelvis block at y 0 rests at 6.5; a thigh block at y -0.5 rests at -0.5
        // - 0.5 + 6.5 = 5.5. Rotations are ignored, so this is the rest height only.
        for (int p = (int) b[0]; p >= 0; p = PARENT[p]) y += JOINT[p][1];
        return y;
    }

    // ------------------------------------------------------- the rig curves ---

    /** Walk progress 0..1, eased. */
    public static float walked(float tt) {
        return Ease.inOutSine(Ease.seg(tt, WALK, WALKED));
    }

    /** Kneeling fraction: eased in at KNEEL, eased out as he rises by RISEN. */
    private static float kneel(float tt) {
        // The knee-in ramp times the reverse of the rise ramp: 0 before KNEEL, 1 from KNELT to
        // RISE, back to 0 by RISEN.
        return Ease.inOutSine(Ease.seg(tt, KNEEL, KNELT)) * (1 - Ease.inOutSine(Ease.seg(tt, RISE, RISEN)));
    }

    /**
     * Root pose: x, y, z and yaw. He walks from z 16.5 to 11, bobs while
     * walking, and sinks while kneeling or hunched.
     */
    public static float[] root(float tt) {
        float w = walked(tt), k = kneel(tt);
        float z = Ease.mix(16.5f, 11.0f, w);
        // Absolute sine gives two bumps per walk, each up to 0.35. The bob is added only while 0 <
        // w < 1, so it is zero before and after the walk.
        float hop = 0.35f * (float) Math.abs(Math.sin(Ease.seg(tt, WALK, WALKED) * 2 * Math.PI));
        // Starts from the pelvis joint height 6.5 and sinks up to 1.5 when fully kneeling.
        float y = JOINT[0][1] - 1.5f * k + (w > 0 && w < 1 ? hop : 0);
        y -= 0.6f * hunch(tt);
        return new float[] { 0, y, z, 180 };
    }

    // -------------------------------------------------------------- poses ---

    /** Per-part angles in degrees: [0] about X, [1] about Y, [2] about Z. */
    public static float[][] joints(float tt) {
        float[][] d = new float[PARTS][3];
        float hunch = hunch(tt);
        float fold = Ease.window(tt, 10.8f, 11.3f, 12.2f, 12.8f);
        float k = kneel(tt);
        // The sway is held at zero until 9 seconds, so the body stays still while the blocks
        // assemble.
        float sway = 1.5f * Ease.sin(tt * 1.7f) * (tt > 9 ? 1 : 0);

        d[TORSO][0] = 22 * hunch - 14 * fold + 26 * k + sway;
        d[HEAD][0] = 28 * hunch - 32 * fold + 6 * k - 0.6f * sway;
        d[HEAD][1] = 12 * Ease.window(tt, 9.0f, 9.6f, 9.4f, 10.0f) * Ease.sin(tt * 3.0f);

        float gesture = Ease.window(tt, 25.5f, 26.1f, 26.6f, 27.6f);
        float swing = 18 * (float) Math.sin(Ease.seg(tt, WALK, WALKED) * Math.PI * 2);
        d[ARM_L][0] = 10 * hunch - 120 * fold - 56 * k + swing;
        d[ARM_L][2] = 8 + 35 * fold - 4 * k;
        d[ARM_R][0] = 10 * hunch - 120 * fold - 30 * k - 175 * gesture - swing;
        d[ARM_R][2] = -8 - 35 * fold - 14 * k - 10 * gesture;

        // legs: one stamp each, then the walk swing
        float r = Ease.window(tt, 12.1f, 12.450001f, 12.5f, 12.6f),
                l = Ease.window(tt, 13.1f, 13.450001f, 13.5f, 13.6f);
        float w = (float) Math.sin(Ease.seg(tt, WALK, WALKED) * Math.PI * 2),
                heave = (float) Math.max(0, Math.sin(Ease.seg(tt, WALK, WALKED) * Math.PI * 4));
        // The walk swing is cut at WALKED. The two thighs take opposite signs of w so they swing
        // against each other.
        d[THIGH_R][0] = -40 * r - 26 * w * (tt < WALKED ? 1 : 0);
        // A shin lifts with the heave only on the half cycle where its thigh swings back, which
        // gives alternating steps.
        d[SHIN_R][0] = 45 * r + 30 * heave * (w < 0 ? 1 : 0) + 90 * k;
        d[THIGH_L][0] = -40 * l + 26 * w * (tt < WALKED ? 1 : 0) - 60 * k;
        d[SHIN_L][0] = 45 * l + 30 * heave * (w > 0 ? 1 : 0) + 60 * k;

        // doors swing open with an overshoot and close again
        float opened = Ease.outBack(Ease.seg(tt, OPEN, OPENED), 1.3f)
                * (1 - Ease.inOutSine(Ease.seg(tt, CLOSE, CLOSE + 0.5f)));
        d[DOOR_L][1] = 115 * opened;
        d[DOOR_R][1] = -115 * opened;
        return d;
    }

    public static float[][] frames(float tt) {
        float[][] draws = joints(tt);
        float[] root = root(tt);
        float[][] out = new float[PARTS][];
        for (int p = 0; p < PARTS; p++) {
            float[] local = turn(draws[p]);
            float[] f = new float[12];
            // Only the pelvis has no parent. A part's frame is read from out[PARENT[p]], so each
            // parent index must be lower than its child's; PARENT keeps that order.
            if (PARENT[p] < 0) {
                // Turned 180 degrees about Y.
                float[] base = { -1, 0, 0, 0, 1, 0, 0, 0, -1 };
                System.arraycopy(times(base, local), 0, f, 0, 9);
                f[9] = root[0]; f[10] = root[1]; f[11] = root[2];
            } else {
                float[] pf = out[PARENT[p]];
                System.arraycopy(times(pf, local), 0, f, 0, 9);
                // The joint offset is turned by the parent's rotation, not the child's, so a child
                // pivots about a point that moves with its parent.
                float[] off = apply(pf, JOINT[p]);
                f[9] = pf[9] + off[0]; f[10] = pf[10] + off[1]; f[11] = pf[11] + off[2];
            }
            out[p] = f;
        }
        return out;
    }

    /** Where a block sits in the given part frames. */
    public static float[] place(float[][] frames, int block) {
        float[] b = BLOCKS[block];
        float[] f = frames[(int) b[0]];
        float[] v = apply(f, new float[] { b[1], b[2], b[3] });
        return new float[] { f[9] + v[0], f[10] + v[1], f[11] + v[2] };
    }

    /** World position of the heart stone. */
    public static float[] heartAt(float tt) {
        float[] f = frames(tt)[TORSO];
        // z 0.6 sits just in front of the heart stone blocks at z 0.5.
        float[] v = apply(f, new float[] { 0, 2.5f, 0.6f });
        return new float[] { f[9] + v[0], f[10] + v[1], f[11] + v[2] };
    }

    // ------------------------------------------------------------ matrices ---
    // Degrees, Y * X * Z order.

    private static float hunch(float tt) {
        return 1 - Ease.inOutSine(Ease.seg(tt, STRAIGHTEN, 10.7f));   // 1 hunched .. 0 upright
    }

    private static float[] turn(float[] d) {
        double rx = Math.toRadians(d[0]), ry = Math.toRadians(d[1]),
                rz = Math.toRadians(d[2]);
        float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
        float cy = (float) Math.cos(ry), sy = (float) Math.sin(ry);
        float cz = (float) Math.cos(rz), sz = (float) Math.sin(rz);
        float[] mx = { 1, 0, 0,            0, cx, sx,          0, -sx, cx };
        float[] my = { cy, 0, -sy,         0, 1, 0,            sy, 0, cy };
        float[] mz = { cz, sz, 0,          -sz, cz, 0,         0, 0, 1 };
        // Builds Y * X * Z; times treats the arrays as column-major, so the order of the two
        // multiplications matters. Swapping them changes every pose that combines more than one
        // axis.
        return times(times(my, mx), mz);
    }

    private static float[] times(float[] a, float[] b) {
        float[] r = new float[9];
        for (int j = 0; j < 3; j++) {
            // Each result column is a pushed through one column of b, which gives the product a *
            // b for column-major storage.
            float[] col = apply(a, new float[] { b[j * 3], b[j * 3 + 1], b[j * 3 + 2] });
            r[j * 3] = col[0]; r[j * 3 + 1] = col[1]; r[j * 3 + 2] = col[2];
        }
        return r;
    }

    /** A vector pushed through a column-major matrix. */
    private static float[] apply(float[] m, float[] v) {
        return new float[] {
                m[0] * v[0] + m[3] * v[1] + m[6] * v[2],
                m[1] * v[0] + m[4] * v[1] + m[7] * v[2],
                m[2] * v[0] + m[5] * v[1] + m[8] * v[2] };
    }

    // ---------------------------------------------------------- VFX rules ---

    public static float eyes(float tt) {
        return Ease.window(tt, EYES, EYES + 0.3f, 26.8f, 27.3f)
                * (0.85f + 0.15f * Ease.sin(tt * 4));
    }

    public static float heart(float tt) {
        float beat = (float) Math.pow(Math.max(0, Math.sin(tt * 4.2)), 6);
        // The second term adds 0.5 while the doors are open, fading from HANDOVER to about 23.7,
        // so the sum can exceed 1.
        return Ease.window(tt, HEART, HEART + 0.4f, 27.0f, 27.6f) * (0.65f + 0.35f * beat)
                // extra glow while the doors are open, up to the handover
                + Ease.window(tt, OPEN, OPENED, HANDOVER, 23.699999f) * 0.5f;
    }

    /** Vein glow: up from HEART, stronger around the roar, fading at the crumble. */
    public static float veins(float tt) {
        return Ease.window(tt, HEART, HEART + 1.2f, 26.5f, 27.5f)
                * (0.6f + 0.4f * Ease.window(tt, ROAR, ROAR + 0.4f, ROAR + 1.5f, ROAR + 2.2f));
    }

    /** Offer progress 0..1, eased. */
    public static float offer(float tt) {
        return Ease.inOutSine(Ease.seg(tt, OFFER, HANDOVER));
    }

    /** Flight progress 0..1 of a block towards its place. */
    public static float arrived(int block, float actT) {
        return Ease.seg(actT, SET_OFF[block], SET_OFF[block] + FLIGHT);
    }

    /** Seconds since a block broke off, or negative. */
    public static float fallen(int block, float actT) {
        return actT - BREAK[block];
    }

    @Override public ScreenFx screenFx(float tt) {
        // STAMP + 3.6 is 16.2, the same moment as the mid-walk step sounds and the shake impulse
        // at 16.2.
        float[] bangs = { STAMP, STAMP_2, STAMP + 3.6f, WALKED };
        // The first bang whose 0.8 s window holds tt wins, and the roar ring after the loop is
        // used only when no bang window is active.
        for (float ta : bangs) {
            float s = tt - ta;
            if (s >= 0 && s < 0.8f)
                return ScreenFx.ring(0.45f * (1 - s / 0.8f), 0.1f + 1.2f * Ease.outCubic(s / 0.8f));
        }
        float shot = tt - ROAR - 0.4f;
        if (shot >= 0 && shot < 1.2f) {
            float a = 1 - shot / 1.2f;
            return ScreenFx.ring(0.35f * a, 0.1f + 1.0f * Ease.outCubic(shot / 1.2f))
                    .with(0.25f * a, 0.12f * a);
        }
        return ScreenFx.NONE;
    }

    @Override public float shake(float tt) {
        float s = 0.25f * Ease.window(tt, RUMBLE, 0.5f, 2.2f, 3.2f)
                + 0.12f * Ease.window(tt, RUMBLE + 1.2f, RUMBLE + 2.2f, ASSEMBLED - 1, ASSEMBLED)
                + 0.35f * Ease.window(tt, 11.1f, 11.3f, 12.2f, 12.7f)
                + (Ease.impulse(tt, STAMP, 0.8f, 0.35f) + Ease.impulse(tt, STAMP_2, 0.8f, 0.35f))
                + (Ease.impulse(tt, 16.2f, 0.6f, 0.3f) + Ease.impulse(tt, WALKED, 0.6f, 0.3f))
                + Ease.impulse(tt, 19.4f, 0.7f, 0.35f)
                + 0.15f * Ease.window(tt, CRUMBLE, CRUMBLE + 0.5f, CRUMBLE + 2.4f, CRUMBLE + 3.1f);
        // Several windows and impulses can overlap, for example during the stamps, so the sum is
        // capped at 1.
        return Math.min(1f, s);
    }

    @Override public float flash(float tt) {
        return Ease.flash(tt, EYES, 0.2f, 0.4f)
                + Ease.flash(tt, OPENED, 0.3f, 0.6f);
    }

    @Override public int flashColor() {
        return 0xFFE0A0;
    }

    @Override public float veil(float tt) {
        return 0.2f * Ease.window(tt, 0, 2.2f, CRUMBLE, GONE);
    }

    @Override public int veilColor() {
        return 0x2A1A0C;
    }

    // ----------------------------------------------------------- cue sheet ---

    private static final Cue[] CUES;

    private static Cue[] buildCues() {
        java.util.List<Cue> c = new java.util.ArrayList<Cue>();
        c.add(Cue.at(0, "mob/warden/emerge", 0.6f, 0.8f));
        c.add(Cue.at(0.5f, "dig/stone1", 0.5f, 0.8f));

        // montage: a thump every 0.38 s while the blocks settle
        for (int i = 0; i < 18; i++) {
            // Eighteen thumps spaced 0.38 s run from 1.2 to about 7.7, inside the assembly window.
            float at = ASSEMBLE + 0.38f * i;
            c.add(Cue.at(at, i % 3 == 0 ? "random/anvil_land" : "dig/stone" + (1 + i % 4),
                    0.45f + 0.03f * (i % 6), i % 3 == 0 ? 0.35f : 0.6f));
            if (i % 2 == 0)
                c.add(Cue.at(at + 0.17f, "tile/piston/out", 0.6f + 0.05f * (i % 4), 0.4f));
        }

        c.add(Cue.at(8.0f, "random/anvil_use", 0.5f, 0.6f));
        c.add(Cue.at(EYES, "block/beacon/power2", 0.5f, 0.8f));
        c.add(Cue.at(HEART, "mob/warden/heartbeat_1", 0.7f, 1.0f));
        c.add(Cue.at(HEART + 0.75f, "mob/warden/heartbeat_2", 0.7f, 1.0f));
        c.add(Cue.at(STRAIGHTEN, "mob/irongolem/repair", 0.5f, 0.9f));
        c.add(Cue.at(STRAIGHTEN + 0.6f, "random/fizz", 0.6f, 0.6f));

        c.add(Cue.at(11.1f, "mob/ravager/roar1", 0.5f, 1.0f));
        c.add(Cue.at(11.150001f, "mob/warden/roar_2", 0.6f, 0.7f));

        // the stamps and the walk
        for (float st : new float[] { STAMP, STAMP_2 }) {
            c.add(Cue.at(st, "mob/irongolem/walk1", 0.4f, 1.0f));
            c.add(Cue.at(st + 0.02f, "random/explode4", 0.5f, 0.7f));
        }
        c.add(Cue.at(16.2f, "mob/ravager/step2", 0.5f, 1.0f));
        c.add(Cue.at(16.220001f, "mob/irongolem/walk2", 0.4f, 0.9f));
        c.add(Cue.at(WALKED, "mob/ravager/step4", 0.5f, 1.0f));
        c.add(Cue.at(WALKED + 0.02f, "mob/irongolem/walk3", 0.4f, 0.9f));

        c.add(Cue.at(KNEEL + 0.3f, "mob/irongolem/hit2", 0.5f, 0.6f));
        c.add(Cue.at(19.4f, "block/heavy_core/break1", 0.5f, 1.0f));
        c.add(Cue.at(19.42f, "random/anvil_land", 0.4f, 0.6f));

        c.add(Cue.at(OPEN, "tile/piston/out", 0.5f, 0.9f));
        c.add(Cue.at(OPEN + 0.1f, "block/chain/break2", 0.6f, 0.7f));
        c.add(Cue.at(20.699999f, "block/respawn_anchor/charge2", 0.7f, 0.9f));
        c.add(Cue.at(OFFER, "block/beacon/ambient", 1.2f, 0.6f));
        c.add(Cue.at(22.35f, "block/amethyst/shimmer", 1.1f, 0.8f));
        c.add(Cue.at(CLOSE, "tile/piston/in", 0.5f, 0.9f));

        c.add(Cue.at(RISE + 0.3f, "mob/irongolem/walk4", 0.4f, 0.8f));
        c.add(Cue.at(SALUTE + 0.4f, "mob/irongolem/repair", 0.6f, 0.8f));
        c.add(Cue.at(26.8f, "block/beacon/deactivate", 0.5f, 0.8f));

        // the crumble
        for (int i = 0; i < 10; i++)
            c.add(Cue.at(CRUMBLE + 0.3f * i, "dig/stone" + (1 + i % 4), 0.5f + 0.04f * i, 0.6f));
        c.add(Cue.at(CRUMBLE + 1.0f, "mob/irongolem/death", 0.5f, 0.7f));
        c.add(Cue.at(GONE - 0.6f, "block/heavy_core/break3", 0.6f, 0.5f));

        // Cues are added grouped by act, not by time; the assembly loop alone reaches past 7.6 s,
        // so the sort gives the list time order.
        c.sort((p, q) -> Float.compare(p.at(), q.at()));
        return c.toArray(new Cue[0]);
    }
}
