package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The Leviathan: the basin floods, fish and squid gather, a whale circles past the Eye, the
 * maelstrom drains the water and a geyser throws the pearl up before the floor dries again.
 * All times are song seconds.
 */
public final class Leviathan implements ArsenalShow {

    public static final Leviathan SHOW = new Leviathan();
    public static final int MILLIS = 38000;

    @Override public int millis() { return MILLIS; }

    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }
    @Override public float spin() { return 1.0f; }

    // ── timeline ───────────────────────────────────────────────────────────────────────────────
    public static final float SEEP     = 0.0f;   // water seeps out of the floor
    public static final float FLOOD    = 1.8f;   // the water level starts rising
    public static final float FLOODED  = 5.6f;   // the basin is full
    public static final float LEVEL    = 15.0f;  // full water height
    public static final float EYE      = 1.62f;  // camera height: water above this submerges it
    public static final float REEF     = 5.0f;   // plants start growing
    public static final float FISH     = 7.0f;   // cod arrive
    public static final float SQUIDS   = 8.0f;
    public static final float DARK     = 11.0f;  // the light starts dimming
    public static final float DARKEST  = 13.0f;
    public static final float WHALE    = 11.5f;  // the whale fades in
    public static final float OVERHEAD = 16.0f;  // the whale passes overhead
    public static final float CIRCLE   = 19.8f;
    public static final float FACE     = 26.6f;
    public static final float STOPPED  = 27.6f;
    public static final float PEARL    = 27.8f;  // the pearl appears
    public static final float MAELSTROM = 29.0f; // the funnel opens
    public static final float GEYSER   = 31.0f;  // the geyser erupts
    public static final float HANDOVER = 32.1f;
    public static final float REFORM   = 32.8f;
    public static final float DRAIN    = 32.6f;  // the water level starts falling
    public static final float ASCEND   = 33.0f;
    public static final float DRY      = 35.6f;  // the water is gone
    public static final float GONE     = 37.6f;  // end of the whale's path

    public static final float WHALE_SCALE  = 14.0f;
    public static final float WHALE_LENGTH = 28.0f;
    public static final float FUNNEL_DEPTH = 22.0f;
    public static final float FUNNEL_RADIUS = 9.0f;
    /** Where the pearl is carried by the drain: {x, z}. */
    public static final float[] SPRING = {0.0f, 7.0f};

    /** Whale path keys: {song seconds, x, y, z}. */
    private static final float[][] WAY = {
        {11.5f, -26, 9.0f, -70},
        {14.0f, -8, 10.5f, -24},
        {16.0f, 0, 10.5f, 0},      // overhead
        {18.0f, 10, 10.0f, 24},
        {19.8f, 30, 9.0f, 26},
        {21.5f, 24.5f, 9.0f, -20.6f},
        {23.3f, -20.6f, 9.5f, -24.5f},
        {25.0f, -31, 9.0f, 8},
        {26.6f, -12, 8.0f, 26},
        {27.6f, 1, 7.4f, 18.5f},
        {29.0f, 3, 7.4f, 18},
        {30.0f, 15.5f, 6.5f, 15.5f},
        {31.0f, 22, 6, 0},
        {32.0f, 15.5f, 6, -15.5f},
        {33.0f, 0, 7, -22},
        {34.0f, -15.5f, 11, -15.5f},
        {35.0f, -22, 18, 0},
        {36.0f, -15, 28, 18},
        {37.6f, 0, 45, 30},
    };

    public static final float[] SONGS = {27.7f, 28.15f, 28.6f};

    // ── scene data ─────────────────────────────────────────────────────────────────────────────
    public static final int COD = 36, TROPICAL = 12, SQUID = 5, PUFFER = 2;
    /** 16 kelp strands: {x, z, segments}. */
    public static final float[][] KELP;
    /** 28 coral clumps: {x, z, type}. */
    public static final float[][] CORAL;
    /** 48 grass tufts: {x, z}. */
    public static final float[][] GRASS;
    /** 10 sea pickles: {x, z}. */
    public static final float[][] PICKLES;
    /** Orbit centres of the tropical fish: {x, z}. */
    public static final float[][] SPOTS = {{-6, 5}, {7, 3}, {-3, -7}};

    static {
        // A fixed seed, so the scenery is the same on every run. Adding or reordering rng calls
        // here moves every later plant.
        Random rng = new Random(1234L);
        List<float[]> kelp = new ArrayList<>();
        while (kelp.size() < 16) {
            // A square root in spot() spreads points evenly over the annulus area. The rejections
            // below keep open the strip and space that the code marks free; each loop retries
            // until it reaches its count.
            float[] p = spot(rng, 4.5f, 17.0f);
            // leave the strip ahead (z > -1, |x| < 6.5) free
            if (p[1] <= -1 || Math.abs(p[0]) >= 6.5f)
                kelp.add(new float[]{p[0], p[1], 4 + rng.nextInt(7)});
        }
        List<float[]> coral = new ArrayList<>();
        while (coral.size() < 28) {
            float[] p = spot(rng, 3.6f, 13.0f);
            // Coral skips the 2..11 band where |x| < 2.6.
            if (p[1] <= 2.0f || p[1] >= 11.0f || Math.abs(p[0]) >= 2.6f)
                coral.add(new float[]{p[0], p[1], rng.nextInt(5)});
        }
        List<float[]> grass = new ArrayList<>();
        while (grass.size() < 48) {
            float[] p = spot(rng, 2.4f, 18.0f);
            // Grass skips the 3..11 band where |x| < 2.0.
            if (p[1] <= 3.0f || p[1] >= 11.0f || Math.abs(p[0]) >= 2.0f)
                grass.add(p);
        }
        List<float[]> pickles = new ArrayList<>();
        while (pickles.size() < 10)
            pickles.add(spot(rng, 3.0f, 11.0f));
        KELP = kelp.toArray(new float[0][]);
        CORAL = coral.toArray(new float[0][]);
        GRASS = grass.toArray(new float[0][]);
        PICKLES = pickles.toArray(new float[0][]);
    }

    private static float[] spot(Random rng, float minR, float maxR) {
        double angle = rng.nextDouble() * Math.PI * 2.0;
        float radius = minR + (maxR - minR) * (float) Math.sqrt(rng.nextDouble());
        return new float[]{(float) Math.sin(angle) * radius, (float) Math.cos(angle) * radius};
    }

    // ═══════════════════════════════════════════════════════ the floor, the funnel, the whale

    /** Water seeping over the floor during seconds 0..3. */
    public static float seep(float t) {
        return 34.0f * Ease.outCubic(Ease.seg(t, SEEP, 3.0f));
    }

    /** Water height: rises from FLOOD to FLOODED, falls again from DRAIN to DRY. */
    public static float level(float t) {
        // The rise and the fall are multiplied together, so the level is only zero before FLOOD
        // and after DRY. DRAIN must stay after FLOODED, or the basin never fills completely.
        return LEVEL * Ease.inOutSine(Ease.seg(t, FLOOD, FLOODED))
                * (1.0f - Ease.inOutSine(Ease.seg(t, DRAIN, DRY)));
    }

    /** Funnel strength 0..1: opens over the maelstrom, closes again before DRY. */
    public static float funnel(float t) {
        return Ease.outCubic(Ease.seg(t, MAELSTROM, 30.7f))
                * (1.0f - Ease.inOutSine(Ease.seg(t, 34.8f, DRY)));
    }

    /** Water surface height at radius {@code r}: the level minus the funnel's dip. */
    public static float surface(float r, float t) {
        float nr = r / FUNNEL_RADIUS;
        // The dip is FUNNEL_DEPTH / (1 + (r/9)^4). At full funnel strength the centre drops 22
        // below the level, and at r = 9 it drops half that, 11. The centre can fall below the
        // floor, which is what lets under() drain the camera early.
        return level(t) - funnel(t) * FUNNEL_DEPTH / (1.0f + nr * nr * nr * nr);
    }

    /** How far submerged the camera is (0 = dry, 1 = fully under). */
    public static float under(float t) {
        // A 0.6-wide band centred on EYE. With the surface at 1.32 the result is 0, and at 1.92 it
        // is 1, so a thin film of water never tints the view.
        return Ease.clamp((surface(0, t) - EYE + 0.3f) / 0.6f, 0, 1);
    }

    /** Integrated swirl angle since MAELSTROM, driven by the funnel strength. */
    public static float swirl(float t) {
        float s = 0.0f;
        // Fixed 0.05 s Euler steps from MAELSTROM, so the cost grows with t. At t = 31 that is
        // about 40 funnel() calls per frame. Before MAELSTROM the loop never runs and the result
        // is 0.
        for (float u = MAELSTROM; u < t; u += 0.05f) s += 2.2f * funnel(u) * 0.05f;
        return s;
    }

    /** Light level: dims over 11..13 s and recovers over 27.6..29.5 s. */
    public static float light(float t) {
        return 1.0f - 0.62f * Ease.window(t, 11.0f, 13.0f, 27.6f, 29.5f);
    }

    /** Glow strength: rises over 11..13 s and falls back over 30..DRY. */
    public static float glow(float t) {
        return 0.35f + 0.65f * Ease.window(t, 11.0f, 13.0f, 30.0f, DRY);
    }

    /** Wetness of the floor after the water is gone (34.1..GONE). */
    public static float wet(float t) {
        return Ease.window(t, 34.1f, DRY, 36.0f, GONE);
    }

    /** Plant growth 0..1: pops up (with overshoot) from about 5 s, staggered by scale and index,
     *  and shrinks away from about 33.2 s. */
    public static float grown(int i, float scale, float t) {
        // The start time is staggered by scale and by i % 7. For example, scale 2 and i = 9 start
        // at 5 + 0.18 + 0.26 = 5.44 s.
        float start = 5.0f + 0.09f * scale + 0.13f * (i % 7);
        float grow = Ease.outBack(Ease.seg(t, start, start + 0.9f), 1.30f);
        // Removal also staggers by scale, so larger plants go later. Each plant takes 1.4 s to
        // vanish.
        float erased = 33.199997f + 0.05f * scale;
        // The outBack overshoot can push grow above 1. The max keeps any undershoot from turning
        // negative.
        return Math.max(0.0f, grow * (1.0f - Ease.inCubic(Ease.seg(t, erased, erased + 1.4f))));
    }

    /** Sway angle for a strand at (x, z): slow current sway plus a lean while the funnel is open,
     *  scaled by {@code phase}. */
    public static float sway(float x, float z, float phase, float t) {
        return (0.22f * Ease.sin(t * 1.1f + x * 0.3f + z * 0.2f)
                + 0.08f * Ease.sin(t * 2.7f + z)
                + 0.5f * funnel(t)) * phase;
    }

    // ── the fish ───────────────────────────────────────────────────────────────────────────────

    /** A cod: {x, y, z, yaw, alpha}. Circles the basin, widens when scared, is swept outwards by
     *  the maelstrom and fades out after 30.2 s. */
    public static float[] cod(int i, float t) {
        float born = 7.0f + 0.03f * i;
        float arrive = Ease.outCubic(Ease.seg(t, born, born + 2.2f));
        // Starts on a 36-unit ring and eases in to roughly 8.2 ± 1.3, so each cod swims in from
        // outside the basin.
        float places = Ease.mix(36.0f, 8.2f + 1.3f * Ease.sin(i * 1.7f), arrive);
        float scare = Ease.window(t, 14.4f, 15.4f, 17.2f, 19.4f);
        // Once the maelstrom starts, slam widens the radius by 7, lifts the cod by 2 and adds
        // angular speed growing with (t - MAELSTROM), so the school spins outward.
        float slam = Ease.seg(t, MAELSTROM, 30.6f);
        float frenzy = Ease.seg(t, 30.2f, 31.4f);
        double speed = 0.62 * t + i * 0.105
                + 0.25 * Math.sin(i * 1.3)
                + 1.6 * slam * (t - MAELSTROM)
                + 0.9 * scare * Math.sin(i * 0.7);
        float radius = places + 7.0f * scare + 7.0f * slam;
        float y = 3.0f + 1.2f * Ease.sin(i * 2.3f) + 0.5f * Ease.sin(t * 1.4f + i)
                + 3.0f * scare + 2.0f * slam;
        float x = (float) Math.sin(speed) * radius;
        float z = (float) Math.cos(speed) * radius;
        // The tangent of the sin/cos orbit turned into degrees. The cod always circles the same
        // way, with speed increasing.
        float yaw = (float) Math.toDegrees(Math.atan2(Math.cos(speed), -Math.sin(speed)));
        // Hard cut to invisible before born. Without it, arrive would still be 0 here, but the
        // fish would sit at the 36-unit spawn radius.
        float visible = t < born ? 0.0f : 1.0f;
        return new float[]{x, y, z, yaw, arrive * (1 - frenzy) * visible};
    }

    /** A tropical fish: {x, y, z, yaw, alpha}. Orbits one of the SPOTS, alternating direction. */
    public static float[] tropical(int i, float t) {
        float[] spot = SPOTS[i % SPOTS.length];
        float born = 8.0f + 0.15f * i;
        float alive = Ease.seg(t, born, born + 0.8f)
                * (1.0f - Ease.seg(t, 29.5f + 0.1f * i, 30.5f + 0.1f * i));
        // Even indices orbit one way and odd indices the other. Angular speed grows 0.15 per
        // index, so no two fish stay in step.
        double angle = (i % 2 == 0 ? 1 : -1) * (1.10 + 0.15 * i) * t + i * 1.9;
        float orbit = 1.3f + 0.4f * (i % 3);
        float x = spot[0] + (float) Math.sin(angle) * orbit;
        float z = spot[1] + (float) Math.cos(angle) * orbit;
        float y = 1.3f + 0.5f * (i % 3) + 0.3f * Ease.sin(t * 1.7f + i);
        float dir = i % 2 == 0 ? 1.0f : -1.0f;
        // dir flips the tangent for the odd, clockwise fish so they face along their motion.
        float yaw = (float) Math.toDegrees(Math.atan2(dir * Math.cos(angle), -dir * Math.sin(angle)));
        return new float[]{x, y, z, yaw, alive};
    }

    /** A squid: {x, y, z, bolus 0..1, alpha}. Rises into place, bobs, and drifts far up at the end. */
    public static float[] squid(int i, float t) {
        // Spreads the five squid around the circle with quadratic jitter. For i = 0..4 that gives
        // -140, -57, 52, 187 and 348 degrees.
        double place = Math.toRadians(-140 + i * 70 + 13 * i * i);
        float r = 9.5f + 1.2f * (i % 3);
        float born = 8.0f + 0.6f * i;
        float rise = Ease.outCubic(Ease.seg(t, born, born + 3.0f));
        float drift = Ease.inCubic(Ease.seg(t, 33.0f + 0.3f * i, GONE));
        float y = 0.5f + (2.5f + 1.2f * (i % 3)) * rise + 0.4f * Ease.sin(t * 1.2f + i) + 36.0f * drift;
        float bolus = 0.5f + 0.5f * Ease.sin(t * 2.4f + i * 1.3f);
        float alive = Ease.seg(t, born, born + 1.0f) * (1.0f - Ease.seg(t, DRY, 37.399998f));
        return new float[]{(float) Math.sin(place) * r, y, (float) Math.cos(place) * r, bolus, alive};
    }

    /** A puffer: {x, y, z, yaw, inflate 0..1, alpha}. Hovers beside the centre and blows up
     *  around 15..18 s. */
    public static float[] puffer(int i, float t) {
        float side = i == 0 ? -1.0f : 1.0f;
        float orbit = 2.6f + 0.3f * Ease.sin(t * 0.8f + i);
        float x = side * orbit;
        float z = 4.2f + 0.4f * Ease.sin(t * 0.6f + i * 2);
        float y = 2.2f + 0.25f * Ease.sin(t * 1.5f + i);
        float inflate = Ease.window(t, 14.9f + 0.2f * i, 15.3f + 0.2f * i, 18.2f, 18.8f);
        // The puffers fade out over MAELSTROM..29.8 s, before the swirl would throw them.
        float alive = Ease.seg(t, 7.5f, 8.3f)
                * (1.0f - Ease.seg(t, MAELSTROM, 29.8f));
        float yaw = 180.0f - side * 30.0f + 25.0f * Ease.sin(t * 0.5f + i);
        return new float[]{x, y, z, yaw, inflate, alive};
    }

    // ── the whale: follows WAY ─────────────────────────────────────────────────────────────────

    /** The whale state at song-time t: {x, y, z, yaw, pitch, roll, speed01, alpha, pin}.
     *  Pitch is clamped, roll banks into turns, and the pin turns it to face the centre. */
    public static float[] whale(float t) {
        float[] pos = KeyPath.at(WAY, t);
        float[] vel = KeyPath.velocity(WAY, t);
        float speed = (float) Math.sqrt(vel[0] * vel[0] + vel[1] * vel[1] + vel[2] * vel[2]);
        float yaw = KeyPath.yaw(vel);
        float pitch = Ease.clamp(KeyPath.pitch(vel), -30.0f, 55.0f);
        // The heading change over ±0.12 s gives the turn rate. roll then banks against it, capped
        // at ±32°.
        float turn = KeyPath.turn(KeyPath.yaw(KeyPath.velocity(WAY, t - 0.12f)),
                KeyPath.yaw(KeyPath.velocity(WAY, t + 0.12f)));
        float roll = Ease.clamp(-turn / 0.24f * 0.3f, -32.0f, 32.0f);
        // the pin: around 27..29 s it turns to face the centre
        float pin = Ease.window(t, 26.7f, 27.6f, 28.5f, 29.3f);
        // Yaw pointing from the whale towards the world origin, offset by 90°. pin blends the
        // whale into it from 26.7 s and releases it by 29.3 s, and it also flattens pitch and roll
        // while held.
        float faceYaw = (float) Math.toDegrees(Math.atan2(-pos[0], -pos[2])) - 90.0f;
        yaw += KeyPath.turn(yaw, faceYaw) * pin;
        pitch *= 1 - pin;
        roll *= 1 - pin;
        // swimming speed, clamped to 0.25..1
        float whip = Ease.clamp(speed / 9.0f, 0.25f, 1.0f);
        float alive = Ease.seg(t, 11.5f, 12.7f) * (1.0f - Ease.seg(t, DRY, 37.399998f));
        return new float[]{pos[0], pos[1], pos[2], yaw, pitch, roll, whip, alive, pin};
    }

    /** World position of the whale's head: half its length ahead along the heading. */
    public static float[] head(float t) {
        float[] w = whale(t);
        float[] d = direction(w[3], w[4]);
        // Uses the pinned yaw from whale(), so during the pin the head points at the centre.
        float ahead = WHALE_LENGTH * 0.5f;
        return new float[]{w[0] + d[0] * ahead, w[1] + d[1] * ahead, w[2] + d[2] * ahead};
    }

    /** Yaw/pitch (degrees) → world direction. */
    public static float[] direction(float yaw, float pitch) {
        double a = Math.toRadians(yaw), b = Math.toRadians(pitch);
        return new float[]{(float) (Math.sin(a) * Math.cos(b)), (float) Math.sin(b), (float) (Math.cos(a) * Math.cos(b))};
    }

    // ── the Eye: sonar rings, the pearl, the geyser ────────────────────────────────────────────

    /** Sonar rings, one per SONGS entry: {radius, alpha}. */
    public static float[][] songs(float t) {
        float[][] out = new float[SONGS.length][];
        for (int i = 0; i < SONGS.length; i++) {
            float age = t - SONGS[i];
            // Rings outside their 1.6 s life return {0, 0} instead of null, so callers can read
            // every entry.
            if (age < 0 || age > 1.6f) { out[i] = new float[]{0, 0}; continue; }
            out[i] = new float[]{1.0f + 14.0f * Ease.outCubic(age / 1.6f), 1.0f - age / 1.6f};
        }
        return out;
    }

    /** The pearl: {x, y, z, scale, alpha}. Appears by the whale's head at {@link #PEARL}, is
     *  carried to {@link #SPRING} by the drain from {@link #MAELSTROM}, and is thrown up at
     *  {@link #GEYSER}; hidden outside PEARL..HANDOVER. */
    public static float[] pearl(float t) {
        // Outside PEARL..HANDOVER the pearl stays at SPRING with zero scale, so nothing is drawn.
        if (t < PEARL || t >= HANDOVER) return new float[]{SPRING[0], 0, SPRING[1], 0, 0};
        // Both branches clamp to MAELSTROM, so the start point freezes once the drain begins and
        // the pearl then only moves towards SPRING. A moving head would fight the mix.
        float[] nose = t < MAELSTROM ? head(Math.min(t, MAELSTROM)) : head(MAELSTROM);
        float dist = (float) Math.sqrt(nose[0] * nose[0] + nose[2] * nose[2]);
        // 5 units from the head towards the centre axis, 1.5 below it
        float[] ahead = {nose[0] - nose[0] / dist * 5.0f, nose[1] - 1.5f, nose[2] - nose[2] / dist * 5.0f};
        float spit = 1.4f * Ease.outBack(Ease.seg(t, PEARL, PEARL + 0.8f), 1.6f);
        float drain = Ease.inOutSine(Ease.seg(t, MAELSTROM, 30.6f));
        float x = Ease.mix(ahead[0], SPRING[0], drain);
        float z = Ease.mix(ahead[2], SPRING[1], drain);
        float y = Ease.mix(ahead[1], -0.2f, drain);
        // the geyser lifts it and it bobs on top
        float erupt = Ease.outBack(Ease.seg(t, GEYSER, GEYSER + 0.45f), 1.2f);
        // The lift matches the geyser's outBack curve, so the pearl rides the column top (5.3)
        // with some margin.
        y += erupt * 5.9f + 0.12f * erupt * Ease.sin(t * 9.0f);
        float scale = spit * Ease.mix(1.0f, 0.75f, drain);
        return new float[]{x, y, z, scale, 1.0f};
    }

    /** The geyser column height: shoots up at {@link #GEYSER} and collapses over about 32.4..33.4 s. */
    public static float geyser(float t) {
        float blast = Ease.outBack(Ease.seg(t, GEYSER, GEYSER + 0.45f), 1.2f);
        float gone = Ease.inCubic(Ease.seg(t, 32.399998f, 33.399998f));
        return 5.3f * blast * (1.0f - gone);
    }

    // ── screen: rings and sway ─────────────────────────────────────────────────────────────────

    /** A ring at the geyser, a ring for each SONGS call, and sway while under water. */
    @Override
    public ScreenFx screenFx(float t) {
        ScreenFx fx = ScreenFx.NONE;
        float d = t - GEYSER;
        if (d >= 0.0f && d < 1.1f) {
            float u = d / 1.1f;
            fx = ScreenFx.ring(0.45f * (1.0f - u), 0.10f + 1.2f * Ease.outCubic(u)).with(0.15f * (1.0f - u), 0.0f);
        }
        // Later rings replace earlier ones; fx is not combined. The SONGS calls at 27.7..28.6
        // overlap, so the newest call wins. A ring overrides the geyser ring, but the two never
        // overlap in time.
        for (float s : SONGS) {
            float a = t - s;
            if (a >= 0 && a < 0.9f)
                fx = ScreenFx.ring(0.30f * (1.0f - a / 0.9f), 0.05f + Ease.outCubic(a / 0.9f)).with(0.0f, 0.0f);
        }
        // Sway scales with submersion, so it only appears while the camera is under the surface.
        return fx.swaying(0.9f * under(t));
    }

    @Override
    public float shake(float t) {
        // rumble while flooding, while the puffers blow up, during the maelstrom, and a kick at the geyser
        return Math.min(1.0f,
                0.18f * Ease.window(t, 1.8f, 2.3f, 5.0f, 5.6f)
                + 0.15f * Ease.window(t, 14.6f, 15.6f, 16.6f, 17.6f)
                + 0.30f * Ease.window(t, 29.0f, 30.0f, 32.6f, 33.6f)
                + Ease.impulse(t, GEYSER, 0.70f, 0.50f));
    }

    @Override
    public float flash(float t) {
        // geyser flash + a weaker one at the handover
        return Ease.flash(t, GEYSER, 0.35f, 0.60f) + Ease.flash(t, HANDOVER, 0.25f, 0.5f);
    }

    @Override public int flashColor() { return 0xC8F4FF; }

    // ── the veil ───────────────────────────────────────────────────────────────────────────────

    /** Veil strength follows the submersion and thickens as the light dims. */
    @Override
    public float veil(float t) {
        return under(t) * (0.3f + 0.4f * (1.0f - light(t)));
    }

    @Override
    public int veilColor() { return 0x0B5A8C; }

    /** Teal while bright, darkening towards blue-black as the light dims. */
    @Override
    public int veilColor(float t) {
        // Dividing by 0.62, the largest dimming in light(), maps dark onto 0..1. If that depth
        // changes, change it here too, or the mix overshoots or never reaches blue-black.
        float dark = (1.0f - light(t)) / 0.62f;
        int r = Math.round(Ease.mix(11, 4, dark));
        int g = Math.round(Ease.mix(90, 22, dark));
        int b = Math.round(Ease.mix(140, 56, dark));
        // Packs the colour as 0xRRGGBB. Each channel stays inside 0..255 only because dark stays
        // inside 0..1.
        return r << 16 | g << 8 | b;
    }

    // ── the score ──────────────────────────────────────────────────────────────────────────────
    private static final Cue[] CUES = buildCues();

    @Override public Cue[] cues() { return CUES; }

    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();
        // flooding
        cues.add(Cue.at(0.10f, "block/bubble_column/upwards_ambient1", 0.8f, 0.6f));
        cues.add(Cue.at(0.60f, "liquid/water", 0.7f, 0.7f));
        for (int i = 0; i < 4; i++)
            cues.add(Cue.at(0.4f + 0.5f * i, "block/bubble_column/bubble" + (i + 1), 0.8f + 0.1f * i, 0.5f));
        cues.add(Cue.at(FLOOD, "block/bubble_column/upwards_inside", 0.6f, 0.8f));
        cues.add(Cue.at(2.30f, "liquid/water", 0.6f, 0.8f));
        cues.add(Cue.at(3.40f, "block/bubble_column/upwards_ambient3", 0.7f, 0.7f));
        cues.add(Cue.at(3.90f, "ambient/underwater/enter1", 1.0f, 0.9f));
        cues.add(Cue.at(4.20f, "ambient/underwater/underwater_ambience", 1.0f, 0.8f));
        cues.add(Cue.at(5.50f, "block/conduit/activate", 0.9f, 0.6f));
        // the fish arrive
        cues.add(Cue.at(FISH, "ambient/underwater/additions/bubbles1", 1.0f, 0.6f));
        cues.add(Cue.at(7.80f, "entity/fish/swim1", 1.0f, 0.5f));
        cues.add(Cue.at(8.50f, "mob/glow_squid/ambient1", 1.0f, 0.5f));
        cues.add(Cue.at(9.50f, "ambient/underwater/additions/animal1", 1.0f, 0.6f));
        // the light dims
        cues.add(Cue.at(10.20f, "ambient/underwater/underwater_ambience", 0.9f, 0.8f));
        cues.add(Cue.at(DARK, "ambient/underwater/additions/dark1", 1.0f, 0.8f));
        // the whale
        cues.add(Cue.at(12.60f, "ambient/underwater/additions/bass_whale1", 1.0f, 1.0f));
        // the puffers blow up
        cues.add(Cue.at(14.60f, "ambient/underwater/additions/earth_crack", 0.8f, 0.6f));
        cues.add(Cue.at(15.20f, "mob/pufferfish/blow_up1", 1.0f, 0.7f));
        cues.add(Cue.at(15.50f, "mob/pufferfish/blow_up2", 1.1f, 0.6f));
        cues.add(Cue.at(OVERHEAD, "ambient/underwater/additions/dark2", 0.8f, 0.8f));
        cues.add(Cue.at(16.40f, "ambient/underwater/underwater_ambience", 0.8f, 0.8f));
        cues.add(Cue.at(18.60f, "mob/pufferfish/blow_out1", 1.0f, 0.6f));
        cues.add(Cue.at(20.40f, "ambient/underwater/additions/dark3", 0.9f, 0.7f));
        cues.add(Cue.at(22.20f, "ambient/underwater/additions/bass_whale2", 1.0f, 1.0f));
        cues.add(Cue.at(22.60f, "ambient/underwater/underwater_ambience", 0.85f, 0.8f));
        cues.add(Cue.at(25.60f, "ambient/underwater/additions/dark4", 1.0f, 0.7f));
        // the sonar calls
        cues.add(Cue.at(STOPPED, "ambient/underwater/additions/bass_whale1", 0.9f, 1.0f));
        cues.add(Cue.at(SONGS[0], "block/conduit/ambient", 0.7f, 0.8f));
        cues.add(Cue.at(SONGS[1], "block/conduit/attack1", 0.8f, 0.6f));
        cues.add(Cue.at(SONGS[2], "block/conduit/attack2", 0.7f, 0.6f));
        // the pearl
        cues.add(Cue.at(28.00f, "block/amethyst/shimmer", 1.2f, 0.7f));
        cues.add(Cue.at(28.40f, "block/beacon/ambient", 1.4f, 0.6f));
        // MAELSTROM
        cues.add(Cue.at(MAELSTROM, "block/bubble_column/whirlpool_inside", 0.7f, 1.0f));
        cues.add(Cue.at(29.30f, "ambient/underwater/additions/bass_whale2", 0.8f, 0.8f));
        cues.add(Cue.at(29.80f, "block/bubble_column/whirlpool_ambient1", 0.6f, 0.9f));
        // GEYSER
        cues.add(Cue.at(30.40f, "ambient/underwater/exit1", 0.8f, 1.0f));
        cues.add(Cue.at(30.50f, "block/bubble_column/whirlpool_ambient3", 0.55f, 0.9f));
        cues.add(Cue.at(30.60f, "block/conduit/deactivate", 1.2f, 0.6f));
        cues.add(Cue.at(30.90f, "block/bubble_column/upwards_inside", 0.8f, 1.0f));
        cues.add(Cue.at(GEYSER, "liquid/heavy_splash", 0.7f, 1.0f));
        cues.add(Cue.at(31.05f, "mob/dolphin/splash2", 0.6f, 1.0f));
        cues.add(Cue.at(31.40f, "random/pop", 0.6f, 0.8f));
        // 31.999998 keeps this pop just before 32.0.
        cues.add(Cue.at(31.999998f, "random/pop", 0.9f, 0.9f));
        // HANDOVER
        cues.add(Cue.at(HANDOVER, "block/amethyst/shimmer", 1.3f, 0.8f));
        cues.add(Cue.at(DRAIN, "liquid/heavy_splash", 0.5f, 0.9f));
        cues.add(Cue.at(33.199997f, "block/bubble_column/whirlpool_ambient2", 0.5f, 0.8f));
        // ASCEND → DRY
        cues.add(Cue.at(33.40f, "ambient/underwater/additions/bass_whale1", 1.2f, 0.8f));
        cues.add(Cue.at(34.60f, "liquid/water", 0.5f, 0.6f));
        cues.add(Cue.at(DRY, "block/amethyst/resonate1", 1.2f, 0.6f));
        cues.add(Cue.at(36.20f, "block/beacon/deactivate", 1.4f, 0.5f));
        // Cues are added in story order, but some times interleave, such as SONGS[0] = 27.7 after
        // 27.6. This sort makes the array time-ordered.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }

    private Leviathan() {}
}
