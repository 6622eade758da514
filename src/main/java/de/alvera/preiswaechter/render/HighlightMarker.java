package de.alvera.preiswaechter.render;

import de.alvera.labyshim.client.entity.Entity;
import de.alvera.labyshim.client.world.object.AbstractWorldObject;
import de.alvera.labyshim.client.world.object.CullVolume;
import de.alvera.labyshim.util.math.position.Position;
import de.alvera.labyshim.util.math.vector.DoubleVector3;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * One pulsing highlight: a Rahmen box around a villager (it follows its entity), a sign
 * block (fixed) or a block marked with a light beam (fixed). Only the colour may change while
 * the marker is showing; {@link #remove()} makes it drop out of the world.
 */
public final class HighlightMarker extends AbstractWorldObject {

    /** What the marker outlines. */
    enum Kind {
        /** One villager outlined by a box that follows it. */
        VILLAGER,
        /** A sign block outlined as a small box. */
        SIGN,
        /** A block outlined as a small box with a light beam rising from it. */
        BEAM
    }

    private final Kind kind;
    private final Entity entity; // villagers only: the marker follows it
    /**
     * The colour is volatile so that a change from setColor is seen by the next snapshot without
     * locking. Its top byte must stay zero, because the submitter ORs the pulse alpha into it.
     */
    private volatile int color;
    /**
     * Once set, this flag is never cleared, so a removed marker cannot be shown again.
     */
    private volatile boolean removed;

    private HighlightMarker(final Kind kind, final Entity entity, final DoubleVector3 pos, final int color) {
        super(pos);
        this.kind = kind;
        this.entity = entity;
        this.color = color;
    }

    public static HighlightMarker villager(final Entity entity, final int color) {
        final Position p = entity.position();
        return new HighlightMarker(Kind.VILLAGER, entity,
                new DoubleVector3(p.getX(), p.getY(), p.getZ()), color);
    }

    /**
     * @param x        block x
     * @param y        block y
     * @param z        block z
     * @param color 0xRRGGBB
     */
    public static HighlightMarker sign(final int x, final int y, final int z, final int color) {
        // The +0.5 offsets move the anchor from the block's corner to its centre, which is where
        // the box is drawn around.
        return new HighlightMarker(Kind.SIGN, null, new DoubleVector3(x + 0.5, y + 0.5, z + 0.5), color);
    }

    /** A block marked by a light beam rather than only the sign-block box. */
    public static HighlightMarker beam(final int x, final int y, final int z, final int color) {
        return new HighlightMarker(Kind.BEAM, null, new DoubleVector3(x + 0.5, y + 0.5, z + 0.5), color);
    }

    Kind kind() {
        return this.kind;
    }

    /** Whether this marker follows {@code entity}. */
    public boolean follows(final Entity entity) {
        return Objects.equals(this.entity, entity);
    }

    /** The current 0xRRGGBB colour. */
    int color() {
        return this.color;
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public void remove() {
        this.removed = true;
    }

    @NotNull
    @Override
    public DoubleVector3 position() {
        // Fixed markers keep their construction position. Villager markers read the entity's
        // position live on each call.
        if (this.entity == null) return super.position();
        final Position p = this.entity.position();
        return new DoubleVector3(p.getX(), p.getY(), p.getZ());
    }

    @NotNull
    @Override
    public DoubleVector3 previousPosition() {
        // Fixed markers never move, so their previous position is the same as their current one.
        if (this.entity == null) return super.position();
        final Position p = this.entity.previousPosition();
        return new DoubleVector3(p.getX(), p.getY(), p.getZ());
    }

    @NotNull
    @Override
    public CullVolume cullVolume() {
        // generous bound around the marker; a beam rises far above its anchor
        final DoubleVector3 pos = this.position();
        // The beam starts 0.5 above the centre and is 40 tall, so 41 covers its top. 2.5 covers a
        // villager box, whose top sits 2.1 above the feet.
        final double top = this.kind == Kind.BEAM ? BEAM_HEIGHT + 1 : 2.5;
        return CullVolume.box(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
                pos.getX() + 1, pos.getY() + top, pos.getZ() + 1);
    }

    @Override
    public boolean shouldRemove() {
        return this.removed;
    }

    /** Height (blocks) of a light beam. */
    static final float BEAM_HEIGHT = 40f;
}
