/*
 * Carries one marker's per-frame state from the submitter's createSnapshot into its draw step:
 * kind selects the shape, the stored colour already includes the pulsed alpha, and no extras are
 * attached.
 */
package de.alvera.preiswaechter.render;

import de.alvera.labyshim.client.world.object.snapshot.AbstractWorldObjectSnapshot;
import de.alvera.labyshim.laby3d.renderer.snapshot.Extras;

/** Frame snapshot of a {@link HighlightMarker}: its kind, current colour and draw mode. */
public final class HighlightSnapshot extends AbstractWorldObjectSnapshot {

    private final HighlightMarker.Kind kind;
    /**
     * The top byte is the pulsed alpha, which dim passes divide via Frames.withAlpha.
     */
    private final int argb;
    private final boolean seeThrough;

    public HighlightSnapshot(final double x, final double y, final double z, final int age,
                             final HighlightMarker.Kind kind, final int argb, final boolean seeThrough) {
        super(x, y, z, age, Extras.empty());
        this.kind = kind;
        this.argb = argb;
        // HighlightSubmitter.createSnapshot passes false, so its see-through passes are skipped.
        this.seeThrough = seeThrough;
    }

    public HighlightMarker.Kind kind() {
        return this.kind;
    }

    public int argb() {
        return this.argb;
    }

    public boolean seeThrough() {
        return this.seeThrough;
    }
}
