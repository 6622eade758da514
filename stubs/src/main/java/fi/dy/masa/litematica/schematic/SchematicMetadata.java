// Stand-in for Litematica's fi.dy.masa.litematica.schematic.SchematicMetadata: plain, called members only.
package fi.dy.masa.litematica.schematic;

import net.minecraft.class_2382;

/** The "Metadata" compound of a .litematic file: the enclosing size and the number of non-air blocks. */
public class SchematicMetadata {
    private final class_2382 enclosingSize;
    private final int totalBlocks;

    public SchematicMetadata(class_2382 enclosingSize, int totalBlocks) {
        this.enclosingSize = enclosingSize;
        this.totalBlocks = totalBlocks;
    }

    public class_2382 getEnclosingSize() {
        return this.enclosingSize;
    }

    public int getTotalBlocks() {
        return this.totalBlocks;
    }
}
