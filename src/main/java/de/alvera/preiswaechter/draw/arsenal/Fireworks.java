package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * FIREWORKS.
 *
 * <p>The launch tubes unstow, the fuses are lit and a program of shells bursts
 * over the yard; after the finale the display shape blooms at the zenith and
 * rains down, and the tool flies from the shape to its landing.
 */
public final class Fireworks implements ArsenalShow {

    private Fireworks() {
    }

    /** The Fireworks exhibition. */
    public static final Fireworks SHOW = new Fireworks();

    @Override
    public int millis() {
        return MILLIS;
    }

    @Override
    public float handover() {
        return HANDOVER;
    }

    @Override
    public float reform() {
        return REFORM;
    }

    @Override
    public float spin() {
        return 1.0F;
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }

    // -- Timeline, in seconds -------------------------------------------------

    /** Total length. */
    public static final int MILLIS = 29000;
    /** Dusk settles in. */
    public static final float DUSK = 0.0F;
    /** Launch tubes unstow. */
    public static final float BATTERY = 0.6F;
    /** Fuses begin printing. */
    public static final float FUSE = 1.4F;
    /** Last fuse set off. */
    public static final float FUSE_END = 2.1F;
    /** First shell bursts. */
    public static final float FIRST = 3.6F;
    /** The finale barrage begins. */
    public static final float FINALE = 13.8F;
    /** The sky goes quiet. */
    public static final float HUSH = 17.8F;
    /** The last shell leaves its tube. */
    public static final float LAST_LAUNCH = 18.2F;
    /** The shape blooms at the zenith. */
    public static final float SHAPE = 20.0F;
    /** Only sparks fall. */
    public static final float RAIN = 21.6F;
    /** The tool is seen in the falling spark light. */
    public static final float TOOL_SHOWN = 21.8F;
    /** The tool flies off. */
    public static final float FLOAT = 22.5F;
    /** The tool is gone; its box is mended. */
    public static final float HANDOVER = 25.0F;
    /** The adopted body is in hand. */
    public static final float REFORM = 25.8F;
    /** The night lifts. */
    public static final float FADE = 26.2F;
    /** The show is over. */
    public static final float GONE = 28.6F;

    // -- Geometry -------------------------------------------------------------

    /** Launch tube columns, world x: five tubes in a row fanning over the yard. */
    public static final float[][] TUBES = {
        {-6.0F, 9.0F}, {-3.0F, 10.0F}, {0.0F, 10.5F}, {3.0F, 10.0F}, {6.0F, 9.0F}};
    /** Where the fuse line leaves a tube, above its mouth. */
    public static final float FUSE_FROM = 1.5F;
    /** Where the fuse lines fork over the courtyard. */
    public static final float FUSE_FORK = 6.0F;
    /** The display shape at the zenith. */
    public static final float[] SHAPE_AT = {0.0F, 13.0F, 21.0F};
    /** Display shape cell size. */
    public static final float SHAPE_CELL = 0.85F;
    /** Where the tool's box waits for the display. */
    public static final float TOOL_BEFORE = 3.0F;
    /** Where the tool is mended. */
    public static final float[] LANDING = {0.8F, 2.6F, 4.5F};
    /** Tool model scale mid-flight, and once mended. */
    public static final float TOOL_BIG = 7.0F, TOOL_SMALL = 1.4F;

    // -- Fireworks program ----------------------------------------------------

    /** One firework: burst time, design, where and how high. */
    public record Shell(float burst, Kind kind, float s, float h,
                        float f, float radius, int colour, int fade,
                        int tube, int seed) {

        /** When the shell leaves its tube. */
        public float launch() { return burst - rise(this); }

        /** When its sparks are out. */
        public float out() { return burst + kind.life; }
    }

    /** The firework designs. */
    public enum Kind {
        /** Spherical, bright, tight. */
        PEONY(80, 1.7F, 2.0F, 0.06F),
        /** Rays that keep going. */
        CHRYSANTHEMUM(70, 2.1F, 1.6F, 0.32F),
        /** One perfect ring. */
        RING(48, 1.7F, 1.6F, 0.10F),
        /** Droops and trails. */
        WILLOW(64, 3.8F, 0.8F, 0.60F),
        /** Fronds up, heavy fall. */
        PALM(9, 2.5F, 3.0F, 0.50F),
        /** A shell that bursts again. */
        CROSSETTE(40, 2.3F, 2.2F, 0.18F),
        /** Heart-shaped ring. */
        HEART(46, 1.9F, 1.4F, 0.08F),
        /** Flickering stars. */
        STROBE(54, 2.3F, 1.6F, 0.04F),
        /** The display shape. */
        SHAPE(0, 4.4F, 1.5F, 0.4F);

