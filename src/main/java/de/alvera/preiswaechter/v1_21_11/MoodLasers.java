package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.music.Mood;

/**
 * Lasers from the stage rig and a hologram grid on the horizon for the electro mood.
 *
 * Four projectors play one show at a time, and the show follows the music: a fan or a
 * sweep in the verses, a ceiling of beams in the choruses, and converging cones on drops
 * and chorus starts. A show is held for whole phrases before the next one takes over.
 * The projectors stand sunk in the floor and rise with the rig.
 *
 * After dark a laser grid lies on the ground towards the horizon the camera faced, with
 * a low sun drawn on that horizon.
 */
final class MoodLasers {

    private static final int PROJECTORS = 4;
    private static final int[] PLACE = { 3, 9, 15, 21 };  // rig slots the projectors stand on
    private static final int BEAMS = 13;                  // beams per projector in fan, sweep and ceiling

    private static float shown;
    private static float grid;                            // hologram grid after dark
    private static double sunAt = Double.NaN;             // camera azimuth latched like the sun
    private static double[] gridAt;                       // drape floor for the grid
    private static float open;                            // smoothed fan opening
    private static float scroll;                          // grid scroll phase
    private static Show show = Show.FAN;
    private static int showFrom = 0;                      // bar the current show started

    private MoodLasers() {
    }

    private enum Show { FAN, SWEEP, CEILING, CONES }

    static boolean busy() {
        return shown > 0.002f || grid > 0.002f;
    }

    static void draw(MoodFrame fx) {
        // ---- hologram grid: after dark, on the camera's horizon ----
        boolean holo = fx.mood == Mood.ELECTRO;
        // Full grid only in the dark: daylight 0.8 or above gives 0, daylight 0 gives 1, and
        // daylight 0.4 gives (0.6 - 0.2) / 0.8 = 0.5.
        float gridTarget = holo ? Math.max(0, (1 - fx.daylight) - 0.2f) / 0.8f : 0;
        grid = MoodPaint.ease(grid, gridTarget, fx.dt, 1.2f);
        // The horizon direction is latched once, the first frame the mood is on or the grid is
        // still visible. It is cleared, together with the drape floor, only after both are gone,
        // so the sun and grid stay put while the camera turns.
        if (holo || grid >= 0.002f) {
            if (Double.isNaN(sunAt)) sunAt = fx.lookAzimuth();
        } else {
            sunAt = Double.NaN;
            gridAt = null;
        }
        if (grid > 0.002f) horizon(fx);

        // ---- lasers: set pieces on the stage rig, only while it is raised ----
        float rise = (holo && fx.rig) ? MoodRig.risen() : 0;
        shown = MoodPaint.ease(shown, rise, fx.dt, 0.4f);
        // Returning before choose() means the show clock does not advance while the lasers are
        // hidden or there is no anchor. Later code reads anchor() again and relies on this check
        // for it being non-null.
        if (shown <= 0.002f || MoodRig.anchor() == null) return;
        choose(fx);

        // the fan opens with the thump, and holds steady when calm
        float eye = fx.calm ? 0.55f : 0.35f + 0.65f * Math.min(1, fx.thump);
        open = MoodPaint.ease(open, eye, fx.dt, fx.calm ? 0.5f : 0.08f);

        float level = shown * fx.strength * fx.part() * (fx.calm ? 0.6f : 1.0f);
        int colour = colour(fx);

        for (int i = 0; i < PROJECTORS; i++) {
            int place = PLACE[i];
            double[] spot = MoodRig.prop(place);
            if (spot == null) continue;
            float height = MoodRig.size();
            float risen = MoodPaint.smooth(MoodRig.propUp(place));
            // While not risen, the box sits two heights below its slot, and rises fully once
            // propUp reaches its smoothed 1.
            float sink = (1 - risen) * 2 * height;     // sunk into the floor until risen
            float[] base = fx.view(spot[0], spot[1] - sink, spot[2]);

            // --- the kit box: a dark body with a glowing stripe in the show colour ---
            MoodPaint.box(MoodPaint.solid(fx.batches), base[0], base[1] + 0.32f * height, base[2],
                    new float[] { 0.50f * height, 0, 0 }, new float[] { 0, 0.32f * height, 0 },
                    new float[] { 0, 0, 0.50f * height }, 0xFF000000 | MoodPaint.scaleRgb(0x6A6E7C, 0.72f + 0.28f * fx.daylight));
            ViewQuads cold = MoodPaint.glowing(fx.batches, ShowEffects.FLAT);
            MoodPaint.box(cold, base[0], base[1] + 0.18f * height, base[2],
                    new float[] { 0.52f * height, 0, 0 }, new float[] { 0, 0.03f * height, 0 },
                    new float[] { 0, 0, 0.52f * height },
                    MoodPaint.argb(0.9f * shown, colour));
            // the lens: a whitened disc on top
            MoodPaint.flat(cold, base[0], base[1] + 0.66f * height, base[2],
                    0.28f * height, MoodPaint.argb(shown, MoodPaint.whiter(colour, 0.5f)));

            // emit point on top of the box
            float[] muzzle = new float[] { base[0], base[1] + 0.68f * height, base[2] };
            double[] target = MoodRig.anchor();
            float dx = (float) (target[0] - spot[0]), dz = (float) (target[2] - spot[2]);
            float bearing = (float) Math.hypot(dx, dz);
            // The floor of 0.001 guards the divide when a projector stands directly under the
            // anchor.
            float aimX = dx / Math.max(0.001f, bearing), aimZ = dz / Math.max(0.001f, bearing);

            switch (show) {
                case FAN -> fan(fx, muzzle, aimX, aimZ, i, colour, level);
                case SWEEP -> sweep(fx, muzzle, aimX, aimZ, i, colour, level);
                case CEILING -> ceiling(fx, muzzle, target, i, colour, level);
                default -> cones(fx, muzzle, target, i, colour, level);
            }

            // the face itself burns at the emitter
            MoodPaint.square(MoodPaint.glowing(fx.batches, MoodPaint.GLOW), muzzle[0], muzzle[1], muzzle[2],
                    fx.right, fx.up, (0.7f + 0.5f * fx.thump) * height, 0,
                    MoodPaint.argb(Math.min(1, 0.8f * level), MoodPaint.whiter(colour, 0.4f)));
        }
    }

