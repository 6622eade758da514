package de.alvera.preiswaechter.render;

import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.render.matrix.Stack;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.laby3d.render.queue.SubmissionCollector;
import de.alvera.labyshim.laby3d.render.queue.submissions.IconSubmission;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Outline "Rahmen" for the highlighted targets: box edges drawn as thin strips and upright
 * beam columns, all made of flat-white icons.
 */
final class Frames {

    /** Flat white texture shared by every icon. */
    private static final Icon WHITE = Icon.texture(ResourceLocation.create("preiswaechter", "textures/white.png"));

    /** Dashes per edge strip. */
    private static final int DASHES = 4;

    /** The 12 edges of a box as {axis, sideA, sideB}. */
    private static final int[][] EDGES = edges();

    /** Scratch buffers, reused across every strip. */
    private static final Matrix4f MATRIX = new Matrix4f();
    /**
     * Shared by every strip call and overwritten each time, so strips must be drawn one after
     * another, never concurrently.
     */
    private static final Vector3f ALONG = new Vector3f();
    private static final Vector3f FACING = new Vector3f();
    private static final Vector3f ACROSS = new Vector3f();

    private Frames() {}

    /** All 12 edges of a box, each as the axis it runs along and the ±1 sides of the two other axes. */
    private static int[][] edges() {
        // 3 axes times 2 sides times 2 sides gives exactly the 12 box edges, filled in axis-major
        // order.
        final int[][] edges = new int[12][3];
        int index = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int sideA = -1; sideA <= 1; sideA += 2) {
                for (int sideB = -1; sideB <= 1; sideB += 2) {
                    edges[index++] = new int[]{axis, sideA, sideB};
                }
            }
        }
        return edges;
    }

    /** Draws an edge-wireframe box — {@code width} across, {@code height} tall, {@code depth}
     * deep, centred on the stack's current origin — as one strip along each of the 12 edges.
     * {@code originX/Y/Z} is the box centre used to turn each strip towards the viewer.
     */
    static void box(final Stack stack, final SubmissionCollector collector, final IconSubmission.DisplayMode mode,
                    final float originX, final float originY, final float originZ,
                    final float width, final float height, final float depth,
                    final float edgeWidth, final int colour, final boolean dashed) {
        // Half-extents per axis, so each edge runs from -sides[a] to +sides[a] and the box stays
        // centred on the current origin.
        final float[] sides = {width / 2, height / 2, depth / 2}; // half of X/Y/Z
        for (final int[] edge : EDGES) {
            final int a = edge[0];
            // b and c are the two other axes in cyclic order, so each edge's sideA and sideB
            // always land on different axes.
            final int b = (a + 1) % 3;
            final int c = (a + 2) % 3;
            // Example: edge {0, -1, +1} on a 2 x 1 x 1 box starts at (-1, -0.5, +0.5) and runs 2
            // blocks along x.
            final float[] base = new float[3]; // the edge's start: low end of its axis, corner of the other two
            base[a] = -sides[a];
            base[b] = edge[1] * sides[b];
            base[c] = edge[2] * sides[c];
            strip(stack, collector, mode, originX, originY, originZ, base, a, sides[a] * 2f, edgeWidth, colour, dashed);
        }
    }

    /** A {@link #box glowing box} with its halo pass enabled. */
    static void glowingBox(final Stack stack, final SubmissionCollector collector,
                           final float originX, final float originY, final float originZ,
                           final float width, final float height, final float depth,
                           final int colour, final boolean seeThrough) {
        glowingBox(stack, collector, originX, originY, originZ, width, height, depth, colour, seeThrough, true);
    }

    /**
     * A {@link #box frame} drawn in up to three passes: an optional dim see-through pass, an
     * optional wider, fainter halo, then the regular stroke.
     */
    static void glowingBox(final Stack stack, final SubmissionCollector collector,
                           final float originX, final float originY, final float originZ,
                           final float width, final float height, final float depth,
                           final int colour, final boolean seeThrough, final boolean halo) {
        // The halo box is this much larger on every axis, which is 0.04 beyond each face.
        final float haloGrow = 0.08f;
        if (seeThrough) {
            // The see-through pass is drawn first, at a third of the colour's alpha.
            box(stack, collector, IconSubmission.DisplayMode.SEE_THROUGH,
                    originX, originY, originZ, width, height, depth, 0.055f,
                    withAlpha(colour, (colour >>> 24) / 3), false);
        }
        // The halo uses a thicker stroke at a quarter of the alpha, so it shows only as a faint
        // fringe around the main stroke.
        if (halo) {
            box(stack, collector, IconSubmission.DisplayMode.NORMAL,
                    originX, originY, originZ, width + haloGrow, height + haloGrow, depth + haloGrow, 0.13f,
                    withAlpha(colour, (colour >>> 24) / 4), false);
        }
        // The full-alpha stroke goes last, on top of both earlier passes.
        box(stack, collector, IconSubmission.DisplayMode.NORMAL,
                originX, originY, originZ, width, height, depth, 0.055f, colour, false);
    }

    /** Draws an upright beam column — {@code width} across, {@code height} tall, centred on the
     * stack's current origin — as the four side faces of a square shaft, each face drawn from
     * both sides. */
    static void column(final Stack stack, final SubmissionCollector collector,
                       final IconSubmission.DisplayMode mode,
                       final float width, final float height, final int colour) {
        final float half = width / 2f;
        for (int face = 0; face < 4; face++) {
            stack.push();
            // Each face is turned a quarter turn about y and pushed out by half the width, which
            // closes the four faces into a square shaft.
            stack.rotate(face * 90f, 0f, 1f, 0f);
            stack.translate(0f, 0f, half);
            for (int side = 0; side < 2; side++) {
                if (side == 1) {
                    // This scale stays in effect until the pop below, so it must come after the
                    // first side's submit and never before it.
                    stack.scale(1f, 1f, -1f); // mirror so the back side is drawn too
                }
                // The icon is centred on the face: x runs from -half to +half, and y runs from
                // -height/2 to +height/2.
                collector.submitIcon(stack, WHITE, mode, -half, -height / 2f, width, height, colour);
            }
            // The pop undoes the rotate, translate and mirror, so the next face starts again from
            // the column centre.
            stack.pop();
        }
    }

    /** One thin strip of icons from {@code start} along {@code axis}, turned about that axis so
     * it faces the viewer, {@code edgeWidth} thick. Drawn in dashes or solid. */
    private static void strip(final Stack stack, final SubmissionCollector collector,
                              final IconSubmission.DisplayMode mode,
                              final float originX, final float originY, final float originZ,
                              final float[] start, final int axis, final float length,
                              final float edgeWidth, final int colour, final boolean dashed) {
        // Unit vector along the edge axis.
        ALONG.set(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
        // Direction from the edge midpoint towards the viewer.
        FACING.set(-(originX + start[0] + ALONG.x * length / 2),
                -(originY + start[1] + ALONG.y * length / 2),
                -(originZ + start[2] + ALONG.z * length / 2));
        FACING.sub(ALONG.x * FACING.dot(ALONG), ALONG.y * FACING.dot(ALONG), ALONG.z * FACING.dot(ALONG)); // keep only the part perpendicular to the edge
        // The strip is skipped when the view direction runs almost exactly along the edge, because
        // no perpendicular direction can be normalised.
        if (FACING.lengthSquared() < 1.0e-6f) return; // viewing along the edge: no facing direction
        FACING.normalize();
        // ACROSS is perpendicular to both the edge and the view direction, and becomes the strip's
        // width direction.
        ALONG.cross(FACING, ACROSS);
        // JOML takes these values column by column: local x runs along the edge, local y across
        // it, and local z away from the viewer. The icon's xy plane therefore faces the viewer,
        // with its origin at the edge start.
        MATRIX.set(ALONG.x, ALONG.y, ALONG.z, 0,
                ACROSS.x, ACROSS.y, ACROSS.z, 0,
                -FACING.x, -FACING.y, -FACING.z, 0,
                start[0], start[1], start[2], 1);
        stack.push();
        stack.mul(MATRIX);
        final float half = edgeWidth / 2f;
        if (!dashed) {
            // A solid strip reaches half the width past each end, so neighbouring edges overlap
            // and the corners come out closed.
            collector.submitIcon(stack, WHITE, mode, -half, -half, length + edgeWidth, edgeWidth, colour);
        } else {
            // DASHES dashes with equally long gaps between them, spanning the edge.
            final float slot = length / (2 * DASHES - 1);
            for (int i = 0; i < DASHES; i++) {
                collector.submitIcon(stack, WHITE, mode, i * 2 * slot, -half, slot, edgeWidth, colour);
            }
        }
        stack.pop();
    }

    /** Combines {@code alpha} (clamped to 0..255) with the RGB part of {@code colour} into one ARGB int. */
    static int withAlpha(final int colour, final int alpha) {
        // The alpha is clamped before the shift, so out-of-range values never spill into the sign
        // bit or the RGB bits.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (colour & 0x00FFFFFF);
    }

}
