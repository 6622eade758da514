/*
 * Stages an amethyst geode scene around the camera. `setUp` samples ground heights under the giant
 * crystal and under each ring crystal, then collects the shell's block positions into `pieces`,
 * together with neighbour links and optional buds. Each frame, `events` fires particles at fixed
 * scene times and `draw` renders five layers in order: sky, shell, ring, giant, tool. `shell()`
 * writes each piece's size and drop on every draw, and `events` reads the crumble state of the
 * same pieces. `ringGround` starts empty, so `setUp` must run before `events` or `draw` index it
 * per `Geode.RING` entry.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Geode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4608;
import net.minecraft.class_5542;
import net.minecraft.class_638;
import net.minecraft.class_765;

/**
 * The amethyst geode scene: a shell of real amethyst, calcite and basalt blocks closes over the camera and crumbles
 * again, a ring of crystals grows around it, and a giant crystal rises, cracks and splits open around the tool.
 */
final class GeodeScene implements Summoning {

    // colours (ARGB)
    private static final int WHITE = 0xFFFFFFFF, LILAC = 0xFFEED8FF, VIOLET = 0xFFA060FF, PURPLE_TINT = 0xFFFF90FF;

    // the blocks the cavity is built of
    private static final class_2680 AMETHYST = class_2246.field_27159.method_9564();
    /**
     * Chosen for about 12% of the innermost amethyst layer, wherever a block's coordinate roll is
     * below 12.
     */
    private static final class_2680 BUDDING = class_2246.field_27160.method_9564();
    private static final class_2680 CALCITE = class_2246.field_27114.method_9564();
    private static final class_2680 BASALT = class_2246.field_29032.method_9564();
    /**
     * The shell uses indices 0 to 2 by luck, the ring's prism buds use 1 and 2, and lone ring buds
     * use `kind - 1`.
     */
    private static final class_2680[] BUDS = {
            class_2246.field_27161.method_9564(), class_2246.field_27162.method_9564(),
            class_2246.field_27163.method_9564(), class_2246.field_27164.method_9564() };
    /**
     * Index i here is the same index as bit i of `Piece.faces` and slot i of `Piece.next`, so this
     * array order ties those two together.
     */
    private static final class_2350[] SIDES = class_2350.values();

    /**
     * One block position of the shell, with its neighbour links fixed at build time and its size
     * and drop rewritten by `shell()` on every draw.
     */
    private static final class Piece {
        final int bx, by, bz;
        final class_2680 state;
        /**
         * `up` is the block's elevation in degrees, clamped at 0, and `jitter` is its roll divided
         * by 100 (0 to 0.99). Both feed `Geode.laid` and `Geode.crumbled`, so blocks appear and
         * fall at staggered times.
         */
        final float up, jitter;
        /**
         * Bit i is set when no shell piece sits on side `SIDES[i]`, which makes that face part of
         * the shell's outer skin.
         */
        int faces;
        /**
         * The list index of the neighbour on each side, or -1 where there is none; valid only
         * while `pieces` keeps the order `buildShell` gave it.
         */
        final int[] next = { -1, -1, -1, -1, -1, -1 };
        /**
         * `bud` and `budSide` are either both null or both set.
         */
        class_2680 bud;
        class_2350 budSide;
        float size, drop;

        Piece(final int bx, final int by, final int bz, final class_2680 state, final float up, final float jitter) {
            this.bx = bx;
            this.by = by;
            this.bz = bz;
            this.state = state;
            this.up = up;
            this.jitter = jitter;
        }
    }

    /**
     * Distance to the sky dome; `setUp` replaces the default with a value derived from a client
     * option and clamped to 60..170.
     */
    private float dome = 170f;
    private final List<Piece> pieces = new ArrayList<>();
    /**
     * Filled by `setUp` with one height per `Geode.RING` entry, relative to the camera's feet and
     * clamped to ±2.5.
     */
    private float[] ringGround = new float[0];
    private float giantGround;

    /**
     * Scratch edge vectors; `edges()` overwrites them before every `BlockMesh.lay` call, so they
     * only hold the current block's size.
     */
    private final float[] ex = new float[3];
    private final float[] ey = new float[3];
    private final float[] ez = new float[3];

    @Override
    public float ahead() {
        return 1.0f;
    }

    @Override
    public float headroom() {
        return 4.0f;
    }

    @Override
    public void setUp(final ArsenalStage stage) {
        ShowEffects.make();
        IceTextures.make();
        // The option value is multiplied by 16 and by 0.82, then clamped; for example 12 gives 192
        // × 0.82 = 157.44, and 4 gives 52.48, which is raised to 60.
        this.dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        final class_638 world = class_310.method_1551().field_1687;
        // Ground heights are sampled once here, and every later frame reuses these offsets.
        this.giantGround = groundAt(stage, world, Geode.GIANT_AT[0], Geode.GIANT_AT[1]);
        this.ringGround = new float[Geode.RING.length];
        for (int i = 0; i < Geode.RING.length; i++)
            this.ringGround[i] = groundAt(stage, world, Geode.RING[i].s(), Geode.RING[i].f());
        buildShell(stage, world);
    }

