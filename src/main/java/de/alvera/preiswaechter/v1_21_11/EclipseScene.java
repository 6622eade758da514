package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Eclipse;

import java.util.Random;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * The Eclipse summoning, drawn from the timings in {@link Eclipse}: sky, stars,
 * sun, moon, corona, beads, diamond ring, the ray and the sinking tool.
 */
final class EclipseScene implements Summoning {

    /** Distances of the sun, the moon and the front layer as fractions of the
     *  dome distance. */
    private static final float SUN_AT = 0.84f;
    private static final float MOON_AT = 0.78f;
    private static final float FRONT_AT = 0.75f;

    /** Block whose texture UV bounds are mapped onto the moon disc. */
    private static final class_2680 MOON_BLOCK = class_2246.field_10107.method_9564();

    private static final int WHITE = 0xFFFFFFFF;
    private static final int SUNLIGHT = 0xFFFFF2D2;
    private static final int GLARE = 0xFFFFE6B0;
    private static final int PEARL = 0xFFF2F2FF;
    private static final int CORONA_BLUE = 0xFFD8E2FF;
    private static final int FLAME = 0xFFFF5A7A;
    private static final int GOLD = 0xFFFFD890;

    /** Sky dome distance, derived from the view distance in setUp. */
    private float dome = 170f;

    @Override
    public float ahead() {
        return 1.0f;
    }

    @Override
    public float headroom() {
        return 4f;
    }

    @Override
    public void setUp(ArsenalStage s) {
        ShowEffects.make();
        // View distance in chunks times 16 gives blocks; 0.82 keeps the dome inside the render
        // distance. For 8 chunks this is 8 * 16 * 0.82 = 104.96; the clamp holds it between 60 and
        // 170, so 12 chunks and above give 170.
        dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
    }

    /** Fade colour by alpha. */
    private static int alpha(int argb, float alpha) {
        // Mixing a colour with itself leaves the RGB unchanged, so only the alpha is scaled; the
        // alpha is clamped to 0..1 first.
        return WorldQuads.mix(argb, argb, 0f, Ease.clamp(alpha, 0f, 1f));
    }

    /** A point set right/up from the eye and ahead, as a scene-relative position. */
    private static float[] at(ArsenalStage s, float right, float up, float ahead) {
        // Eye height is taken off so that "up" is measured from the eye; along() adds the same
        // 1.62 back, so a direction's vertical part starts at eye level.
        return new float[]{(float) (s.eyeX - s.camX + s.rightX * right + s.aheadX * ahead),
                (float) (s.eyeY - s.camY + up - 1.62), (float) (s.eyeZ - s.camZ + s.rightZ * right + s.aheadZ * ahead)};
    }

    /** A direction scaled to a distance, as a scene position. */
    private static float[] along(ArsenalStage s, float[] arc, float dist) {
        // The direction is scaled on every axis by dist, so a unit direction lands exactly dist
        // blocks from the eye.
        return at(s, arc[0] * dist, 1.62f + arc[1] * dist, arc[2] * dist);
    }

    /** The dome direction for an azimuth/altitude, as a scene position. */
    private static float[] sky(ArsenalStage s, float azimuth, float altitude, float dist) {
        return along(s, Eclipse.way(azimuth, altitude), dist);
    }

    /** A point at an angle and radius around an offset from the sun's centre, at a distance. */
    private static float[] nearSun(ArsenalStage s, float t, float px, float py, float degrees, float radius, float dist) {
        double angle = Math.toRadians(degrees);
        return along(s, Eclipse.nearSun(t, px + (float) Math.cos(angle) * radius, py + (float) Math.sin(angle) * radius), dist);
    }

    /** Radius of the sun disc at a distance. */
    private static float sunRadius(float dist) {
        // A disc seen at an 8 degree angular radius: at distance 100 the radius is about 100 *
        // 0.1405 = 14.05 blocks.
        return dist * (float) Math.tan(Math.toRadians(8.0f));
    }

    @Override
    public float[] tool(ArsenalStage s, float t) {
        float[] o = Eclipse.tool(t);
        float[] p = at(s, o[0], o[1], o[2]);
        return new float[]{p[0], p[1], p[2], o[3]};
    }

