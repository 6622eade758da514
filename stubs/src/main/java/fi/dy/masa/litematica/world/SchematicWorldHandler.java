// Stand-in for Litematica's fi.dy.masa.litematica.world.SchematicWorldHandler: plain, called members only.
package fi.dy.masa.litematica.world;

import net.minecraft.class_310;
import net.minecraft.class_638;

/** Keeps one schematic world per client world. */
public class SchematicWorldHandler {
    private static WorldSchematic world;

    private SchematicWorldHandler() {}

    /** The schematic world of the current client world; {@code null} while no world is joined. */
    public static synchronized WorldSchematic getSchematicWorld() {
        class_310 client = class_310.method_1551();
        class_638 level = client == null ? null : client.field_1687;
        if (level == null) {
            if (world != null) {
                world.close();
                world = null;
            }
            return null;
        }
        // Made on demand here; Litematica rebuilds it when the client world changes.
        if (world == null || world.getClientWorld() != level) {
            if (world != null) {
                world.close();
            }
            world = new WorldSchematic(level);
        }
        return world;
    }
}
