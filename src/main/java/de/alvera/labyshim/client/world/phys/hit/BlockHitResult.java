/*
 * Block-hit wrapper that only HitResult.of builds, since its constructor is package-private.
 */
package de.alvera.labyshim.client.world.phys.hit;

import de.alvera.labyshim.util.math.vector.FloatVector3;

import net.minecraft.class_2338;
import net.minecraft.class_3965;

/**
 * Block hit-specific {@link HitResult} data.
 */
public final class BlockHitResult extends HitResult {

    BlockHitResult(final class_3965 vanilla) {
        super(vanilla);
    }

    public FloatVector3 getBlockPosition() {
        final class_2338 pos = ((class_3965) this.vanilla).method_17777();
        // Each call reads the three integer coordinates afresh and widens them into a new float
        // vector.
        return new FloatVector3(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }
}
