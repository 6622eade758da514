/*
 * Builds a fixed 50-second show as functions of the show time t in seconds. The static initializer
 * draws plates, pillars, debris pieces, tower arcs and bolts from one seeded Random in a fixed
 * order, so every run gets the same layout. It then builds a time-sorted cue array from those
 * lists. Callers pass t and an element index to the static per-element functions, and the
 * overridden shake, flash and veil methods sum contributions from the same lists and phase
 * constants.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Die Welt zerbricht — eine 50 Sekunden lange Vorführung: Schollen und Säulen
 * erheben sich, vier Türme werfen Blitze, ein Reif dreht sich, Portale öffnen sich,
 * eine Sonne wächst, der Titan greift nach ihr, ein Loch verschlingt alles, und nach
 * dem Ausbruch kehrt der Boden zurück und das Werkzeug fliegt heran.
 */
public final class WorldBreak implements ArsenalShow
{
    /**
     * The single instance; the private constructor allows no other.
     */
    public static final WorldBreak SHOW = new WorldBreak();

    /**
     * s and f are the ground x and z, rise is the time lifting starts, back is the landing time,
     * tipX and tipZ are tilt amplitudes, and seed varies the plate's wobble phase and cue sounds.
     */
    public record Plate(float s, float f, float width, float depth, float thick, float height, float rise, float yaw,
                        float tipX, float tipZ, float back, boolean crystal, boolean lava, int seed) {}
    /**
     * rise is when the pillar shoots up, back is when it has sunk again.
     */
    public record Pillar(float s, float f, float width, float height, float rise, float back) {}
    /**
     * lift is the time the piece appears, speed is its climb rate, and taken is when the sun
     * starts pulling it in.
     */
    public record Piece(float s, float f, float size, float lift, float speed, float taken, int seed) {}
    /**
     * from and to are indices into TOWER_ANGLES; at is the strike time.
     */
    public record Arc(float at, int from, int to, float height) {}
    public record Bolt(float at, float s, float f) {}

    /**
     * Matches GONE expressed in milliseconds.
     */
    public static final int MILLIS = 50_000;

    /**
     * Phase times in seconds. They are not in strict time order, since LAST and FLY fall inside
     * RETURN..RETURNED, so compare values rather than positions.
     */
    public static final float RUNES = 0.30f;
    public static final float CRACKS = 0.60f;
    public static final float CRACKED = 4.50f;
    public static final float PLATES = 2.00f;
    public static final float PLATES_END = 9.50f;
    public static final float PILLARS = 6.00f;
    public static final float PILLARS_END = 12.50f;
    public static final float TOWERS = 10.00f;
    /**
     * Tower i starts rising at TOWERS + 0.6 * i, so tower 3 starts at 11.8 and ends at 15.4 after
     * TOWER_RISE.
     */
    public static final float TOWER_GAP = 0.6f;
    public static final float TOWER_RISE = 3.60f;
    public static final float ARCS = 14.00f;
    public static final float ARCS_END = 38.50f;
    public static final float RING = 14.50f;
    public static final float RING_DONE = 18.00f;
    public static final float PORTALS = 16.00f;
    public static final float PORTAL_GAP = 0.9f;
    public static final float GRAVITY = 20.00f;
    public static final float SUN = 22.00f;
    public static final float SUN_FULL = 27.50f;
    public static final float TITAN = 29.00f;
    public static final float TITAN_UP = 33.00f;
    public static final float REACH = 33.50f;
    public static final float GRAB = 36.00f;
    public static final float HOLE = 38.50f;
    public static final float DEVOUR = 40.00f;
    public static final float DEVOURED = 42.60f;
    public static final float BURST = 43.00f;
    public static final float RETURN = 43.40f;
    public static final float RETURNED = 46.60f;
    public static final float LAST = 45.20f;
    public static final float FLY = 46.00f;
    public static final float HANDOVER = 47.80f;
    public static final float REFORM = 49.00f;
    public static final float GONE = 50.00f;

    /**
     * Angles are in degrees, with sin giving s and cos giving f, so angle 0 points along +f toward
     * the sun at SUN_F.
     */
    public static final float TOWER_DISTANCE = 62.0f;
    public static final float[] TOWER_ANGLES = {35.0f, -35.0f, 145.0f, -145.0f};
    public static final float TOWER_HEIGHT = 56.0f;
    public static final float TOWER_WIDTH = 9.0f;
    public static final float SUN_S = 0.0f;
    public static final float SUN_H = 30.0f;
    public static final float SUN_F = 78.0f;
    public static final float SUN_RADIUS = 13.0f;
    public static final float TITAN_F = 88.0f;
    public static final float TITAN_SCALE = 65.0f;
    public static final float TITAN_FEET_UP = -38.0f;
    public static final float TITAN_FEET_DOWN = -170.0f;
    public static final float RING_H = 58.0f;
    public static final float RING_RADIUS = 62.0f;
    public static final float RING_TILT = 22.0f;
    /**
     * ringPiece spreads start times by (index * 37) % 56. Because 37 and 56 share no factor,
     * indices 0..55 land on 56 distinct slots.
     */
    public static final int RING_PIECES = 56;
    public static final float[] PORTAL_ANGLES = {-68.0f, 72.0f, 180.0f};
    public static final float PORTAL_DISTANCE = 72.0f;
    public static final float PORTAL_H = 22.0f;
    public static final float PORTAL_RADIUS = 10.0f;
    public static final float LAST_H = 7.0f;
    public static final float LAST_F = 20.0f;
    public static final float CRACK_REACH = 46.0f;