    // ------------------------------------------------------------------ choreography

    /**
     * Picks the show and holds it for whole phrases; drops and chorus starts overrule
     * the bar clock.
     */
    private static void choose(MoodFrame fx) {
        Show next = show;
        // A drop or chorus start resets showFrom on every frame it is reported, so the cones are
        // held for two bars after the last such frame.
        if (fx.drop || fx.chorusStart) {
            next = Show.CONES;                         // the converging cones take the break
            showFrom = fx.bars;
        } else if (show == Show.CONES && fx.bars - showFrom >= 2) {
            next = fx.chorus > 0.5f ? Show.CEILING : Show.FAN;   // break is over: start fresh
            showFrom = fx.bars;
        } else if (fx.down && fx.bars - showFrom >= 4) {
            next = fx.chorus > 0.5f
                    ? (show == Show.CEILING ? Show.FAN : Show.CEILING)
                    : (show == Show.FAN ? Show.SWEEP : Show.FAN);
            showFrom = fx.bars;
        }
        show = next;
    }

    private static int colour(MoodFrame fx) {
        // a fresh stage colour every four bars
        int[] palette = { 0x30E8FF, 0xFF3CE0, 0x9A6CFF };
        // floorMod keeps the index in range if bars is negative. Bars 0 to 3 take the first
        // colour, 4 to 7 the second, 8 to 11 the third, and 12 starts over.
        return palette[Math.floorMod(fx.bars / 4, palette.length)];
    }

