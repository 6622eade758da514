package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Garment;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.cosmetics.SkirtShape;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10055;
import net.minecraft.class_10192;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_922;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the {@linkplain Garment authored} form of a cosmetic.
 *
 * <p>Each part rides the matrix of its {@linkplain Garment.Anchor anchor} body part; swinging
 * parts turn about their pivot on top of that. The skirt is built every frame around the legs
 * and eased towards its new shape between frames.
 *
 * <p>Worn armour hides the parts it would overlap.
 */
final class GarmentRenderer {
    /** A skirt's eased columns and when they were last updated. */
    private static final class Swaying {
        float[] shown;
        long at;
    }
    /** One {@link Swaying} per skirt key, kept between frames. */
    private static final Map<Integer, Swaying> SKIRTS = new HashMap<>();
    /** Whether a model is the slim one, measured once per model. Weak, so models can be dropped. */
    private static final Map<class_591, Boolean> SLIM = new WeakHashMap<>();

    /** Each garment's skirt shape, built once. */
    private static final Map<Garment, SkirtShape> SHAPES = new WeakHashMap<>();

    private static final Garment.Anchor[] ANCHORS = Garment.Anchor.values();

    /** Points on the legs' surface, in model pixels, built once. */
    private static final float[] LEG = legPoints();

    private GarmentRenderer() { }

    /** Whether the model has slim arms. */
    static boolean slim(class_591 model) {
        synchronized (SLIM) {

        Boolean slim = SLIM.get(model);
        if (slim == null) {
            // Width of the right arm's first cube: slim arms are three pixels wide.
            float[] width = {4};
            model.field_3401.method_35745(
                new class_4587(), (pose, path, part, cube) -> {
                    // Only the arm's own first cube is measured, not those of child parts.
                    if (path.isEmpty() && part == 0) {
                        width[0] = cube.field_3648 - cube.field_3645;
                    }
                }
            );
            // Half a pixel's margin either side of the three- and four-pixel widths.
            slim = width[0] < 3.5f;
            SLIM.put(model, slim);
        }

        return slim;

        }
    }

    /** Whether the item is worn as armour with a model in the given slot. */
    static boolean armour(class_1799 piece, class_1304 slot) {
        class_10192 equippable = piece.method_58694(class_9334.field_54196);

        // Armour hides garment parts only when it is equipped in the same slot, has a model to
        // draw, and the second component checked is absent.
        return equippable != null
            && equippable.comp_3174() == slot
            && equippable.comp_3176().isPresent()
            && !piece.method_57826(class_9334.field_54197);
    }

    /** The model part an anchor rides. */
    private static class_630 part(class_591 model, Garment.Anchor anchor) {
        return switch (anchor) {
            case BODY -> model.field_3391;
            case RIGHT_ARM -> model.field_3401;
            case LEFT_ARM -> model.field_27433;
            case RIGHT_LEG -> model.field_3392;
            case LEFT_LEG -> model.field_3397;
        };
    }

    /** Each anchor's pose matrix this frame, root first and then the part itself. Null where the
     *  part isn't drawn. */
    static Matrix4f[] anchors(class_591 model) {
        var anchors = new Matrix4f[ANCHORS.length];

        for (var anchor : ANCHORS) {
            var part = part(model, anchor);
            // Parts that are hidden, or flagged by the second field, get no matrix, and every use
            // below treats a null matrix as "not drawn".
            if (!part.field_3665 || part.field_38456) {
                continue;
            }

            var pose = new class_4587();
            // The root transform goes first so each matrix places its part within the whole model.
            model.method_63512().method_22703(pose);
            part.method_22703(pose);
            anchors[anchor.ordinal()] = new Matrix4f(pose.method_23760().method_23761());
        }

        return anchors;
    }

