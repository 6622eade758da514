// Stand-in for Litematica's fi.dy.masa.litematica.world.ChunkSchematicState: plain, called members only.
package fi.dy.masa.litematica.world;

/** Whether a chunk of the schematic world is there. */
public enum ChunkSchematicState {
    UNLOADED,
    LOADED
}
