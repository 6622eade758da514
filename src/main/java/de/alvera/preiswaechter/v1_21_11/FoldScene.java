package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.WorldFold;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.class_10055;
import net.minecraft.class_1163;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** World fold scene: the ground in front of the player tears open and the area
 *  folds up into a mirrored copy of itself, carrying a mirrored twin of the
 *  player that holds the tool while it falls. */
final class FoldScene implements Summoning {

    private static final int VIOLET = 0xFFB070FF, PALE = 0xFFE8D8FF, WHITE = 0xFFFFFFFF;
    private static final float MIRROR_SELF = 2.4f;
    /**
     * Cap on copied faces: the block loop and the per-block face loop in copy stop once count
     * reaches it, and columns are visited nearest first.
     */
    private static final int MOST = 45000;

    // Copied block faces, relative to the player's feet in right/up/ahead coordinates
    private float[] corners = new float[0], uvs = new float[0], normals = new float[0];
    /**
     * One entry per face, parallel to the float arrays above, where face i occupies corners i*12
     * to i*12+11 (four corners of three floats), uvs i*8 to i*8+7 and normals i*3 to i*3+2; grow
     * resizes all seven arrays together to keep these strides.
     */
    private int[] tints = new int[0], lights = new int[0];
    /**
     * clear sends a face to the translucent batch with its alpha cut to 0xC0 in mirrorWorld;
     * shaded turns on the normal-based shading there.
     */
    private boolean[] clear = new boolean[0], shaded = new boolean[0];
    /**
     * Number of filled faces; only the first count entries of each array are valid, since the
     * arrays are usually larger.
     */
    private int count;
    /**
     * Border points of the area in right/up/ahead form, with up measured from eyeY - 1.62; built
     * at the end of copy, and empty until then, which edges and events check before using it.
     */
    private float[][] outline = new float[0][];
    /**
     * States sampled in setUp at each WorldFold.FLOATERS offset, indexed the same way as FLOATERS.
     */
    private class_2680[] floaters = new class_2680[0];

    // Player models for the mirrored twin, wide and slim arms.
    private class_591 wide, slim;
    /**
     * One state object shared by both models; setUp sets six flags on it and mirrorSelf writes
     * field_53328 each frame.
     */
    private final class_10055 state = new class_10055();
    /**
     * Skin texture and arm style come from ShowSkin.own() on each setUp; slimArms selects the slim
     * model in mirrorSelf.
     */
    private class_2960 skin;
    private boolean slimArms;

    @Override public float ahead() { return 1f; }
    @Override public float headroom() { return 4f; }