    /** Submits one garment for one wearer, riding the posed model.
     *
     * @param noOverlay draws without the entity overlay, and keeps its own skirt state apart
     *                  from the wearer's usual one
     */
    static void submit(
        class_4587 matrices, class_11659 queue, int light, class_10055 state, class_591 model,
        Garment garment, Outfit.Piece piece, boolean noOverlay
    ) {
        boolean slim = slim(model);
        boolean chest = armour(state.field_53418, class_1304.field_6174);
        boolean legs = armour(state.field_53419, class_1304.field_6172);
        boolean feet = armour(state.field_53420, class_1304.field_6166);
        var anchors = anchors(model);
        if (anchors[Garment.Anchor.BODY.ordinal()] == null) {
            // A garment anchored to a body part we don't draw is anchored to nothing.
            return;
        }

        float time = Cosmetics.motion();
        // Each swinging part's angles, computed once per frame.
        float[][] swung = new float[garment.parts().size()][];
        for (int i = 0; i < swung.length; i++) {
            var part = garment.parts().get(i);
            if (part.swing() != null) {
                var leg = part.swing().leg();
                float legSwing = leg == null ? 0f : part(model, leg).field_3654;
                swung[i] = Garment.swing(
                    part.swing(), state.field_53450, state.field_53451, state.field_53328,
                    model.field_3391.field_3654, time, legSwing
                );
            }
        }

        float[] columns = garment.skirt() == null ? null : new float[shape(garment).columns()];
        // Worn without the overlay, the key is the bitwise complement of the wearer's usual one,
        // so the two eased states never share an entry and one never drags the other.
        float[] skirt = garment.skirt() == null
            ? null
            : skirt(
                state, model, garment, anchors,
                noOverlay ? ~state.field_53528 : state.field_53528,
                columns
            );

        // Keep skirt-bound panels from swinging back inside the skirt's current flare.
        if (columns != null) {
            var shape = shape(garment);
            for (int i = 0; i < swung.length; i++) {
                var swing = garment.parts().get(i).swing();
                if (swung[i] != null && swing.skirt()) {
                    // The panel is held to the skirt column nearest its pivot in the horizontal
                    // plane.
                    int column = shape.nearest(swing.pivot()[0], swing.pivot()[2]);

                    // The floor is that column's flare beyond its resting value, never below zero,
                    // so a skirt at rest leaves the panel free.
                    float[] floor = shape.outWith(
                        column,
                        Math.max(0, columns[column] - garment.skirt().rest(lying(state)))
                    );

                    // The direction perpendicular to the column's outward vector, as (z, -x); only
                    // axes where it is clearly non-zero, beyond 0.3 either way, are clamped, so
                    // panels almost edge-on to the column keep their own swing on that axis.
                    float[] inward = {shape.outZ(column), -shape.outX(column)};
                    for (int axis = 0; axis < 2; axis++) {
                        // The sign decides whether the floor is an upper or a lower bound on that
                        // swing angle.
                        if (inward[axis] < -0.3f) {
                            swung[i][axis] = Math.min(swung[i][axis], floor[axis]);
                        } else if (inward[axis] > 0.3f) {
                            swung[i][axis] = Math.max(swung[i][axis], floor[axis]);
                        }
                    }
                }
            }
        }

        class_2960 texture = OwnColours.texture(piece.cosmetic(), piece.variant(), false);
        int overlay = noOverlay ? class_4608.field_21444 : class_922.method_23622(state, 0f);

        // The part loop and the skirt share one submission, so both are drawn with one texture and
        // render type.
        queue.method_73483(
            matrices, class_12249.method_75990(texture),
            (pose, consumer) -> {
                // Time spent building this garment's vertices is added to the layer's running
                // total.
                long rust = System.nanoTime();
                for (int i = 0; i < garment.parts().size(); i++) {
                    var part = garment.parts().get(i);
                    var anchor = anchors[part.anchor().ordinal()];

                    if (anchor != null && Garment.shown(part, slim, chest, legs, feet)) {
                        var quad = pose.method_56822();

                        // Each part starts from its anchor's full pose, so part quads are in that
                        // body part's space.
                        quad.method_67797(anchor);

                        if (swung[i] != null) {
                            // Turn about the part's own pivot.
                            var pivot = part.swing().pivot();
                            // Pivots are in model pixels and poses in blocks, hence the division
                            // by 16 on the way there and back.
                            quad.method_67796(pivot[0] / 16, pivot[1] / 16, pivot[2] / 16);
                            // The first angle turns about x and the second about z; the y turn is
                            // always zero.
                            quad.method_67798(
                                new Quaternionf().rotationZYX(
                                    swung[i][1],
                                    0, swung[i][0]
                                )
                            );
                            quad.method_67796(-pivot[0] / 16, -pivot[1] / 16, -pivot[2] / 16);
                        }

                        // Glowing parts are drawn at full brightness.
                        faces(
                            quad, consumer, part, part.glows() ? 15728880 : light,
                            overlay
                        );
                    }
                }

                if (skirt != null) {
                    var quad = pose.method_56822();
                    // The skirt's vertices are built in body space, so it always rides the body's
                    // matrix.
                    quad.method_67797(anchors[Garment.Anchor.BODY.ordinal()]);
                    skirtFaces(quad, consumer, garment.skirt(), shape(garment), skirt, light, overlay);
                }
                CosmeticLayer.spentNanos += System.nanoTime() - rust;
            }
        );
    }