    /** 13 beams on a breathing arc across the aim direction. */
    private static void fan(MoodFrame fx, float[] muzzle, float aimX, float aimZ,
                            int index, int colour, float level) {
        float sideX = -aimZ, sideZ = aimX;             // across the aim direction
        float lean = (float) Math.sin(fx.clock * 0.9f + index * 2.1f) * 0.35f;
        float half = (float) Math.toRadians(14 + 52 * open);
        float tilt = (float) Math.toRadians(18);       // lean towards the anchor
        float reach = reach();
        for (int i = 0; i < BEAMS; i++) {
            // Beams spread evenly from -half/2 to +half/2 around the lean. With open = 1, half is
            // 66 degrees, so the beams span -33 to +33 degrees before the lean of up to ±0.35 rad.
            float spin = (i / (float) (BEAMS - 1) - 0.5f) * 2 * half / 2 + lean;
            float dirX = (float) Math.sin(spin) * sideX + (float) Math.sin(tilt) * aimX;
            float dirZ = (float) Math.sin(spin) * sideZ + (float) Math.sin(tilt) * aimZ;
            float dirY = (float) Math.cos(spin);
            laser(fx, muzzle, dirX, dirY, dirZ, reach, colour, level);
        }
    }

    /** A scan swinging around the aim direction, its beams pitched steeply upward. */
    private static void sweep(MoodFrame fx, float[] muzzle, float aimX, float aimZ,
                              int index, int colour, float level) {
        float reach = reach();
        float heading = (float) Math.sin(fx.clock * 0.7f + index * 2.4f);
        for (int i = 0; i < BEAMS; i++) {
            float t = (i / (float) (BEAMS - 1) - 0.5f) * 2;
            float pitch = (float) Math.toRadians(52 + 6 * Math.sin(fx.clock * 1.3f + i));
            // atan2(aimX, -aimZ) inverts the sin / -cos heading convention used in the next two
            // lines, so a = the aim heading plus a spread of ±0.55 rad and a swing of ±0.5 rad.
            double a = Math.atan2(aimX, -aimZ) + t * 0.55f + heading * 0.5f;
            float dirX = (float) (Math.sin(a) * Math.cos(pitch));
            float dirZ = (float) (-Math.cos(a) * Math.cos(pitch));
            float dirY = (float) Math.sin(pitch);
            laser(fx, muzzle, dirX, dirY, dirZ, reach, colour, level * 0.8f);
        }
    }