    /** Collects the shell's blocks once, around the camera's eye position. */
    private void buildShell(final ArsenalStage stage, final class_638 world) {
        // Cleared first so that a repeated `setUp` does not stack a second copy of the shell.
        this.pieces.clear();
        // Foot height is the eye height minus 1.62, the same offset that `at()` and `groundAt`
        // use.
        final double footY = stage.eyeY - 1.62;
        final float inner = 17f;
        // The shell keeps blocks whose centres lie 17 to 18.8 from the foot point. With `span` =
        // ceil(18.8) + 1 = 20, the scan covers 41 × 41 columns around the eye block.
        final float reach = inner + 1.8f;
        final int span = (int) Math.ceil(reach) + 1;
        final int eyeBX = (int) Math.floor(stage.eyeX), eyeBZ = (int) Math.floor(stage.eyeZ);
        final Map<Long, Integer> index = new HashMap<>();
        for (int bx = eyeBX - span; bx <= eyeBX + span; bx++) {
            for (int bz = eyeBZ - span; bz <= eyeBZ + span; bz++) {
                final double cx = bx + 0.5 - stage.eyeX, cz = bz + 0.5 - stage.eyeZ;
                final double flat = Math.hypot(cx, cz);
                if (flat > reach)
                    continue;
                final float side = (float) (cx * stage.rightX + cz * stage.rightZ);
                final float fore = (float) (cx * stage.aheadX + cz * stage.aheadZ);
                // Bearing of the column around the camera's facing: 0 is straight ahead and
                // positive is to the right, which is the frame `Geode.domeTop` and `Geode.hole`
                // take.
                final float polar = (float) Math.toDegrees(Math.atan2(side, fore));
                final float dome = Geode.domeTop(polar);
                // Skips columns too close to reach the shell below the dome's top elevation. For a
                // dome of 60°, columns nearer than 17 × cos 60° − 1.5 = 7 are dropped.
                if (flat < inner * Math.cos(Math.toRadians(dome)) - 1.5)
                    continue;
                // Each column starts at the local ground clamped to within 3 of the feet, or at
                // the feet when there is no world, so the shell sits on uneven terrain instead of
                // dipping below it.
                final int yLo = (int) Math.floor(Math.max(footY - 3, Math.min(footY + 3,
                        world == null ? footY : stage.groundAt(world, bx + 0.5, bz + 0.5))));
                final int yHi = (int) Math.floor(footY + reach) + 1;
                for (int by = yLo; by <= yHi; by++) {
                    final double y = by + 0.5 - footY;
                    final double dist = Math.sqrt(flat * flat + y * y);
                    // Keeps only the shell's layer; `dist` is measured from the foot point, not
                    // from the eye.
                    if (dist < inner || dist >= reach)
                        continue;
                    final float elev = (float) Math.toDegrees(Math.atan2(y, flat));
                    // Removes blocks above this bearing's dome top and those that `Geode.hole`
                    // cuts out.
                    if (elev > dome || Geode.hole(polar, elev))
                        continue;
                    // A hash of the coordinates, so the same block gets the same roll on every
                    // build; `floorMod` keeps it in 0..99 even when the xor is negative.
                    final int roll = Math.floorMod(bx * 73856093 ^ by * 19349663 ^ bz * 83492791, 100);
                    final double depth = dist - inner;
                    // Layers by depth into the shell: below 0.7 amethyst (budding where the roll
                    // is below 12), below 1.3 calcite, and basalt out to 1.8.
                    final class_2680 block = depth < 0.70 ? (roll < 12 ? BUDDING : AMETHYST)
                            : depth < 1.30 ? CALCITE : BASALT;
                    // Maps the packed position to the piece's list index, for the neighbour pass
                    // below.
                    index.put(key(bx, by, bz), this.pieces.size());
                    this.pieces.add(new Piece(bx, by, bz, block, Math.max(0f, elev), roll / 100f));
                }
            }
        }
        // neighbourhood bookkeeping: which faces are skin, and which neighbour lies on each other side
        for (final Piece piece : this.pieces) {
            // Any side without a shell neighbour becomes a skin face; otherwise the neighbour's
            // index is stored.
            for (int i = 0; i < 6; i++) {
                final class_2350 d = SIDES[i];
                final Integer near = index.get(key(piece.bx + d.method_10148(), piece.by + d.method_10164(), piece.bz + d.method_10165()));
                if (near == null)
                    piece.faces |= 1 << i;
                else
                    piece.next[i] = near;
            }
            // a young bud on some stones, seated on the face that turns toward where the camera stood
            final int luck = Math.floorMod(piece.bx * 19349663 ^ piece.by * 83492791 ^ piece.bz * 73856093, 100);
            if (piece.state != AMETHYST && piece.state != BUDDING || luck >= 11)
                continue;
            // The target point is one block above the feet, at the eye's horizontal position.
            final double oy = footY + 1.0;
            final double tx = stage.eyeX - (piece.bx + 0.5), ty = oy - (piece.by + 0.5), tz = stage.eyeZ - (piece.bz + 0.5);
            // A face qualifies only if its normal's dot with the direction to the target exceeds
            // 30% of the distance, which means within about 72.5° of that direction. Of the skin
            // faces, the best-aligned one wins; if none passes, there is no bud.
            double best = 0.3 * Math.sqrt(tx * tx + ty * ty + tz * tz);
            for (int i = 0; i < 6; i++) {
                final class_2350 d = SIDES[i];
                final double dot = d.method_10148() * tx + d.method_10164() * ty + d.method_10165() * tz;
                if ((piece.faces & 1 << i) != 0 && dot > best) {
                    best = dot;
                    piece.budSide = d;
                }
            }
            // Luck 0–3 gives `BUDS[0]`, 4–7 gives `BUDS[1]` and 8–10 gives `BUDS[2]`. The chosen
            // side is set on the state through `method_11657`.
            if (piece.budSide != null)
                piece.bud = (luck < 4 ? BUDS[0] : luck < 8 ? BUDS[1] : BUDS[2])
                        .method_11657(class_5542.field_27087, piece.budSide);
        }
    }

    /**
     * Packs 26 bits of x, 12 bits of y and 26 bits of z into one long. Masking keeps negative
     * coordinates distinct, and the shell's 41-block span stays far inside these ranges, so keys
     * do not collide.
     */
    private static long key(final int x, final int y, final int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (long) (z & 0x3FFFFFF);
    }

    /**
     * Samples the ground at a camera-frame offset (right, ahead) and returns its height relative
     * to the feet, clamped to ±2.5; without a world it returns 0.
     */
    private static float groundAt(final ArsenalStage stage, final class_638 world, final float side, final float fore) {
        if (world == null)
            return 0f;
        final double y = stage.groundAt(world, stage.eyeX + stage.rightX * side + stage.aheadX * fore,
                stage.eyeZ + stage.rightZ * side + stage.aheadZ * fore);
        return Ease.clamp((float) (y - (stage.eyeY - 1.62)), -2.5f, 2.5f);
    }

