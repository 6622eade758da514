// Stand-in for Litematica's fi.dy.masa.litematica.schematic.placement.SubRegionPlacement: plain, called members only.
package fi.dy.masa.litematica.schematic.placement;

import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;

/** One sub-region of a placement: where it sits in the schematic, its own mirror and rotation, on or off. */
public class SubRegionPlacement {
    /** Which sub-regions a query takes. */
    public enum RequiredEnabled {
        /** only the sub-regions switched on in the placement */
        PLACEMENT_ENABLED
    }

    private final String name;
    private final class_2338 pos;
    private final class_2470 rotation;
    private final class_2415 mirror;
    private final boolean enabled;

    public SubRegionPlacement(String name, class_2338 pos) {
        this.name = name;
        this.pos = pos;
        // Rotation, mirror and the on state are fixed at construction here; Litematica's
        // sub-region placement can change them later.
        this.rotation = class_2470.field_11467;
        this.mirror = class_2415.field_11302;
        this.enabled = true;
    }

    public String getName() {
        return this.name;
    }

    /** The sub-region's position relative to the placement's origin, before the placement's transforms. */
    public class_2338 getPos() {
        return this.pos;
    }

    public class_2470 getRotation() {
        return this.rotation;
    }

    public class_2415 getMirror() {
        return this.mirror;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