    @Override
    public void events(ArsenalStage s, float t, float intensity) {
        float q = ArsenalStage.quality();

        // A flash at the diamond point once 15 is passed.
        if (Summoning.passed(s, t, 15.0f)) {
            // The flash sits at the front-layer distance (0.75 of the dome), the same place
            // diamond() draws, so it lies in front of the sun disc and the corona.
            float radius = dome * FRONT_AT;
            // The 38 degree point on the unit rim around the sun's centre; diamond() uses the same
            // angle so flash and ring coincide.
            float[] dir = along(s, Eclipse.nearSun(t, (float) Math.cos(Math.toRadians(38.0)), (float) Math.sin(Math.toRadians(38.0))), radius);
            float sunD = sunRadius(radius);
            s.add(4, dir[0] + s.camX, dir[1] + s.camY, dir[2] + s.camZ)
                    .look(0.9f, sunD * 0.8f, sunD * 4f, WHITE, 0xFFE0A0);
        }

        // Sparks along the ray, flying toward the landing point.
        float rayOn = Eclipse.rayGlow(t);
        float fly = Eclipse.ray(t);
        // The spawn chance per call scales with intensity, quality and ray glow, and stays under
        // 0.05 glow off entirely; values above 1 just mean one spark every call.
        if (rayOn > 0.05f && s.random.nextFloat() < intensity * 40f * q * rayOn) {
            float[] from = Eclipse.rayFrom();
            // Sparks start at a random point along the part of the ray already drawn, never past
            // its travelling head.
            float reach = fly * s.random.nextFloat();
            float[] p = at(s, Ease.mix(from[0], Eclipse.LANDING[0], reach), Ease.mix(from[1], Eclipse.LANDING[1], reach),
                    Ease.mix(from[2], Eclipse.LANDING[2], reach));
            float[] landing = at(s, Eclipse.LANDING[0], Eclipse.LANDING[1], Eclipse.LANDING[2]);
            float dx = landing[0] - p[0], dy = landing[1] - p[1], dz = landing[2] - p[2];
            // The 0.1 floor keeps the division below finite when a spark spawns on the landing
            // point.
            float dDist = Math.max(0.1f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            var bit = s.add(9, p[0] + s.camX + s.spread(0.5f), p[1] + s.camY + s.spread(0.5f), p[2] + s.camZ + s.spread(0.5f));
            // Speed grows with distance but is capped at 14, so far sparks do not outrun the ray.
            float speed = Math.min(14f, dDist * 0.8f);
            bit.vx = dx / dDist * speed;
            bit.vy = dy / dDist * speed;
            bit.vz = dz / dDist * speed;
            float size = 0.15f + 0.02f * dDist;
            bit.look(0.7f + 0.4f * s.random.nextFloat(), size, size * 0.4f, WHITE, 0xFFD890);
        }

        // A burst of sparks from the tool at 15.7, then a trail while it sinks.
        if (Summoning.passed(s, t, 15.7f)) {
            float[] o = Eclipse.tool(t);
            float[] drop = at(s, o[0], o[1], o[2]);
            for (int i = 0; i < s.many(40); i++) {
                float[] r = s.direction();
                var bit = s.add(9, drop[0] + s.camX, drop[1] + s.camY, drop[2] + s.camZ);
                float speed = 3f + 5f * s.random.nextFloat();
                bit.vx = r[0] * speed;
                bit.vy = r[1] * speed;
                bit.vz = r[2] * speed;
                bit.drag = 1.5f;
                bit.look(0.9f + 0.5f * s.random.nextFloat(), 0.7f, 0.2f, WHITE, 0xFFE0A0);
            }
        }
        // The trail runs only while the tool sinks; toolDown stops drawing at the same 19.8.
        if (t > 16.1f && t < 19.8f && s.random.nextFloat() < intensity * 25f * q) {
            float[] o = Eclipse.tool(t);
            float[] trail = at(s, o[0], o[1], o[2]);
            var bit = s.add(9, trail[0] + s.camX + s.spread(o[3] * 0.2f), trail[1] + s.camY + s.spread(o[3] * 0.2f),
                    trail[2] + s.camZ + s.spread(o[3] * 0.2f));
            bit.vy = -0.8f;
            bit.look(0.8f, 0.08f * o[3] + 0.08f, 0.03f, WHITE, 0xFFD890);
        }
    }

    @Override
    public void draw(ArsenalStage s, float t) {
        // Nothing is drawn once both the sky and the sun have faded out, which saves every layer
        // below.
        if (Eclipse.sky(t) <= 0.01f && Eclipse.sunShown(t) <= 0.01f) return;
        // The order is back to front: sky, stars, sun, moon, corona and the lights in front of it.
        sky(s, t);
        stars(s, t);
        sun(s, t);
        moon(s, t);
        corona(s, t);
        beads(s, t);
        diamond(s, t);
        ray(s, t);
        toolDown(s, t);
    }

    /** The dome sky: bands interpolated between the day fade and night. */
    private void sky(ArsenalStage s, float t) {
        float grow = Eclipse.sky(t);
        if (grow <= 0.01f) return;
        float night = Eclipse.dark(t);
        ViewQuads quads = s.backdrop(ShowEffects.FLAT);
        float dist = dome;
        int slices = 24;
        // Altitude band edges in degrees; they are denser near the horizon where skyRgb changes
        // fastest, and -10 hides the lower edge under the horizon.
        float[] bands = {-10, -2, 4, 10, 18, 30, 45, 62, 90};
        for (int i = 0; i < bands.length - 1; i++) {
            float lower = bands[i], upper = bands[i + 1];
            for (int j = 0; j < slices; j++) {
                float az0 = j * 360f / slices, az1 = (j + 1) * 360f / slices;
                float[] p0 = sky(s, az0, lower, dist), p1 = sky(s, az1, lower, dist);
                float[] p2 = sky(s, az1, upper, dist), p3 = sky(s, az0, upper, dist);
                quads.corners(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1], p3[2],
                        skyColour(az0, lower, night, grow), skyColour(az1, lower, night, grow),
                        skyColour(az1, upper, night, grow), skyColour(az0, upper, night, grow), 15728880);
            }
        }
    }