    /**
     * Hands `WorldQuads.mix` the same colour at both ends, with the opacity clamped to 0..1.
     */
    private static int alpha(final int argb, final float a) {
        return WorldQuads.mix(argb, argb, 0f, Ease.clamp(a, 0f, 1f));
    }

    /** A point in the camera-relative frame: right, up, forward offsets → {dx, dy, dz} for the quad renderers. */
    private static float[] at(final ArsenalStage stage, final float side, final float up, final float fore) {
        // The result is relative to the camera, with `up` measured from the feet: the 1.62
        // subtraction undoes the eye height.
        final float dx = (float) (stage.eyeX - stage.camX + stage.rightX * side + stage.aheadX * fore);
        final float dy = (float) (stage.eyeY - stage.camY + up - 1.62);
        final float dz = (float) (stage.eyeZ - stage.camZ + stage.rightZ * side + stage.aheadZ * fore);
        return new float[] { dx, dy, dz };
    }

    /** A yaw spoken in the camera's facing frame, re-based onto the true compass for a static block. */
    private static float blockYaw(final ArsenalStage stage, final float f) {
        // The angle is turned into a world direction through the right and ahead vectors, and
        // `atan2(x, z)` reads it back as a yaw. `f = 0` yields the yaw of the camera's ahead
        // direction.
        final double s = Math.toRadians(f);
        return (float) Math.toDegrees(Math.atan2(
                stage.rightX * Math.sin(s) + stage.aheadX * Math.cos(s),
                stage.rightZ * Math.sin(s) + stage.aheadZ * Math.cos(s)));
    }

    /** A sky point: azimuth from straight ahead (positive to starboard), elevation above the horizon. */
    private static float[] sky(final ArsenalStage stage, final float azimuth, final float elevation, final float dist) {
        // Spherical placement around the eye: adding 1.62 to `up` cancels `at()`'s subtraction, so
        // `dist` is measured from the eye. An azimuth of 90 at elevation 0 puts the point `dist`
        // to the right.
        final double s = Math.toRadians(azimuth), e = Math.toRadians(elevation);
        final float side = (float) (Math.sin(s) * Math.cos(e)) * dist;
        final float fore = (float) (Math.cos(s) * Math.cos(e)) * dist;
        final float up = 1.62f + (float) Math.sin(e) * dist;
        return at(stage, side, up, fore);
    }

    /** The tool's pose, with the ground height under the giant blended in by its last entry. */
    private float[] toolNow(final float time) {
        // With `tool[6]` at 0 the full ground offset under the giant is added; at 1 none of it is.
        final float[] tool = Geode.tool(time);
        tool[1] += this.giantGround * (1f - tool[6]);
        return tool;
    }

    @Override
    public float[] tool(final ArsenalStage stage, final float time) {
        // Returns the camera-relative position plus `tool[3]`, which `toolOut` also passes as the
        // item's scale.
        final float[] tool = toolNow(time);
        final float[] at = at(stage, tool[0], tool[1], tool[2]);
        return new float[] { at[0], at[1], at[2], tool[3] };
    }

