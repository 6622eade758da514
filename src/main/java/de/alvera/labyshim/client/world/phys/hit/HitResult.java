/*
 * Wraps a vanilla hit result: the factory picks the subclass, and type() maps the vanilla kind
 * onto its own three-value enum.
 */
package de.alvera.labyshim.client.world.phys.hit;

import net.minecraft.class_239;
import net.minecraft.class_3965;

/**
 * Wrapper around a vanilla ray hit result.
 */
public class HitResult {

    protected final class_239 vanilla;

    protected HitResult(final class_239 vanilla) {
        this.vanilla = vanilla;
    }

    public static HitResult of(final class_239 vanilla) {
        // Only block hits get BlockHitResult, so callers may downcast it to read the position.
        if (vanilla instanceof class_3965 blockHit) {
            return new BlockHitResult(blockHit);
        }
        return new HitResult(vanilla);
    }

    public HitType type() {
        return switch (this.vanilla.method_17783()) {
            case field_1333 -> HitType.MISS;
            case field_1332 -> HitType.BLOCK;
            case field_1331 -> HitType.ENTITY;
        };
    }

    public enum HitType {
        MISS,
        BLOCK,
        ENTITY
    }
}