    public static final List<Plate> PLATES_LIST;
    public static final List<Pillar> PILLARS_LIST;
    public static final List<Piece> PIECES;
    public static final List<Arc> ARCS_LIST;
    public static final List<Bolt> BOLTS;
    /**
     * Built last in the initializer because it reads every other list.
     */
    private static final Cue[] CUES;

    static
    {
        // Every value depends on the order of draws, so inserting or removing one draw shifts all
        // later plates, pillars, pieces, arcs and bolts.
        Random rng = new Random(20261027L);
        List<Plate> plates = new ArrayList<>();
        int tries = 0;
        // Stops at 64 plates or 4000 attempts; rejected attempts still consume random numbers.
        while (plates.size() < 64 && tries++ < 4000)
        {
            double angle = (rng.nextDouble() * 2.0 - 1.0) * Math.PI;
            // The square root spreads plates evenly by area over radii 8 to 55 instead of crowding
            // the centre.
            float dist = 8.0f + 47.0f * (float) Math.sqrt(rng.nextDouble());
            float x = (float) Math.sin(angle) * dist;
            float z = (float) Math.cos(angle) * dist;
            // && binds before ||, so angles within 0.35 rad of +f are always rejected, and angles
            // within 0.5 rad are rejected beyond distance 11. For example, angle 0.4 at distance
            // 10 passes, while angle 0.4 at distance 20 is skipped.
            if (Math.abs(angle) < 0.50 && dist > 11.0f || Math.abs(angle) < 0.35)
                continue;

            // Sides are 3..5, plus 0..2 more beyond distance 30.
            float width = 3 + rng.nextInt(3) + (dist > 30.0f ? rng.nextInt(3) : 0);
            float depth = 3 + rng.nextInt(3) + (dist > 30.0f ? rng.nextInt(3) : 0);
            boolean clash = false;

            for (Plate plate : plates)
            {
                // Minimum centre spacing is the mean of both larger sides plus 1.5. For example,
                // sides 5 and 3 need 4 + 1.5 = 5.5.
                float gap = (Math.max(width, depth) + Math.max(plate.width, plate.depth)) / 2.0f + 1.5f;

                if (Math.hypot(x - plate.s, z - plate.f) < gap)
                {
                    clash = true;
                    break;
                }
            }

            if (clash)
                continue;

            // ring runs from 0 straight ahead to 1 directly behind, so rear and far plates rise
            // later. At angle pi/2 and distance 31.5, rise is 2 + 2.8 + 0.6 plus up to 0.5, giving
            // 5.4..5.9.
            float ring = (float) Math.abs(angle) / (float) Math.PI;
            float rise = 2.0f + 5.6f * ring + 1.2f * (dist - 8.0f) / 47.0f + 0.5f * rng.nextFloat();
            // Heights run from 2.5 near the centre to about 19.5 at the rim.
            float height = 2.5f + 13.0f * (dist - 8.0f) / 47.0f + 4.0f * rng.nextFloat();

            // Plates within 1 rad of +f are capped at 3..8 high.
            if (Math.abs(angle) < 1.0)
                height = Math.min(height, 3.0f + 5.0f * rng.nextFloat());

            // Landing times fall in 44..46.2, after RETURN, so the return crash in plate() has a
            // positive span.
            float back = 44.0f + 2.2f * rng.nextFloat();

            // Argument order must follow the record: thickness 1.2..2.2, yaw 0..360, tilts within
            // ±13, about 22% crystal and 25% lava.
            plates.add(new Plate(x, z, width, depth,
                    1.2f + rng.nextFloat(), height, Math.min(PLATES_END, rise),
                    rng.nextFloat() * 360.0f,
                    (rng.nextFloat() - 0.5f) * 26.0f, (rng.nextFloat() - 0.5f) * 26.0f,
                    back,
                    rng.nextFloat() < 0.22f, rng.nextFloat() < 0.25f,
                    rng.nextInt(65536)));
        }

        PLATES_LIST = List.copyOf(plates);

        List<Pillar> pillars = new ArrayList<>();

        for (int i = 0; i < 16; i++)
        {
            // One pillar per sixteenth of the circle, offset by half a slot (0.03125) plus jitter.
            double angle = (i / 16.0 + 0.03125 + rng.nextDouble() * 0.03) * 2.0 * Math.PI;
            float dist = 34.0f + 24.0f * rng.nextFloat();
            // side is the angle normalised to -pi..pi. Pillars within 0.4 rad of +f are pushed
            // 0.45 rad away; the i = 0 pillar lands near 0.2..0.39 and moves to about 0.65..0.84.
            double side = Math.atan2(Math.sin(angle), Math.cos(angle));

            if (Math.abs(side) < 0.4)
                angle += Math.signum(side) * 0.45;

            // Width 3 or 4, height 10..26, rise 6..11.9, sinking end 43.7..46.1.
            pillars.add(new Pillar((float) Math.sin(angle) * dist, (float) Math.cos(angle) * dist,
                    3 + rng.nextInt(2), 10.0f + 16.0f * rng.nextFloat(),
                    PILLARS + 5.9f * rng.nextFloat(), 43.7f + 2.4f * rng.nextFloat()));
        }

        PILLARS_LIST = List.copyOf(pillars);

        List<Piece> pieces = new ArrayList<>();

        for (int i = 0; i < 240; i++)
        {
            double angle = rng.nextDouble() * 2.0 * Math.PI;
            float dist = 5.0f + 65.0f * (float) Math.sqrt(rng.nextDouble());
            float x = (float) Math.sin(angle) * dist;
            float z = (float) Math.cos(angle) * dist;
            // Horizontal distance to the sun centre. Far pieces are taken later: at the sun, taken
            // starts near 38.8; at 120 or more away, near 41.8.
            float underSun = (float) Math.hypot(x - SUN_S, z - SUN_F);

            // Multiplying two uniform draws skews sizes toward the 0.35 minimum.
            pieces.add(new Piece(x, z, 0.35f + rng.nextFloat() * rng.nextFloat() * 1.6f,
                    GRAVITY + 3.5f * rng.nextFloat(), 0.8f + 2.2f * rng.nextFloat(),
                    TITAN + 9.8f + 3.0f * Math.min(1.0f, underSun / 120.0f) + 0.4f * rng.nextFloat(),
                    rng.nextInt(65536)));
        }

        PIECES = List.copyOf(pieces);

        List<Arc> arcs = new ArrayList<>();
        // Tower index pairs, cycled in order as arcs are added.
        int[][] paths = {{0, 1}, {1, 3}, {3, 2}, {2, 0}, {0, 1}, {0, 3}, {1, 2}};
        float when = ARCS;
        int step = 0;

        // Arcs start at 14 and follow each other every 0.55..1.25 s until 38.5.
        while (when < ARCS_END)
        {
            int[] path = paths[step % paths.length];
            // A coin flip swaps source and target, so either tower of a pair can be the one
            // struck.
            boolean flip = rng.nextBoolean();

            arcs.add(new Arc(when, flip ? path[1] : path[0], flip ? path[0] : path[1],
                    16.0f + 26.0f * rng.nextFloat()));
            when += 0.55f + 0.7f * rng.nextFloat();
            step++;
        }

        ARCS_LIST = List.copyOf(arcs);

        List<Bolt> bolts = new ArrayList<>();

        // Bolts every 0.9..2.0 s from 18 up to 38, at radius 30..58.
        for (float t = 18.0f; t < 38.0f; t += 0.9f + 1.1f * rng.nextFloat())
        {
            double angle = rng.nextDouble() * 2.0 * Math.PI;
            float dist = 30.0f + 28.0f * rng.nextFloat();

            bolts.add(new Bolt(t, (float) Math.sin(angle) * dist, (float) Math.cos(angle) * dist));
        }

        BOLTS = List.copyOf(bolts);
        // Must come after all the lists are assigned, because buildCues reads them.
        CUES = buildCues();
    }