    /** Draws the wearer's own garment on a first-person arm.
     *
     * @param arm the arm part being drawn
     */
    static void firstPerson(
        class_591 model, class_630 arm, class_4587 matrices, class_11659 queue,
        int light
    ) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn without a local player, or when the second check on the player holds.
        if (client.field_1724 == null || client.field_1724.method_5767()) {
            return;
        }

        var worn =
            Cosmetics.outfit(client.field_1724.method_5667(), true).on(Cosmetic.Slot.OUTFIT);
        // A worn cosmetic that isn't available is treated as not worn.
        var piece = worn == null || !worn.cosmetic().available() ? null : worn;
        if (piece == null) {
            return;
        }

        var garment = CosmeticModels.garment(piece.cosmetic());
        if (garment == null) {
            return;
        }

        // Only the model's own right and left arm parts are recognised; any other part draws
        // nothing.
        var anchor = arm == model.field_3401
            ? Garment.Anchor.RIGHT_ARM
            : arm == model.field_27433 ? Garment.Anchor.LEFT_ARM : null;
        if (anchor == null) {
            return;
        }

        boolean slim = slim(model);
        var chest = armour(client.field_1724.method_6118(class_1304.field_6174), class_1304.field_6174);

        // Pushed before the arm's transform and popped after submitting, so the caller's stack
        // comes back unchanged.
        matrices.method_22903();
        arm.method_22703(matrices);

        queue.method_73483(
            matrices, class_12249.method_75990(OwnColours.texture(piece.cosmetic(), piece.variant(), false)),
            (pose, consumer) -> {
                for (var part : garment.parts()) {
                    if (
                        part.anchor() == anchor && part.firstPerson()
                            && Garment.shown(part, slim, chest, false, false)
                    ) {
                        // First-person drawing never takes the entity overlay.
                        faces(pose, consumer, part, light, class_4608.field_21444);
                    }
                }
            }
        );