    @Override
    public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        // Runs before copy and the floater lookup, which read stage.cellAt and stage.cellStateAt
        // through edge, ground and the loop below.
        stage.scanCells(30);
        copy(stage);
        floaters = new class_2680[WorldFold.FLOATERS.length];
        for (int i = 0; i < floaters.length; i++) {
            var at = WorldFold.FLOATERS[i];
            // Each FLOATERS entry is a right/ahead offset: at[0] scales the right vector and at[1]
            // the ahead vector, giving the world x and z of the cell to sample.
            floaters[i] = stage.cellStateAt(stage.eyeX + stage.rightX * at[0] + stage.aheadX * at[1],
                    stage.eyeZ + stage.rightZ * at[0] + stage.aheadZ * at[1]);
        }
        // Both models are built only on the first setUp and reused by later ones.
        if (wide == null) {
            wide = new class_591(class_310.method_1551().method_31974().method_32072(class_5602.field_27577), false);
            slim = new class_591(class_310.method_1551().method_31974().method_32072(class_5602.field_27581), true);
        }
        state.field_53543 = true;
        state.field_53544 = true;
        state.field_53545 = true;
        state.field_53546 = true;
        state.field_53530 = true;
        state.field_53531 = true;
        var own = ShowSkin.own();
        skin = own.texture();
        slimArms = own.slim();
    }

    // The colour with its alpha scaled by the given factor
    private static int alpha(int color, float a) {
        // The factor is clamped to 0..1 before it reaches WorldQuads.mix, so callers can pass
        // products such as .8f * press without a range check.
        return WorldQuads.mix(color, color, 0, Ease.clamp(a, 0f, 1f));
    }

    /** Copies the visible block faces of the area in front of the player, including fluid surfaces. */
    private void copy(ArsenalStage stage) {
        // Every copy starts over with room for 4096 faces, discarding faces from any earlier
        // setUp; grow doubles the room past that.
        count = 0;
        corners = new float[4096 * 12]; uvs = new float[4096 * 8];
        normals = new float[4096 * 3]; tints = new int[4096];
        lights = new int[tints.length]; clear = new boolean[tints.length];
        shaded = new boolean[tints.length];

        var world = stage.level;
        // With no level, count stays 0 and the method returns before outline is rebuilt, so
        // outline keeps its earlier value.
        if (world == null) return;
        // Vertical range of the copy: with eyeY 65.62 the base is 64, so rows 61 to 80 are
        // scanned.
        var bottom = (int) Math.floor(stage.eyeY - 1.62) - 3;
        var top = (int) Math.floor(stage.eyeY - 1.62) + 16;

        // The four corners of the rotated rectangle (right ±22, ahead -14 and 20) are taken into
        // an axis-aligned x/z box that encloses it; columns then drops the box cells that inside()
        // rejects.
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (var right : new float[]{-22, 22})
            for (var ahead : new float[]{-14, 20}) {
                var px = stage.eyeX + stage.rightX * right + stage.aheadX * ahead;
                var pz = stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead;
                x0 = Math.min(x0, px); x1 = Math.max(x1, px);
                z0 = Math.min(z0, pz); z1 = Math.max(z1, pz);
            }

        // p and n are mutated in place for every block and neighbour visited.
        var p = new class_2338.class_2339();
        var n = new class_2338.class_2339();
        // Columns come nearest first, so when MOST is reached, the faces left out are the ones
        // farthest from the eye.
        for (var column : columns(stage, (int) Math.floor(x0), (int) Math.floor(x1),
                (int) Math.floor(z0), (int) Math.floor(z1))) {
            var x = column[0];
            var z = column[1];
            for (var y = bottom; y <= top && count < MOST; y++) {
                p.method_10103(x, y, z);
                var state = world.method_8320(p);
                var fluid = state.method_26227();
                // States for which method_26215 is true produce no faces and no fluid surface.
                if (state.method_26215()) continue;
                var mesh = BlockMesh.of(state);

                // Bit set for each side whose neighbour is outside the area or not a full block
                int open = 0;
                // A side is open when its neighbour lies outside the y range or outside inside(),
                // or when the neighbour's mesh is not full; so blocks on the area border show
                // their outward faces even against solid ground.
                for (var side : class_2350.values()) {
                    n.method_25505(p, side);
                    var shown = n.method_10264() >= bottom && n.method_10264() <= top && inside(stage, n);
                    var next = world.method_8320(n);
                    if (!shown || !BlockMesh.of(next).full) open |= 1 << side.ordinal();
                }
                // A block with all six sides covered adds nothing.
                if (open == 0) continue;
                // n is reused after the neighbour loop: the light passed on for all of this
                // block's faces is sampled at the position above p.
                n.method_25505(p, class_2350.field_11036);
                var light = class_761.method_23794(world, n);
                var tint = BlockMesh.tint(state, world, p);
                for (var fi = 0; fi < mesh.count && count < MOST; fi++) {
                    // Mesh side 6 marks a face kept regardless of neighbours; any other side index
                    // is kept only when that bit of open is set, e.g. side 1 with open 0b000010.
                    if (mesh.sides[fi] != 6 && (open & (1 << mesh.sides[fi])) == 0) continue;
                    face(stage, x, y, z, mesh.corners, fi * 12, mesh.uvs, fi * 8,
                            mesh.normals[fi * 3], mesh.normals[fi * 3 + 1], mesh.normals[fi * 3 + 2],
                            mesh.tinted[fi] ? tint : 0xFFFFFF, light, mesh.clear, mesh.shaded[fi]);
                }
                // A flat fluid top is added only when method_15769 is false, method_15771 is true
                // and the up side is open.
                if (!fluid.method_15769() && fluid.method_15771() && (open & (1 << class_2350.field_11036.ordinal())) != 0)
                    fluidTop(stage, world, p, state, fluid, light);
            }
        }
        if (Dev.enabled()) PreiswaechterAddon.get().logger()
                .info("[Weltfaltung] " + count + " Flächen kopiert");
        // The outline is rebuilt from the same stage after every completed copy.
        outline = outline(stage);
    }

    /** Block columns inside the area, sorted by distance to the eye. */
    private int[][] columns(ArsenalStage stage, int x0, int x1, int z0, int z1) {
        // The list is sized for every cell of the box and trimmed to the n accepted columns by
        // copyOf.
        var list = new int[(x1 - x0 + 1) * (z1 - z0 + 1)][];
        var n = 0;
        var position = new class_2338.class_2339();
        for (var x = x0; x <= x1; x++)
            for (var z = z0; z <= z1; z++) {
                // y is fixed at 0 because inside() reads only x and z.
                position.method_10103(x, 0, z);
                if (!inside(stage, position)) continue;
                var ax = x + 0.5 - stage.eyeX;
                var az = z + 0.5 - stage.eyeZ;
                // The sort key is the squared horizontal distance from the column centre to the
                // eye, truncated to int: 3.5 ahead and 4 across gives 12.25 + 16 = 28.25, stored
                // as 28.
                list[n++] = new int[]{x, z, (int) (ax * ax + az * az)};
            }
        var result = Arrays.copyOf(list, n);
        // Arrays.sort on objects is stable, so columns with equal keys keep their x-then-z order.
        Arrays.sort(result, (a, b) -> Integer.compare(a[2], b[2]));
        return result;
    }

    /**
     * Projects the offset from the eye to the block centre onto the right and ahead vectors and
     * accepts |right| <= 22 with ahead in -14..20; with aheadX 0 and aheadZ 1, a centre 21 blocks
     * along +z gives ahead 21 and is rejected.
     */
    private boolean inside(ArsenalStage stage, class_2338 position) {
        var dx = position.method_10263() + 0.5 - stage.eyeX;
        var dz = position.method_10260() + 0.5 - stage.eyeZ;
        var side = dx * stage.rightX + dz * stage.rightZ;
        var ahead = dx * stage.aheadX + dz * stage.aheadZ;
        return Math.abs(side) <= 22.0
                && ahead >= -14.0 && ahead <= 20.0;
    }

    /**
     * Appends one quad: each model corner, offset by the block position x, y, z, is made relative
     * to the eye in x/z and to eyeY - 1.62 in y, then projected onto the right and ahead vectors;
     * the normal gets the same horizontal projection with ny unchanged, and the UVs are copied as
     * given.
     */
    private void face(ArsenalStage stage, int x, int y, int z, float[] model, int start,
                      float[] modelUv, int uvStart, float nx, float ny, float nz,
                      int tint, int light, boolean translucent, boolean lit) {
        if (count >= tints.length) grow();
        var i = count++;
        var eye = stage.eyeY - 1.62;
        for (var c = 0; c < 4; c++) {
            var dx = x + model[start + c * 3] - stage.eyeX;
            var dy = y + model[start + c * 3 + 1] - eye;
            var dz = z + model[start + c * 3 + 2] - stage.eyeZ;
            corners[i * 12 + c * 3] = (float) (dx * stage.rightX + dz * stage.rightZ);
            corners[i * 12 + c * 3 + 1] = (float) dy;
            corners[i * 12 + c * 3 + 2] = (float) (dx * stage.aheadX + dz * stage.aheadZ);
            uvs[i * 8 + c * 2] = modelUv[uvStart + c * 2];
            uvs[i * 8 + c * 2 + 1] = modelUv[uvStart + c * 2 + 1];
        }
        normals[i * 3] = (float) (nx * stage.rightX + nz * stage.rightZ);
        normals[i * 3 + 1] = ny;
        normals[i * 3 + 2] = (float) (nx * stage.aheadX + nz * stage.aheadZ);
        tints[i] = tint;
        lights[i] = light;
        clear[i] = translucent;
        shaded[i] = lit;
    }

    /** Flat top surface of a fluid source block. */
    private void fluidTop(ArsenalStage stage, class_638 world, class_2338 position, class_2680 state,
                          class_3610 fluid, int light) {
        var water = fluid.method_15767(class_3486.field_15517);
        var sprite = class_310.method_1551().method_1541().method_3349(fluid.method_15759()).method_68511();
        // The quad sits at 7/8 of the block height, with its four corners spanning the full block
        // in x and z.
        var top = 7f / 8f;
        var model = new float[]{0, top, 0, 0, top, 1, 1, top, 1, 1, top, 0};
        // The corners run (0,0), (0,1), (1,1), (1,0) in x/z, and each gets the matching sprite
        // edge pair from method_4594/4577 and method_4593/4575.
        var modelUv = new float[]{
                sprite.method_4594(), sprite.method_4593(), sprite.method_4594(), sprite.method_4575(),
                sprite.method_4577(), sprite.method_4575(), sprite.method_4577(), sprite.method_4593()};
        // Only water takes the colour from class_1163.method_4961, with the top byte masked off;
        // other fluids use plain white.
        var tint = water ? class_1163.method_4961(world, position) & 0xFFFFFF : 0xFFFFFF;
        // Water is translucent and takes the world light; other fluids are drawn opaque and full bright.
        face(stage, position.method_10263(), position.method_10264(), position.method_10260(), model, 0, modelUv, 0,
                0, 1, 0, tint, water ? light : 15728880, water, true);
    }

    /**
     * Called only from face after copy has allocated 4096 slots, so the doubling starts from a
     * non-zero length and each array keeps its per-face stride.
     */
    private void grow() {
        if (count < tints.length) return;
        var next = tints.length * 2;
        corners = Arrays.copyOf(corners, next * 12);
        uvs = Arrays.copyOf(uvs, next * 8);
        normals = Arrays.copyOf(normals, next * 3);
        tints = Arrays.copyOf(tints, next);
        lights = Arrays.copyOf(lights, next);
        clear = Arrays.copyOf(clear, next);
        shaded = Arrays.copyOf(shaded, next);
    }

    /** Points along the border of the copied area, two blocks apart, at ground height. */
    private float[][] outline(ArsenalStage stage) {
        var points = new ArrayList<float[]>();
        var back = -14f;
        var forward = 20f;
        var halfWidth = 22f;
        for (var right = -halfWidth; right < halfWidth; right += 2) points.add(edge(stage, right, back));
        for (var ahead = back; ahead < forward; ahead += 2) points.add(edge(stage, halfWidth, ahead));
        for (var right = halfWidth; right > -halfWidth; right -= 2) points.add(edge(stage, right, forward));
        for (var ahead = forward; ahead > back; ahead -= 2) points.add(edge(stage, -halfWidth, ahead));
        return points.toArray(new float[0][]);
    }

    private float[] edge(ArsenalStage stage, float right, float ahead) {
        var x = stage.eyeX + stage.rightX * right + stage.aheadX * ahead;
        var z = stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead;
        // The height is the cell height at that spot minus eyeY - 1.62, in the same frame as the
        // copied faces.
        return new float[]{right, (float) (stage.cellAt(x, z) - (stage.eyeY - 1.62)), ahead};
    }

    /**
     * Converts a right/up/ahead offset from the feet into world coordinates minus the camera
     * position; stage calls that take absolute positions get stage.camX/Y/Z added back at the call
     * site.
     */
    private static float[] at(ArsenalStage stage, float right, float up, float ahead) {
        return new float[]{(float) (stage.eyeX - stage.camX + stage.rightX * right + stage.aheadX * ahead),
                (float) (stage.eyeY - stage.camY + up - 1.62),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * right + stage.aheadZ * ahead)};
    }

    /**
     * Cell height under a right/ahead offset, relative to eyeY - 1.62, so 0 means level with that
     * baseline.
     */
    private static float ground(ArsenalStage stage, float right, float ahead) {
        return (float) (stage.cellAt(stage.eyeX + stage.rightX * right + stage.aheadX * ahead,
                stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead) - (stage.eyeY - 1.62));
    }

    /** A point of the area as it appears in the folded-over world at the given fold angle. */
    private static float[] mirrored(ArsenalStage stage, float right, float up, float ahead, float angle) {
        var point = WorldFold.place(right, up, ahead, angle);
        return at(stage, point[0], point[1], point[2]);
    }

    @Override
    public float[] tool(ArsenalStage stage, float time) {
        var at = WorldFold.falling(time);
        var point = at(stage, at[0], at[1], at[2]);
        return new float[]{point[0], point[1], point[2], 0.7f};
    }

    @Override
    public void events(ArsenalStage stage, float time, float last) {
        var quality = ArsenalStage.quality();
        var tear = WorldFold.tear(time);
        // Sparks along the tear while it is open.
        if (tear[0] > .02f && time < 30.4f && stage.random.nextFloat() < last * 50f * quality) {
            // The spark position spans ±30 * tear[0] to the side, the same reach the tear ribbon
            // uses in tear().
            var x = (stage.random.nextFloat() * 2 - 1) * 30f * tear[0];
            var point = at(stage, x, ground(stage, x, 22f) + .1f, 22f);
            stage.sparks(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ,
                    3, 3f, PALE, VIOLET, .1f, .6f);
        }
        // Dust where the tear starts.
        if (Summoning.passed(stage, time, .8f)) {
            var point = at(stage, 0, ground(stage, 0, 22f), 22f);
            stage.dust(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ,
                    8, 3f, 0xC0A090C0, 0x706080);
        }
        var angle = WorldFold.angle(time);
        // Blocks crumble off the rim of the mirrored world while it moves.
        if (WorldFold.shown(time) && (time < 20f || (time > 25.5f && time < 29.4f))
                && outline.length > 0 && stage.random.nextFloat() < last * 40f * quality) {
            // A random outline point, lowered by 1.5, is carried into the folded world at the
            // current angle, so the bits leave the moving rim.
            var point = outline[stage.random.nextInt(outline.length)];
            var host = mirrored(stage, point[0], point[1] - 1.5f, point[2], angle);
            var bit = stage.add(7, host[0] + stage.camX, host[1] + stage.camY, host[2] + stage.camZ);
            bit.state = stage.ground;
            bit.gravity = -18f;
            bit.spin = stage.spread(5f);
            // Bits stop at a floor 40 blocks below the ground under the feet.
            bit.floor = stage.eyeY - 1.62 + ground(stage, 0, 0) - 40;
            bit.look(2.5f, .5f, .5f, WHITE, WHITE);
        }
        // Ash drifting down over the area.
        if (time > 19f && time < 21.5f && stage.random.nextFloat() < last * 60f * quality) {
            // Ash starts 25 up, within stage.spread(16f) to the side and between 6 behind and 16
            // ahead.
            var point = at(stage, stage.spread(16f), 25, -6f + 22f * stage.random.nextFloat());
            var bit = stage.add(2, point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ);
            bit.vy = -2.5f;
            bit.drag = .3f;
            bit.look(2f, .5f, 1.5f, 0x70B0A098, 0xA09088);
        }
        // Burst where the tool starts to fall.
        if (Summoning.passed(stage, time, 21.3f)) {
            // The same point is the start of the fading line in falling(), so the two stay in step
            // only if both keep these numbers.
            var point = at(stage, 0.6f, 20.8f, 1.2f);
            stage.sparks(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ,
                    40, 3f, WHITE, VIOLET, .12f, 0);
        }
        // Trail behind the falling tool.
        if (time > 22.5f && time < 23.9f && stage.random.nextFloat() < last * 80f) {
            var at = WorldFold.falling(time);
            var point = at(stage, at[0], at[1], at[2]);
            stage.add(9, point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ)
                    .look(.7f, .25f, .05f, PALE, 0xB070FF);
        }
        // Impact along the far edge when the fold closes.
        if (Summoning.passed(stage, time, 28.8f)) {
            for (var i = 0; i < 12; i++) {
                // Twelve points from -30 to 30 at ahead 25: i = 0 gives -30, i = 11 gives 30,
                // about 5.45 apart.
                var side = (i / 11f * 2 - 1) * 30f;
                var point = at(stage, side, ground(stage, side, 25f), 25f);
                stage.dust(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ, 3, 2.5f, 0xC0B0A0A0, 0x807070);
                stage.debris(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ, 2, stage.ground, 7f, .7f, 1.5f);
            }
            var blast = at(stage, 0, ground(stage, 0, 22f), 22f);
            stage.shockwave(blast[0] + stage.camX, blast[1] + stage.camY, blast[2] + stage.camZ, 30f, 1.2f, 0xC0C090FF);
            stage.blast(blast[0] + stage.camX, blast[1] + stage.camY + 1, blast[2] + stage.camZ, .5f, 0xFFE0C8FF, 0xFF6A30C0);
        }
        if (Summoning.passed(stage, time, 30.4f)) {
            var point = at(stage, 0, ground(stage, 0, 22f) + .3f, 22f);
            stage.sparks(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ,
                    60, 6f, PALE, VIOLET, .12f, .5f);
        }
    }

    @Override
    public void draw(ArsenalStage stage, float time) {
        // The tear, floaters and falling tool are drawn on every call; the four mirrored-world
        // parts only while WorldFold.shown(time) holds.
        tear(stage, time);
        var angle = WorldFold.angle(time);
        if (WorldFold.shown(time)) {
            mirrorWorld(stage, angle);
            sheet(stage, time, angle);
            edges(stage, time, angle);
            mirrorSelf(stage, time, angle);
        }
        floaters(stage, time);
        falling(stage, time);
    }

    // The tear: a ribbon of starfield along the fold line, edged with glowing beams.
    private void tear(ArsenalStage stage, float time) {
        var tear = WorldFold.tear(time);
        var glow = WorldFold.tearGlow(time);
        // && binds before ||, so the tear is skipped when its reach is tiny, or when glow and
        // depth are both tiny.
        if (tear[0] <= .01f || glow <= .01f && tear[1] <= .01f) return;
        var reach = 30f * tear[0];
        // Depth never drops below .15, so an open tear keeps some width even when tear[1] is near
        // zero.
        var depth = Math.max(.15f, tear[1]);
        var field = ShowEffects.starfield(stage.batches);
        // One strip per block, each joined to the previous one.
        float[] rim = null, core = null;
        // The .01 slack keeps the last step when float addition lands just past reach.
        for (float metric = -reach; metric <= reach + .01f; metric += 1) {
            // The jitter comes from a hash of the metric rather than stage.random, so a given
            // metric gets the same offset every frame.
            var hash = BigTextures.hashInt(Math.round(metric * 7), 41);
            var rnd = hash % 100 / 100f - .5f;
            // Half-width tapers from the middle to the ends: factor .25 + .75 * sqrt(1 - |metric|
            // / reach), so with depth 1 the half-width is .5 in the middle and .125 at the ends;
            // Math.max(1, reach) keeps the division from small reaches.
            var side = depth * (0.25f + 0.75f * (float) Math.sqrt(Math.max(0, 1 - Math.abs(metric) / Math.max(1, reach)))) / 2;
            var ahead = 22f + .6f * rnd;
            var y = ground(stage, metric, ahead) + .03f;
            var edge = at(stage, metric, y, ahead - side);
            var far = at(stage, metric, y, ahead + side);
            // The first point only seeds rim and core; each later point draws the quad and beams
            // back to the previous pair.
            if (rim != null) {
                field.corners(rim[0], rim[1], rim[2], edge[0], edge[1], edge[2], far[0], far[1], far[2],
                        core[0], core[1], core[2], 0, 0, 1, 1, -1, 15728880);
                stage.beam(rim, edge, .16f, alpha(PALE, glow));
                stage.beam(core, far, .16f, alpha(PALE, glow));
                stage.beam(rim, edge, .5f, alpha(VIOLET, .45f * glow));
                stage.beam(core, far, .5f, alpha(VIOLET, .45f * glow));
            }
            rim = edge;
            core = far;
            // Flickering light shafts rising from some points of the tear.
            if (hash % 5 != 0 || tear[1] <= .3f) continue;
            var flicker = .6f + .4f * Ease.sin(time * 7f + metric);
            stage.beam(at(stage, metric, y, ahead),
                    at(stage, metric, y + 4 + 5 * (hash % 7) / 7f * tear[1] / 2.6f, ahead),
                    .35f, alpha(VIOLET, .3f * glow * flicker));
        }
        var center = at(stage, 0, ground(stage, 0, 22f) + .5f, 22f);
        stage.light(center[0], center[1], center[2], 14f * tear[0], alpha(VIOLET, .18f * glow));
    }

    private void mirrorWorld(ArsenalStage stage, float angle) {
        // Opaque and translucent faces go into separate batches.
        var shell = stage.blocks();
        var panes = stage.clearBlocks();
        var a = Math.toRadians(angle);
        var cosine = (float) Math.cos(a);
        var sine = (float) Math.sin(a);
        // Origin is the baseline point under the eye, relative to the camera, matching the frame
        // of the stored faces.
        var ox = (float) (stage.eyeX - stage.camX);
        var oy = (float) (stage.eyeY - 1.62 - stage.camY);
        var oz = (float) (stage.eyeZ - stage.camZ);
        var sx = (float) stage.rightX;
        var sz = (float) stage.rightZ;
        var fx = (float) stage.aheadX;
        var fz = (float) stage.aheadZ;
        var scar = 22f;
        var height = 13f;
        var out = new float[12];
        for (var i = 0; i < count; i++) {
            for (var c = 0; c < 4; c++) {
                var a0 = corners[i * 12 + c * 3];
                var a1 = corners[i * 12 + c * 3 + 1];
                var d2 = scar - corners[i * 12 + c * 3 + 2];
                var y = a1 - height;
                var p1 = height + sine * d2 + cosine * y;
                var p2 = scar + cosine * d2 - sine * y;
                out[c * 3] = ox + sx * a0 + fx * p2;
                out[c * 3 + 1] = oy + p1;
                out[c * 3 + 2] = oz + sz * a0 + fz * p2;
            }
            // Simple directional shading by the face normal.
            var shade = 1f;
            if (shaded[i]) {
                var ln = normals[i * 3];
                var lu = normals[i * 3 + 1];
                var lf = normals[i * 3 + 2];
                var gx = sx * ln + fx * lf;
                var gz = sz * ln + fz * lf;
                // Squared world components weight the light: x by .6, up by 1, down by .5, z by
                // .8; a top face gives 1, a bottom face .5, and a face along world x .6.
                shade = gx * gx * .6f + lu * lu * (lu > 0 ? 1f : .5f) + gz * gz * .8f;
            }
            var base = tints[i];
            var r = Math.round((base >> 16 & 255) * shade);
            var g = Math.round((base >> 8 & 255) * shade);
            var b = Math.round((base & 255) * shade);
            // Shade scales only red, green and blue; alpha is set to 0xFF here and cut to 0xC0
            // below for clear faces.
            var tint = 0xFF000000 | r << 16 | g << 8 | b;
            // Corners in reverse order, since the mirroring flips the winding.
            var u = uvs;
            // UV pairs are passed in order 0, 3, 2, 1, the same order as the corners, so each
            // texture coordinate stays with its corner.
            var base2 = i * 8;
            (clear[i] ? panes : shell).corners(
                    out[0], out[1], out[2], out[9], out[10], out[11], out[6], out[7], out[8], out[3], out[4], out[5],
                    u[base2], u[base2 + 1], u[base2 + 6], u[base2 + 7], u[base2 + 4], u[base2 + 5], u[base2 + 2], u[base2 + 3],
                    clear[i] ? tint & 0xC0FFFFFF : tint, lights[i]);
        }
    }

    /** The folding curtain: a curved starfield sheet from the tear up to the mirrored world. */
    private void sheet(ArsenalStage stage, float time, float angle) {
        // steps is angle / 8 rounded, at least 2: 180 degrees gives 23 strips.
        if (angle <= 1) return;
        var field = ShowEffects.starfield(stage.batches);
        var half = 22f;
        var steps = Math.max(2, Math.round(angle / 8));
        float[] rim = null, core = null;
        // Glows along with the tear.
        var k = WorldFold.tearGlow(time) * .6f + .4f;
        for (var i = 0; i <= steps; i++) {
            var a = Math.toRadians(angle * i / steps);
            // The sheet follows an arc of radius 13 about the fold line: i = 0 sits at ahead 22,
            // up 0, and a full 180 degrees ends at ahead 22, up 26, where the mirrored world is
            // pivoted.
            var ahead = 22f + 13f * (float) Math.sin(a);
            var up = 13f * (1 - (float) Math.cos(a));
            // The lower end follows the real ground height at the tear.
            var d = ground(stage, 0, 22f) * (1 - (float) i / steps);
            var rimPoint = at(stage, -half, up + d, ahead);
            var coreRim = at(stage, half, up + d, ahead);
            if (rim != null) {
                // Each strip is drawn twice with opposite corner order, so one of the pair faces
                // the viewer from either side.
                field.corners(rim[0], rim[1], rim[2], core[0], core[1], core[2], coreRim[0], coreRim[1], coreRim[2],
                        rimPoint[0], rimPoint[1], rimPoint[2], 0, 0, 1, 1, -1, 15728880);
                field.corners(rim[0], rim[1], rim[2], rimPoint[0], rimPoint[1], rimPoint[2], coreRim[0], coreRim[1], coreRim[2],
                        core[0], core[1], core[2], 0, 0, 1, 1, -1, 15728880);
                stage.beam(rim, rimPoint, .25f, alpha(PALE, .8f * k));
                stage.beam(core, coreRim, .25f, alpha(PALE, .8f * k));
                stage.beam(rim, rimPoint, .9f, alpha(VIOLET, .35f * k));
                stage.beam(core, coreRim, .9f, alpha(VIOLET, .35f * k));
            }
            rim = rimPoint;
            core = coreRim;
        }
    }

    /** Glowing outline around the border of the mirrored world. */
    private void edges(ArsenalStage stage, float time, float angle) {
        if (outline.length < 2) return;
        // Brighter while the fold is moving.
        var press = .35f + .65f * Math.min(1f,
                Ease.window(time, 3.5f, 5.5f, 19f, 20.5f)
                        + Ease.window(time, 25.5f, 26f, 28.8f, 29.4f));
        // Starting from the last point makes the first beam close the loop back to outline[0].
        var last = mirrored(stage, outline[outline.length - 1][0], outline[outline.length - 1][1], outline[outline.length - 1][2], angle);
        for (var point : outline) {
            var next = mirrored(stage, point[0], point[1], point[2], angle);
            stage.beam(last, next, .2f, alpha(PALE, .8f * press));
            stage.beam(last, next, .7f, alpha(VIOLET, .35f * press));
            last = next;
        }
    }

    /** The player's mirrored twin, standing on the folded world. */
    private void mirrorSelf(ArsenalStage stage, float time, float angle) {
        var height = ground(stage, 0, 0);
        var point = mirrored(stage, 0, height, 0, angle);
        var upward = WorldFold.turn(0, 1, 0, angle);
        var toDoll = WorldFold.turn(0, 0, -1, angle);
        var play = WorldFold.mirrorSelf(time);
        // Head and arm rise once the fold passes 120 degrees.
        var wake = Ease.clamp((angle - 120) / 60f, 0, 1);

        var model = slimArms ? slim : wide;
        state.field_53328 = time * 20f;
        model.method_62110(state);
        // These part angles are set after method_62110(state), so they replace whatever that call
        // gives those parts.
        model.field_3398.field_3654 = -1.35f * wake;
        // The arm angle is -π times the larger of play[0] and .6 * wake * play[2].
        model.field_3401.field_3654 = -3.1415927f * Math.max(play[0], 0.6f * wake * play[2]);
        model.field_3401.field_3674 = 0.1f;
        var hand = play[3];
        model.field_27433.field_3654 = -2.8274333f * hand;
        model.field_27433.field_3674 = -.5f * hand * (float) Math.sin(time * 9f);

        // Basis of the folded world: up along the fold, forward opposite, side from the cross product.
        var px = world(stage, upward);
        var pz = world(stage, toDoll);
        var normal = new float[]{px[1] * pz[2] - px[2] * pz[1],
                px[2] * pz[0] - px[0] * pz[2], px[0] * pz[1] - px[1] * pz[0]};
        var pose = stage.pose;
        pose.method_22903();
        pose.method_46416(point[0], point[1], point[2]);
        // JOML's sixteen-float constructor is column-major, so local x maps to -normal, local y to
        // px and local z to -pz.
        pose.method_34425(new Matrix4f(
                -normal[0], -normal[1], -normal[2], 0,
                px[0], px[1], px[2], 0,
                -pz[0], -pz[1], -pz[2], 0,
                0, 0, 0, 1));
        var scale = 2.25f;
        pose.method_22905(scale, scale, scale);
        pose.method_22905(-1f, -1f, 1f);
        pose.method_46416(0, -1.501f, 0);

        var light = class_765.method_23687(12, 15);
        // The lambda builds a fresh stack from the entry on each call, since the model's draw call
        // takes a stack.
        stage.collector.method_73483(pose, class_12249.method_76000(skin),
                (entry, buffer) -> model.method_62100(stack(entry), buffer, light, class_4608.field_21444, -1));
        // The tool and its lights appear only while play[2] exceeds .5.
        if (play[2] > .5f) {
            pose.method_22903();
            model.method_72859(state, class_1306.field_6183, pose);
            // Tool held upright in the hand.
            pose.method_22907(class_7833.field_40714.rotationDegrees(-90));
            pose.method_22907(class_7833.field_40716.rotationDegrees(180));
            pose.method_46416(0.0625f, .125f, -.625f);
            stage.held(23, stage.tool, pose, true);
            // The origin of the pose after the hand and tool transforms, in the same coordinates
            // as the pose; the lights below sit there.
            var mouth = pose.method_23760().method_23761().transformPosition(new Vector3f());
            if (play[1] > .01f) {
                stage.light(mouth.x, mouth.y, mouth.z, 2.6f * play[1], alpha(PALE, .8f * play[1]));
                stage.light(mouth.x, mouth.y, mouth.z, 5f * play[1], alpha(VIOLET, .4f * play[1]));
            }
            pose.method_22909();
        }
        pose.method_22909();

        // A fixed light 2.64 above the feet in the folded world, growing stronger as wake rises.
        var card = mirrored(stage, 0, height + 2.64f, 0, angle);
        stage.light(card[0], card[1], card[2], 7.6800003f, alpha(VIOLET, .22f + .2f * wake));
    }

    private static float[] world(ArsenalStage stage, float[] axis) {
        return new float[]{(float) (stage.rightX * axis[0] + stage.aheadX * axis[2]), axis[1],
                (float) (stage.rightZ * axis[0] + stage.aheadZ * axis[2])};
    }

    /**
     * Copies both matrices of the entry into the top of a new stack.
     */
    private static class_4587 stack(class_4587.class_4665 entry) {
        var result = new class_4587();
        result.method_23760().method_23761().set(entry.method_23761());
        result.method_23760().method_23762().set(entry.method_23762());
        return result;
    }

    private void floaters(ArsenalStage stage, float time) {
        for (var i = 0; i < WorldFold.FLOATERS.length; i++) {
            var state = WorldFold.floater(i, time);
            // state[2] scales both the size and the light; below .01 the floater is skipped, and
            // state[0] lifts it above the ground plus .5.
            if (state[2] <= .01f) continue;
            var at = WorldFold.FLOATERS[i];
            var up = ground(stage, at[0], at[1]);
            var point = at(stage, at[0], up + .5f + state[0], at[1]);
            var size = .9f * state[2];
            stage.meshBlock(floaters[i], point[0], point[1], point[2], size,
                    state[1], state[1] * .7f, state[1] * .4f,
                    0x7CBD6B, 1, class_765.method_23687(8, 15));
            stage.light(point[0], point[1], point[2], 1.6f * size, alpha(VIOLET, .25f * state[2]));
        }
    }

    private void falling(ArsenalStage stage, float time) {
        // Drawn only from 22.5 up to, but not including, 23.9, the same window as the trail in
        // events.
        if (time < 22.5f || time >= 23.9f) return;
        var at = WorldFold.falling(time);
        var point = at(stage, at[0], at[1], at[2]);
        stage.item(24, stage.tool, point[0], point[1], point[2],
                .8f, time * 220f, 20f, 0, class_4608.field_21444);
        stage.light(point[0], point[1], point[2], 2.2f, alpha(PALE, .7f));
        // Fading line from where the tool was let go.
        var from = at(stage, 0.6f, 20.8f, 1.2f);
        // The line fades from .3 alpha at 22.5 to nothing at 23.9 as Ease.seg runs across that
        // window.
        stage.beam(from, point, .4f, alpha(VIOLET, .3f * (1 - Ease.seg(time, 22.5f, 23.9f))));
    }
}
