package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * <h2>The Geode</h2>
 *
 * <p>
 * Crystals bud around the field, a dome of stone rises over them, a giant
 * crystal climbs out of the ground and resonates in pulses until the dome
 * cracks, opens and shatters. The tool then flies out of the opening to its
 * landing place.
 *
 * @see ArsenalShow
 * @see Crystal
 */
public final class Geode implements ArsenalShow
{
    public static final Geode SHOW = new Geode();

    /** Length of the show in milliseconds. */
    public static final int MILLIS = 27500;

    // @formatter:off
    // Timeline, in seconds.
    public static final float HUM = 0.0f;
    public static final float BUDS = 0.5f;
    public static final float DOME = 3.5f;
    public static final float GIANT = 8.0f;
    public static final float RISEN = 10.0f;
    public static final float RESONATE = 10.4f;
    public static final float CRACK = 15.5f;
    public static final float OPEN = 17.3f;
    public static final float OPENED = 18.1f;
    public static final float SHATTER = 20.0f;
    public static final float FLY = 20.3f;
    public static final float SINK = 20.6f;
    public static final float HANDOVER = 22.6f;
    public static final float REFORM = 23.3f;
    public static final float GONE = 27.0f;
    // @formatter:on

    // --------------------------------------------------------------------------

    public static final float DOME_RADIUS = 17.0f;
    public static final float DOME_THICK = 1.8f;

    /** Dome height at the front and at the back. */
    public static final float DOME_FRONT = 9.0f;
    public static final float DOME_BACK = 54.0f;

    /** Position of the giant crystal on the ground. */
    public static final float[] GIANT_AT = { 0.0f, 15.0f };

    public static final float GIANT_RADIUS = 3.1f;

    public static final float GIANT_TALL = 13.0f;

    public static final float OPEN_ANGLE = 38.0f;

    /** Height of the tool above the giant crystal's base. */
    public static final float TOOL_UP = 5.6f;

    public static final float TOOL_SIZE = 4.4f;

    /** Where the tool comes to rest after flying out. */
    public static final float[] LANDING = { 0.8f, 2.6f, 4.5f };

    /** Size of the tool once it has landed. */
    public static final float TOOL_SMALL = 1.4f;

    // --------------------------------------------------------------------------

    /** Crystal kinds. */
    public static final int PRISM = 0, CLUSTER = 1, LARGE_BUD = 2, MEDIUM_BUD = 3, SMALL_BUD = 4;

    /**
     * A single crystal in the geode.
     *
     * <p>
     * {@code s} and {@code f} are its ground offsets, {@code grow} the time in
     * seconds when it starts to grow, {@code burst} the time it vanishes.
     */
    public record Crystal(float s, float f, float size, float tall, float lean, float turn, int kind,
            float grow, float burst)
    {
        /** Heading of the crystal around the centre, in degrees. */
        public float way()
        {
            // atan2 takes s first, so heading 0 points along +f, the open front, and positive
            // headings turn toward +s; an angle of 90 gives s = dist, f = 0.
            return (float) Math.toDegrees(Math.atan2(s, f));
        }
    }

    // RING: 31 crystals, sorted by growth time
    public static final Crystal[] RING;

    static
    {
        RING = ring();
    }

    /** Times of the resonance pulses. */
    public static final float[] PULSES = { 10.4f, 11.349999f, 12.2f, 12.9f, 13.5f, 14.0f, 14.4f, 14.75f, 15.049999f,
            15.299999f };

    // --------------------------------------------------------------------------

    private Geode()
    {
    }

    @Override
    public int millis()
    {
        return MILLIS;
    }

    @Override
    public float handover()
    {
        return HANDOVER;
    }

    @Override
    public float reform()
    {
        return REFORM;
    }

    @Override
    public float spin()
    {
        // The value only has meaning to the code that reads ArsenalShow.spin(); GodsJudgement
        // returns 1.0 from the same method.
        return 0.75f;
    }

    @Override
    public Cue[] cues()
    {
        return CUES;
    }

    // --------------------------------------------------------------------------
    // positions
    // --------------------------------------------------------------------------

