// Stand-in for Litematica's fi.dy.masa.litematica.data.SchematicHolder: plain, called members only.
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** The schematics loaded so far, one per file. */
public class SchematicHolder {
    private static final SchematicHolder INSTANCE = new SchematicHolder();

    private final Map<Path, LitematicaSchematic> loaded = new HashMap<>();

    public static SchematicHolder getInstance() {
        return INSTANCE;
    }

    /** The schematic of this file, read once; {@code null} if the file can't be read. */
    public synchronized LitematicaSchematic getOrLoad(Path file) {
        Path key = file.toAbsolutePath().normalize();
        LitematicaSchematic schematic = this.loaded.get(key);
        if (schematic == null) {
            schematic = LitematicaSchematic.createFromFile(key);
            if (schematic != null) {
                this.loaded.put(key, schematic);
            }
        }
        return schematic;
    }
}