    /** One sky vertex colour, faded by the sky's strength. */
    private static int skyColour(float azimuth, float altitude, float night, float grow) {
        float[] day = skyRgb(azimuth, altitude, night);
        return ShowEffects.color(0.93f * grow, day[0], day[1], day[2]);
    }

    /** Sky colour for an azimuth/altitude at a night fraction. */
    private static float[] skyRgb(float azimuth, float altitude, float night) {
        float high = Ease.clamp(altitude / 70f, 0f, 1f);
        // Azimuth 0 counts as the sun's side, where the low sky is warmest.
        float sunward = (1f + (float) Math.cos(Math.toRadians(azimuth - 0.0f))) * 0.5f;
        float dayR = Ease.mix(0.66f, 0.26f, high) + 0.12f * sunward * (1f - high);
        float dayG = Ease.mix(0.79f, 0.46f, high) + 0.10f * sunward * (1f - high);
        float dayB = Ease.mix(0.96f, 0.86f, high);
        // The horizon glow peaks at 2 degrees altitude and is gone 12 degrees away on either side.
        float horizon = Ease.clamp(1f - Math.abs(altitude - 2f) / 12f, 0f, 1f);
        float warm = Ease.mix(0.03f, 0.015f, high) + 0.6f * horizon * horizon;
        float warmG = Ease.mix(0.05f, 0.02f, high) + 0.32f * horizon * horizon;
        float warmB = Ease.mix(0.13f, 0.07f, high) + 0.18f * horizon * horizon;
        return new float[]{Ease.mix(dayR, warm, night), Ease.mix(dayG, warmG, night), Ease.mix(dayB, warmB, night)};
    }

    /** The star dome over the darkened sky, plus two brighter points that fade
     *  in with the dark. */
    private void stars(ArsenalStage s, float t) {
        float appear = Eclipse.stars(t);
        float night = Eclipse.dark(t);
        // Stars and the two bright points need the sky at least a quarter dark.
        if (night <= 0.25f) return;
        ViewQuads quads = s.backdropGlow(ShowEffects.SPARK[2]);
        float dist = dome * 0.9f;
        if (appear > 0.01f) {
            // A fixed seed gives the same star layout on every frame, so stars stay in place
            // instead of jumping.
            Random rng = new Random(613);
            int count = 130;
            for (int i = 0; i < count; i++) {
                float az = rng.nextFloat() * 360f;
                // The square root pushes altitudes toward the top, within 6 to 86 degrees.
                float alt = 6f + 80f * (float) Math.sqrt(rng.nextFloat());
                float brightness = 0.6f + 0.4f * Ease.sin(t * (2f + rng.nextFloat() * 3f) + i);
                float size = dist * (0.004f + 0.004f * rng.nextFloat());
                float[] pos = sky(s, az, alt, dist);
                WorldQuads.billboard(quads, pos[0], pos[1], pos[2], size, 0f, s.right, s.up, alpha(0xFFE8F0FF, appear * brightness));
            }
        }
        // The two bright points fade in as the night fraction goes from 0.3 to 0.7.
        float planet = Ease.seg(night, 0.3f, 0.7f);
        // Each entry is azimuth, altitude and size as a fraction of the star distance.
        for (float[] body : new float[][]{{-26f, 27f, 0.011f}, {31f, 8f, 0.008f}}) {
            float[] pos = sky(s, body[0], body[1], dist);
            WorldQuads.billboard(quads, pos[0], pos[1], pos[2], dist * body[2], 0f, s.right, s.up, alpha(0xFFFFF6E0, planet));
        }
    }