        matrices.method_22909();
    }

    /** Emits a part's quads, one normal per face. */
    private static void faces(
        class_4587.class_4665 pose, class_4588 consumer, Garment.Part part, int light, int overlay
    ) {
        float[] quads = part.quads();
        float[] normals = part.normals();
        int faces = part.faces();

        // Each face takes 20 floats in quads, four corners of x, y, z, u, v, and three in normals.
        for (int face = 0; face < faces; face++) {
            float nx = normals[face * 3];
            float ny = normals[face * 3 + 1];
            float nz = normals[face * 3 + 2];

            for (int corner = 0; corner < 4; corner++) {
                // Positions are in model pixels and scaled to blocks; u and v are passed as
                // stored.
                int at = face * 20 + corner * 5;

                consumer
                    .method_56824(pose, quads[at] / 16f, quads[at + 1] / 16f, quads[at + 2] / 16f)
                    .method_39415(0xFFFF_FFFF)
                    .method_22913(quads[at + 3], quads[at + 4])
                    .method_22922(overlay)
                    .method_60803(light)
                    .method_60831(pose, nx, ny, nz);
            }
        }
    }

    /** How far the wearer is lying down, from 0 to 1. */
    static float lying(class_10055 state) {
        // Sleeping counts as fully lying, whatever the other value says.
        return Math.max(state.field_53403, state.field_53411 ? 1 : 0);
    }

    /** A garment's skirt shape, built on first use. */
    private static SkirtShape shape(Garment garment) {
        synchronized (SHAPES) {

        return SHAPES.computeIfAbsent(garment, g -> new SkirtShape(g.skirt()));

        }
    }

    /** The skirt's vertices this frame, in body space.
     *
     * @param key which eased state to use
     * @param columns the eased columns, written for the caller to read
     */
    static float[] skirt(
        class_10055 state, class_591 model, Garment garment, Matrix4f[] anchors, int key,
        float[] columns
    ) {
        var shape = shape(garment);
        var skirt = garment.skirt();

        // Undo the body's own rotation, partly, so the skirt hangs towards the vertical.
        var body = model.field_3391;
        var wearer = new Quaternionf()
            .rotationZYX(
                body.field_3674,
                body.field_3675,
                body.field_3654
            )
            .invert();
        var follow = new Quaternionf()
            .slerp(
                wearer,
                skirt.follow()
            );
        // The angle of a unit quaternion is 2·acos(|w|); clamping |w| to 1 keeps acos defined when
        // rounding pushes it just past one, and abs picks the shorter of the two equal rotations.
        float turn = 2 * (float) Math.acos(Math.min(1, Math.abs(follow.w)));
        // Caps the levelling turn at 0.7 radians: a 1.4 radian turn is slerped by 0.5, leaving
        // exactly 0.7.
        if (turn > 0.7f) {
            follow = new Quaternionf().slerp(follow, 0.7f / turn);
        }
        var cloth = new Matrix3f().set(follow);
        float[] leveling =
            {cloth.m00, cloth.m10, cloth.m20, cloth.m01, cloth.m11, cloth.m21, cloth.m02, cloth.m12, cloth.m22};

        // Leg points, moved into body space.
        var inverse = new Matrix4f(anchors[Garment.Anchor.BODY.ordinal()]).invert();
        // Room for both legs' points; a leg that isn't drawn leaves its half unused, and only the
        // filled part is passed on.
        float[] hull = new float[LEG.length * 2];
        int fill = 0;
        var local = new Vector3f();
        for (var leg : new Garment.Anchor[] {Garment.Anchor.RIGHT_LEG, Garment.Anchor.LEFT_LEG}) {
            var matrix = anchors[leg.ordinal()];
            if (matrix == null) {
                continue;
            }

            // Takes leg-space points to body space: leg pose first, then the inverse body pose.
            var toBody = new Matrix4f(inverse).mul(matrix);
            for (int i = 0; i < LEG.length; i += 3) {
                toBody.transformPosition(
                    LEG[i] / 16, LEG[i + 1] / 16, LEG[i + 2] / 16,
                    local
                );
                // Back from blocks to model pixels, the unit the skirt shape works in.
                hull[fill++] = local.x * 16;
                hull[fill++] = local.y * 16;
                hull[fill++] = local.z * 16;
            }
        }

        var wanted = new float[shape.columns()];
        shape.solve(leveling, Arrays.copyOf(hull, fill), wanted, lying(state));

        long now = System.nanoTime();
        float[] shown;
        synchronized (SKIRTS) {
            var scene = SKIRTS.get(key);
            if (scene == null) {
                // Drop states not updated for five seconds once there are many.
                if (SKIRTS.size() > 64) {
                    // Only evicts when a new key arrives and more than 64 are held, so a steady
                    // set of wearers never pays for the scan.
                    SKIRTS.values().removeIf(old -> now - old.at > 5_000_000_000L);
                }
                scene = new Swaying();
                scene.shown = new float[shape.columns()];
                // NaN in the first column marks a state with no eased shape yet; ease is handed it
                // untouched, so no blend starts from the zeros here.
                scene.shown[0] = Float.NaN;
                scene.at = now;
                SKIRTS.put(key, scene);
            }
            // The column count can differ from the stored one when the same key is reused for a
            // garment with another shape, so the old columns are dropped rather than eased into
            // the new ones.
            if (scene.shown.length != wanted.length) {
                scene.shown = new float[wanted.length];
                scene.shown[0] = Float.NaN;
            }

            // Seconds since this state last eased; the first frame after creation gives zero.
            float dt = (now - scene.at) / 1e9f;
            scene.at = now;
            SkirtShape.ease(scene.shown, wanted, dt, skirt.back());
            // Copied inside the lock so the build below reads a snapshot that another caller
            // easing the same key cannot change.
            shown = scene.shown.clone();
        }

        System.arraycopy(shown, 0, columns, 0, shown.length);

        // Fifteen floats per column: five vertices of x, y, z, indexed as offsets 0, 3, 6, 9 and
        // 12 by the faces.
        float[] band = new float[shape.columns() * 15];
        shape.build(leveling, shown, band);

        return band;
    }

    /** Emits the skirt's outer, inner, rim and under faces for every column that isn't a
     *  {@linkplain Garment.Skirt#gap gap}. */
    private static void skirtFaces(
        class_4587.class_4665 pose, class_4588 consumer, Garment.Skirt skirt, SkirtShape shape,
        float[] vertices, int light, int overlay
    ) {
        int columns = shape.columns();
        for (int i = 0; i < columns; i++) {
            if (skirt.gap(i)) {
                continue;
            }

            int here = i * 15;
            // The last column joins the first, closing the ring.
            int next = ((i + 1) % columns) * 15;

            float v = shape.u(i);
            // The last column's far edge takes v of 1 rather than wrapping to column 0's value.
            float nv = i + 1 == columns ? 1 : shape.u(i + 1);

            quad(
                pose, consumer, light, overlay, vertices, skirt.outer(), here, v, 0, here + 3, v, 1,
                next + 3, nv, 1, next, nv, 0
            );
            quad(
                pose, consumer, light, overlay, vertices, skirt.inner(), here + 6, v, 0, next + 6,
                nv, 0, next + 9, nv, 1, here + 9, v, 1
            );
            quad(
                pose, consumer, light, overlay, vertices, skirt.rim(), here + 3, v, 0, here + 9, v,
                1, next + 9, nv, 1, next + 3, nv, 0
            );
            quad(
                pose, consumer, light, overlay, vertices, skirt.under(), here + 6, v, 0, here + 12,
                v, 1, next + 12, nv, 1, next + 6, nv, 0
            );
        }
    }

    /** A quad between four band vertices, normal from the crossed diagonals. */
    private static void quad(
        class_4587.class_4665 pose, class_4588 consumer, int light, int overlay, float[] vertices,
        float[] material, int a, float au, float av, int b, float bu, float bv, int c, float cu,
        float cv, int d, float du, float dv
    ) {
        // The normal is the cross of the diagonals a→c and b→d, so it follows the corner order and
        // stays defined on bent quads.
        float ux = vertices[c] - vertices[a];
        float uy = vertices[c + 1] - vertices[a + 1];
        float uz = vertices[c + 2] - vertices[a + 2];
        float wx = vertices[d] - vertices[b];
        float wy = vertices[d + 1] - vertices[b + 1];
        float wz = vertices[d + 2] - vertices[b + 2];

        float nx = uy * wz - uz * wy;
        float ny = uz * wx - ux * wz;
        float nz = ux * wy - uy * wx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Skip degenerate quads.
        if (length < 1e-6f) {
            return;
        }
        nx /= length;
        ny /= length;
        nz /= length;

        corner(pose, consumer, light, overlay, vertices, a, material, au, av, nx, ny, nz);
        corner(pose, consumer, light, overlay, vertices, b, material, bu, bv, nx, ny, nz);
        corner(pose, consumer, light, overlay, vertices, c, material, cu, cv, nx, ny, nz);
        corner(pose, consumer, light, overlay, vertices, d, material, du, dv, nx, ny, nz);
    }

    /** One band vertex, its band coordinate placed within the material's texture rectangle. */
    private static void corner(
        class_4587.class_4665 pose, class_4588 consumer, int light, int overlay, float[] vertices,
        int i, float[] uv, float u, float v, float nx, float ny, float nz
    ) {
        consumer
            .method_56824(pose, vertices[i] / 16f, vertices[i + 1] / 16f, vertices[i + 2] / 16f)
            .method_39415(0xFFFF_FFFF)
            .method_22913(
                uv[0] + (uv[2] - uv[0]) * u,
                uv[1] + (uv[3] - uv[1]) * v
            )
            .method_22922(overlay)
            .method_60803(light)
            .method_60831(pose, nx, ny, nz);
    }

    /** The point cloud behind {@link #LEG}: a square ring of twelve points around the leg at
     *  each of seven heights, in model pixels. */
    private static float[] legPoints() {
        // Half-width 2.3 sits just outside a four-pixel leg, so the hull wraps the surface; the
        // ring takes corners and thirds along each side.
        float half = 2.3f;
        float[] heights = {0.4f, 1.4f, 2.6f, 3.8f, 5.0f, 6.2f, 7.5f};
        float[][] ring = {{-half, -half}, {-half * 0.33f, -half}, {half * 0.33f, -half}, {half, -half},
            {half, -half * 0.33f}, {half, half * 0.33f}, {half, half}, {half * 0.33f, half},
            {-half * 0.33f, half}, {-half, half}, {-half, half * 0.33f}, {-half, -half * 0.33f}};

        float[] points = new float[heights.length * ring.length * 3];
        int at = 0;
        for (float y : heights) {
            for (float[] xz : ring) {
                points[at++] = xz[0];
                points[at++] = y;
                points[at++] = xz[1];
            }
        }

        return points;
    }
}