        private final int stars;

        private final float life;

        /** Fall acceleration, arbitrary units: heavy stars drop. */
        private final float fall;

        private final float tail;

        Kind(final int stars, final float life, final float fall, final float tail) {
            this.stars = stars;
            this.life = life;
            this.fall = fall;
            this.tail = tail;
        }

        public int stars() { return stars; }

        public float life() { return life; }

        public float tail() { return tail; }
    }

    /** Star colours. */
    private static final int RED = 0xFF4A4A, GOLD = 0xFFD060, GREEN = 0x5CFF7A,
        BLUE = 0x5AA0FF, VIOLET = 0xC070FF, PINK = 0xFF6AD0, SILVER = 0xF0F4FF,
        CYAN = 0x5CF0FF, ORANGE = 0xFF9A3A;

    private static final int[] COLOURS = {RED, GOLD, GREEN, BLUE, VIOLET,
        PINK, SILVER, CYAN, ORANGE};

    /** The whole show, in burst order. */
    public static final Shell[] SHELLS = program();

    /**
     * Filled in the static block below from SHELLS, so SHELLS must be initialised first; ways()
     * only reads the shell it is given, so it can run before CUES exists.
     */
    private static final float[][][] WAYS = new float[SHELLS.length][][];

    private static final Cue[] CUES = buildCues();

    static {
        for (int shell = 0; shell < SHELLS.length; shell++) {
            WAYS[shell] = ways(SHELLS[shell]);
        }
    }

    /** Builds the program: opening shells, finale barrage, two willows, the shape. */
    private static Shell[] program() {
        final List<Shell> shells = new ArrayList<>();
        // First display.
        add(shells, FIRST, Kind.PEONY, 0.0F, 15.0F, 24.0F, 11.0F, RED, GOLD);
        add(shells, 4.4F, Kind.PEONY, -11.0F, 15.0F, 25.0F, 10.0F, BLUE, SILVER);
        add(shells, 5.1F, Kind.CHRYSANTHEMUM, 11.0F, 16.0F, 24.0F, 11.0F, GOLD, ORANGE);
        add(shells, 5.9F, Kind.RING, -3.0F, 16.0F, 26.0F, 11.0F, GREEN, CYAN);
        add(shells, 6.8F, Kind.WILLOW, 2.0F, 19.0F, 25.0F, 12.0F, GOLD, ORANGE);
        add(shells, 7.9F, Kind.PALM, -11.0F, 14.0F, 23.0F, 11.0F, ORANGE, GOLD);
        add(shells, 8.6F, Kind.CROSSETTE, 11.0F, 15.0F, 24.0F, 10.0F, SILVER, CYAN);
        add(shells, 9.4F, Kind.HEART, 0.0F, 14.0F, 22.0F, 9.0F, PINK, RED);
        add(shells, 10.2F, Kind.STROBE, -9.0F, 16.0F, 25.0F, 11.0F, SILVER, SILVER);
        add(shells, 10.9F, Kind.CHRYSANTHEMUM, 9.0F, 16.0F, 24.0F, 11.0F, VIOLET, SILVER);
        add(shells, 11.6F, Kind.PEONY, -13.0F, 15.0F, 25.0F, 10.0F, GREEN, GOLD);
        add(shells, 11.65F, Kind.PEONY, 13.0F, 15.0F, 25.0F, 10.0F, RED, PINK);
        add(shells, 12.4F, Kind.RING, 3.0F, 16.0F, 25.0F, 11.0F, CYAN, BLUE);
        add(shells, 13.1F, Kind.CROSSETTE, -5.0F, 16.0F, 24.0F, 10.0F, GOLD, RED);
        // The finale barrage.
        final Kind[] rotation = {Kind.PEONY, Kind.STROBE, Kind.CHRYSANTHEMUM,
            Kind.RING, Kind.PEONY, Kind.PALM};
        // A fixed seed makes the finale barrage identical on every run.
        final Random skies = new Random(2611L);
        for (int i = 0; i < 18; i++) {
            // Eighteen shells at 0.19 s spacing put the last finale burst near 17.03 s, just
            // before the two willows at 17.1 and 17.3.
            final float at = FINALE + 0.19F * i;
            // Spreads finale shells from -14 to 14 in x; each add() then picks the tube nearest
            // that x.
            final float sway = -14.0F + 28 * skies.nextFloat();
            final int colour = COLOURS[skies.nextInt(COLOURS.length)];
            add(shells, at, rotation[i % rotation.length], sway,
                15.5F + 3 * skies.nextFloat(), 23.0F + 4 * skies.nextFloat(),
                9.5F + 2 * skies.nextFloat(), colour,
                COLOURS[skies.nextInt(COLOURS.length)]);
        }
        // The finale pattern: two willows, then the sky goes quiet.
        add(shells, 17.1F, Kind.WILLOW, -8.0F, 19.0F, 25.0F, 12.0F, GOLD, ORANGE);
        add(shells, 17.3F, Kind.WILLOW, 8.0F, 19.0F, 25.0F, 12.0F, GOLD, ORANGE);
        // The shape blooms at the zenith.
        add(shells, SHAPE, Kind.SHAPE, SHAPE_AT[0], SHAPE_AT[1], SHAPE_AT[2],
            SHAPE_CELL, SILVER, GOLD);
        // SHELLS is documented as being in burst order; the finale loop and the willows are added
        // out of time sequence relative to nothing else, but the sort keeps this true if shells
        // are added anywhere.
        shells.sort((a, b) -> Float.compare(a.burst(), b.burst()));
        return shells.toArray(new Shell[0]);
    }