    /** The sun disc, with a glare around it while it still shines. */
    private void sun(ArsenalStage s, float t) {
        float shown = Eclipse.sunShown(t);
        if (shown <= 0.01f) return;
        // The disc is drawn at SUN_AT of the dome, behind the moon at MOON_AT.
        float radius = dome * SUN_AT;
        float dist = sunRadius(radius);
        float[] sun = along(s, Eclipse.nearSun(t, 0f, 0f), radius);
        float cover = Eclipse.shining(t);
        if (cover > 0.001f) {
            // The square root makes the glare fall off slowly at first as the sun is covered.
            float glare = (float) Math.sqrt(cover);
            s.light(sun[0], sun[1], sun[2], dist * 4.5f, alpha(GLARE, 0.38f * glare * shown));
            s.light(sun[0], sun[1], sun[2], dist * 2.2f, alpha(GLARE, 0.65f * glare * shown));
        }
        ViewQuads quads = s.glowing(ShowEffects.FLAT);
        int color = alpha(SUNLIGHT, shown);
        // UVs carry the unit square so the bound texture is used, faded by colour.
        // The disc: centre plus a ring of points around the sun direction.
        int slices = 40;
        float[] uvCentre = {0, 0, 1, 0, 1, 1, 0, 1};
        // The rim starts at 0 degrees and each slice reuses the previous end point, so the 40
        // wedges close the circle without gaps.
        float[] rimA = nearSun(s, t, 0f, 0f, 0f, 1f, radius);
        for (int j = 1; j <= slices; j++) {
            float[] rimB = nearSun(s, t, 0f, 0f, j * 360f / slices, 1f, radius);
            // The quad is a triangle: the last corner repeats rimB.
            quads.corners(sun, rimA, rimB, rimB, uvCentre, color, 15728880);
            rimA = rimB;
        }
    }