    @Override
    public void events(final ArsenalStage stage, final float time, final float dt) {
        // Scales the spawn chances and per-frame attempts below.
        final float q = ArsenalStage.quality();

        // the ring crystals break ground
        for (int i = 0; i < Geode.RING.length; i++) {
            final Geode.Crystal c = Geode.RING[i];
            final float[] at = at(stage, c.s(), this.ringGround[i], c.f());
            // Adds the camera position back to get world coordinates for the particle calls.
            final double wx = at[0] + stage.camX, wy = at[1] + stage.camY, wz = at[2] + stage.camZ;
            // Each ring crystal's effects are keyed to its own grow and burst times through
            // `Summoning.passed`.
            if (Summoning.passed(stage, time, c.grow())) {
                stage.debris(wx, wy, wz, c.kind() == 0 ? 4 : 2, CALCITE, 4f, 0.4f, 0.5f);
                stage.dust(wx, wy, wz, 1, 0.6f, 0x90B8A8C8, 0x00807090);
                stage.sparks(wx, wy + 0.6, wz, 8, 3f, WHITE, VIOLET, 0.07f, 0.7f);
            }
            // and shatter when they burst
            if (Summoning.passed(stage, time, c.burst())) {
                // Fragments are scattered up the crystal's visible height: `tall` for the kind 0
                // prism, `size` for lone buds.
                final float height = c.kind() == 0 ? c.tall() : c.size();
                for (int n = 0; n < stage.many(c.kind() == 0 ? 14 : 6); n++) {
                    final float[] d = stage.direction();
                    final ArsenalStage.Bit bit = stage.add(7, wx + stage.spread(0.5f),
                            wy + height * stage.random.nextFloat(), wz + stage.spread(0.5f));
                    final float speed = 2f + 5f * stage.random.nextFloat();
                    bit.vx = d[0] * speed;
                    // The absolute value keeps every fragment moving upward, with at least 1 block
                    // per second.
                    bit.vy = Math.abs(d[1]) * speed + 1f;
                    bit.vz = d[2] * speed;
                    bit.gravity = -14f;
                    bit.drag = 0.4f;
                    bit.spin = stage.spread(9f);
                    // Fragments come to rest at the crystal's base height.
                    bit.floor = wy;
                    bit.state = AMETHYST;
                    final float shade = 0.12f + 0.25f * stage.random.nextFloat();
                    bit.look(1.6f + stage.random.nextFloat(), shade, shade, WHITE, WHITE);
                }
                glitter(stage, wx, wy + height * 0.5f, wz, c.kind() == 0 ? 30 : 12, 4f);
            }
        }

        // the giant's own particles — the resonance motes are camera-centred below, wherever it stands
        final float[] eye = at(stage, Geode.GIANT_AT[0], this.giantGround, Geode.GIANT_AT[1]);
        // The giant's base in world coordinates, which all of its particle effects share.
        final double cx = eye[0] + stage.camX, cy = eye[1] + stage.camY, cz = eye[2] + stage.camZ;

        // dust at the giant's foot as it rises, then the pulses
        if (time > 8f && time < 10f && stage.random.nextFloat() < dt * 30f * q) {
            stage.dust(cx, cy, cz, 1, 1.6f, 0xC0C8B8D8, 0x00907CA8);
            stage.debris(cx, cy, cz, 1, CALCITE, 3f, 0.45f, 1.4f);
        }
        // Each time in `Geode.PULSES` triggers a shockwave, a flash 5 above the base, and sparks.
        for (final float pulse : Geode.PULSES) {
            if (!Summoning.passed(stage, time, pulse))
                continue;
            stage.shockwave(cx, cy, cz, 24f, 1.1f, 0xB0C890FF);
            stage.add(4, cx, cy + 5.0, cz).look(0.7f, 3f, 8f, 0xC0E8C8FF, 0x00A060FF);
            stage.sparks(cx, cy + 5.0, cz, 16, 4f, WHITE, VIOLET, 0.08f, 0.2f);
        }

        // resonance motes in the cavity
        final float humming = Geode.resonance(time);
        // The rate scales with the hum strength up to 40 × q per second. Motes are centred on the
        // eye, not the giant, at a radius of 3 to 15.
        if (humming > 0.05f && stage.random.nextFloat() < dt * 40f * q * humming) {
            final double a = stage.random.nextDouble() * Math.PI * 2, r = 3f + 12f * stage.random.nextFloat();
            final ArsenalStage.Bit mote = stage.add(9, stage.eyeX + Math.sin(a) * r,
                    stage.eyeY - 1.4 + 2f * stage.random.nextFloat(), stage.eyeZ + Math.cos(a) * r);
            mote.vy = 0.5f + 0.6f * stage.random.nextFloat();
            mote.look(2f + stage.random.nextFloat(), 0.16f, 0.05f, 0xFFF4E8FF, 0x00B070FF);
        }

        // sparks from the cracks, then a burst of glitter as it splits
        final float fault = Geode.cracks(time);
        // Crack sparks stop at 17.3, the same time the split glitter fires below.
        if (fault > 0.05f && time < 17.3f && stage.random.nextFloat() < dt * 30f * q)
            stage.sparks(cx + stage.spread(3.1f), cy + 2.0 + 7f * stage.random.nextFloat(), cz + stage.spread(3.1f),
                    3, 2f, WHITE, VIOLET, 0.07f, 0.4f);
        if (Summoning.passed(stage, time, 17.3f)) {
            glitter(stage, cx, cy + 5.6f, cz, 70, 6f);
            stage.dust(cx, cy, cz, 4, 2f, 0xC0C8B8D8, 0x00907CA8);
        }

        // the giant shatters
        if (Summoning.passed(stage, time, 20f)) {
            // Every fourth fragment is calcite and the rest amethyst, spread over 13 of height and
            // 5 across.
            for (int n = 0; n < stage.many(90); n++) {
                final float height = stage.random.nextFloat() * 13f;
                final ArsenalStage.Bit bit = stage.add(7, cx + stage.spread(5f), cy + height, cz + stage.spread(2f));
                final float[] d = stage.direction();
                final float speed = 4f + 8f * stage.random.nextFloat();
                bit.vx = d[0] * speed;
                bit.vy = Math.abs(d[1]) * speed * 0.8f + 2f;
                bit.vz = d[2] * speed;
                bit.gravity = -16f;
                bit.drag = 0.4f;
                bit.spin = stage.spread(10f);
                bit.floor = cy;
                bit.state = n % 4 == 0 ? CALCITE : AMETHYST;
                final float shade = 0.15f + 0.35f * stage.random.nextFloat();
                bit.look(2.2f + stage.random.nextFloat(), shade, shade, WHITE, WHITE);
            }
            glitter(stage, cx, cy + 5, cz, 140, 10f);
            stage.shockwave(cx, cy, cz, 28f, 1.3f, 0xD0D8A8FF);
            stage.blast(cx, cy + 5, cz, 0.4f, 0xFFF4E4FF, VIOLET);
        }

        // specks and debris from the crumbling shell
        if (time > 20.6f && !this.pieces.isEmpty()) {
            // At least one attempt per frame, plus floor(dt × 60 × q); each attempt samples a
            // random piece.
            final int attempts = (int) (dt * 60f * q) + 1;
            for (int n = 0; n < attempts; n++) {
                final Piece piece = this.pieces.get(stage.random.nextInt(this.pieces.size()));
                final float fell = Geode.crumbled(piece.up, piece.jitter, time);
                // Only pieces early in their fall, with a crumble value of 0.02 to 0.5, shed
                // specks or debris.
                if (fell > 0.02f && fell < 0.50f) {
                    if (stage.random.nextFloat() < 0.5f) {
                        final ArsenalStage.Bit speck = stage.add(9, piece.bx + 0.5, piece.by + 0.5, piece.bz + 0.5);
                        speck.vy = -1.5f;
                        speck.look(1f, 0.35f, 0.10f, WHITE, 0x00C080FF);
                    } else
                        stage.debris(piece.bx + 0.5, piece.by + 0.2, piece.bz + 0.5, 1, piece.state, 1.5f, 0.6f, 0.20f);
                }
            }
        }
    }

    /** A burst of glitter scattered from one point. */
    private void glitter(final ArsenalStage stage, final double x, final double y, final double z, final int count, final float speed) {
        // The +1 upward bias, weak gravity and strong drag make glitter drift and hang rather than
        // drop.
        for (int n = 0; n < stage.many(count); n++) {
            final float[] d = stage.direction();
            final ArsenalStage.Bit glim = stage.add(9, x, y, z);
            final float s = speed * (0.3f + 0.7f * stage.random.nextFloat());
            glim.vx = d[0] * s;
            glim.vy = d[1] * s + 1f;
            glim.vz = d[2] * s;
            glim.gravity = -3f;
            glim.drag = 1.2f;
            glim.look(1.2f + stage.random.nextFloat(), 0.30f + 0.20f * stage.random.nextFloat(), 0.06f,
                    stage.random.nextBoolean() ? WHITE : LILAC, 0x00A060FF);
        }
    }