    /** Adds one shell, fired from the tube nearest its x. */
    private static void add(final List<Shell> into, final float burst,
            final Kind kind, final float sway, final float height,
            final float drop, final float radius, final int colour,
            final int fade) {
        // Ties go to the lower-index tube, since only a strictly closer tube replaces the current
        // choice.
        int tube = 0;
        for (int i = 1; i < TUBES.length; i++) {
            if (Math.abs(TUBES[i][0] - sway)
                    < Math.abs(TUBES[tube][0] - sway)) {
                tube = i;
            }
        }
        // The shape always rises from the middle tube.
        if (kind == Kind.SHAPE) {
            // With five tubes this is index 2, the tube at x 0.
            tube = TUBES.length / 2;
        }
        // The seed depends only on insertion order, not on sort position, so the same program
        // always gives the same star patterns and pitches; it is taken before the shell is added,
        // so the first shell gets 13.
        into.add(new Shell(burst, kind, sway, height, drop, radius, colour,
            fade, tube, into.size() * 7919 + 13));
    }

    /** How long a shell takes to reach its burst height. */
    public static float rise(final Shell shell) {
        // The shape always climbs for about 1.8 s, so with SHAPE at 20.0 it launches at 18.2,
        // matching LAST_LAUNCH; other shells take longer the higher they burst, e.g. h = 15 gives
        // 1.45 s.
        return shell.kind() == Kind.SHAPE ? 1.7999992F : 1.0F + 0.03F * shell.h();
    }

    // -- Star geometry --------------------------------------------------------

