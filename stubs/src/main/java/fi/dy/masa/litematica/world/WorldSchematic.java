// Stand-in for Litematica's fi.dy.masa.litematica.world.WorldSchematic: plain, called members only.
package fi.dy.masa.litematica.world;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/** The world of the planned blocks, beside the client world whose loaded chunks it follows. */
public class WorldSchematic extends class_1937 {
    private final class_638 clientWorld;
    private final ChunkManagerSchematic chunkSource;

    public WorldSchematic(class_638 clientWorld) {
        this.clientWorld = clientWorld;
        this.chunkSource = new ChunkManagerSchematic(clientWorld);
    }

    /** The client world this schematic world belongs to. */
    public class_638 getClientWorld() {
        return this.clientWorld;
    }

    public ChunkManagerSchematic getChunkSource() {
        return this.chunkSource;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int x = pos.method_10263();
        int z = pos.method_10260();
        ChunkSchematic chunk = this.chunkSource.getChunkIfLoaded(x >> 4, z >> 4);
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.getBlockState(x, pos.method_10264(), z);
    }

    @Override
    public void close() {
        this.chunkSource.close();
    }
}