    @Override
    public void draw(final ArsenalStage stage, final float time) {
        // The sky goes first as the backdrop; `shell()` also updates piece sizes here, and
        // `events` reads the crumble state of those same pieces.
        sky(stage, time);
        shell(stage, time);
        ring(stage, time);
        giant(stage, time);
        toolOut(stage, time);
    }

    // ---- the sky dims to violet ---------------------------------------------------------

    private void sky(final ArsenalStage stage, final float time) {
        final float dusk = Geode.dusk(time);
        // Nothing is drawn until the dusk factor rises above 0.01.
        if (dusk <= 0.01f)
            return;
        final float pulse = Geode.pulse(time);
        final ViewQuads band = stage.backdrop(ShowEffects.FLAT);
        final float far = this.dome;
        // 24 columns of 15° and 7 rows of 14°, spanning −8° to 90° of elevation.
        final int cols = 24, rows = 7;
        for (int r = 0; r < rows; r++) {
            final float e0 = -8f + 98f * r / rows, e1 = -8f + 98f * (r + 1) / rows;
            final int c0 = skyColour(e0, dusk, pulse), c1 = skyColour(e1, dusk, pulse);
            for (int c = 0; c < cols; c++) {
                final float[] a = sky(stage, c * 360f / cols, e0, far);
                final float[] b = sky(stage, (c + 1) * 360f / cols, e0, far);
                final float[] t1 = sky(stage, (c + 1) * 360f / cols, e1, far);
                final float[] t0 = sky(stage, c * 360f / cols, e1, far);
                band.corners(a[0], a[1], a[2], b[0], b[1], b[2], t1[0], t1[1], t1[2], t0[0], t0[1], t0[2],
                        c0, c0, c1, c1, 0x00F000F0);
            }
        }
        // a fixed field of twinkling stars
        final Random stars = new Random(0x1D);
        final ViewQuads pin = stage.backdropGlow(ShowEffects.SPARK[2]);
        for (int i = 0; i < 70; i++) {
            final float a = stars.nextFloat() * 360f;
            // The square root pushes elevations toward the top of the 25–85° range.
            final float e = 25f + 60f * (float) Math.sqrt(stars.nextFloat());
            final float tw = 0.6f + 0.4f * Ease.sin(time * (2f + stars.nextFloat() * 3f) + i);
            final float[] at = sky(stage, a, e, far * 0.9f);
            WorldQuads.billboard(pin, at[0], at[1], at[2], far * 0.005f, 0f, stage.right, stage.up,
                    alpha(0xFFF0E0FF, 0.80f * dusk * tw));
        }
    }

    private static int skyColour(final float e, final float dusk, final float pulse) {
        // `t` runs from 0 at the horizon to 1 at 70° and above, so the band darkens upward; the
        // pulse brightens all rows alike.
        final float t = Ease.clamp(e / 70f, 0f, 1f);
        final float r = Ease.mix(0.24f, 0.05f, t) + 0.08f * pulse;
        final float g = Ease.mix(0.12f, 0.03f, t) + 0.04f * pulse;
        final float b = Ease.mix(0.34f, 0.11f, t) + 0.10f * pulse;
        return ShowEffects.color(0.85f * dusk, r, g, b);
    }

    // ---- the shell: real blocks, growing out and falling in ----------------------------

    private void shell(final ArsenalStage stage, final float time) {
        // Shell blocks stay hidden before 3.5 seconds, or when no pieces were collected.
        if (time < 3.5f || this.pieces.isEmpty())
            return;
        boolean any = false;
        for (final Piece piece : this.pieces) {
            final float fell = Geode.crumbled(piece.up, piece.jitter, time);
            // For example, with `laid` at 1 and `fell` at 0.5, the block is half size and has sunk
            // 3 × 0.25 = 0.75.
            piece.size = Geode.laid(piece.up, piece.jitter, time) * (1f - fell);
            piece.drop = 3f * fell * fell;
            // If no piece is visible this frame, the draw pass is skipped.
            any |= piece.size > 0.02f;
        }
        if (!any)
            return;
        final float pulse = 0.4f * Geode.resonance(time) + 0.6f * Geode.pulse(time);
        // The first argument rises from 9 to 14 as the pulse goes from 0 to 1.
        final int gem = class_765.method_23687(9 + Math.round(5f * pulse), 15);
        final int budGem = class_765.method_23687(12 + Math.round(3f * pulse), 15);
        final ViewQuads opaque = stage.blocks();
        final ViewQuads cutout = stage.clearBlocks();
        for (final Piece piece : this.pieces) {
            if (piece.size <= 0.02f)
                continue;
            final float s = piece.size, h = s / 2f;
            final float px = (float) (piece.bx + 0.5 - stage.camX);
            final float py = (float) (piece.by + 0.5 - piece.drop - stage.camY);
            final float pz = (float) (piece.bz + 0.5 - stage.camZ);
            int faces = piece.faces;
            // Faces beside a neighbour that is still growing or already shrinking are drawn too,
            // so the gap it leaves is closed.
            for (int i = 0; i < 6; i++) // a face beside a neighbour not yet at full size shows as well
                if (piece.next[i] >= 0 && this.pieces.get(piece.next[i]).size < 0.999f)
                    faces |= 1 << i;
            // only the camera-facing faces of a block can ever be seen
            int toward = 0;
            // The camera is the origin here. On each axis a bit is set only when the whole block
            // lies beyond it on one side; a block straddling the camera's plane on an axis gets
            // neither bit for that axis.
            if (py - h > 0.0f) toward |= 1 << 0;
            if (py + h < 0.0f) toward |= 1 << 1;
            if (pz - h > 0.0f) toward |= 1 << 2;
            if (pz + h < 0.0f) toward |= 1 << 3;
            if (px - h > 0.0f) toward |= 1 << 4;
            if (px + h < 0.0f) toward |= 1 << 5;
            // A face is drawn only if it is on the skin (or next to a shrinking neighbour) and
            // turned toward the camera.
            final int mask = faces & toward;
            if (mask != 0) {
                // Called before every `lay`, because the scratch vectors are shared with the bud
                // draw below.
                edges(s);
                BlockMesh.lay(opaque, cutout, BlockMesh.of(piece.state), mask, px - h, py - h, pz - h,
                        this.ex, this.ey, this.ez, 0xFFFFFF, 1f, gem);
            }
            if (piece.bud != null) {
                final class_2350 d = piece.budSide;
                edges(s);
                // 63 sets all six face bits; the bud sits one block size outward along its side
                // and scales with its stone.
                BlockMesh.lay(opaque, cutout, BlockMesh.of(piece.bud), 63,
                        px + d.method_10148() * s - h, py + d.method_10164() * s - h, pz + d.method_10165() * s - h,
                        this.ex, this.ey, this.ez, 0xFFFFFF, 1f, budGem);
            }
        }
    }