    /** The ray directions of one shell, {@code [ray][axis]}. */
    private static float[][] ways(final Shell shell) {
        final Random s = new Random(shell.seed());
        final int n = shell.kind().stars();
        final float[][] dir = new float[n][];
        switch (shell.kind()) {
            case RING: {
                // A circle seen at an angle: random tilt and spin.
                final double tilt = Math.toRadians(25 + 30 * s.nextFloat());
                final double spin = Math.toRadians(-40 + 80 * s.nextFloat());
                for (int i = 0; i < n; i++) {
                    final double a = 2 * Math.PI * i / n;
                    final float ex = (float) Math.cos(a), ey = (float) Math.sin(a);
                    // Tilt about x, spin about y.
                    final float y1 = ey * (float) Math.cos(tilt);
                    final float z1 = ey * (float) Math.sin(tilt);
                    dir[i] = new float[]{ex * (float) Math.cos(spin)
                        + z1 * (float) Math.sin(spin),
                        y1,
                        z1 * (float) Math.cos(spin)
                            - ex * (float) Math.sin(spin)};
                }
                break;
            }
            case HEART: {
                for (int i = 0; i < n; i++) {
                    final double a = 2 * Math.PI * i / n;
                    final float hx = (float) Math.pow(Math.sin(a), 3);
                    final float hy = (float) (13 * Math.cos(a)
                        - 5 * Math.cos(2 * a) - 2 * Math.cos(3 * a)
                        - Math.cos(4 * a)) / 16.0F;
                    dir[i] = new float[]{hx, hy + 0.2F, 0.0F};
                }
                break;
            }
            case PALM: {
                for (int i = 0; i < n; i++) {
                    final double a = 2 * Math.PI * i / n + s.nextFloat() * 0.3;
                    final double up = Math.toRadians(20 + 30 * s.nextFloat());
                    dir[i] = new float[]{(float) (Math.cos(a) * Math.cos(up)),
                        (float) Math.sin(up),
                        (float) (Math.sin(a) * Math.cos(up))};
                }
                break;
            }
            case CROSSETTE: {
                // Eight stars, then each bursts into a small crossed ring.
                final double off = 0.2;
                // Rays 0 to 7 are the primary stars; star() relies on this fixed split at index 8.
                for (int i = 0; i < 8; i++) {
                    final double a = 2 * Math.PI * i / 8.0 + off;
                    final double up = Math.toRadians(-10 + 50 * s.nextFloat());
                    dir[i] = new float[]{(float) (Math.cos(a)
                        * Math.cos(up)), (float) Math.sin(up),
                        (float) (Math.sin(a) * Math.cos(up))};
                }
                for (int i = 8; i < n; i++) {
                    // Each primary owns four consecutive secondaries at 45, 135, 225 and 315
                    // degrees around its own axis.
                    final int perp = (i - 8) / 4;
                    final double a = Math.PI / 2 * ((i - 8) % 4)
                        + Math.PI / 4;
                    // A ring around the star's own axis.
                    final float[] axis = dir[perp];
                    // Up, as the reference for the local frame.
                    final float[] arb = new float[]{0, 1, 0};
                    // Local frame.
                    final float[] u = normal(cross(axis, arb));
                    final float[] v = cross(axis, u);
                    final float ca = (float) Math.cos(a),
                        sa = (float) Math.sin(a);
                    dir[i] = new float[]{u[0] * ca + v[0] * sa,
                        u[1] * ca + v[1] * sa, u[2] * ca + v[2] * sa};
                }
                break;
            }
            case SHAPE:
                return null;   // The display shape has no rays.
            default: {         // PEONY, CHRYSANTHEMUM, WILLOW and STROBE: a sphere by golden angle.
                final double off = s.nextFloat() * Math.PI * 2;
                for (int i = 0; i < n; i++) {
                    // y runs from just under 1 to just over -1 in equal steps, and rr is the ring
                    // radius at that height.
                    final float y = 1 - 2 * (i + 0.5F) / n;
                    final float rr = (float) Math.sqrt(1 - y * y);
                    // 2.39996 radians is the golden angle; stepping by it spreads n points evenly
                    // over the sphere without visible rows.
                    final double a = i * 2.39996 + off;
                    dir[i] = new float[]{(float) Math.cos(a) * rr,
                        y, (float) Math.sin(a) * rr};
                }
            }
        }
        return dir;
    }