    private WorldBreak() {}

    @Override public int millis() { return MILLIS; }

    @Override public float handover() { return HANDOVER; }

    @Override public float reform() { return REFORM; }

    @Override public float spin() { return 2.0f; }

    @Override public Cue[] cues() { return CUES; }

    // --- Boden ---

    public static float runes(float t) { return Ease.window(t, RUNES, 1.5f, RETURN, RETURNED); }

    /**
     * The crack radius grows to 46 between CRACKS and CRACKED.
     */
    public static float cracks(float t) { return CRACK_REACH * Ease.outCubic(Ease.seg(t, CRACKS, CRACKED)); }

    public static float crackGlow(float t) { return Ease.window(t, CRACKS, CRACKS + 0.6f, 44.9f, 47.399998f) * dim(t); }

    /**
     * Drives the spiral of plates toward the sun between HOLE and BURST.
     */
    public static float pull(float t) { return Ease.inOutSine(Ease.seg(t, HOLE, BURST)); }

    /**
     * Writes seven values into out: x, height, z, yaw, tipX, tipZ and a 0/1 visibility flag. out
     * needs at least seven slots.
     */
    public static void plate(int index, float t, float[] out)
    {
        Plate plate = PLATES_LIST.get(index);
        float up = Ease.seg(t, plate.rise, plate.rise + 2.4f);
        // Before the rise starts this stays 0, keeping the overshoot ease from producing values
        // early.
        float rise = up <= 0.0f ? 0.0f : Ease.outBack(up, 1.3f);
        // Scaling the bob by up keeps resting plates flat until they start rising.
        float height = plate.height * rise + 0.4f * Ease.sin(t * 0.7f + index) * up;
        // Between 20 and 27 every plate floats higher by 5 + 0.3 of its target height.
        float lift = Ease.inOutSine(Ease.seg(t, GRAVITY, GRAVITY + 7.0f));

        height += lift * (5.0f + plate.height * 0.3f);

        float yaw = plate.yaw + 4.0f * rise + 9.0f * lift * Ease.sin(t * 0.3f + index);
        float tipX = plate.tipX * rise + 8.0f * lift * Ease.sin(t * 0.4f + index * 1.3f);
        float tipZ = plate.tipZ * rise + 8.0f * lift * Ease.cos(t * 0.35f + index * 0.7f);
        float x = plate.s, z = plate.f;
        // At full pull a plate closes 42% of its distance to the sun centre and turns 0.924 rad
        // (0.42 * 2.2) around it.
        float pulling = 0.42f * pull(t);

        if (pulling > 0.0f)
        {
            double angle = Math.atan2(z - SUN_F, x - SUN_S) + pulling * 2.2f;
            float dist = (float) Math.hypot(z - SUN_F, x - SUN_S) * (1.0f - pulling);

            x = SUN_S + (float) Math.cos(angle) * dist;
            z = SUN_F + (float) Math.sin(angle) * dist;
            height += (SUN_H - height) * pulling;
            yaw += 140.0f * pulling;

            // Plates more than 4 units into the sun's side and within 13 of the centre line are
            // pushed sideways to x = ±13. For example, x = 2, z = 50 becomes x = 13.
            if (z > SUN_F - 74.0f && Math.abs(x) < SUN_RADIUS)
                x = Math.copySign(SUN_RADIUS, x == 0.0f ? 1.0f : x);
        }

        float crash = Ease.seg(t, RETURN, plate.back);

        if (crash > 0.0f)
        {
            float[] before = new float[7];
            // t is capped just below RETURN, so the inner call returns the pose from before the
            // return began and does not recurse again. Each call allocates a new array.
            plate(index, Math.min(t, 43.399002f), before);

            // Cubing makes the crash start slowly and slam at the end: crash 0.5 covers only 12.5%
            // of the way.
            float p = crash * crash * crash;

            x = Ease.mix(before[0], plate.s, p);
            height = Ease.mix(before[1], 0.0f, p);
            z = Ease.mix(before[2], plate.f, p);
            yaw = Ease.mix(before[3], plate.yaw, p);
            tipX = Ease.mix(before[4], 0.0f, p);
            tipZ = Ease.mix(before[5], 0.0f, p);
        }

        // Plates near a tower hit by an active arc tremble.
        float shake = struck(plate.s, plate.f, t);

        out[0] = x + 0.35f * shake * Ease.sin(t * 53.0f + index);
        out[1] = height + 0.25f * shake * Ease.sin(t * 61.0f + index * 3);
        out[2] = z + 0.35f * shake * Ease.cos(t * 47.0f + index);
        out[3] = yaw;
        out[4] = tipX;
        out[5] = tipZ;
        // Hidden before the rise begins and from the landing time on.
        out[6] = up <= 0.0f || t >= plate.back ? 0.0f : 1.0f;
    }