    /**
     * Axis-aligned cube edges of length `s`, from the corner passed to `BlockMesh.lay`.
     */
    private void edges(final float s) {
        this.ex[0] = s; this.ex[1] = 0f; this.ex[2] = 0f;
        this.ey[0] = 0f; this.ey[1] = s; this.ey[2] = 0f;
        this.ez[0] = 0f; this.ez[1] = 0f; this.ez[2] = s;
    }

    // ---- the ring of crystals -----------------------------------------------------------

    private void ring(final ArsenalStage stage, final float time) {
        for (int i = 0; i < Geode.RING.length; i++) {
            // Crystals that have not grown yet are skipped.
            final float grown = Geode.grown(i, time);
            if (grown <= 0.01f)
                continue;
            final Geode.Crystal c = Geode.RING[i];
            final float gy = this.ringGround[i];
            final float glow = Geode.shine(i, time);
            // Bearing of the crystal from the camera's ahead direction; the lean tilts along it,
            // away from the camera.
            final double tau = Math.atan2(c.s(), c.f());
            if (c.kind() == 0) {
                final double le = Math.toRadians(c.lean());
                // Unit-length axis tilted `lean` degrees toward bearing tau, since sin² + cos² =
                // 1.
                final float[] leaning = {
                        (float) (Math.sin(tau) * Math.sin(le)), (float) Math.cos(le), (float) (Math.cos(tau) * Math.sin(le)) };
                // The base sits 0.4 below ground. The radius grows from 40% to 100% of size, and
                // the length scales `tall` + 0.4 by growth.
                prism(stage, c.s(), gy - 0.4f, c.f(), leaning, c.size() * Math.min(1f, 0.4f + 0.6f * grown),
                        (c.tall() + 0.4f) * grown, c.turn(), 0.7f, 0f, glow);
                // two buds grow beside it
                final int budLight = class_765.method_23687(11 + Math.round(4f * glow), 15);
                for (int b = 0; b < 2; b++) {
                    // The two buds sit at turn + 60° and turn + 200°, 1.3 crystal radii from the
                    // centre.
                    final double bt = Math.toRadians(c.turn() + 140 * b + 60f);
                    final float bs = c.s() + (float) Math.sin(bt) * c.size() * 1.3f;
                    final float bf = c.f() + (float) Math.cos(bt) * c.size() * 1.3f;
                    // Reaches its full 0.9 once growth reaches 1/1.4, about 0.71.
                    final float bud = 0.9f * Math.min(1f, grown * 1.4f);
                    final float[] at = at(stage, bs, gy + bud * 0.4f, bf);
                    stage.meshBlock(BUDS[b + 1], at[0], at[1], at[2], bud, blockYaw(stage, (float) Math.toDegrees(tau)),
                            12f, 0f, 0xFFFFFF, 1f, budLight);
                }
            } else {
                final float size = c.size() * grown;
                // Raised by 0.42 of its size; the violet light sits a further 0.2 of the size
                // above that.
                final float[] at = at(stage, c.s(), gy + size * 0.42f, c.f());
                stage.meshBlock(BUDS[c.kind() - 1], at[0], at[1], at[2], size,
                        blockYaw(stage, (float) Math.toDegrees(tau)), c.lean(), 0f, 0xFFFFFF, 1f,
                        class_765.method_23687(11 + Math.round(4f * glow), 15));
                // a pocket of violet at its mouth
                stage.light(at[0], at[1] + size * 0.2f, at[2], size * 1.1f, alpha(VIOLET, 0.10f + 0.30f * glow));
            }
        }
    }

