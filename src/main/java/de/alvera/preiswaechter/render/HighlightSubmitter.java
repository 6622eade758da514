package de.alvera.preiswaechter.render;

import de.alvera.labyshim.client.render.matrix.Stack;
import de.alvera.labyshim.client.render.state.world.CameraSnapshot;
import de.alvera.labyshim.client.world.object.submit.WorldObjectSubmitter;
import de.alvera.labyshim.laby3d.render.queue.SubmissionCollector;
import de.alvera.labyshim.laby3d.render.queue.submissions.IconSubmission;
import de.alvera.preiswaechter.Perf;
import de.alvera.preiswaechter.PreiswaechterConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Draws each {@link HighlightMarker}'s pulse box around its followed entity (villagers) or
 * around its fixed block (sign box, box with light beam).
 *
 * <p>The pulse lives in the alpha channel of the snapshot colour.
 */
public final class HighlightSubmitter extends WorldObjectSubmitter<HighlightMarker, HighlightSnapshot> {

    /** Villager box footprint (blocks). */
    private static final float VILLAGER_WIDTH = 0.85f;
    /** Villager box height. */
    private static final float VILLAGER_HEIGHT = 2.1f;
    /** Sign box size — a hair above one block so the strands sit just outside its faces. */
    private static final float SIGN_SIZE = 1.04f;
    /** Beam column width in blocks. */
    private static final float BEAM_WIDTH = 0.36f;
    private final PreiswaechterConfig config;

    public HighlightSubmitter(final PreiswaechterConfig config) {
        this.config = config;
    }

    @NotNull
    @Override
    public HighlightSnapshot createSnapshot(@NotNull final HighlightMarker object, final double x, final double y, final double z,
                                            final int age, @NotNull final CameraSnapshot camera) {
        // alpha pulses between 176 and 255 with a two-second period
        final double cyc = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 1000.0 * Math.PI);
        final int alpha = (int) (176 + 79 * cyc);
        // OR-ing only works because color() is 0xRRGGBB. Any bits in its top byte would mix into
        // the pulse alpha. seeThrough is always false here, so the see-through passes are never
        // drawn.
        return new HighlightSnapshot(x, y, z, age, object.kind(), (alpha << 24) | object.color(), false);
    }

    @Override
    public void submit(@NotNull final Stack stack, @NotNull final SubmissionCollector collector, @NotNull final HighlightSnapshot marker) {
        long t = Perf.start();
        try {
            this.draw(stack, collector, marker);
        } finally {
            // The time is recorded in the finally block, so it is counted even when drawing
            // throws.
            Perf.end(Perf.Task.MARKERS, t);
        }
    }

    private void draw(final Stack stack, final SubmissionCollector collector, final HighlightSnapshot marker) {
        // The push is paired with the pop at the end of the method, which undoes whichever
        // translate the chosen case applied.
        stack.push();
        switch (marker.kind()) {
            case VILLAGER -> {
                final float bx = (float) marker.x();
                // 1.05 is half of VILLAGER_HEIGHT, so the 2.1-tall box spans from the feet to 2.1
                // above them.
                final float by = (float) marker.y() + 1.05f; // lift from the feet to the box centre
                final float bz = (float) marker.z();
                stack.translate(bx, by, bz); // face-local origin = box centre
                // The unshifted world centre is passed along as well. Frames uses it to turn each
                // strip towards the viewer.
                Frames.glowingBox(stack, collector, bx, by, bz, VILLAGER_WIDTH, VILLAGER_HEIGHT, VILLAGER_WIDTH,
                        marker.argb(), marker.seeThrough());
            }
            case SIGN -> {
                // Face-local origin = the block centre.
                final float cx = (float) marker.x();
                final float cy = (float) marker.y();
                final float cz = (float) marker.z();
                stack.translate(cx, cy, cz);
                Frames.glowingBox(stack, collector, cx, cy, cz, SIGN_SIZE, SIGN_SIZE, SIGN_SIZE,
                        marker.argb(), marker.seeThrough());
            }
            case BEAM -> {
                // The same box as the SIGN marker, with a light beam rising straight up (along y) from it.
                final float cx = (float) marker.x();
                final float cy = (float) marker.y();
                final float cz = (float) marker.z();
                stack.translate(cx, cy, cz); // face-local origin = the block centre
                Frames.glowingBox(stack, collector, cx, cy, cz, SIGN_SIZE, SIGN_SIZE, SIGN_SIZE,
                        marker.argb(), marker.seeThrough());
                // 40 / 2 + 0.5 = 20.5: the column's centre sits 20 above the block top, so the
                // beam spans from the top face up to 40.5 above the block centre.
                stack.translate(0f, HighlightMarker.BEAM_HEIGHT / 2f + 0.5f, 0f); // base at the block's top face, then up to the beam's centre
                final int argb = marker.argb();
                if (marker.seeThrough()) // dim pass that shows through walls
                    Frames.column(stack, collector, IconSubmission.DisplayMode.SEE_THROUGH,
                            BEAM_WIDTH, HighlightMarker.BEAM_HEIGHT, Frames.withAlpha(argb, (argb >>> 24) / 3));
                // The beam is drawn at half the pulsed alpha, so it stays fainter than the box.
                Frames.column(stack, collector, IconSubmission.DisplayMode.NORMAL,
                        BEAM_WIDTH, HighlightMarker.BEAM_HEIGHT, Frames.withAlpha(argb, (argb >>> 24) / 2));
            }
        }
        stack.pop();
    }

}