    public static float landing(int index) { return PLATES_LIST.get(index).back; }

    public static float pillar(int index, float t)
    {
        Pillar pillar = PILLARS_LIST.get(index);
        // Rises over 0.7 s with overshoot and sinks between RETURN and the pillar's own back time.
        // max clamps any negative product to 0.
        float up = Ease.outBack(Ease.seg(t, pillar.rise, pillar.rise + 0.7f), 1.2f);
        float down = 1.0f - Ease.inCubic(Ease.seg(t, RETURN, pillar.back));

        return Math.max(0.0f, up * down);
    }

    // --- Vier Türme ---

    public static float[] tower(int index)
    {
        double angle = Math.toRadians(TOWER_ANGLES[index]);

        return new float[] {(float) Math.sin(angle) * TOWER_DISTANCE, (float) Math.cos(angle) * TOWER_DISTANCE};
    }

    public static float towerUp(int index, float t)
    {
        float rise = TOWERS + TOWER_GAP * index;
        float up = Ease.inOutSine(Ease.seg(t, rise, rise + TOWER_RISE));
        // Sinking is staggered by 0.2 s per tower: tower 0 sinks over 43.4..46.6, tower 3 over
        // 44.0..47.2.
        float down = 1.0f - Ease.inCubic(Ease.seg(t, RETURN + 0.2f * index, RETURNED + 0.2f * index));

        return up * down;
    }

    public static float towerLights(float t) { return Ease.window(t, 14.9f, 15.799999f, BURST, RETURNED) * dim(t); }

    public static float struck(float x, float z, float t)
    {
        // Takes the strongest active arc rather than summing them. Intensity is closeness to the
        // target tower within 30 units times a linear fade over 0.9 s. For example, a point 15
        // away, 0.45 s after the strike, gets 0.5 * 0.5 = 0.25.
        float hit = 0.0f;

        for (Arc arc : ARCS_LIST)
        {
            if (t < arc.at || t > arc.at + 0.9f)
                continue;

            float[] tower = tower(arc.to);
            float best = 1.0f - (float) Math.hypot(x - tower[0], z - tower[1]) / 30.0f;

            if (best > 0.0f)
                hit = Math.max(hit, best * (1.0f - (t - arc.at) / 0.9f));
        }

        return hit;
    }