    /** A six-sided crystal prism rising from its base point along {@code axis}; crack0 sets the glow of its fissure. */
    private void prism(final ArsenalStage stage, final float s0, final float d0, final float f0, final float[] axis,
            final float radius, final float length, final float face, final float body, final float crack0,
            final float shine) {
        if (length <= 0.05f)
            return;
        // Builds a basis perpendicular to the axis; when the axis is nearly along z, the cross
        // with z degenerates, so x is used instead. `v` is unit length because the axis and `u`
        // are unit and perpendicular.
        float[] u = normalize(cross(axis, new float[] { 0, 0, 1 }));
        if (Math.abs(axis[2]) > 0.9f)
            u = normalize(cross(axis, new float[] { 1, 0, 0 }));
        final float[] v = cross(axis, u);
        // the side walls narrow from the base to the waist, then close to the tip
        final float[][] base = new float[7][], ring = new float[7][];
        // The waist ring sits at 78% of the length with 85% of the radius.
        final float waist = length * 0.78f;
        for (int k = 0; k <= 6; k++) {
            final double h = Math.toRadians(face + k * 60);
            final float cs = (float) Math.cos(h), sn = (float) Math.sin(h);
            final float[] dir = {u[0] * cs + v[0] * sn, u[1] * cs + v[1] * sn, u[2] * cs + v[2] * sn};
            base[k] = at(stage, s0 + dir[0] * radius, d0 + dir[1] * radius, f0 + dir[2] * radius);
            final float g = radius * 0.85f;
            ring[k] = at(stage, s0 + dir[0] * g + axis[0] * waist, d0 + dir[1] * g + axis[1] * waist, f0 + dir[2] * g + axis[2] * waist);
        }
        final float[] tip = at(stage, s0 + axis[0] * length, d0 + axis[1] * length, f0 + axis[2] * length);

        final ViewQuads body2 = stage.shaded(IceTextures.CRYSTAL);
        final ViewQuads crackMesh = stage.glowing(IceTextures.CRACKS);
        final int faceA = alpha(PURPLE_TINT, body);
        final int lineA = alpha(LILAC, 0.35f + 0.45f * shine);
        for (int k = 0; k < 6; k++) {
            // Texture u runs around the six flanks; v runs from 1 at the base to 0.2 at the waist
            // and 0 at the tip. The upper quad repeats the tip, making it a triangle.
            final float v0 = k / 6f, v1 = (k + 1) / 6f;
            body2.corners(base[k][0], base[k][1], base[k][2], base[k + 1][0], base[k + 1][1], base[k + 1][2],
                    ring[k + 1][0], ring[k + 1][1], ring[k + 1][2], ring[k][0], ring[k][1], ring[k][2],
                    v0, 1f, v1, 1f, v1, 0.2f, v0, 0.2f, faceA, 0x00F000F0);
            body2.corners(ring[k][0], ring[k][1], ring[k][2], ring[k + 1][0], ring[k + 1][1], ring[k + 1][2],
                    tip[0], tip[1], tip[2], tip[0], tip[1], tip[2],
                    v0, 0.2f, v1, 0.2f, v1, 0f, v0, 0f, faceA, 0x00F000F0);
            stage.beam(base[k], ring[k], 0.05f, lineA);
            stage.beam(ring[k], tip, 0.04f, lineA);
            // Two quads with opposite winding, so the fissure shows from either side.
            if (crack0 > 0.01f) { // the fissure glow, drawn on both sides of each flank
                final int seam = alpha(0xFFF6E8FF, crack0);
                crackMesh.corners(base[k][0], base[k][1], base[k][2], base[k + 1][0], base[k + 1][1], base[k + 1][2],
                        ring[k + 1][0], ring[k + 1][1], ring[k + 1][2], ring[k][0], ring[k][1], ring[k][2],
                        0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, seam, 0x00F000F0);
                crackMesh.corners(base[k][0], base[k][1], base[k][2], ring[k][0], ring[k][1], ring[k][2],
                        ring[k + 1][0], ring[k + 1][1], ring[k + 1][2], base[k + 1][0], base[k + 1][1], base[k + 1][2],
                        0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f, seam, 0x00F000F0);
            }
        }
        // A violet light at 45% of the length, growing with shine and with the crack glow.
        final float[] core = at(stage, s0 + axis[0] * length * 0.45f, d0 + axis[1] * length * 0.45f, f0 + axis[2] * length * 0.45f);
        stage.light(core[0], core[1], core[2], radius * 2.6f + 2.5f * crack0, alpha(VIOLET, 0.16f + 0.42f * shine + 0.4f * crack0));
    }

