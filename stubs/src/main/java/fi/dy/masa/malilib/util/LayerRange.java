// Stand-in for malilib's fi.dy.masa.malilib.util.LayerRange: plain, called members only.
package fi.dy.masa.malilib.util;

import net.minecraft.class_2350;

/** The layers a schematic is shown for: a mode, the axis the layers stack along and the first and last layer. */
public class LayerRange {
    /**
     * Always all layers here; malilib's range is adjustable.
     */
    private final LayerMode mode = LayerMode.ALL;
    private final class_2350.class_2351 axis = class_2350.class_2351.field_11052;
    private final int layerMin = Integer.MIN_VALUE;
    private final int layerMax = Integer.MAX_VALUE;

    public LayerMode getLayerMode() {
        return this.mode;
    }

    public class_2350.class_2351 getAxis() {
        return this.axis;
    }

    public int getLayerMin() {
        return this.layerMin;
    }

    public int getLayerMax() {
        return this.layerMax;
    }
}