    /**
     * The ceiling effect: every projector reaches up to a rotating ring above the anchor,
     * and the first one also paints a moving image onto that ceiling, visible from below.
     */
    private static void ceiling(MoodFrame fx, float[] muzzle, double[] anchor,
                                int index, int colour, float level) {
        float span = Math.max(16, MoodRig.radius() * 0.22f);
        float drop = Math.min(24, MoodRig.radius() * 0.75f);
        float[] panel = fx.view(anchor[0], anchor[1] + span, anchor[2]);
        for (int i = 0; i < BEAMS; i++) {
            // The index * 0.33 offset staggers each projector's ring, so the four projectors'
            // beams do not land on the same points.
            double a = (Math.PI * 2 * (i + index * 0.33) / BEAMS) + fx.clock * 0.25;
            float tx = panel[0] + (float) Math.sin(a) * drop;
            float tz = panel[2] - (float) Math.cos(a) * drop;
            float dx = tx - muzzle[0], dy = panel[1] - muzzle[1], dz = tz - muzzle[2];
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            laser(fx, muzzle, dx / length, dy / length, dz / length, length, colour, level * 0.45f);
        }
        if (index != 0) return;

        // the image itself: a bright bar swaying across the panel plus a slow interference
        // pattern, drawn once by the first projector
        ViewQuads billboard = MoodPaint.glowing(fx.batches, ShowEffects.FLAT);
        float sway = (float) Math.sin(fx.clock * 1.6f) * drop * 0.85f;
        // Half-length of the bar is sqrt(0.72 drop² - sway²). Sway can reach 0.85 drop, where
        // sway² = 0.7225 drop² exceeds 0.72 drop², so the max keeps the root from going negative
        // at the extremes.
        float chord = (float) Math.sqrt(Math.max(0, drop * drop * 0.72f - sway * sway));
        MoodPaint.band(MoodPaint.glowing(fx.batches, MoodPaint.CONE),
                panel[0] + sway, panel[1], panel[2] - chord,
                panel[0] + sway, panel[1], panel[2] + chord, 0.35f,
                MoodPaint.argb(0.8f * level, MoodPaint.whiter(colour, 0.4f)));
        int cells = 22;          // cells per side of the panel
        // The panel spans -drop to +drop on both axes. With drop 24, each of the 22 cells is 48 /
        // 22 ≈ 2.18 wide.
        float cell = drop * 2 / cells;
        float clock = fx.clock;
        float base = 0.26f * level * (0.55f + 0.45f * (1 - fx.daylight)) * (1 + 0.4f * fx.thump);
        int rgb = MoodPaint.mix(0xFF000000 | colour, -1, 0.15f) & 0xFFFFFF;
        for (int zx = 0; zx < cells; zx++) {
            for (int zz = 0; zz < cells; zz++) {
                float x0 = -drop + zx * cell, z0 = -drop + zz * cell;
                float x1 = x0 + cell, z1 = z0 + cell;
                int c0 = MoodPaint.argb(base * liquid(x0, z0, clock, drop), rgb);
                int c1 = MoodPaint.argb(base * liquid(x1, z0, clock, drop), rgb);
                int c2 = MoodPaint.argb(base * liquid(x1, z1, clock, drop), rgb);
                int c3 = MoodPaint.argb(base * liquid(x0, z1, clock, drop), rgb);
                // A cell is skipped when all four corner alphas are zero, which happens outside
                // the dish.
                if ((c0 | c1 | c2 | c3) >>> 24 == 0) continue;
                float y = panel[1];
                billboard.corners(panel[0] + x0, y, panel[2] + z0, panel[0] + x1, y, panel[2] + z0,
                        panel[0] + x1, y, panel[2] + z1, panel[0] + x0, y, panel[2] + z1,
                        c0, c1, c2, c3, 15728880);
                // back face so the billboard shows from both sides
                billboard.corners(panel[0] + x0, y, panel[2] + z1, panel[0] + x1, y, panel[2] + z1,
                        panel[0] + x1, y, panel[2] + z0, panel[0] + x0, y, panel[2] + z0,
                        c3, c2, c1, c0, 15728880);
            }
        }
    }

    /**
     * Domain-warped interference inside the dish: two line waves warping each other
     * produce flowing filaments, and a soft vignette fades the pattern towards the rim.
     */
    private static float liquid(float x, float z, float t, float radius) {
        // Vignette: the argument of smooth is 0 at 60% of the radius and 1 at the rim, so the
        // pattern fades out over the outer 40%.
        float dish = 1 - MoodPaint.smooth(((float) Math.sqrt(x * x + z * z) / radius - 0.6f) / 0.4f);
        if (dish <= 0) return 0;
        float warp = (float) (Math.sin(x * 0.31 + t * 0.9 + 2 * Math.sin(z * 0.17 - t * 0.6))
                * Math.sin(z * 0.27 - t * 0.7 + 2 * Math.sin(x * 0.13 + t * 0.4)));
        warp = (float) (0.5 + 0.5 * warp);
        // Inside the dish the brightness stays between 0.25 and 1 times dish, so there is always a
        // faint floor under the filaments.
        return dish * (0.25f + 0.75f * warp * warp);
    }

    /** Four beams per projector, converging on one point high above the anchor. */
    private static void cones(MoodFrame fx, float[] muzzle, double[] anchor, int index,
                              int colour, float level) {
        float[] meeting = fx.view(anchor[0], anchor[1] + Math.max(30, MoodRig.radius() * 0.7f), anchor[2]);
        float dx = meeting[0] - muzzle[0], dy = meeting[1] - muzzle[1], dz = meeting[2] - muzzle[2];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= length;
        dy /= length;
        dz /= length;
        float sideX = -dz, sideZ = dx;
        // A beam pointing straight up has a zero side vector. The floor of 0.001 avoids dividing
        // by zero in that case.
        float nudge = (float) Math.hypot(sideX, sideZ);
        sideX /= Math.max(0.001f, nudge);
        sideZ /= Math.max(0.001f, nudge);
        float spread = 0.05f + 0.04f * fx.thump;   // offset off the aim: a tight cross
        for (int i = 0; i < 4; i++) {
            // Offsets run -1.5, -0.5, 0.5 and 1.5 times spread, plus a shared wobble of ±0.02.
            float off = (i - 1.5f) * spread + (float) Math.sin(fx.clock * 0.8f + index * 2.1f) * 0.02f;
            float rx = dx + sideX * off, rz = dz + sideZ * off;
            float ry = dy;
            float span = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            laser(fx, muzzle, rx / span, ry / span, rz / span, length * 1.15f, colour, level);
        }
    }

