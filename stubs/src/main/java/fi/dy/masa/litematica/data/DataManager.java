// Stand-in for Litematica's fi.dy.masa.litematica.data.DataManager: plain, called members only.
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.malilib.util.LayerRange;

/** Litematica's client-side state: the schematic placements and the layers the schematic is shown for. */
public class DataManager {
    private static final SchematicPlacementManager PLACEMENTS = new SchematicPlacementManager();
    private static final LayerRange LAYERS = new LayerRange();

    private DataManager() {}

    public static SchematicPlacementManager getSchematicPlacementManager() {
        return PLACEMENTS;
    }

    public static LayerRange getRenderLayerRange() {
        return LAYERS;
    }
}