    /** The moon disc drifting over the sun, textured from a block's UV bounds
     *  and tinted with the sky. */
    private void moon(ArsenalStage s, float t) {
        // The moon fades in between 1.2 and 2.5 and out between 22 and 23.5.
        float enter = Ease.seg(t, 1.2f, 2.5f) * (1f - Ease.seg(t, 22f, 23.5f));
        if (enter <= 0.02f) return;
        float radius = dome * MOON_AT;
        float[] offset = Eclipse.moon(t);
        float night = Eclipse.dark(t);
        float[] sky = skyRgb(0f, Eclipse.sunEl(t), night);
        // With the moon fully entered its shade is darker the darker the sky and the more of the
        // sun it covers.
        float shadow = Ease.mix(1f, 0.72f * (1f - night) * (1f - 0.6f * (1f - Eclipse.shining(t))), enter);
        // This is 1 / 0.82.
        float lift = 1.2195122f;
        int base = ShowEffects.color(1f, (sky[0] * shadow + 0.01f) * lift, (sky[1] * shadow + 0.012f) * lift,
                (sky[2] * shadow + 0.02f) * lift);
        BlockMesh.Shape shape = BlockMesh.of(MOON_BLOCK);
        // Without geometry for the block there are no UVs to read, so the moon is skipped.
        if (shape.count == 0) return;
        // The UV bounds are taken from the first four UV pairs whatever their order, so any
        // winding of the face works.
        float minU = Math.min(Math.min(shape.uvs[0], shape.uvs[2]), Math.min(shape.uvs[4], shape.uvs[6]));
        float maxU = Math.max(Math.max(shape.uvs[0], shape.uvs[2]), Math.max(shape.uvs[4], shape.uvs[6]));
        float minV = Math.min(Math.min(shape.uvs[1], shape.uvs[3]), Math.min(shape.uvs[5], shape.uvs[7]));
        float maxV = Math.max(Math.max(shape.uvs[1], shape.uvs[3]), Math.max(shape.uvs[5], shape.uvs[7]));
        float cu = (minU + maxU) * 0.5f, cv = (minV + maxV) * 0.5f;
        float rx = (maxU - minU) * 0.5f, ry = (maxV - minV) * 0.5f;
        ViewQuads quads = s.blocks();
        float[] centre = along(s, Eclipse.nearSun(t, offset[0], offset[1]), radius);
        int slices = 40;
        float previousDegrees = 0f;
        // The moon's radius is 1.06 times the sun's, so at full cover it hides the sun's rim.
        float[] rim = nearSun(s, t, offset[0], offset[1], 0f, 1.06f, radius);
        for (int j = 1; j <= slices; j++) {
            float degrees = j * 360f / slices;
            float[] next = nearSun(s, t, offset[0], offset[1], degrees, 1.06f, radius);
            float a0 = (float) Math.cos(Math.toRadians(previousDegrees)), b0 = (float) Math.sin(Math.toRadians(previousDegrees));
            float a1 = (float) Math.cos(Math.toRadians(degrees)), b1 = (float) Math.sin(Math.toRadians(degrees));
            // V goes down as the angle goes up because texture V grows downward; this keeps the
            // texture upright on the disc.
            float[] uvs = {cu, cv, cu + rx * a0, cv - ry * b0,
                    cu + rx * a1, cv - ry * b1, cu + rx * a1, cv - ry * b1};
            quads.corners(centre, rim, next, next, uvs, base, 15728880);
            rim = next;
            previousDegrees = degrees;
        }
    }

    /** The corona: a pearl ring with a blue rim, streamers and flames around
     *  the sun. */
    private void corona(ArsenalStage s, float t) {
        float ring = Eclipse.corona(t) * Eclipse.sky(t);
        if (ring <= 0.01f) return;
        float radius = dome * SUN_AT;
        ViewQuads quads = s.glowing(ShowEffects.FLAT);
        // The pearl ring band, with a blue rim just outside it; the pulse only
        // changes the alpha.
        float breath = 0.92f + 0.08f * Ease.sin(t * 1.7f);
        // The pearl band starts just inside the sun's rim (0.97) so no gap shows between the moon
        // and the corona.
        ring(s, quads, t, radius, 0.97f, 1.5f, alpha(PEARL, 0.95f * ring * breath));
        ring(s, quads, t, radius, 1.0f, 2.7f, alpha(CORONA_BLUE, 0.40f * ring));
        // The long streamers: bright at the ring, fading outward and drifting.
        for (int i = 0; i < Eclipse.STREAMERS.length; i++) {
            float[] streamer = Eclipse.STREAMERS[i];
            float drift = 1.5f * Ease.sin(t * 0.6f + i * 1.3f);
            float heading = streamer[0] + drift;
            // The half width is converted from radians to degrees for nearSun.
            float half = (float) Math.toDegrees(streamer[2] * 0.5f);
            float far = 1f + 0.45f * streamer[1];
            float tip = 1f + streamer[1] * (0.95f + 0.05f * Ease.sin(t * 0.9f + i));
            int hot = alpha(PEARL, 0.42f * ring);
            int coolEdge = alpha(CORONA_BLUE, 0.20f * ring);
            int clear = alpha(CORONA_BLUE, 0f);
            float[] inL = nearSun(s, t, 0f, 0f, heading + half, 1f, radius);
            float[] inR = nearSun(s, t, 0f, 0f, heading - half, 1f, radius);
            // The midpoints narrow their angular width by the distance out, so the streamer keeps
            // its width in blocks rather than fanning with the angle.
            float[] midL = nearSun(s, t, 0f, 0f, heading + half * 0.45f / far, far, radius);
            float[] midR = nearSun(s, t, 0f, 0f, heading - half * 0.45f / far, far, radius);
            float[] end = nearSun(s, t, 0f, 0f, heading, tip, radius);
            // The streamer body fans out of the ring, the tip closes to a clear edge.
            quads.corners(inL[0], inL[1], inL[2], inR[0], inR[1], inR[2], midR[0], midR[1], midR[2], midL[0], midL[1], midL[2],
                    hot, hot, coolEdge, coolEdge, 15728880);
            // A degenerate quad with both tip corners equal draws the tapered end as a triangle.
            quads.corners(midL[0], midL[1], midL[2], midR[0], midR[1], midR[2], end[0], end[1], end[2], end[0], end[1], end[2],
                    coolEdge, coolEdge, clear, clear, 15728880);
        }
        // The flames: two lights each, once the corona is nearly full.
        float inside = Eclipse.corona(t);
        // Flames appear only while the corona climbs from 0.8 to full.
        float flameRamp = Ease.seg(inside, 0.8f, 1.0f);
        if (flameRamp > 0.01f) {
            float flameDist = dome * FRONT_AT;
            float flameDisc = sunRadius(flameDist);
            for (float[] flame : Eclipse.FLAMES) {
                float[] tip = nearSun(s, t, 0f, 0f, flame[0], 1.06f + flame[1] * 0.4f, flameDist);
                s.light(tip[0], tip[1], tip[2], flameDisc * flame[1] * 1.6f, alpha(FLAME, 0.85f * flameRamp));
                s.light(tip[0], tip[1], tip[2], flameDisc * flame[1] * 0.7f, alpha(0xFFFFB0C0, 0.7f * flameRamp));
            }
        }
    }