    /** How far the beams carry (and track the set size). */
    private static float reach() {
        // Beam length is clamped to 80..200. A rig radius of 100 gives 130.
        return Math.min(200, Math.max(80, MoodRig.radius() * 1.3f));
    }

    /**
     * One cone: a wide faint veil for the shaft plus a narrow bright core, both fading
     * toward the far end.
     */
    private static void laser(MoodFrame fx, float[] muzzle, float dx, float dy, float dz,
                              float length, int colour, float level) {
        ViewQuads q = MoodPaint.glowing(fx.batches, MoodPaint.CONE);
        float x1 = muzzle[0] + dx * length;
        float y1 = muzzle[1] + dy * length;
        float z1 = muzzle[2] + dz * length;
        // the veil is stronger after dark; all widths grow on big sets
        float daylight = fx.daylight;
        int warm = MoodPaint.whiter(colour, 0.5f);
        float veilA = 0.22f * level * (0.6f + 0.4f * (1 - daylight));
        // A size of 1 leaves the widths unscaled, and a size of 3 doubles them.
        float range = (1 + MoodRig.size()) / 2;   // big stages get chunkier beams
        MoodPaint.beam(q, muzzle[0], muzzle[1], muzzle[2], x1, y1, z1,
                0.35f * range, 0.9f * range, MoodPaint.argb(veilA, colour), MoodPaint.argb(0, colour));
        float coreA = Math.min(1, (0.85f + 0.40f * daylight) * level);   // brighter in daylight
        MoodPaint.beam(q, muzzle[0], muzzle[1], muzzle[2], x1, y1, z1,
                0.09f * range, (0.16f + 0.08f * daylight) * range, MoodPaint.argb(coreA, warm), MoodPaint.argb(coreA * 0.15f, warm));
    }

    // ------------------------------------------------------------------ the horizon grid