    private static float[] cross(final float[] a, final float[] b) {
        return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static float[] normalize(final float[] a) {
        final float n = (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        // A near-zero vector falls back to the x axis instead of dividing by almost zero.
        return n < 1e-6f ? new float[] { 1, 0, 0 } : new float[] { a[0] / n, a[1] / n, a[2] / n };
    }

    // ---- the giant crystal: whole, then split in two ----------------------------------------

    private void giant(final ArsenalStage stage, final float time) {
        if (!Geode.giantShown(time))
            return;
        final float length = Geode.giant(time);
        final float s0 = Geode.GIANT_AT[0] + Geode.tremble(time), f0 = Geode.GIANT_AT[1];
        // The fixed 13.5 prism has its base at ground + length − 0.5, so a rising `length` lifts
        // it; at length 0 the base sits 0.5 below ground.
        final float d0 = this.giantGround + length - 0.5f; // the crystal grows out of its bud, root buried
        final float glow = Math.min(1f, 0.35f + 0.3f * Geode.resonance(time) + 0.6f * Geode.pulse(time));
        final float halves = Geode.opened(time), fault = Geode.cracks(time);
        // The crystal is drawn whole until the halves start to open.
        if (halves <= 0.001f) {
            prism(stage, s0, d0, f0, new float[] { 0, 1, 0 }, 3.1f, 13.5f, 0f, 0.62f, fault, glow);
            return;
        }
        for (final int side : new int[] { -1, 1 }) {
            // The crack glow fades as `halves` goes from 0 to 0.6.
            final float opening = fault * (1f - Ease.seg(halves, 0.0f, 0.6f)); // the cracks fade as the halves part
            half(stage, side, halves, s0, d0, f0, opening, glow, time);
        }
    }

    private void half(final ArsenalStage stage, final int side, final float halves, final float s0, final float d0, final float f0,
            final float wound, final float glow, final float time) {
        final float radius = 3.1f, span = 13.5f, waist = span * 0.78f;
        // At `halves` = 1, each half tips 38° and drifts 0.5 sideways, mirrored by `side`.
        final float hinge = halves * 38f, drift = halves * 0.5f * side;
        final double h = Math.toRadians(hinge) * side;
        final float cs = (float) Math.cos(h), sn = (float) Math.sin(h);
        // Vertices 1 and 2 at ±30° have x = radius × cos 30° ≈ 0.87 × radius, so the hinge line
        // runs through them and they stay put while the half tips.
        final float fx = side * radius * 0.87f; // hinge at the flat plane's edge
        final float[][] base = new float[4][], ring = new float[4][];
        final float[] pt = new float[3]; // scratch space that tipped() overwrites on every call
        for (int k = 0; k < 4; k++) {
            // Angles −90, −30, 30 and 90 give half a hexagon. Vertices 0 and 3 have x = 0 and
            // bound the cleft face.
            final double a = Math.toRadians(-90 + 60 * k);
            final float x = (float) Math.cos(a) * side, y = (float) Math.sin(a);
            // `pt` is overwritten on each call, but `at()` returns a new array every time, so the
            // stored corners stay independent.
            base[k] = tipped(stage, x * radius, 0f, y * radius, fx, cs, sn, s0 + drift, d0, f0, pt);
            ring[k] = tipped(stage, x * radius * 0.85f, waist, y * radius * 0.85f, fx, cs, sn, s0 + drift, d0, f0, pt);
        }
        final float[] tip = tipped(stage, 0f, span, 0f, fx, cs, sn, s0 + drift, d0, f0, pt);
        final ViewQuads mesh = stage.shaded(IceTextures.CRYSTAL);
        final int face = alpha(PURPLE_TINT, 0.62f), lineA = alpha(LILAC, 0.35f + 0.45f * glow);
        for (int k = 0; k < 3; k++) { // the three flat faces outward
            mesh.corners(base[k], base[k + 1], ring[k + 1], ring[k],
                    new float[]{0, 1, 0.33f, 1, 0.33f, 0.2f, 0, 0.2f}, face, 0x00F000F0);
            mesh.corners(ring[k], ring[k + 1], tip, tip,
                    new float[]{0, 0.2f, 0.33f, 0.2f, 0.33f, 0, 0, 0}, face, 0x00F000F0);
            stage.beam(base[k], ring[k], 0.06f, lineA);
            stage.beam(ring[k], tip, 0.05f, lineA);
        }
        stage.beam(base[3], ring[3], 0.06f, lineA);
        final int cleft = alpha(0xFFE070FF, 0.85f); // the cleft faces inward, split in its shading
        // Quads on corners 0 and 3 form the cleft face, and the last quad closes the base.
        mesh.corners(base[0], base[3], ring[3], ring[0], new float[]{0, 1, 1, 1, 1, 0.2f, 0, 0.2f}, cleft, 0x00F000F0);
        mesh.corners(ring[0], ring[3], tip, tip, new float[]{0, 0.2f, 1, 0.2f, 1, 0, 0, 0}, cleft, 0x00F000F0);
        mesh.corners(base[0], base[1], base[2], base[3], new float[]{0, 1, 0.3f, 1, 0.6f, 1, 1, 1}, face, 0x00F000F0);
        // the cleft's outline glows
        final int bleed = alpha(0xFFF8ECFF, 0.5f + 0.4f * halves);
        stage.beam(base[0], base[3], 0.07f, bleed);
        stage.beam(base[3], ring[3], 0.07f, bleed);
        stage.beam(ring[3], tip, 0.07f, bleed);
        stage.beam(tip, ring[0], 0.07f, bleed);
        stage.beam(ring[0], base[0], 0.07f, bleed);
        // flickering white lights scattered over the cleft
        final Random seam = new Random(side > 0 ? 0x47 : 0x25);
        for (int i = 0; i < 14; i++) {
            final float along = seam.nextFloat() * 2f - 1f, up = seam.nextFloat();
            // Lights spread along z across the cleft, narrowing by up to 30% toward the waist.
            final float[] at = tipped(stage, 0f, up * waist, along * radius * 0.9f * (1f - 0.3f * up), fx, cs, sn, s0 + drift, d0, f0, pt);
            final float flick = 0.5f + 0.5f * Ease.sin(time * (4f + 3f * seam.nextFloat()) + i);
            stage.light(at[0], at[1], at[2], 0.45f, alpha(WHITE, halves * flick * (0.5f + 0.5f * glow)));
        }
        // and a violet light inside the half
        final float[] mouth = tipped(stage, 0f, span * 0.4f, 0f, fx, cs, sn, s0 + drift, d0, f0, pt);
        stage.light(mouth[0], mouth[1], mouth[2], radius * 2.8f, alpha(VIOLET, 0.25f + 0.35f * glow + 0.3f * wound));
    }

    /** Rotate a point of the half about its hinge line, then place it. {@code out} receives the rotated local point. */
    private float[] tipped(final ArsenalStage stage, final float x, final float y, final float z, final float fx, final float cs,
            final float sn, final float origX, final float origY, final float origZ, final float[] out) {
        // A 2D rotation in the x–y plane about the point (fx, 0). With sn = 0 and cs = 1 the point
        // is unchanged; z never moves.
        final float ry = -(x - fx) * sn + y * cs; // rotate about the hinge column (x = fx, y = 0)
        out[0] = fx + (x - fx) * cs + y * sn;
        out[1] = ry;
        out[2] = z;
        return at(stage, origX + out[0], origY + out[1], origZ + out[2]);
    }

    // ---- the tool inside the crystal --------------------------------------------------------

    private void toolOut(final ArsenalStage stage, final float time) {
        // The tool shows only from 8 seconds until just before 22.6.
        if (time < 8.0f || time >= 22.6f)
            return;
        final float[] tool = toolNow(time);
        // Hidden while it sits more than 0.5 below the giant's ground.
        if (tool[1] < this.giantGround - 0.5f)
            return; // swallowed by the stone
        final float[] at = at(stage, tool[0], tool[1], tool[2]);
        final float heat = tool[4];
        // Cold (`tool[4]` near 0), it is drawn plainly with a fixed 15° yaw offset; heated, it
        // gets violet and white lights and a glow overlay.
        if (heat <= 0.01f) {
            stage.item(41, stage.tool, at[0], at[1], at[2], tool[3], stage.facing() + 180f + 15f, 0f, 0f, class_4608.field_21444);
            stage.light(at[0], at[1], at[2], 2.2f, alpha(0xFFE8D0FF, 0.30f));
            return;
        }
        stage.light(at[0], at[1], at[2], tool[3] * 0.8f, alpha(VIOLET, 0.4f * heat));
        stage.light(at[0], at[1], at[2], tool[3] * 0.35f, alpha(WHITE, 0.45f * heat));
        // The extra white light follows 1 − `Ease.seg` over 17.3–18.5, the same split time
        // `events` uses.
        final float flash = 1f - Ease.seg(time, 17.3f, 18.5f);
        if (flash > 0.01f)
            stage.light(at[0], at[1], at[2], tool[3] * 1.3f, alpha(WHITE, 0.5f * flash));
        stage.item(41, stage.tool, at[0], at[1], at[2], tool[3], stage.facing() + 180f + tool[5], 20f, -0.3f * tool[5],
                ArsenalGlow.overlay(stage.material, 0.45f * heat));
    }
}
