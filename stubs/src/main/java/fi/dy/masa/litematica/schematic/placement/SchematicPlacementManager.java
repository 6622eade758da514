// Stand-in for Litematica's fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager: plain, called members only.
package fi.dy.masa.litematica.schematic.placement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The schematic placements in the world, in the order they were added, and the selected one. */
public class SchematicPlacementManager {
    private final List<SchematicPlacement> placements = new ArrayList<>();
    private SchematicPlacement selected;

    public List<SchematicPlacement> getAllSchematicsPlacements() {
        return Collections.unmodifiableList(this.placements);
    }

    public SchematicPlacement getSelectedSchematicPlacement() {
        return this.selected;
    }

    /** Adds a placement and selects it. */
    public void addSchematicPlacement(SchematicPlacement placement) {
        // Takes no flag for printing messages, unlike Litematica's, which takes one.
        if (placement != null && !this.placements.contains(placement)) {
            this.placements.add(placement);
            this.selected = placement;
        }
    }

    public boolean removeSchematicPlacement(SchematicPlacement placement) {
        boolean removed = this.placements.remove(placement);
        if (removed && this.selected == placement) {
            this.selected = null;
        }
        return removed;
    }
}
