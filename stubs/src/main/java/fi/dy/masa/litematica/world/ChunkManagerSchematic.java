// Stand-in for Litematica's fi.dy.masa.litematica.world.ChunkManagerSchematic: plain, called members only.
package fi.dy.masa.litematica.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2802;
import net.minecraft.class_638;

/**
 * The chunks of the schematic world, keyed by packed chunk position. A chunk is there while the client world has
 * the same chunk loaded.
 */
public class ChunkManagerSchematic extends class_2802 {
    private final class_638 clientWorld;
    private final Map<Long, ChunkSchematic> loadedChunks = new HashMap<>();

    public ChunkManagerSchematic(class_638 clientWorld) {
        this.clientWorld = clientWorld;
    }

    public ChunkSchematicState getChunkState(int chunkX, int chunkZ) {
        ChunkSchematic chunk = this.loadedChunks.get(class_1923.method_8331(chunkX, chunkZ));
        return chunk == null ? ChunkSchematicState.UNLOADED : chunk.getState();
    }

    @Override
    public boolean method_12123(int chunkX, int chunkZ) {
        // Unlike Litematica, a query here loads or drops the chunk to match the client world;
        // Litematica loads its chunks explicitly.
        this.follow(chunkX, chunkZ);
        return this.getChunkState(chunkX, chunkZ) != ChunkSchematicState.UNLOADED;
    }

    /** The chunk if it is there, else {@code null}. */
    public ChunkSchematic getChunkIfLoaded(int chunkX, int chunkZ) {
        return this.method_12123(chunkX, chunkZ) ? this.loadedChunks.get(class_1923.method_8331(chunkX, chunkZ)) : null;
    }

    /** Loads or unloads the chunk as the client world has it. */
    private void follow(int chunkX, int chunkZ) {
        long key = class_1923.method_8331(chunkX, chunkZ);
        if (this.clientWorld.method_8393(chunkX, chunkZ)) {
            this.loadedChunks.computeIfAbsent(key, k -> new ChunkSchematic(chunkX, chunkZ));
        } else {
            this.loadedChunks.remove(key);
        }
    }

    @Override
    public void close() {
        this.loadedChunks.clear();
    }
}