    /** A ring band around the sun between two radii, fading outward. */
    private void ring(ArsenalStage s, ViewQuads quads, float t, float dist, float innerFrac, float outerFrac, int argb) {
        // The same colour at zero alpha, so the band fades to nothing outward.
        int transparent = argb & 0x00FFFFFF;
        int slices = 48;
        float[] inner = nearSun(s, t, 0f, 0f, 0f, innerFrac, dist);
        float[] outer = nearSun(s, t, 0f, 0f, 0f, outerFrac, dist);
        for (int j = 1; j <= slices; j++) {
            float degrees = j * 360f / slices;
            float[] innerB = nearSun(s, t, 0f, 0f, degrees, innerFrac, dist);
            float[] outerB = nearSun(s, t, 0f, 0f, degrees, outerFrac, dist);
            quads.corners(inner[0], inner[1], inner[2], outer[0], outer[1], outer[2], outerB[0], outerB[1], outerB[2],
                    innerB[0], innerB[1], innerB[2], argb, transparent, transparent, argb, 15728880);
            inner = innerB;
            outer = outerB;
        }
    }

    /** The bead points: small lights along the sun's rim. */
    private void beads(ArsenalStage s, float t) {
        float radius = dome * FRONT_AT;
        float disc = sunRadius(radius);
        for (int i = 0; i < Eclipse.BEAD.length; i++) {
            float flash = Eclipse.bead(i, t);
            if (flash <= 0.01f) continue;
            // Beads are placed relative to the angle of the sun's last visible light, each at its
            // own angular offset.
            float[] bead = nearSun(s, t, 0f, 0f, Eclipse.lastLight(t) + Eclipse.BEAD[i][0], 1.0f, radius);
            float twinkle = 0.85f + 0.15f * Ease.sin(t * 23f + i * 2);
            s.light(bead[0], bead[1], bead[2], disc * 0.32f, alpha(GLARE, 0.6f * flash * twinkle));
            s.light(bead[0], bead[1], bead[2], disc * 0.10f, alpha(WHITE, flash));
        }
    }

