package de.alvera.labyshim.client.blockentity;

import de.alvera.labyshim.client.world.block.BlockPosition;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2625;

/** Beschreiber für Blockentitäten. */
public class BlockEntity {
    protected final class_2586 vanilla;

    /**
     * Only reachable through of(), so signs always get the SignBlockEntity subtype.
     */
    protected BlockEntity(class_2586 blockEntity) {
        this.vanilla = blockEntity;
    }

    public static BlockEntity of(class_2586 blockEntity) {
        // Signs are checked first so that callers can test for SignBlockEntity and read text.
        if (blockEntity instanceof class_2625 sign) return new SignBlockEntity(sign);
        return new BlockEntity(blockEntity);
    }

    public class_2586 vanilla() {
        return this.vanilla;
    }

    /** Die Lage des Blocks, zu dem diese Blockentität gehört. */
    public BlockPosition position() {
        class_2338 pos = this.vanilla.method_11016();
        // A new, separate position is built from the three coordinates; later changes to the game
        // position do not carry over.
        return new BlockPosition(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** Ob diese Blockentität aus der Welt entfernt wurde. */
    public boolean isRemoved() {
        return this.vanilla.method_11015();
    }
}
