package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.CometForge;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_310;

/** The comet-forge forging show. Scattered stars gather in the sky into the
 *  pixels of the finished tool, chained by lines along its outline; comets
 *  strike the constellation, and the tool then falls as a comet into a crater,
 *  from which it rises steaming. */
final class CometScene implements Summoning {

    private static final int STAR = 0xFFDDE8FF;      // the constellation stars — pale blue-white
    private static final int COMET = 0xFFB8D8FF;     // the comet — bright ice-blue
    private static final int FIRE = 0xFFFF9040;      // fire orange
    private static final int WHITE = 0xFFFFFFFF;
    /** Faint nebula tints. */
    private static final int[] NEBULA = {0xFFB060FF, 0xFF40E0D0, 0xFFFF60B0, 0xFF5080FF, 0xFFFF9060};

    /** The dome radius — set at setup from the view distance. */
    private float dome = 170f;
    /** The finished tool, one ARGB colour per texel — the net the stars fill. */
    private int[] sprite = new int[0];
    /** The shown pixels, each as {x, y, startAzimuth, startElevation, seed, rim}. */
    private final List<float[]> pixels = new ArrayList<>();
    /** Dim connecting lines between the constellation stars: in pixel indices. */
    private final List<int[]> lines = new ArrayList<>();
    /** Deterministic positions of the faint sky-nebula clouds. */
    private final float[][] clouds;
    /** Lava-vein directions across the crater, each with a length. */
    private final float[][] veins;

    CometScene() {
        // A fixed seed keeps the nebula and vein layout identical in every show.
        Random r = new Random(5151L);
        clouds = new float[18][];
        for (int i = 0; i < clouds.length; i++) {
            // Each cloud is {azimuth -75..75, elevation 4..36, size fraction 0.18..0.43, tint
            // index}; the tint index is stored as a float and cast back when drawn.
            clouds[i] = new float[]{ -75 + 150 * r.nextFloat(), 4 + 32 * r.nextFloat(),
                0.18f + 0.25f * r.nextFloat(), i % NEBULA.length };
        }
        veins = new float[12][];
        for (int i = 0; i < veins.length; i++) {
            // Veins are spaced evenly round the circle with up to 0.4 radians of jitter, each
            // 2.5..6.5 long.
            veins[i] = new float[]{ (float) (i * 2 * Math.PI / veins.length + r.nextFloat() * 0.4),
                2.5f + 4f * r.nextFloat() };
        }
    }

    public float ahead() { return 1.0f; }
    public float headroom() { return 4.0f; }