    /** The diamond ring: a flash at the sun's rim, a four-point star and a thin
     *  glare streak. */
    private void diamond(ArsenalStage s, float t) {
        float flash = Eclipse.diamond(t) * Eclipse.sky(t);
        if (flash <= 0.01f) return;
        float radius = dome * FRONT_AT;
        float disc = sunRadius(radius);
        float[] dia = along(s, Eclipse.nearSun(t, (float) Math.cos(Math.toRadians(38.0)), (float) Math.sin(Math.toRadians(38.0))), radius);
        float twinkle = 0.9f + 0.1f * Ease.sin(t * 9f);
        // Flash and diamond core.
        s.light(dia[0], dia[1], dia[2], disc * 4.2f, alpha(GLARE, 0.30f * flash));
        s.light(dia[0], dia[1], dia[2], disc * 1.5f, alpha(GLARE, 0.70f * flash * twinkle));
        s.light(dia[0], dia[1], dia[2], disc * 0.38f, alpha(WHITE, flash));
        // The four-point star, turning over time in the view plane.
        float rotate = 45f + 6f * (t - 15f);
        for (int i = 0; i < 4; i++) {
            double angle = Math.toRadians(rotate + i * 90);
            // Alternating arm lengths, 3.4 and 2.4 discs, give the four-point star its long and
            // short rays.
            float len = disc * (i % 2 == 0 ? 3.4f : 2.4f);
            float[] point = {dia[0] + (s.right.x * (float) Math.cos(angle) + s.up.x * (float) Math.sin(angle)) * len,
                    dia[1] + (s.right.y * (float) Math.cos(angle) + s.up.y * (float) Math.sin(angle)) * len,
                    dia[2] + (s.right.z * (float) Math.cos(angle) + s.up.z * (float) Math.sin(angle)) * len};
            s.beam(dia, point, disc * 0.07f, alpha(WHITE, 0.65f * flash));
        }
        // The thin wide streak along the view's right axis.
        float[] left = {dia[0] - s.right.x * disc * 7f, dia[1] - s.right.y * disc * 7f, dia[2] - s.right.z * disc * 7f};
        float[] right = {dia[0] + s.right.x * disc * 7f, dia[1] + s.right.y * disc * 7f, dia[2] + s.right.z * disc * 7f};
        s.beam(left, right, disc * 0.05f, alpha(GLARE, 0.35f * flash));
    }

    /** The ray from its source to the landing point: a gold streak with a
     *  thinner white core, and a glint at its head while it travels. */
    private void ray(ArsenalStage s, float t) {
        float on = Eclipse.rayGlow(t);
        float fire = Eclipse.ray(t);
        if (on <= 0.01f || fire <= 0.01f) return;
        float[] from = Eclipse.rayFrom();
        float[] to = Eclipse.LANDING;
        float[] src = at(s, from[0], from[1], from[2]);
        // The glow at the source.
        s.light(src[0], src[1], src[2], 4f, alpha(GOLD, 0.35f * on));
        int steps = 10;
        float[] previous = src;
        for (int i = 1; i <= steps; i++) {
            // The beam is split into ten pieces up to the travelled fraction, so it tapers from
            // 1.1 at the source to 0.18 at the head.
            float along = fire * i / steps;
            float[] now = at(s, Ease.mix(from[0], to[0], along), Ease.mix(from[1], to[1], along),
                    Ease.mix(from[2], to[2], along));
            float thickness = Ease.mix(1.1f, 0.18f, (i - 0.5f) / steps);
            s.beam(previous, now, thickness, alpha(GOLD, 0.3f * on * (0.9f + 0.1f * Ease.sin(t * 6f - i))));
            s.beam(previous, now, thickness * 0.3f, alpha(WHITE, 0.75f * on));
            previous = now;
        }
        // The glint at the head until it lands.
        if (fire < 1f) {
            s.light(previous[0], previous[1], previous[2], 1.2f, alpha(WHITE, 0.9f * on));
        }
    }

    /** The tool sinking, with its glow and a flare that fades after 15.7. */
    private void toolDown(ArsenalStage s, float t) {
        float shown = Eclipse.toolShown(t);
        // The tool is not drawn from 19.8 on, where the sink ends.
        if (shown <= 0.01f || t >= 19.8f) return;
        float[] o = Eclipse.tool(t);
        float[] p = at(s, o[0], o[1], o[2]);
        // The fourth value of the tool pose is its size, scaled by how far it is shown.
        float size = o[3] * shown;
        s.light(p[0], p[1], p[2], size * 0.7f, alpha(GOLD, 0.45f));
        // The flare fades out between 15.7 and 16.9, after the burst in events.
        float flare = 1f - Ease.seg(t, 15.7f, 16.9f);
        if (flare > 0.01f) s.light(p[0], p[1], p[2], size * 1.4f, alpha(WHITE, 0.6f * flare));
        // A gentle sway.
        float sway = 8f * Ease.sin(t * 1.4f);
        s.item(41, s.tool, p[0], p[1], p[2], size, s.facing() + 180f + sway, 20f, -0.5f * sway,
                ArsenalGlow.overlay(s.material, 0.45f * (1f - 0.6f * o[4])));
    }
}