    private static float wrap(float degrees)
    {
        // Java % keeps the sign of the dividend, so -370 % 360 is -10; the two corrections map any
        // input into -180..180, for example 350 becomes -10.
        float a = degrees % 360;
        if (a > 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    private static Crystal[] ring()
    {
        // The seed is fixed so that every playback builds the same ring; the static initialiser
        // and the sound cues both depend on it.
        Random random = new Random(4421L);
        List<Crystal> out = new ArrayList<>();

        // Main ring: eleven prisms spread with jitter between 58 and 302
        // degrees, leaving the front open.
        int ring = 11;
        for (int i = 0; i < ring; i++)
        {
            // For i = 0, 58 + 244 * 0.5 / 11 gives about 69 degrees, and the jitter adds up to
            // plus or minus 8, so the prisms cover roughly 50 to 310 degrees and the gap straight
            // ahead stays clear.
            float angle = 58 + 244 * (i + 0.5f) / ring + (random.nextFloat() * 2 - 1) * 8;
            float dist = 7.5f + random.nextFloat() * 3.5f;
            float size = 0.6f + random.nextFloat() * 0.5f;
            float tall = 3.5f + random.nextFloat() * 4.0f;
            float lean = 8 + random.nextFloat() * 14;
            float turn = random.nextFloat() * 60;
            out.add(crystal(angle, dist, size, tall, lean, turn, PRISM, random));
        }

        // Twenty smaller clusters and buds around the full circle, pushed out
        // of the gap straight ahead.
        int sites = 20;
        for (int i = 0; i < sites; i++)
        {
            float angle = i * 18 + (random.nextFloat() * 2 - 1) * 6;
            // A site within 15 degrees of the front is pushed 16 degrees further away from it. The
            // 0.01 makes a site at exactly 0 get pushed to +16, where signum of 0 would leave it
            // in place.
            if (Math.abs(wrap(angle)) < 15) angle += Math.signum(wrap(angle) + 0.01f) * 16;
            float dist = 5.5f + random.nextFloat() * 4.0f;
            int kind = switch (i % 4)
            {
                case 0 -> CLUSTER;
                case 1 -> LARGE_BUD;
                case 2 -> MEDIUM_BUD;
                default -> SMALL_BUD;
            };
            float size = switch (kind)
            {
                case CLUSTER -> 2.2f + 0.6f * random.nextFloat();
                case LARGE_BUD -> 1.9f + 0.5f * random.nextFloat();
                case MEDIUM_BUD -> 1.6f + 0.4f * random.nextFloat();
                default -> 1.4f + 0.3f * random.nextFloat();
            };
            // Clusters and buds are as tall as they are wide; only the prisms get a separate
            // height.
            float tall = size;
            float lean = 6 + random.nextFloat() * 16;
            float turn = random.nextFloat() * 360;
            out.add(crystal(angle, dist, size, tall, lean, turn, kind, random));
        }

        // The sort uses grow, which includes random jitter, so prisms and buds end up mixed
        // together and an index says nothing about a crystal's kind.
        out.sort(Comparator.comparingDouble(Crystal::grow));
        return out.toArray(Crystal[]::new);
    }

    private static Crystal crystal(float angle, float dist, float size, float tall, float lean, float turn, int kind,
            Random random)
    {
        // Crystals further round from the front grow and burst later.
        float s = (float) Math.sin(Math.toRadians(angle)) * dist;
        float f = (float) Math.cos(Math.toRadians(angle)) * dist;
        // d is 0 at the front and 1 straight behind. Growth runs from 0.5 to about 3.45 s, which
        // ends before the dome starts at 3.5 s. Bursting runs from 20.05 to about 21.05 s, which
        // is after SHATTER at 20.0.
        float d = Math.abs(wrap(angle)) / 180;
        float grow = 0.5f + 2.7f * d + random.nextFloat() * 0.25f;
        float burst = 20.05f + 0.9f * d + random.nextFloat() * 0.1f;
        return new Crystal(s, f, size, tall, lean, turn, kind, grow, burst);
    }

    /**
     * How far a crystal has grown, overshooting slightly; 0 once it has burst.
     */
    public static float grown(int index, float t)
    {
        Crystal crystal = RING[index];
        // This check comes before the growth curve so that a crystal snaps to nothing when it
        // bursts, with no shrinking.
        if (t >= crystal.burst()) return 0;
        // outBack overshoots past 1 and can dip below 0 at the start, so the result is clamped at
        // 0 but can still go a little above 1.
        return Math.max(0, Ease.outBack(Ease.seg(t, crystal.grow(), crystal.grow() + 0.5f), 1.6f));
    }

    /** Glow of a crystal; pulses reach it later the further it is from the giant. */
    public static float shine(int index, float t)
    {
        Crystal crystal = RING[index];
        float dist = (float) Math.hypot(crystal.s() - GIANT_AT[0], crystal.f() - GIANT_AT[1]);
        // Dividing the distance by 22 delays each pulse by 1/22 s per unit of distance from the
        // giant, so the glow travels outward as a wave. The 0.3 base means a crystal never goes
        // fully dark.
        float heat = Math.min(1, 0.3f + 0.15f * resonance(t) + 0.7f * pulse(t - dist / 22));
        return heat;
    }

    // --------------------------------------------------------------------------
    // the dome
    // --------------------------------------------------------------------------

    /**
     * Height of the dome at the given heading: low at the front, high at the
     * back, with a wavy crown.
     */
    public static float domeTop(float degrees)
    {
        double a = Math.toRadians(degrees);
        // (1 - cos a)/2 goes from 0 at the front to 1 at the back. Only the middle part, 0.2 to
        // 0.78, is eased, so the front and the back are flat.
        float climb = Ease.inOutSine(Ease.seg((float) (1 - Math.cos(a)) / 2, 0.2f, 0.78f));
        float crown = 4.0f * (float) (Math.sin(a * 5 + 1.1) * Math.cos(a * 3 - 0.4));
        // The crown's ripple is scaled by the climb, so the low front stays fairly smooth; at
        // climb 0 the ripple is only plus or minus 1.2.
        float top = Ease.mix(DOME_FRONT, DOME_BACK, climb) + crown * (0.3f + 0.7f * climb);
        // The floor of 4 keeps the crown ripple from pushing the height below 4.
        return Math.max(4, top);
    }

    /** Whether the dome shell has a hole at this heading and height. */
    public static boolean hole(float degrees, float height)
    {
        // Nothing below a height of 6 is ever a hole, so the lower rim of the shell stays closed.
        if (height < 6) return false;
        double a = Math.toRadians(degrees);
        // The height is passed through toRadians only so it works as a wave phase; it is not an
        // angle.
        double b = Math.toRadians(height);
        return Math.sin(a * 5 + 1.3) * Math.sin(b * 7 + a * 2) + 0.45 * Math.sin(a * 11 - b * 3) > 1.0;
    }

    /**
     * How far a piece of the dome has been put in place; pieces further away
     * appear later.
     */
    public static float laid(float distance, float jitter, float t)
    {
        // Placement starts at DOME (3.5 s) and spreads over 4.6 s out to a distance of 54, the
        // same as DOME_BACK, so the farthest pieces start about 8.1 s in. Jitter moves each piece
        // by up to 0.5 s per unit.
        float front = 3.5f + 4.6f * Ease.clamp(distance / 54, 0, 1) + 0.5f * jitter;
        return Math.max(0, Ease.outBack(Ease.seg(t, front, front + 0.4f), 1.6f));
    }

    /** How far a piece of the dome has crumbled; nearer pieces crumble later. */
    public static float crumbled(float distance, float jitter, float t)
    {
        // The order is the reverse of laid: pieces at distance 54 start crumbling at SINK (20.6)
        // and the nearest ones about 2.2 s later.
        float front = 20.6f + 2.2f * (1 - Ease.clamp(distance / 54, 0, 1)) + 0.5f * jitter;
        return Ease.seg(t, front, front + 0.8f);
    }

    // --------------------------------------------------------------------------
    // weather and light
    // --------------------------------------------------------------------------

    /** Darkening of the scene. */
    public static float dusk(float t)
    {
        return Ease.window(t, 0.5f, 6.5f, 22.1f, 26.6f);
    }

    /** Strength of the resonance phase. */
    public static float resonance(float t)
    {
        return Ease.window(t, 10.099999f, 11.4f, 17.3f, 20.0f);
    }

    /** Sum of all resonance pulses at this time, capped at 1. */
    public static float pulse(float t)
    {
        float out = 0;
        for (float at : PULSES)
            out += Ease.impulse(t, at, 1.0f, 0.3f);
        return Math.min(1, out);
    }

    /** Vertical offset of the giant crystal as it rises out of the ground. */
    public static float giant(float t)
    {
        float below = 13.5f;
        float rise = Ease.inOutSine(Ease.seg(t, 8.0f, 10.0f));
        // The giant starts 13.5 below the ground, which is deeper than GIANT_TALL of 13, so it is
        // fully hidden before it rises.
        return -below * (1 - rise) * 1.0f;
    }

    public static boolean giantShown(float t)
    {
        // The shown interval runs from GIANT to SHATTER.
        return t >= 8.0f && t < 20.0f;
    }

    /** How far the cracks have spread over the dome. */
    public static float cracks(float t)
    {
        return Ease.outCubic(Ease.seg(t, 15.5f, 17.3f));
    }

    /** Trembling of the dome while it cracks and pulses. */
    public static float tremble(float t)
    {
        // The crack trembling fades out over the 0.2 s after OPEN. The pulse term keeps a little
        // trembling going for the whole resonance.
        float b = cracks(t) * (1 - Ease.seg(t, 17.3f, 17.5f));
        return (0.06f * b + 0.02f * pulse(t)) * Ease.sin(t * 61);
    }

    /** How far the top of the dome has opened. */
    public static float opened(float t)
    {
        return Math.max(0, Ease.outBack(Ease.seg(t, 17.3f, 18.1f), 1.3f));
    }

    // --------------------------------------------------------------------------
    // the tool
    // --------------------------------------------------------------------------

    /**
     * Position and look of the tool: x, height, z, size, alpha, swing angle and
     * landing progress.
     */
    public static float[] tool(float t)
    {
        float draw = 1.2f * Ease.inOutSine(Ease.seg(t, 17.3f, 20.0f));
        // The tool rides on the giant: giant(t) is 0 once the giant has risen, so the tool sits at
        // TOOL_UP plus up to 1.2 of draw. It starts from the final draw height when it flies at
        // FLY.
        float up = TOOL_UP + giant(t) + draw;
        float lay = Ease.inOutSine(Ease.seg(t, 20.3f, 22.6f));
        float eastAt = Ease.mix(GIANT_AT[0], LANDING[0], lay);
        // The sine adds an arc that is 0 at both ends and peaks 1.5 higher halfway through the
        // flight.
        float northAt = Ease.mix(up, LANDING[1], lay) + 1.5f * Ease.sin((float) Math.PI * lay);
        float spinAt = Ease.mix(GIANT_AT[1], LANDING[2], lay);
        // The tool grows up to 25% while the dome opens and then shrinks to TOOL_SMALL as it
        // lands.
        float size = Ease.mix(TOOL_SIZE * (1 + 0.25f * Ease.seg(t, 17.3f, 18.1f)), TOOL_SMALL, lay);

        float girl = Ease.window(t, 17.3f, 18.1f, 22.2f, 22.6f);
        // The swing is damped by (1 - lay), so it is 0 once the tool has landed.
        float snap = 25.0f * Ease.sin(t * 1.3f) * (1 - lay);
        // The order must match the javadoc: x, height, z, size, alpha, swing, landing progress.
        return new float[] { eastAt, northAt, spinAt, size, girl, snap, lay };
    }

    // --------------------------------------------------------------------------
    // effects
    // --------------------------------------------------------------------------

    @Override
    public ScreenFx screenFx(float t)
    {
        float a = t - SHATTER;
        // The ring effect lasts exactly one second from SHATTER and fades out linearly.
        if (a < 0 || a >= 1) return ScreenFx.NONE;
        float f = 1 - a;
        return ScreenFx.ring(0.45f * f, 0.1f + 1.2f * Ease.outCubic(a)).with(0.25f * f, 0.0f);
    }

    @Override
    public float shake(float t)
    {
        float out = 0.05f * Ease.window(t, 0.0f, 0.6f, 8.5f, 9.5f);
        for (Crystal crystal : RING)
            out += Ease.impulse(t, crystal.grow(), crystal.kind() == PRISM ? 0.12f : 0.05f, 0.2f);
        out += 0.18f * Ease.window(t, 8.0f, 8.3f, 9.7f, 10.0f);
        out += 0.12f * pulse(t);
        out += 0.12f * Ease.window(t, 15.5f, 16.0f, 17.199999f, 17.3f);
        out += Ease.impulse(t, 17.3f, 0.4f, 0.35f);
        out += Ease.impulse(t, 20.0f, 0.8f, 0.45f);
        // Everything is summed and then capped, because overlapping pulses and impulses can add up
        // to more than 1.
        return Math.min(1, out);
    }

    @Override
    public float flash(float t)
    {
        return Math.max(Ease.flash(t, 17.3f, 0.2f, 0.5f), Ease.flash(t, 20.0f, 0.3f, 0.7f));
    }

    @Override
    public int flashColor()
    {
        return 0xF0D8FF;
    }

    @Override
    public float veil(float t)
    {
        // The pulses briefly lift the darkening; clamping at 0 keeps strong pulses from turning
        // the veil negative.
        return Math.max(0, 0.3f * dusk(t) - 0.12f * pulse(t));
    }

    @Override
    public int veilColor()
    {
        return 0x1A0A2E;
    }

    // --------------------------------------------------------------------------
    // stage sounds
    // --------------------------------------------------------------------------

    private static final Cue[] CUES;

    static
    {
        CUES = buildCues();
    }

    private static Cue[] buildCues()
    {
        List<Cue> cues = new ArrayList<>();

        // opening ambience
        cues.add(Cue.at(0.05f, "block/beacon/ambient", 0.5f, 0.6f));
        cues.add(Cue.at(0.20f, "block/amethyst/resonate1", 0.5f, 0.6f));
        cues.add(Cue.at(0.50f, "block/respawn_anchor/ambient1", 0.6f, 0.4f));

        // growing crystals: every prism, every other smaller one
        for (int i = 0; i < RING.length; i++)
        {
            Crystal crystal = RING[i];
            if (crystal.kind() == PRISM)
                cues.add(Cue.at(crystal.grow(), "block/amethyst_cluster/place" + (1 + i % 4),
                        0.6f + 0.04f * (i % 5), 0.6f));
            else if (i % 2 == 0)
                cues.add(Cue.at(crystal.grow(), "block/amethyst/place" + (1 + i % 4),
                        0.9f + 0.08f * (i % 6), 0.45f));
        }

        // the dome builds up
        for (int i = 0; i < 15; i++)
        {
            cues.add(Cue.at(DOME + 0.35f * i,
                    i % 3 == 2 ? "block/amethyst/place" + (1 + i % 4) : "block/calcite/place" + (1 + i % 4), 0.8f + 0.03f * i, 0.45f));
        }

        // the giant rises
        cues.add(Cue.at(GIANT, "block/amethyst_cluster/break1", 0.5f, 0.8f));
        cues.add(Cue.at(8.1f, "ambient/weather/thunder1", 0.7f, 0.25f));
        cues.add(Cue.at(8.5f, "block/deepslate/place2", 0.5f, 0.6f));
        cues.add(Cue.at(9.2f, "block/deepslate/place4", 0.5f, 0.6f));
        cues.add(Cue.at(9.9f, "block/beacon/activate", 0.8f, 0.6f));

        // resonance pulses and cracking
        float[] pit =
                { 0.75f, 1.0f, 0.84f, 1.12f, 1.00f, 1.33f, 1.12f, 1.50f, 1.33f, 2.0f };
        for (int i = 0; i < PULSES.length; i++)
        {
            cues.add(Cue.at(PULSES[i], "block/amethyst/resonate" + (1 + i % 4), pit[i], 0.7f));
            cues.add(Cue.at(PULSES[i] + 0.02f, "note/icechime", pit[i], 0.4f));
        }
        cues.add(Cue.at(12.4f, "block/beacon/power1", 0.7f, 0.4f));
        cues.add(Cue.at(CRACK, "random/glass1", 0.6f, 0.7f));
        for (int i = 0; i < 4; i++)
            cues.add(Cue.at(15.85f + 0.4f * i, "block/amethyst/break" + (1 + i), 0.6f + 0.1f * i, 0.8f));

        // opening
        cues.add(Cue.at(OPEN, "block/amethyst_cluster/break4", 0.5f, 1.0f));
        cues.add(Cue.at(17.349998f, "block/vault/open_shutter", 0.7f, 0.8f));
        cues.add(Cue.at(17.599998f, "block/beacon/power2", 1.2f, 0.6f));
        cues.add(Cue.at(OPENED, "block/amethyst/shimmer", 1.0f, 0.8f));
        cues.add(Cue.at(18.9f, "block/bell/resonate", 1.6f, 0.5f));

        // shatter and flight of the tool
        cues.add(Cue.at(SHATTER, "random/glass3", 0.7f, 1.0f));
        cues.add(Cue.at(20.02f, "block/amethyst_cluster/break2", 0.6f, 1.0f));
        cues.add(Cue.at(20.05f, "mob/breeze/wind_burst1", 0.8f, 0.8f));
        cues.add(Cue.at(FLY, "block/amethyst/shimmer", 1.3f, 0.8f));

        // falling debris
        for (int i = 0; i < 6; i++)
            cues.add(Cue.at(20.4f + 0.25f * i, "block/amethyst/step" + (1 + 2 * i), 1.2f + 0.1f * i, 0.5f));
        for (int i = 0; i < 5; i++)
            cues.add(Cue.at(20.9f + 0.50f * i, "block/calcite/break" + (1 + i % 4), 0.7f + 0.05f * i, 0.5f));

        // ending
        cues.add(Cue.at(22.4f, "block/amethyst/resonate2", 1.4f, 0.6f));
        cues.add(Cue.at(23.1f, "note/bell", 1.5f, 0.35f));
        cues.add(Cue.at(25.5f, "block/amethyst/shimmer", 0.9f, 0.45f));

        // Cues are added grouped by purpose, not by time, so this sort is needed to put them in
        // time order.
        cues.sort(Comparator.comparingDouble(Cue::at));
        return cues.toArray(Cue[]::new);
    }
}