    public static float arc(int index, float t)
    {
        float dt = t - ARCS_LIST.get(index).at;

        // An arc is drawn for 0.45 s after its time and is 0 otherwise.
        if (dt < 0.0f || dt > 0.45f)
            return 0.0f;

        // A linear fade multiplied by a flicker factor between 0.6 and 1.0.
        return (1.0f - dt / 0.45f) * (0.6f + 0.4f * Math.abs(Ease.sin(dt * 60.0f)));
    }

    public static float bolt(int index, float t)
    {
        float dt = t - BOLTS.get(index).at;

        // Linear fade over 0.35 s: 0.1 s after the strike it gives 1 - 0.1/0.35 ≈ 0.714.
        return dt < 0.0f || dt > 0.35f ? 0.0f : 1.0f - dt / 0.35f;
    }

    // --- Der Reif ---

    public static float ringPiece(int index, float t)
    {
        // Index 1 takes slot 37 and starts at 14.5 + 2.3 * 37/56 ≈ 16.02. The last slot starts
        // near 16.76, so every piece is in place before RING_DONE at 18.
        float at = RING + 2.3f * ((index * 37) % RING_PIECES) / RING_PIECES;

        return Ease.outCubic(Ease.seg(t, at, at + 1.2f));
    }

    public static float ringTurn(float t)
    {
        // The turn grows 6 per second from RING and adds a quadratic term after 22. At t = 24 it
        // is 57 + 1.4 = 58.4.
        float slow = Math.max(0.0f, t - RING);
        float fast = Math.max(0.0f, t - 22.0f);

        return 6.0f * slow + 0.35f * fast * fast;
    }

    public static float ringBurst(float t) { return Ease.outCubic(Ease.seg(t, BURST, BURST + 2.5f)); }

    // --- Portale ---

    public static float[] portal(int index)
    {
        double angle = Math.toRadians(PORTAL_ANGLES[index]);

        // Returns x, height, z, unlike tower(), which returns only ground x and z.
        return new float[] {(float) Math.sin(angle) * PORTAL_DISTANCE, PORTAL_H, (float) Math.cos(angle) * PORTAL_DISTANCE};
    }

    public static float portalOpen(int index, float t)
    {
        // The portals open at 16, 16.9 and 17.8, each over 2 s with overshoot, and all close
        // together over 43..44.6.
        float open = PORTALS + PORTAL_GAP * index;
        float show = Ease.outBack(Ease.seg(t, open, open + 2.0f), 1.4f);
        float shut = 1.0f - Ease.inCubic(Ease.seg(t, BURST, BURST + 1.6f));

        return show * shut;
    }

    public static float streams(float t) { return Ease.window(t, GRAVITY + 1.5f, SUN + 1.5f, GRAB, GRAB + 2.5f) * dim(t); }

    // --- Trümmerstücke ---

    public static void piece(int index, float t, float[] out)
    {
        Piece piece = PIECES.get(index);
        // out gets x, height, z, size and taken. Before lift and from BURST on, only out[3] = 0 is
        // written and the other slots keep old values, so callers must test out[3] first.
        float age = t - piece.lift;

        if (age < 0.0f || t >= BURST)
        {
            out[3] = 0.0f;
            return;
        }

        // Height grows with the piece's speed plus a slow acceleration. At age 5 and speed 2 it is
        // 10 + 3 = 13, and out[1] caps it at 140.
        float fall = piece.speed * age + 0.12f * age * age;
        // The whole field turns slowly around the origin at 0.025 rad/s plus up to 0.006 more,
        // chosen by seed % 7.
        double spin = 0.025 * age + (piece.seed % 7) * 0.001 * age;
        float x = (float) (piece.s * Math.cos(spin) - piece.f * Math.sin(spin));
        float z = (float) (piece.s * Math.sin(spin) + piece.f * Math.cos(spin));
        // Once taken, a piece spirals into the sun: its distance shrinks by 1 - taken², its angle
        // advances 5 rad over the 2.2 s, and its height moves toward SUN_H.
        float taken = Ease.seg(t, piece.taken, piece.taken + 2.2f);

        if (taken > 0.0f)
        {
            float p = taken * taken;
            double angle = Math.atan2(z - SUN_F, x - SUN_S) + taken * 5.0f;
            float dist = (float) Math.hypot(z - SUN_F, x - SUN_S) * (1.0f - p);

            x = SUN_S + (float) Math.cos(angle) * dist;
            z = SUN_F + (float) Math.sin(angle) * dist;
            fall = Ease.mix(fall, SUN_H, p);
        }

        out[0] = x;
        out[1] = Math.min(fall, GRAVITY + 120.0f);
        out[2] = z;
        // Size fades in over the first 0.5 s of age and shrinks to 0 as taken reaches 1.
        out[3] = piece.size * Math.min(1.0f, age * 2.0f) * (1.0f - taken);
        out[4] = taken;
    }

    // --- Die Sonne ---