    /**
     * A laser grid lying on the ground towards the latched horizon direction, fading in
     * near the camera and out with distance, with a low sun drawn on that horizon.
     */
    private static void horizon(MoodFrame fx) {
        ViewQuads q = MoodPaint.glowing(fx.batches, MoodPaint.CONE);
        float strength = grid * fx.strength * (0.8f + 0.3f * fx.thump) * (0.25f + 0.75f * MoodRig.risen());
        // The grid scrolls half a line pitch per beat, and a quarter per beat when calm. When no
        // bpm is known it falls back to 1.8 beats per second.
        scroll += fx.dt * (fx.bpm > 0 ? fx.bpm / 60f : 1.8f) * 0.5f * (fx.calm ? 0.5f : 1);
        float phase = scroll % 1;
        // drape height from the anchor, else from where the feet first were
        double[] ref = MoodRig.anchor();
        // The clone keeps gridAt independent of the array that anchor() returns. Without an
        // anchor, the first feet position stays as the floor until the grid is reset.
        if (ref != null) gridAt = ref.clone();
        else if (gridAt == null) gridAt = new double[] { fx.feet.field_1352, fx.feet.field_1351, fx.feet.field_1350 };
        double floor = gridAt[1];
        // Grid reach is 0.7 of sight, clamped to 60..110.
        float reach = Math.max(60, Math.min(110, fx.sight * 0.7f));
        int near = 0xFF3CD0, far = 0x40E8FF;
        double sun = Double.isNaN(sunAt) ? fx.lookAzimuth() : sunAt;
        float vx = (float) Math.sin(sun), vz = (float) -Math.cos(sun);  // towards horizon
        float sx = -vz, sz = vx;                                        // across it
        float pitchLine = 6f;
        // grid snapped to world space so it slides under you instead of moving with you
        double anchorX = Math.floor((fx.feet.field_1352 * vx + fx.feet.field_1350 * vz) / pitchLine) * pitchLine;
        double anchorZ = Math.floor((fx.feet.field_1352 * sx + fx.feet.field_1350 * sz) / pitchLine) * pitchLine;
        // world position of the snapped grid origin
        double originX = vx * anchorX + sx * anchorZ;
        double originZ = vz * anchorX + sz * anchorZ;
        // camera position in the grid's own frame, to cull tiles out of reach
        double camR = fx.feet.field_1352 * vx + fx.feet.field_1350 * vz - anchorX;
        double camA = fx.feet.field_1352 * sx + fx.feet.field_1350 * sz - anchorZ;
        // The number of lines on each side of the camera; reach 110 gives 18.
        int n = (int) (reach / pitchLine);
        for (int i = -n; i <= n; i++) {
            // lines running towards the horizon
            float a = (i + 0.5f) * pitchLine;
            double[] prev = null;
            for (float b = -reach; b <= reach; b += pitchLine) {
                float dist = (float) Math.hypot(a - camA, b - camR);
                double[] point = dist > reach ? null : draped(fx,
                        originX + sx * a + vx * b, floor, originZ + sz * a + vz * b);
                // A segment is drawn only between two in-range points. A point beyond reach
                // becomes null and breaks the line instead of bridging the gap.
                if (prev != null && point != null) {
                    lie(q, fx, prev, point, sx * width(dist), sz * width(dist),
                            gridColour(strength, dist, reach, near, far, 0.95f));
                }
                prev = point;
            }
            // cross lines, scrolling with the beat
            float offset = ((i + 0.5f - phase) * pitchLine);
            double[] last = null;
            for (float c = -reach; c <= reach; c += pitchLine) {
                float dist = (float) Math.hypot(offset - camR, c - camA);
                double[] point = dist > reach ? null : draped(fx,
                        originX + vx * offset + sx * c, floor, originZ + vz * offset + sz * c);
                if (last != null && point != null) {
                    lie(q, fx, last, point, vx * width(dist), vz * width(dist),
                            gridColour(strength, dist, reach, near, far, 1.1f));
                }
                last = point;
            }
        }
        // The sun is drawn only while a direction is latched.
        if (!Double.isNaN(sunAt)) sun(fx, MoodPaint.glowing(fx.batches, ShowEffects.FLAT), fx.far * 0.96f, strength);
    }

    /** Thin near the camera, wider at range so the far lines keep resolving. */
    private static float width(float dist) {
        return 0.10f + dist * 0.007f;
    }

    private static int gridColour(float strength, float dist, float reach, int near, int far, float bright) {
        // Lines fade in between 1.5 and 3.5 blocks from the camera and fade out between 0.3 and
        // 0.7 of reach. Colour shifts from near to far over the full reach.
        return MoodPaint.argb(bright * strength * (MoodPaint.smooth((dist - 1.5f) / 2) * (1 - MoodPaint.smooth((dist - reach * 0.3f) / (reach * 0.4f)))),
                MoodPaint.mix(0xFF000000 | near, 0xFF000000 | far, dist / reach) & 0xFFFFFF);
    }

    /** World point floating just above the ground under it, so the lines hug every slope. */
    private static double[] draped(MoodFrame fx, double x, double baseY, double z) {
        double ground = MoodPaint.ground(x, z);
        // The ground height is used unless it is unknown or more than 10 from the floor; in those
        // cases the line stays flat at the floor so it does not jump onto cliffs or caves.
        double y = Double.isNaN(ground) || Math.abs(ground - baseY) > 10 ? baseY : ground;
        return new double[] { x, y + 0.13, z };
    }