    public void setUp(ArsenalStage s) {
        BigTextures.make();
        ShowEffects.make();
        s.scanCells(12);
        // The sky radius follows the render distance, kept between 60 and 170.
        dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // The finished tool as pixels, and the outline whose edges the stars
        // later chain together.
        int[] extracted = ToolSprite.read(s.tool);
        sprite = extracted != null ? extracted : CometForge.fallback(s.material);
        int size = 16;
        // A real item texture with too few shown pixels is replaced by the fallback.
        if (extracted != null && count(extracted) < 6) {
            sprite = CometForge.fallback(s.material);
        }
        boolean[] rim = CometForge.outline(sprite, size);
        pixels.clear();
        lines.clear();
        int[] index = new int[size * size];
        // A fixed seed gives every star the same scattered start each time the show is set up.
        java.util.Random r = new java.util.Random(77L);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // Cells that are not shown keep -1 and never become line ends.
                index[py * size + px] = -1;
                if (!CometForge.shows(sprite[py * size + px])) continue;
                // Stars are numbered in row-major scan order, so line indices and the order the
                // stars gather in stay fixed for a given sprite.
                index[py * size + px] = pixels.size();
                // Start azimuth spans -150..150 and elevation 8..78 degrees; the seed in slot 4 is
                // a value in [0, 1) that later decides when the texel leaves.
                pixels.add(new float[]{ px, py, -150 + 300 * r.nextFloat(),
                    8 + 70 * r.nextFloat(), r.nextFloat(), rim[py * size + px] ? 1f : 0f });
            }
        }
        // Rim pixels join their right, lower and diagonal rim neighbours; a
        // diagonal is skipped where an orthogonal rim pixel already bridges it.
        int[][] around = {{1, 0}, {0, 1}, {1, 1}, {-1, 1}};
        for (int py = 0; py < size; py++)
            for (int px = 0; px < size; px++) {
                int pt = index[py * size + px];
                if (pt < 0 || !rim[py * size + px]) continue;
                for (int[] d : around) {
                    int nx = px + d[0], ny = py + d[1];
                    // Neighbours outside the 16x16 grid or off the rim are skipped, so every line
                    // joins two rim pixels that both have an index.
                    if (nx < 0 || ny < 0 || nx >= size || ny >= size
                            || !rim[ny * size + nx]) continue;
                    // A diagonal is dropped when either corner pixel it passes is rim, since two
                    // orthogonal lines already join the pair; only bare diagonal steps get their
                    // own line.
                    boolean diagonal = d[0] != 0 && d[1] != 0
                        && (rim[py * size + nx] || rim[ny * size + px]);
                    // Each pair is recorded once, from the pixel whose right, lower or
                    // lower-diagonal neighbour it is, so no line appears twice.
                    if (!diagonal) lines.add(new int[]{ pt, index[ny * size + nx] });
                }
            }
    }

    /** How many of a tool sprite's pixels are shown at all — gate for the
     *  real-item check in {@link #setUp}. */
    private static int count(int[] s) {
        int n = 0;
        for (int c : s) n += CometForge.shows(c) ? 1 : 0;
        return n;
    }

    /** {@code argb} scaled to alpha {@code a} — here, a fraction of full alpha. */
    private static int alpha(int argb, float a) {
        // Mixing a colour with itself leaves only the alpha argument to change.
        return WorldQuads.mix(argb, argb, 0f, a);
    }

    /** The unit direction at the given compass bearing (0 = ahead) and elevation. */
    private static float[] way(float azimuth, float elevation) {
        double az = Math.toRadians(azimuth), el = Math.toRadians(elevation);
        // Azimuth 0 at elevation 0 gives (0, 0, 1), straight ahead; positive azimuth turns towards
        // +x, the camera's right.
        return new float[]{ (float) (Math.sin(az) * Math.cos(el)), (float) Math.sin(el),
            (float) (Math.cos(az) * Math.cos(el)) };
    }

    /** Camera-relative bearing axes to actual world axes. */
    private static float[] world(ArsenalStage s, float[] d) {
        // Height is kept as is; only the horizontal right and ahead axes are turned into world x
        // and z.
        return new float[]{ (float) (s.rightX * d[0] + s.aheadX * d[2]), d[1],
            (float) (s.rightZ * d[0] + s.aheadZ * d[2]) };
    }

    private static float[] eye(ArsenalStage s) {
        // Positions in this scene are relative to the camera, so the eye is given as an offset
        // from it.
        return new float[]{ (float) (s.eyeX - s.camX), (float) (s.eyeY - s.camY), (float) (s.eyeZ - s.camZ) };
    }

    /** A point at {@code dist} along the {@code way} from the player's eye. */
    private static float[] inSky(ArsenalStage s, float[] way, float dist) {
        float[] e = eye(s);
        float[] w = world(s, way);
        return new float[]{ e[0] + w[0] * dist, e[1] + w[1] * dist, e[2] + w[2] * dist };
    }

    /** The across and up axes of a surface facing back along the given bearing. */
    private static float[][] facing(ArsenalStage s, float azimuth, float elevation) {
        double az = Math.toRadians(azimuth), el = Math.toRadians(elevation);
        // Across stays horizontal and at right angles to the bearing; up tilts back by the
        // elevation, so both lie in the plane square to way(azimuth, elevation).
        float[] acrossOwn = new float[]{ (float) Math.cos(az), 0f, (float) -Math.sin(az) };
        float[] upOwn = new float[]{ (float) (-Math.sin(az) * Math.sin(el)), (float) Math.cos(el),
            (float) (-Math.cos(az) * Math.sin(el)) };
        return new float[][]{ world(s, acrossOwn), world(s, upOwn) };
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        return new float[]{ a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
            a[2] + (b[2] - a[2]) * t };
    }

    /** The distance of the drawn star field — a touch inside the dome. */
    private float skyRadius() { return dome * 0.8f; }

    /** The elevation the finished tool is forged at — high overhead at first,
     *  dipping to horizon level as the comet nears. */
    private static float constellationEl(float t) {
        return Ease.mix(40f, 1.5f, CometForge.sink(t));
    }

    /** The sky cell size: one sprite texel's footprint on the star field,
     *  shrinking as the constellation sinks. */
    private float cell(float t) {
        // One texel spans 4.6 degrees seen from the eye; at a sky radius of 136 that is about 10.9
        // blocks, shrinking to 55 percent as it sinks.
        float angular = (float) Math.tan(Math.toRadians(4.6f)) * skyRadius();
        return angular * Ease.mix(1f, 0.55f, CometForge.sink(t));
    }

    /** Where sprite pixel (x, y) hangs in the sky at {@code t}. */
    private float[] pixelAt(ArsenalStage s, float x, float y, float t) {
        float el = constellationEl(t), radius = skyRadius();
        float[] face = inSky(s, way(0f, el), radius);
        float[][] view = facing(s, 0f, el);
        // Laid out linearly from the sprite centre on the plane facing the player.
        float mid = 7.5f, across = cell(t);
        // Sprite y grows downward, so it is flipped to get up on the sky plane.
        float acrossF = (x - mid) * across, upF = (mid - y) * across;
        return new float[]{
            face[0] + view[0][0] * acrossF + view[1][0] * upF,
            face[1] + view[0][1] * acrossF + view[1][1] * upF,
            face[2] + view[0][2] * acrossF + view[1][2] * upF };
    }

    // ---- the tool, held where the player stands ---------------------------

    public float[] tool(ArsenalStage s, float t) {
        float[] p = toolInCrater(s, t);
        // The fourth value is the held tool's size.
        return new float[]{ p[0], p[1], p[2], 1.2f };
    }

    /** The tool above the crater, lifting as it rises out of it. */
    private float[] toolInCrater(ArsenalStage s, float t) {
        float[] c = craterAt(s);
        // The tool starts 0.55 above the crater floor and rises a further 1.1 at full lift.
        return new float[]{ c[0], c[1] + 0.55f + 1.1f * CometForge.lift(t), c[2] };
    }

    /** The crater, measured from the player. */
    private float[] craterAt(ArsenalStage s) {
        float[] c = CometForge.CRATER;
        double cx = s.x(c[0], c[1]), cz = s.z(c[0], c[1]);
        // The crater height comes from the scanned cell height at its world x and z.
        return new float[]{ (float) (cx - s.camX), (float) (s.cellAt(cx, cz) - s.camY),
            (float) (cz - s.camZ) };
    }

    // ---- events -----------------------------------------------------------

    public void events(ArsenalStage s, float t, float dt) {
        float quality = ArsenalStage.quality();
        float radius = skyRadius();
        float[] centre = pixelAt(s, 7.5f, 7.5f, t);
        // Each comet strike flares halfway between the eye and the constellation
        // and showers sparks at its centre.
        for (int k = 0; k < CometForge.STRIKES.length; k++) if (Summoning.passed(s, t, CometForge.STRIKES[k])) {
            // Sparks take world coordinates, so the camera-relative centre is shifted back by the
            // camera position.
            double ix = centre[0] + s.camX, iy = centre[1] + s.camY, iz = centre[2] + s.camZ;
            float[] end = eye(s);
            // The midpoint between eye and constellation, so the flare sits well in front of the
            // distant stars.
            double mx = (end[0] + centre[0]) * 0.5 + s.camX;
            double my = (end[1] + centre[1]) * 0.5 + s.camY;
            double mz = (end[2] + centre[2]) * 0.5 + s.camZ;
            float half = radius / 2f;
            // Each later strike gets a larger flare radius, growing by 0.2 of half the sky radius
            // per strike.
            s.add(5, mx, my, mz).look(1.4f, half * 0.05f, half * (0.7f + 0.2f * k),
                0xFFE8F4FF, 0xB8D8FF);
            s.add(4, mx, my, mz).look(0.9f, half * 0.1f, half * 0.35f,
                WHITE, 0xFF9040);
            s.sparks(ix, iy, iz, 90, radius * 0.4f, 0xFFFFF4D0, FIRE, radius * 0.012f, 0f);
        }
        // A shooting star that reaches the ground flares, throws sparks and
        // sends a shockwave out from where it lands.
        for (CometForge.Shooting shot : CometForge.SHOOTING) if (Summoning.passed(s, t, shot.at() + shot.flight())) {
            float[] ground = groundAt(s, shot.s(), shot.f());
            double gx = ground[0] + s.camX, gy = ground[1] + s.camY, gz = ground[2] + s.camZ;
            s.add(4, gx, gy + 0.5, gz)
                .look(0.6f, 1.5f, 5f, 0xFFFFE8C0, 0xFF9040);
            s.sparks(gx, gy + 0.3, gz, 30, 8f, 0xFFFFF0C0, FIRE, 0.2f, 0.6f);
            s.shockwave(gx, gy, gz, 5f, 0.6f, 0xFFFFC080);
        }
        // At 33 the comet strikes the crater.
        double[] crater = { craterAt(s)[0] + s.camX, craterAt(s)[1] + s.camY, craterAt(s)[2] + s.camZ };
        if (Summoning.passed(s, t, 33f)) {
            s.blast(crater[0], crater[1] + 0.5, crater[2], 1.0f, 0xFFFFE0A0, FIRE);
            s.sparks(crater[0], crater[1] + 0.3, crater[2], 110, 12f, 0xFFFFF0C0, FIRE, 0.25f, 0.7f);
            s.shockwave(crater[0], crater[1], crater[2], 16f, 1.0f, 0xFFFFC080);
            s.debris(crater[0], crater[1], crater[2], 16, s.ground, 9f, 0.9f, 1.5f);
        }

        // Sparks shed by the falling comet.
        float comet = CometForge.comet(t);
        // Sparks come at about 90 per second at full quality; the chance per frame grows with the
        // frame time.
        if (comet > 0f && comet < 1f && s.random.nextFloat() < dt * 90f * quality) {
            float[] at = cometAt(s, t);
            ArsenalStage.Bit spark = s.add(3,
                at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ);
            spark.vx = s.spread(2.0f);
            spark.vy = s.spread(2.0f);
            spark.vz = s.spread(2.0f);
            // Sparks grow larger the nearer the comet is to its start.
            spark.look(0.8f, 0.25f + 2.0f * (1f - comet), 0.05f, 0xFFFFF0D0, 0xFF9040);
        }
        // Steam rising from the hot tool in the crater.
        float steam = CometForge.steam(t);
        // Steam stops at 37, the same time the tool stops being drawn in the crater.
        if (steam > 0.05f && t < 37f && s.random.nextFloat() < dt * 30f * quality * steam) {
            float[] q = toolInCrater(s, t);
            ArsenalStage.Bit fog = s.add(12,
                q[0] + s.camX + s.spread(0.3f), q[1] + s.camY, q[2] + s.camZ + s.spread(0.3f));
            fog.vy = 1.2f + s.random.nextFloat();
            fog.look(1.4f, 0.15f, 0.5f, 0xC0FFFFFF, 0xE0E8F0);
        }
    }

    /** A ground point at sprite-exact coordinates, measured from the player. */
    private float[] groundAt(ArsenalStage s, float sx, float sz) {
        double wx = s.x(sx, sz), wz = s.z(sx, sz);
        return new float[]{ (float) (wx - s.camX), (float) (s.groundAt(sx, sz) - s.camY), (float) (wz - s.camZ) };
    }

    // ---- the canvas -------------------------------------------------------

    public void draw(ArsenalStage s, float t) {
        // Drawing order: the sky backdrop first, then the things in front of it.
        space(s, t);
        constellation(s, t);
        comets(s, t);
        shootingStars(s, t);
        nebula(s, t);
        fallingComet(s, t);
        crater(s, t);
    }

    /** The night sky: a banded dome, a galaxy and faint nebulae, a field of
     *  twinkling stars and, later, coloured sparkles along the horizon. */
    private void space(ArsenalStage s, float t) {
        float space = CometForge.space(t);
        if (space <= 0.01f) return;
        float radius = dome;
        ViewQuads deep = s.backdrop(ShowEffects.FLAT);
        int facets = 24;
        int rings = 8;
        for (int ring = 0; ring < rings; ring++) {
            // Eight bands from -12 to 90 degrees, each 12.75 degrees tall, so the dome reaches
            // just below the horizon and closes overhead.
            float el0 = -12f + 102f * ring / rings;
            float el1 = -12f + 102f * (ring + 1) / rings;
            int low = spaceColour(el0, space * 0.97f);
            int high = spaceColour(el1, space * 0.97f);
            for (int facet = 0; facet < facets; facet++) {
                float az0 = 360f * facet / facets, az1 = 360f * (facet + 1) / facets;
                float[] v0 = inSky(s, way(az0, el0), radius);
                float[] v1 = inSky(s, way(az1, el0), radius);
                float[] v2 = inSky(s, way(az1, el1), radius);
                float[] v3 = inSky(s, way(az0, el1), radius);
                // Full-bright light.
                deep.corners(v0[0], v0[1], v0[2], v1[0], v1[1], v1[2], v2[0], v2[1], v2[2], v3[0], v3[1], v3[2],
                    low, low, high, high, 0xF000F0);
            }
        }
        // One slow galaxy and three faint nebulae on the dome, then the stars.
        float[] galaxy = inSky(s, way(-160f, 58f), dome * 0.6f);
        WorldQuads.billboard(s.backdropGlow(BigTextures.GALAXY), galaxy[0], galaxy[1], galaxy[2],
            dome * 0.55f, t * 0.025f, s.right, s.up, alpha(0xFFE8ECFF, space));
        for (int i = 0; i < 3; i++) {
            float[] place = inSky(s, way(60 + 90 * i, 25 + 15 * i), dome * 0.85f);
            WorldQuads.billboard(s.backdropGlow(BigTextures.NEBULA), place[0], place[1], place[2],
                dome * 0.22f, i, s.right, s.up, alpha(NEBULA[i], 0.22f * space));
        }
        // A fixed seed keeps the 260 stars in place from frame to frame; the horizon sparkles
        // continue from the same generator, so changing the star count moves them.
        Random sky = new Random(91L);
        for (int i = 0; i < 260; i++) {
            float azimuth = sky.nextFloat() * 360f;
            // The arcsine of a uniform value puts more stars near the horizon and fewer overhead,
            // with the lowest 2 degrees below it.
            float elevation = (float) Math.toDegrees(Math.asin(sky.nextFloat())) - 2f;
            float tone = sky.nextFloat();
            // Each star fades in over its own window, starting between 0.5 and 3.5.
            float age = Ease.seg(t, 0.5f + 3f * sky.nextFloat(), 1.5f + 3f * sky.nextFloat());
            float rate = 2f + 3f * tone;
            float twinkle = 0.65f + 0.35f * Ease.sin(t * rate + i);
            float[] place = inSky(s, way(azimuth, elevation), dome * 0.95f);
            WorldQuads.billboard(s.backdropGlow(ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
                place[0], place[1], place[2], dome * (0.003f + 0.005f * tone * tone), 0f, s.right, s.up,
                alpha(STAR, space * age * twinkle));
        }
        // Coloured sparkles low along the horizon, fading in from 22.
        float scarlet = Ease.seg(t, 22f, 25f) * space;
        if (scarlet > 0.01f) {
            for (int i = 0; i < 140; i++) {
                float azimuth = -95f + 190f * sky.nextFloat();
                float elevation = 0.3f + 3.5f * sky.nextFloat() * sky.nextFloat();
                float flicker = 0.5f + 0.5f * Ease.sin(t * 4f + i * 1.3f);
                float[] point = inSky(s, way(azimuth, elevation), dome * 0.9f);
                WorldQuads.billboard(s.backdropGlow(ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
                    point[0], point[1], point[2], dome * 0.006f, 0f, s.right, s.up,
                    alpha(NEBULA[i % NEBULA.length], scarlet * flicker));
            }
        }
    }

    /** One latitude band of sky — dark blue at the horizon, near-black overhead. */
    private static int spaceColour(float elevation, float a) {
        // Elevation 0 and below gives the horizon blue; 70 degrees and above gives the overhead
        // near-black.
        float down = Ease.clamp(elevation / 70f, 0f, 1f);
        return ShowEffects.color(a, Ease.mix(0.07f, 0.01f, down), Ease.mix(0.09f, 0.012f, down),
            Ease.mix(0.20f, 0.035f, down));
    }

    /** The constellation: stars gather from across the sky into the tool's
     *  pixels, lines trace its outline, then the pixels heat up and leave as
     *  the metal is taken. */
    private void constellation(ArsenalStage s, float t) {
        // The constellation fades out between 27 and 28.5 and is not drawn at all before 4.5.
        float visible = CometForge.space(t) * (1f - Ease.seg(t, 27f, 28.5f));
        if (visible <= 0.01f || t < 4.5f) return;
        float radius = skyRadius();
        float forged = CometForge.forged(t), hot = CometForge.hot(t);
        float gone = CometForge.metal(t);
        float across = cell(t);
        // Each star moves from its scattered start towards its pixel's place.
        float[][] gathered = new float[pixels.size()][];
        for (int i = 0; i < pixels.size(); i++) {
            float[] px = pixels.get(i);
            float[] hung = pixelAt(s, px[0], px[1], t);
            // CometForge.gather takes the star index, so stars can arrive at different times.
            gathered[i] = lerp(inSky(s, way(px[2], px[3]), radius), hung,
                CometForge.gather(i, t));
        }
        // The outline lines appear one after another.
        float drawn = CometForge.lines(t) * lines.size();
        // The fractional count reveals lines in list order; a line is drawn once its index falls
        // below the count.
        for (int i = 0; i < lines.size() && i < drawn; i++) {
            int[] pair = lines.get(i);
            s.beam(gathered[pair[0]], gathered[pair[1]], radius * 0.006f,
                alpha(0xFFB8D4FF, 0.85f * visible * (1f - 0.8f * gone)));
        }

        ViewQuads solid = s.shaded(ShowEffects.FLAT);
        ViewQuads lit = s.glowing(ShowEffects.FLAT);
        float[][] view = facing(s, 0f, constellationEl(t));
        int heat = hotColour(hot);
        for (int i = 0; i < pixels.size(); i++) {
            float[] px = pixels.get(i);
            // A texel shows as a solid, heat-tinted square until `metal` passes its seed.
            if (px[4] >= gone) {
                // The pixel holds its sprite coordinates as floats; cast back they index the
                // 16-wide sprite row by row.
                int held = sprite[(int) px[1] * 16 + (int) px[0]];
                square(solid, gathered[i], view[0], view[1], across * 0.5f,
                    alpha(held | 0xFF000000, visible));
                // The heat card is slightly larger than the solid card so the glow shows round its
                // edge.
                square(lit, gathered[i], view[0], view[1], across * 0.52f,
                    alpha(heat, hot * visible));
            }
            // Rim stars glitter larger than interior ones.
            float spangle = px[5] > 0f ? 1.2f : 0.8f;
            s.glow(ShowEffects.GLITTER[i % ShowEffects.GLITTER.length],
                gathered[i][0], gathered[i][1], gathered[i][2],
                radius * (0.016f + 0.012f * forged) * spangle, 0f,
                alpha(WorldQuads.mix(STAR, 0xFFFFD090, forged, 1f),
                    visible * (1f - 0.6f * gone)));
        }
        // A soft fiery glow around the constellation's centre as it heats.
        float[] darkest = pixelAt(s, 7.5f, 7.5f, t);
        s.skyGlow(ShowEffects.SOFT, darkest[0], darkest[1], darkest[2], across * 14f, 0f,
            alpha(FIRE, 0.35f * hot * visible), dome);
    }

    /** The pixel's colour as it heats — dark red through orange and yellow
     *  to white-hot at the very end. */
    private static int hotColour(float h) {
        // Three equal thirds: dark red to orange up to 0.33, orange to yellow up to 0.66, then
        // yellow to white-hot.
        if (h > 0.66f) return WorldQuads.mix(0xFFFFC060, 0xFFFFF6E8, (h - 0.66f) / 0.34f, 1f);
        if (h > 0.33f) return WorldQuads.mix(0xFFFF5A18, 0xFFFFC060, (h - 0.33f) / 0.33f, 1f);
        return WorldQuads.mix(0xFF801808, 0xFFFF5A18, h / 0.33f, 1f);
    }

    /** A flat double-sided texel card on the given across and up axes, with
     *  the given half size. */
    private static void square(ViewQuads pass, float[] centre, float[] across, float[] up,
                               float half, int colour) {
        // Two passes with the up axis flipped draw both faces, so the card shows from either side.
        for (int side = -1; side <= 1; side += 2) {
            pass.plane(centre[0], centre[1], centre[2],
                across[0] * half, across[1] * half, across[2] * half,
                up[0] * half * side, up[1] * half * side, up[2] * half * side,
                colour, 0xF000F0);
        }
    }

    /** The strike comets, each streaking in over the last 1.3 before its strike
     *  onto the constellation's centre. */
    private void comets(ArsenalStage s, float t) {
        float radius = skyRadius();
        float[] centre = pixelAt(s, 7.5f, 7.5f, t);
        for (int k = 0; k < CometForge.STRIKES.length; k++) {
            float strike = CometForge.STRIKES[k];
            float progress = Ease.seg(t, strike - 1.3f, strike);
            // Each strike comet is drawn only inside its 1.3 window before the strike.
            if (progress <= 0f || progress >= 1f) continue;
            float[] from = inSky(s, way(CometForge.STRIKE_FROM[k][0], CometForge.STRIKE_FROM[k][1]),
                radius * 0.97f);
            // Squared progress makes the comet speed up as it nears the centre.
            float g = progress * progress;
            float[] head = lerp(from, centre, g);
            // The tail trails the head by 0.25 in squared progress and stays at the start point
            // early on.
            float[] tail = lerp(from, centre, Math.max(0f, g - 0.25f));
            s.beam(tail, head, radius * 0.012f, alpha(COMET, 0.45f));
            s.beam(tail, head, radius * 0.004f, alpha(WHITE, 0.9f));
            s.glow(ShowEffects.SOFT, head[0], head[1], head[2], radius * 0.05f, 0f, alpha(0xFFE8F4FF, 0.95f));
        }
    }

    /** The finished tool falling as a comet: its pixels as a spinning card
     *  facing the camera, a fiery trail behind and a soft glow around it. */
    private void fallingComet(ArsenalStage s, float t) {
        float progress = CometForge.comet(t);
        if (progress <= 0f || progress >= 1f) return;
        float[] head = cometAt(s, t);
        // Large while far away, shrinking towards the crater.
        float size = Ease.mix(24f, 1.4f, (float) Math.pow(progress, 0.6));
        float texel = size / 16f;
        // The card spins in the camera plane as it falls.
        float spin = t * 2.5f;
        float cs = (float) Math.cos(spin), sn = (float) Math.sin(spin);
        // Right and up are turned in the camera plane by the spin angle, which keeps them at right
        // angles.
        float[] right = new float[]{ s.right.x * cs + s.up.x * sn, s.right.y * cs + s.up.y * sn,
            s.right.z * cs + s.up.z * sn };
        float[] up = new float[]{ -s.right.x * sn + s.up.x * cs, -s.right.y * sn + s.up.y * cs,
            -s.right.z * sn + s.up.z * cs };
        ViewQuads solid = s.shaded(ShowEffects.FLAT);
        ViewQuads lit = s.glowing(ShowEffects.FLAT);
        float mid = 7.5f;
        for (float[] px : pixels) {
            float acrossF = (px[0] - mid) * texel;
            float upF = (mid - px[1]) * texel;
            float[] at = new float[]{ head[0] + right[0] * acrossF + up[0] * upF,
                head[1] + right[1] * acrossF + up[1] * upF,
                head[2] + right[2] * acrossF + up[2] * upF };
            square(solid, at, right, up, texel * 0.5f, sprite[(int) px[1] * 16 + (int) px[0]] | 0xFF000000);
            square(lit, at, right, up, texel * 0.55f, alpha(0xFFFFB060, 0.22f));
        }
        // The trail follows the comet's own past path, thinning towards the end.
        float dist = (float) Math.sqrt(head[0] * head[0] + head[1] * head[1] + head[2] * head[2]);
        // The trail widens with distance so it stays visible far away.
        float width = Math.max(size * 0.5f, dist * 0.04f);
        float[] previous = head;
        for (int i = 1; i <= 14; i++) {
            float back = t - i * 0.09f;
            // Trail samples stop before 28.5, so the trail never reaches back before the fall
            // starts.
            if (back < 28.5f) break;
            float[] trail = cometAt(s, back);
            // With 14 samples the fade runs from 14/15 down to 1/15, never quite zero.
            float fade = 1f - i / 15f;
            s.beam(trail, previous, width * fade + 0.2f, alpha(FIRE, 0.45f * fade));
            s.beam(trail, previous, width * 0.35f * fade + 0.08f, alpha(0xFFFFF0D0, 0.85f * fade));
            previous = trail;
        }
        s.skyGlow(ShowEffects.SOFT, head[0], head[1], head[2], Math.max(size * 1.3f, dist * 0.12f), 0f,
            alpha(0xFFFFD8A0, 0.6f), dome);
    }

    /** Where the comet is at {@code t}: a quadratic arc from the horizon ahead,
     *  up over the sky and down into the crater. */
    private float[] cometAt(ArsenalStage s, float t) {
        float radius = skyRadius();
        // Progress is raised to the power 1.6, so the comet moves slowly at first and fastest as
        // it reaches the crater.
        float progress = (float) Math.pow(CometForge.comet(t), 1.6);
        float[] start = inSky(s, way(0f, 1.5f), radius);
        float[] mid = inSky(s, way(-35f, 70f), radius * 0.75f);
        float[] end = craterAt(s);
        // The end point sits 0.6 above the crater floor.
        end[1] += 0.6f;
        float u = 1f - progress;
        // A quadratic Bézier curve: it passes through start and end and bends towards the high
        // midpoint without reaching it.
        return new float[]{ u * u * start[0] + 2 * u * progress * mid[0] + progress * progress * end[0],
            u * u * start[1] + 2 * u * progress * mid[1] + progress * progress * end[1],
            u * u * start[2] + 2 * u * progress * mid[2] + progress * progress * end[2] };
    }

    /** Shooting stars: each streaks from its point in the sky down to its
     *  ground spot and leaves a fading scorch and ember glow where it lands. */
    private void shootingStars(ArsenalStage s, float t) {
        float radius = skyRadius(), night = CometForge.space(t);
        for (CometForge.Shooting shot : CometForge.SHOOTING) {
            float progress = Ease.seg(t, shot.at(), shot.at() + shot.flight());
            float[] ground = groundAt(s, shot.s(), shot.f());
            // Landed: a dark scorch and a flickering ember glow that die away by 42.
            if (progress >= 1f) {
                // The scorch fades from the moment of landing until 42.
                float dying = 1f - Ease.seg(t, shot.at() + shot.flight(), 42f);
                WorldQuads.ground(s.shaded(ShowEffects.SOFT),
                    ground[0], ground[1] + 0.03f, ground[2], 2.4f, alpha(0xFF100804, 0.7f * dying));
                WorldQuads.ground(s.glowing(ShowEffects.SOFT),
                    ground[0], ground[1] + 0.05f, ground[2], 1.2f,
                    alpha(FIRE, 0.5f * dying * (0.7f + 0.3f * Ease.sin(t * 5f + shot.s()))));
                continue;
            }
            if (progress <= 0f) continue;
            float[] from = inSky(s, way(shot.az(), shot.el()), radius * 0.9f);
            float g = progress * progress;
            float[] head = lerp(from, ground, g);
            float[] tail = lerp(from, ground, Math.max(0f, g - 0.2f));
            // The streak narrows as it falls.
            s.beam(tail, head, 0.25f + radius * 0.004f * (1f - g), alpha(FIRE, 0.5f * night));
            s.beam(tail, head, 0.08f + radius * 0.0012f * (1f - g), alpha(0xFFFFF0D0, night));
            s.glow(ShowEffects.SOFT, head[0], head[1], head[2], 0.8f + radius * 0.01f * (1f - g),
                0f, alpha(0xFFFFE0B0, night));
        }
    }

    /** A wash of faint coloured clouds on the dome, each breathing out of sync. */
    private void nebula(ArsenalStage s, float t) {
        float drift = CometForge.nebula(t);
        if (drift <= 0.01f) return;
        float radius = dome * 0.86f;
        for (int i = 0; i < clouds.length; i++) {
            float[] cloud = clouds[i];
            // Appear one after another instead of all together at once.
            float appear = Ease.clamp(drift * 1.3f - 0.3f * i / clouds.length, 0f, 1f);
            if (appear <= 0f) continue;
            // The cloud rises from 2 degrees to its own elevation as it appears.
            float el = cloud[1] * appear + 2f;
            float[] at = inSky(s, way(cloud[0] + 4f * Ease.sin(t * 0.2f + i), el), radius);
            float size = radius * cloud[2] * (0.3f + 0.7f * appear);
            int tint = NEBULA[(int) cloud[3]];
            s.skyGlow(ShowEffects.SOFT, at[0], at[1], at[2], size, i, alpha(tint, 0.32f * appear), dome);
            s.skyGlow(BigTextures.NEBULA, at[0], at[1], at[2], size * 0.8f, t * 0.02f + i,
                alpha(tint, 0.4f * appear), dome);
        }
    }

    /** The crater: a dark pit ringed with fire and glowing veins, and the tool
     *  rising from it until 37. */
    private void crater(ArsenalStage s, float t) {
        float open = CometForge.crater(t);
        if (open <= 0.01f) return;
        float[] c = craterAt(s);
        float steam = CometForge.steam(t);
        WorldQuads.ground(s.shaded(ShowEffects.SOFT), c[0], c[1] + 0.03f, c[2], 4.2f,
            alpha(0xFF0C0604, 0.85f * open));
        // The fire ring burns at 40 percent without steam and at full strength with it.
        s.groundRing(c[0], c[1] + 0.06f, c[2], 2.6f, alpha(FIRE, 0.7f * open * (0.4f + 0.6f * steam)));
        float glow = (0.4f + 0.6f * steam) * open;
        for (float[] vein : veins) {
            float pulse = 0.75f + 0.25f * Ease.sin(t * 4f + vein[0] * 3f);
            // Veins start 1.2 from the crater centre and run outward by their own length.
            s.groundBeam(new float[]{ c[0] + (float) Math.sin(vein[0]) * 1.2f, c[1] + 0.07f,
                    c[2] + (float) Math.cos(vein[0]) * 1.2f },
                new float[]{ c[0] + (float) Math.sin(vein[0]) * (1.2f + vein[1]), c[1] + 0.07f,
                    c[2] + (float) Math.cos(vein[0]) * (1.2f + vein[1]) }, 0.11f, alpha(FIRE, 0.85f * glow * pulse));
        }
        if (t < 37f) {
            float[] q = toolInCrater(s, t);
            float lift = CometForge.lift(t);
            // The tool turns with lift and wobbles with time; its tilt eases to zero as it rises.
            s.item(32, s.tool, q[0], q[1], q[2], 1.2f,
                s.facing() + 40f * lift + 20f * Ease.sin(t), 25f * (1f - lift), -45f,
                HeatOverlay.at(steam));
            s.light(q[0], q[1], q[2], 2.2f * steam, alpha(FIRE, 0.6f));
        }
    }
}