    public static float sun(float t)
    {
        if (t < SUN || t >= HOLE)
            return 0.0f;

        // Growth runs from 0.4 to 13, equal to SUN_RADIUS. Between GRAB and HOLE the devour term
        // cuts it to 18%, with faster trembling.
        float growth = 0.4f + 12.6f * Ease.outCubic(Ease.seg(t, SUN, SUN_FULL));
        float devour = Ease.inCubic(Ease.seg(t, GRAB, HOLE));

        return growth * (1.0f - 0.82f * devour) * (1.0f + 0.04f * Ease.sin(t * 3.1f) + 0.12f * devour * Ease.sin(t * 41.0f));
    }

    public static float sunlight(float t) { return Ease.window(t, SUN + 1.0f, SUN + 6.5f, GRAB, HOLE + 0.3f); }

    public static float hole(float t)
    {
        if (t < HOLE || t >= BURST)
            return 0.0f;

        // Size is 1, jumps by 7 with overshoot in the first second, then grows by 4 more between
        // DEVOUR and DEVOURED, reaching 12.
        return 1.0f + 7.0f * Ease.outBack(Ease.seg(t, HOLE, HOLE + 1.0f), 1.6f) + 4.0f * Ease.seg(t, DEVOUR, DEVOURED);
    }

    /** Lichtdimmer: voll bis zum Griff, flackernd abgedunkelt bis zum Loch, gedämpft bis zum Ausbruch, danach wieder voll. */
    public static float dim(float t)
    {
        if (t < GRAB)
            return 1.0f;

        if (t < HOLE)
            return 1.0f - 0.35f * Ease.seg(t, GRAB, HOLE) * (0.5f + 0.5f * Math.abs(Ease.sin(t * 23.0f)));

        if (t < BURST)
            return 0.45f + 0.10f * Ease.sin(t * 7.0f);

        return 1.0f;
    }

    // --- Der Titan ---

    public static float titanFeet(float t) { return Ease.mix(TITAN_FEET_DOWN, TITAN_FEET_UP, Ease.outCubic(Ease.seg(t, TITAN, TITAN_UP))); }

    /**
     * The titan is shown from 29 until it has been devoured at 42.6.
     */
    public static boolean titan(float t) { return t >= TITAN && t < DEVOURED; }

    public static float reach(float t) { return Ease.inOutSine(Ease.seg(t, REACH, GRAB)); }

    public static float crush(float t)
    {
        // The grip closes over 0.6 s after GRAB and lets go in the 0.4 s after HOLE.
        float close = Ease.window(t, GRAB, GRAB + 0.6f, HOLE, HOLE + 0.4f);

        return close;
    }

    public static float devour(float t) { return Ease.inCubic(Ease.seg(t, DEVOUR, DEVOURED)); }

    /**
     * The burst radius expands to 160 over 3.5 s.
     */
    public static float burst(float t) { return t < BURST ? 0.0f : 160.0f * Ease.outCubic(Ease.seg(t, BURST, BURST + 3.5f)); }

    // --- Das Werkzeug ---

    public static boolean tool(float t) { return t >= LAST && t < HANDOVER; }

    public static float flight(float t)
    {
        float s = Ease.seg(t, FLY, HANDOVER);

        // Smoothstep: s = 0.25 gives 0.15625 and s = 0.5 gives 0.5, so the tool starts and arrives
        // gently.
        return s * s * (3.0f - 2.0f * s);
    }

    // --- Beben, Blitz und Schleier ---

    @Override
    public float shake(float t)
    {
        // Contributions are added without a cap, so overlapping events stack.
        float shake = 0.0f;

        shake += Ease.window(t, 0.0f, 1.0f, CRACKED, PLATES_END) * (0.45f + 0.25f * Math.abs(Ease.sin(t * 2.3f)));

        for (Plate plate : PLATES_LIST)
        {
            // Only plates within 45 of the centre shake the view: weight 1 at the centre, falling
            // to 0 at 45.
            float near = Math.max(0.0f, 1.0f - (float) Math.hypot(plate.s, plate.f) / 45.0f);

            shake += Ease.impulse(t, plate.rise, 0.5f * near, 0.35f);
            shake += Ease.impulse(t, plate.back, 0.6f * near, 0.3f);
        }

        for (int i = 0; i < TOWER_ANGLES.length; i++)
        {
            float at = TOWERS + TOWER_GAP * i;
            // Each rising tower adds a flat 0.35. Between 11.8 and 13.6 all four overlap, giving
            // 1.4.
            shake += t >= at && t < at + TOWER_RISE ? 0.35f : 0.0f;
        }

        for (Arc arc : ARCS_LIST) shake += Ease.impulse(t, arc.at, 0.25f, 0.2f);
        for (Bolt bolt : BOLTS) shake += Ease.impulse(t, bolt.at, 0.3f, 0.25f);

        shake += t >= TITAN && t < TITAN_UP ? 0.6f + 0.3f * Ease.sin(t * 3.0f) : 0.0f;
        shake += crush(t) * (0.4f + 0.3f * Math.abs(Ease.sin(t * 9.0f)));
        shake += Ease.impulse(t, HOLE, 1.6f, 0.6f);
        shake += t >= HOLE && t < BURST ? 0.35f : 0.0f;
        shake += Ease.impulse(t, BURST, 3.0f, 1.4f);
        shake += Ease.impulse(t, LAST, 1.2f, 0.5f);

        return shake;
    }