    /** A hologram bar lying on the terrain: two faces so it reads from both sides;
     *  skipped across steep steps. */
    private static void lie(ViewQuads q, MoodFrame fx, double[] from, double[] to, float wx, float wz, int colour) {
        // Bars are skipped when fully transparent or when they step more than 1.2 in height.
        if (colour >>> 24 == 0 || Math.abs(from[1] - to[1]) > 1.2) return;
        float[] a = fx.view(from[0], from[1], from[2]);
        float[] b = fx.view(to[0], to[1], to[2]);
        q.corners(a[0] - wx, a[1], a[2] - wz,  b[0] - wx, b[1], b[2] - wz,
                  b[0] + wx, b[1], b[2] + wz,  a[0] + wx, a[1], a[2] + wz,
                  0, 0, 0, 1,  1, 1, 1, 0,  colour, 15728880);
        q.corners(a[0] + wx, a[1], a[2] + wz,  b[0] + wx, b[1], b[2] + wz,
                  b[0] - wx, b[1], b[2] - wz,  a[0] - wx, a[1], a[2] - wz,
                  1, 0, 1, 1,  0, 1, 0, 0,  colour, 15728880);
    }

    /**
     * A low sun on the grid's horizon: a disc shading from amber at the top to pink at
     * the bottom, its lower half cut into stripes, cut off at the horizon, with a glow
     * at its centre.
     */
    private static void sun(MoodFrame fx, ViewQuads q, float radius, float alpha) {
        float spread = (float) Math.toRadians(8.5);
        int bands = 40;
        float sag = (float) Math.toRadians(4);   // height of the disc centre above the horizon
        for (int i = 0; i < bands; i++) {
            float u = i / (float) bands, next = (i + 1) / (float) bands;
            // stripes cut into the lower half, widening towards the bottom
            if (u > 0.5f && (u * bands) % 3 < (0.6f + 1.6f * ((u - 0.5f) * 2))) continue;
            // Elevations run from sag + spread at the top to sag - spread at the bottom. Since sag
            // (4 degrees) is less than spread (8.5 degrees), the lower part falls below the
            // horizon.
            float a0 = sag + spread * (1 - 2 * u), a1 = sag + spread * (1 - 2 * next);
            // Bands are ordered top to bottom, so the first band below the horizon ends the loop.
            if (a0 < 0.002f) break;                       // below the horizon
            if (a1 < 0.002f) a1 = 0.002f;
            // Half-width of a circular disc at this height: sqrt(1 - y²) * spread, with y running
            // from 1 to -1.
            float w0 = (float) Math.sqrt(Math.max(0, 1 - Math.pow(1 - 2 * u, 2))) * spread;
            float w1 = (float) Math.sqrt(Math.max(0, 1 - Math.pow(1 - 2 * next, 2))) * spread;
            int cA = MoodPaint.argb(Math.min(1, 1.6f * alpha), MoodPaint.mix(0xFFFFE040, 0xFFFF1C8C, u) & 0xFFFFFF);
            int cB = MoodPaint.argb(Math.min(1, 1.6f * alpha), MoodPaint.mix(0xFFFFE040, 0xFFFF1C8C, next) & 0xFFFFFF);
            float[] p00 = MoodPaint.onSky(sunAt - w0, a0, radius), p01 = MoodPaint.onSky(sunAt + w0, a0, radius);
            float[] p11 = MoodPaint.onSky(sunAt + w1, a1, radius), p10 = MoodPaint.onSky(sunAt - w1, a1, radius);
            q.corners(p00[0], p00[1], p00[2], p01[0], p01[1], p01[2], p11[0], p11[1], p11[2], p10[0], p10[1], p10[2], cA, cA, cB, cB, 15728880);
            q.corners(p10[0], p10[1], p10[2], p11[0], p11[1], p11[2], p01[0], p01[1], p01[2], p00[0], p00[1], p00[2], cB, cB, cA, cA, 15728880);
        }
        // glow at the disc centre
        float[] core = MoodPaint.onSky(sunAt, sag, radius * 1.01f);
        MoodPaint.square(MoodPaint.glowing(fx.batches, MoodPaint.GLOW), core[0], core[1], core[2], fx.right, fx.up,
                radius * spread * 2.4f * 1.3f, 0, MoodPaint.argb(0.55f * alpha, 0xFF3C9C));
    }

}