    private static float[] cross(final float[] a, final float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float[] normal(final float[] v) {
        final float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]
            + v[2] * v[2]);
        return len < 1e-5F ? new float[]{1, 0, 0}
            : new float[]{v[0] / len, v[1] / len, v[2] / len};
    }

    // -- Runtime --------------------------------------------------------------

    /**
     * One star of one shell: offset from the burst centre, plus how bright it
     * burns now ({@code null} once it is dark).
     *
     * @param shellIndex index into {@link #SHELLS}
     * @param ray        the star's index
     * @param t          seconds since this shell burst
     * @return {x, y, z, brightness}, or {@code null}
     */
    public static float[] star(final int shellIndex, final int ray, float t) {
        final Shell shell = SHELLS[shellIndex];
        final Kind kind = shell.kind();
        // A shell whose WAYS entry is null (only SHAPE) never yields stars, and neither does any
        // time outside 0 to the kind's life.
        if (t < 0 || t > kind.life || WAYS[shellIndex] == null) {
            return null;
        }
        final float[] d = WAYS[shellIndex][ray];
        final float scale = shell.radius();
        // Brightness: a quick flare in, then a long fade ending in embers.
        final float grow = Ease.seg(t, 0.0F, 0.06F)
            * (1.0F - Ease.seg(t, kind.life * 0.65F, kind.life));
        final float[] pos;
        if (kind == Kind.CROSSETTE && ray >= 8) {
            // The secondary ring: each primary star bursts again at 0.8 s.
            final int perp = (ray - 8) / 4;
            final float burstAt = 0.80F;
            if (t < burstAt) {
                return null;
            }
            // A secondary star sits on its parent's position at 0.8 s, so the parent is found as
            // ray index (ray - 8) / 4, four secondaries per primary; with 40 stars that covers
            // parents 0 to 7.
            final float[] primary = star(shellIndex, perp, burstAt);
            if (primary == null) {
                return null;
            }
            final float expand = 0.45F * scale
                * (1 - (float) Math.exp(-(t - burstAt) / 0.30F));
            pos = new float[]{primary[0] + d[0] * expand,
                primary[1] + d[1] * expand, primary[2] + d[2] * expand};
            // Moving t back by 0.4 s shortens the gravity sag applied below, so the little ring
            // droops less than a primary would at the same age.
            t -= burstAt * 0.5F;   // the little ring sags less
        } else {
            // Primary crossette stars vanish just after 0.8 s, once their secondary rings have
            // taken their place.
            if (kind == Kind.CROSSETTE && t > 0.82F) {
                return null;
            }
            // Asymptotic rush outward, never beyond scale.
            final float tau = kind == Kind.WILLOW ? 0.55F
                : kind == Kind.PALM ? 0.45F : 0.32F;
            // At t equal to tau the star is about 63% of the way out, at 3 tau about 95%; it
            // approaches radius but never reaches it.
            final float expand = scale * (1 - (float) Math.exp(-t / tau));
            pos = new float[]{d[0] * expand, d[1] * expand, d[2] * expand};
        }
        // Gravity takes over after the first 0.35 seconds.
        final float sag = Math.max(0, t - 0.35F);
        // The sag starts from zero at 0.35 s, so there is no jump in height when gravity begins;
        // for example a WILLOW (fall 0.8) at t = 1.35 has dropped 0.4.
        pos[1] -= 0.5F * kind.fall * sag * sag;
        float light = grow;
        if (kind == Kind.STROBE) {           // flutters like a sparkler
            // The added ray * 0.37 offsets each star's phase so the stars do not all flicker
            // together; the light runs at full for one beat in three.
            final int beat = (int) (t * 14.0F + ray * 0.37F) % 3;
            light *= beat == 0 ? 1.0F : 0.15F;
        }
        return new float[]{pos[0], pos[1], pos[2], light};
    }

    /** How far a shell has turned, 0 to 1, between a quarter and 70% of its life. */
    public static float turned(final Shell shell, final float t) {
        return Ease.seg(t, shell.kind().life() * 0.25F,
            shell.kind().life() * 0.70F);
    }

    /** How far a rising shell has climbed, 0 to 1, or -1 while it is not rising. */
    public static float climb(final Shell shell, final float t) {
        // Outside the flight window the result is -1 rather than 0 or 1, so callers can tell a
        // shell not in flight from one at the tube or at the top.
        if (t < shell.launch() || t >= shell.burst()) {
            return -1.0F;
        }
        // Ease-out: punch out of the tube, coast to apogee.
        final float f = Ease.seg(t, shell.launch(), shell.burst());
        // Ease-out: after a quarter of the rise time the shell is already about 44% of the way up.
        return 1.0F - (1.0F - f) * (1.0F - f);
    }

    // -- The battlefield ------------------------------------------------------

    /** How dark the yard is, 0 open day to 1 night. */
    public static float night(final float t) {
        return Ease.window(t, 0.1F, 2.4F, FADE, GONE);
    }

    /** How much of the launch battery has unstowed (tubes slide up). */
    public static float battery(final float t) {
        // The tubes overshoot slightly as they rise, and slide back down over 1.2 s once FADE
        // begins.
        return Ease.outBack(Ease.seg(t, BATTERY, BATTERY + 0.5F), 1.5F)
            * (1.0F - Ease.inCubic(Ease.seg(t, FADE, FADE + 1.2F)));
    }

    /** How far the fuses have been lit. */
    public static float fuse(final float t) {
        return Ease.seg(t, FUSE, FUSE_END);
    }

    /** Extra glare from shells that have just burst. */
    public static float glare(final float t) {
        float g = 0;
        for (final Shell shell : SHELLS) {
            // Each burst contributes for 1.5 s, decaying with a 0.35 s time constant, so only its
            // first half second or so is noticeable.
            if (t >= shell.burst() && t < shell.burst() + 1.5F) {
                g += (shell.kind() == Kind.WILLOW
                    || shell.kind() == Kind.SHAPE ? 0.22F : 0.10F)
                    * (float) Math.exp(-(t - shell.burst()) / 0.35F);
            }
        }
        // Bursts overlapping in the finale add up, so the sum is capped at 0.35.
        return Math.min(0.35F, g);
    }

    /** How far the shape has finished opening. */
    public static float formed(final float t) {
        return Ease.outCubic(Ease.seg(t, SHAPE, SHAPE + 0.55F));
    }

    /** How far the shape has rained down. */
    public static float rained(final float t) {
        return Ease.seg(t, RAIN, RAIN + 2.4F);
    }

    /** How far the tool has popped into view. */
    public static float toolShown(final float t) {
        // Starts at 21.65, just before TOOL_SHOWN, so the pop is already under way when the flash
        // at TOOL_SHOWN fires.
        return Ease.outBack(Ease.seg(t, 21.65F, 22.15F), 1.6F);
    }

    /** The tool in flight: {x, y, z, size, visibility, sway}. */
    public static float[] tool(final float t) {
        final float fly = Ease.inOutSine(Ease.seg(t, FLOAT, HANDOVER));
        // The sway fades in over the first second of flight and out over the last, so the tool
        // starts and lands without sideways drift.
        final float sway = 0.9F * Ease.sin((t - FLOAT) * 1.7F)
            * Ease.window(t, FLOAT, FLOAT + 1.0F, HANDOVER - 1.0F, HANDOVER);
        final float x = Ease.mix(SHAPE_AT[0], LANDING[0], fly) + sway;
        final float y = Ease.mix(SHAPE_AT[1], LANDING[1], fly);
        // The flight starts 3 units nearer than the shape's own z.
        final float z = Ease.mix(SHAPE_AT[2] - 3.0F, LANDING[2], fly);
        final float size = Ease.mix(TOOL_BIG, TOOL_SMALL, fly);
        // Visible while flying; gone once mended.
        final float alive = Ease.outBack(Ease.seg(t, FLOAT - 0.2F, FLOAT + 0.5F),
            1.4F) * (1.0F - Ease.seg(t, HANDOVER - 0.2F, HANDOVER + 0.2F));
        return new float[]{x, y, z, size, alive, sway};
    }

    @Override
    public float shake(final float t) {
        // The two willows, then the shape's bloom.
        return 0.5F * Ease.impulse(t, 17.1F, 1.0F, 0.4F)
            + 0.5F * Ease.impulse(t, 17.3F, 1.0F, 0.4F)
            + 0.8F * Ease.impulse(t, SHAPE, 1.0F, 0.5F);
    }

    @Override
    public float flash(final float t) {
        // The second willow, the shape's bloom, and the tool coming into view.
        return Math.max(Ease.flash(t, 17.3F, 0.10F, 0.5F),
            Math.max(Ease.flash(t, SHAPE, 0.3F, 0.6F),
                Ease.flash(t, TOOL_SHOWN, 0.2F, 0.5F)));
    }

    @Override
    public int flashColor() {
        return 0xFFF0D0;
    }

    @Override
    public float veil(final float t) {
        // Night over the yard, thinned where the shells' own light glares through.
        return Math.max(0, 0.38F * night(t) - 0.8F * glare(t) * night(t));
    }

    @Override
    public int veilColor() {
        return 0x060A20;
    }

    /** The soundscape, generated once. */
    private static Cue[] buildCues() {
        final List<Cue> cues = new ArrayList<>();
        cues.add(Cue.at(DUSK + 0.2F, "block/beacon/deactivate", 0.6F, 0.3F));
        // The tubes unstow, one by one, with a heavy shunt at each.
        for (int i = 0; i < TUBES.length; i++) {
            cues.add(Cue.at(BATTERY + 0.08F * i,
                "tile/piston/out", 1.4F + 0.05F * i, 0.25F));
        }
        // The fuses are lit.
        cues.add(Cue.at(FUSE - 0.1F, "fire/ignite", 1.2F, 0.6F));
        cues.add(Cue.at(FUSE, "random/fuse", 1.3F, 0.5F));
        for (final Shell shell : SHELLS) {
            final boolean big = shell.kind() == Kind.WILLOW
                || shell.kind() == Kind.SHAPE
                || shell.radius() > 6.4F;
            // Shells in the finale window are set quieter, which leaves headroom while many sounds
            // overlap.
            final boolean loud = shell.burst() >= FINALE
                && shell.burst() < HUSH;
            final float vol = loud ? 0.45F : 0.65F;
            // Muzzle and burst: the launch is the quieter half.
            if (shell.kind() == Kind.SHAPE) {
                // The shape: a heavy launch, a phantom swoop, a large blast
                // and two twinkles.
                cues.add(Cue.at(shell.launch(), "fireworks/launch1", 0.7F, 0.8F));
                cues.add(Cue.at(shell.launch() + 0.3F,
                    "mob/phantom/swoop1", 1.7F, 0.35F));
                cues.add(Cue.at(shell.burst(), "fireworks/largeblast1", 0.8F, 0.9F));
                cues.add(Cue.at(shell.burst(), "random/explode1", 1.6F, 0.3F));
                cues.add(Cue.at(shell.burst() + 0.5F, "fireworks/twinkle1", 1.0F, 0.6F));
                cues.add(Cue.at(shell.burst() + 0.95F, "fireworks/twinkle1", 1.2F, 0.5F));
            } else {
                // Pitch varies a little from shell to shell.
                cues.add(Cue.at(shell.launch(), "fireworks/launch1",
                    0.95F + 0.04F * (shell.seed() % 5), vol));
                cues.add(Cue.at(shell.burst(), big ? "fireworks/largeblast1"
                    : "fireworks/blast1", 0.90F + 0.05F * (shell.seed() % 4),
                    vol + 0.1F));
                if (shell.kind() == Kind.CHRYSANTHEMUM
                        || shell.kind() == Kind.STROBE
                        || shell.kind() == Kind.WILLOW) {
                    cues.add(Cue.at(shell.burst() + 0.45F,
                        "fireworks/twinkle1", 1.0F, vol * 0.8F));
                }
                if (shell.kind() == Kind.CROSSETTE) {
                    // Timed to match the 0.8 s secondary burst in star().
                    cues.add(Cue.at(shell.burst() + 0.8F,
                        "fireworks/blast_far1", 1.3F, vol * 0.7F));
                }
            }
        }
        // The tool comes into view: an amethyst chime, a beacon and a far twinkle.
        cues.add(Cue.at(SHAPE + 1.8F, "block/amethyst/resonate1",
            1.2F, 0.5F));
        cues.add(Cue.at(TOOL_SHOWN + 0.05F, "block/beacon/power1", 1.4F, 0.4F));
        cues.add(Cue.at(RAIN + 0.2F, "fireworks/twinkle_far1",
            0.9F, 0.5F));
        // The tool takes off with a shimmer and another far twinkle.
        cues.add(Cue.at(SHAPE + 2.6F, "fireworks/twinkle_far1",
            1.1F, 0.45F));
        cues.add(Cue.at(SHAPE + 2.5F, "block/amethyst/shimmer",
            1.0F, 0.5F));
        // A bell after the handover, then the beacon hum as the night lifts.
        cues.add(Cue.at(HANDOVER + 0.5F, "note/bell", 1.4F, 0.35F));
        cues.add(Cue.at(FADE, "block/beacon/ambient", 1.4F, 0.25F));
        // Cues are added by category, not by time, so this sort puts them in time order.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }
}