    @Override
    public float flash(float t)
    {
        // Unlike shake, the sum is clamped to 1.
        float flash = 0.0f;

        for (Arc arc : ARCS_LIST) flash += Ease.flash(t, arc.at, 0.12f, 0.12f);
        for (Bolt bolt : BOLTS) flash += Ease.flash(t, bolt.at, 0.18f, 0.15f);

        flash += Ease.flash(t, SUN, 0.4f, 0.6f);
        flash += Ease.flash(t, HOLE, 0.7f, 0.5f);
        flash += Ease.flash(t, BURST, 1.0f, 1.2f);
        flash += Ease.flash(t, LAST, 0.6f, 0.4f);

        return Math.min(1.0f, flash);
    }

    @Override public int flashColor() { return 0xF4E8FF; }

    @Override
    public int flashColor(float t)
    {
        // Overrides the default color for the first second of the sun and while the hole is open,
        // up to 0.1 s before BURST.
        if (t >= SUN && t < SUN + 1.0f)
            return 0xFFD890;

        if (t >= HOLE && t < BURST - 0.1f)
            return 0xB070FF;

        return 0xF4E8FF;
    }

    @Override
    public float veil(float t)
    {
        // The night tint fades in from RUNES to 4.0 and out over RETURN..RETURNED. The eye term
        // covers only the hole.
        float night = 0.22f * Ease.window(t, RUNES, 4.0f, RETURN, RETURNED);
        float sun = 0.08f * sunlight(t);
        float eye = 0.14f * Ease.window(t, HOLE, HOLE + 0.8f, BURST - 0.2f, BURST);

        return Math.min(0.7f, night + sun + eye);
    }

    @Override public int veilColor() { return 0x1A0C2A; }

    @Override
    public int veilColor(float t)
    {
        float sun = sunlight(t);

        // The hole phase uses a fixed color instead of the sunlight blend.
        if (t >= HOLE && t < BURST)
            return 0x06030C;

        // Each channel blends linearly with sunlight: at 0 it gives 26, 12, 42; at 1 it gives 106,
        // 40, 10. The channels are packed as red, green, blue bytes.
        int red = Math.round(26.0f + 80.0f * sun);
        int green = Math.round(12.0f + 28.0f * sun);
        int blue = Math.round(42.0f - 32.0f * sun);

        return (red << 16) | (green << 8) | blue;
    }

