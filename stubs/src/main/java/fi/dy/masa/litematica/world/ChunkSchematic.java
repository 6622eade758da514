// Stand-in for Litematica's fi.dy.masa.litematica.world.ChunkSchematic: plain, called members only.
package fi.dy.masa.litematica.world;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2680;

/** A chunk of the schematic world: its blocks are those the placements put there, the last placement winning. */
public class ChunkSchematic {
    private final int chunkX;
    private final int chunkZ;
    private final ChunkSchematicState state;

    public ChunkSchematic(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.state = ChunkSchematicState.LOADED;
    }

    public ChunkSchematicState getState() {
        return this.state;
    }

    /** The planned block at a world position inside this chunk; air where no placement puts one. */
    public class_2680 getBlockState(int x, int y, int z) {
        if (x >> 4 == this.chunkX && z >> 4 == this.chunkZ) {
            // Blocks are worked out from the placements on every read here, whereas Litematica's
            // chunk stores the blocks it is given.
            List<SchematicPlacement> placements = DataManager.getSchematicPlacementManager().getAllSchematicsPlacements();
            for (int i = placements.size() - 1; i >= 0; i--) {
                class_2680 placed = placements.get(i).getPlacedState(x, y, z);
                if (placed != null) {
                    return placed;
                }
            }
        }
        return class_2246.field_10124.method_9564();
    }
}