    private static Cue[] buildCues()
    {
        // Cues are added in any order and sorted at the end.
        List<Cue> cues = new ArrayList<>();

        cues.add(Cue.at(0.0f, "ambient/cave/cave13", 0.5f, 1.00f));
        cues.add(Cue.at(0.1f, "mob/warden/emerge", 0.5f, 0.80f));
        cues.add(Cue.at(RUNES, "block/enchantment_table/enchant1", 0.6f, 0.8f));
        cues.add(Cue.at(CRACKS, "block/deepslate/break1", 0.5f, 1.00f));
        cues.add(Cue.at(1.0f, "random/explode3", 0.45f, 0.6f));
        cues.add(Cue.at(1.6f, "ambient/cave/cave16", 0.6f, 0.80f));

        // Plate sounds are thinned in list order, not time order. A plate plays only if its rise
        // is more than 0.4 after the last plate that played. For rises 3.0, 5.0, 4.0, the third is
        // skipped because 4.0 - 5.0 is negative.
        float last = -1.0f;

        for (Plate plate : PLATES_LIST)
        {
            if (plate.rise - last > 0.4f)
            {
                // seed % 4 picks a suffix from 1 to 4; the seed is never negative.
                cues.add(Cue.at(plate.rise, "random/explode" + (1 + plate.seed % 4),
                        0.55f + (plate.seed % 5) * 0.04f, 0.6f));
                cues.add(Cue.at(plate.rise + 0.05f, "block/deepslate/break" + (1 + plate.seed % 4), 0.5f, 0.8f));
                last = plate.rise;
            }
        }

        cues.add(Cue.at(PLATES_END - 3.5f, "mob/warden/dig", 0.5f, 1.00f));

        for (int i = 0; i < TOWER_ANGLES.length; i++)
        {
            float at = TOWERS + TOWER_GAP * i;
            cues.add(Cue.at(at, "mob/warden/emerge", 0.4f + 0.05f * i, 0.9f));
            cues.add(Cue.at(at + 0.1f, "ambient/cave/cave" + (10 + i), 0.5f, 0.8f));
        }

        cues.add(Cue.at(15.4f, "block/beacon/activate", 0.5f, 1.00f));
        cues.add(Cue.at(15.599999f, "block/conduit/activate", 0.5f, 0.9f));

        // Only every second arc gets a sound. Arcs 0, 4, 8 and so on use the first clip, arcs 2, 6
        // and so on the second.
        for (int i = 0; i < ARCS_LIST.size(); i += 2)
            cues.add(Cue.at(ARCS_LIST.get(i).at, i % 4 == 0 ? "item/trident/thunder1" : "item/trident/thunder2",
                    0.9f + (i % 3) * 0.1f, 0.45f));

        for (Bolt bolt : BOLTS)
            cues.add(Cue.at(bolt.at, "ambient/weather/thunder" + (1 + (int) (bolt.at * 7.0f) % 3), 0.8f, 0.5f));

        cues.add(Cue.at(RING, "block/beacon/power1", 0.5f, 0.9f));
        cues.add(Cue.at(PORTALS, "block/respawn_anchor/charge2", 0.5f, 0.8f));

        for (int i = 0; i < PORTAL_ANGLES.length; i++)
            cues.add(Cue.at(PORTALS + PORTAL_GAP * i, "portal/trigger", 0.5f + 0.1f * i, 0.6f));

        cues.add(Cue.at(GRAVITY, "mob/breeze/charge1", 0.5f, 0.9f));
        cues.add(Cue.at(GRAVITY + 0.2f, "block/end_portal/endportal", 0.6f, 0.6f));
        cues.add(Cue.at(GRAVITY + 1.4f, "mob/breeze/wind_burst2", 0.5f, 0.6f));

        cues.add(Cue.at(SUN, "block/beacon/power3", 0.5f, 1.00f));
        cues.add(Cue.at(SUN + 0.3f, "mob/blaze/breathe1", 0.4f, 0.8f));
        cues.add(Cue.at(SUN + 2.5f, "block/respawn_anchor/charge3", 0.45f, 0.8f));
        cues.add(Cue.at(SUN_FULL, "block/beacon/ambient", 0.5f, 1.00f));

        cues.add(Cue.at(TITAN, "mob/warden/roar_2", 0.35f, 1.00f));
        cues.add(Cue.at(TITAN + 0.4f, "ambient/cave/cave19", 0.4f, 1.00f));
        cues.add(Cue.at(TITAN + 2.0f, "mob/warden/heartbeat_1", 0.4f, 1.00f));
        cues.add(Cue.at(TITAN_UP, "mob/enderdragon/growl3", 0.4f, 1.00f));
        cues.add(Cue.at(TITAN_UP + 1.0f, "mob/warden/agitated_3", 0.4f, 0.80f));
        cues.add(Cue.at(GRAB, "item/mace/smash_ground_heavy", 0.5f, 1.00f));
        cues.add(Cue.at(GRAB + 0.1f, "mob/blaze/death", 0.4f, 0.80f));
        cues.add(Cue.at(GRAB + 1.0f, "block/respawn_anchor/deplete1", 0.5f, 0.9f));
        cues.add(Cue.at(HOLE - 0.7f, "mob/warden/sonic_charge1", 0.5f, 0.9f));

        cues.add(Cue.at(HOLE, "block/end_portal/endportal", 0.4f, 1.00f));
        cues.add(Cue.at(HOLE + 0.05f, "mob/warden/sonic_boom1", 0.4f, 1.00f));
        cues.add(Cue.at(HOLE + 0.8f, "portal/travel", 0.5f, 0.5f));
        cues.add(Cue.at(DEVOUR, "mob/warden/death_1", 0.4f, 1.00f));
        cues.add(Cue.at(DEVOUR + 1.0f, "mob/enderdragon/growl4", 0.4f, 0.8f));
        cues.add(Cue.at(BURST - 0.5f, "block/beacon/deactivate", 0.5f, 0.9f));

        cues.add(Cue.at(BURST, "random/explode1", 0.4f, 1.2f));
        cues.add(Cue.at(BURST + 0.02f, "random/explode4", 0.5f, 1.2f));
        cues.add(Cue.at(BURST + 0.05f, "item/trident/thunder1", 0.5f, 1.00f));
        cues.add(Cue.at(BURST + 0.1f, "mob/enderdragon/end", 0.6f, 0.6f));
        cues.add(Cue.at(44.0f, "mob/breeze/wind_burst3", 0.5f, 0.8f));

        // The same thinning is applied to landings, with a 0.35 gap.
        last = -1.0f;

        for (Plate plate : PLATES_LIST)
        {
            if (plate.back - last > 0.35f)
            {
                cues.add(Cue.at(plate.back, "item/mace/smash_ground" + (1 + plate.seed % 4), 0.5f, 0.7f));
                last = plate.back;
            }
        }

        cues.add(Cue.at(FLY - 0.8f, "random/explode2", 0.7f, 1.00f));
        cues.add(Cue.at(FLY - 0.7f, "block/amethyst/shimmer", 0.8f, 1.00f));
        cues.add(Cue.at(FLY, "item/trident/riptide3", 0.8f, 0.9f));
        cues.add(Cue.at(REFORM, "block/respawn_anchor/set_spawn2", 1.2f, 0.7f));
        cues.add(Cue.at(REFORM, "block/beacon/power2", 1.6f, 0.6f));

        // List.sort is stable, so cues with equal times, like the two at REFORM, keep their
        // insertion order.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }
}
