// Stand-in for Litematica's fi.dy.masa.litematica.schematic.placement.SchematicPlacement: plain, called members only.
package fi.dy.masa.litematica.schematic.placement;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.util.PositionUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;

/**
 * A schematic put into the world at an origin, mirrored and rotated about it. A block at {@code c} of a sub-region
 * lands at origin + T(region position) + T(T_region(c + region start offset)), T being the placement's mirror and
 * rotation, T_region the sub-region's.
 */
public class SchematicPlacement {
    private final LitematicaSchematic schematic;
    private final class_2338 origin;
    private final String name;
    private final boolean enabled;
    private final boolean renderingEnabled;
    private final List<SubRegionPlacement> subRegions = new ArrayList<>();
    private volatile class_2470 rotation = class_2470.field_11467;
    private volatile class_2415 mirror = class_2415.field_11302;

    private SchematicPlacement(LitematicaSchematic schematic, class_2338 origin, String name, boolean enabled,
                               boolean enableRender) {
        this.schematic = schematic;
        this.origin = origin;
        this.name = name;
        this.enabled = enabled;
        this.renderingEnabled = enableRender;
        for (String region : schematic.getAreaSizes().keySet()) {
            this.subRegions.add(new SubRegionPlacement(region, schematic.getSubRegionPosition(region)));
        }
    }

    public static SchematicPlacement createFor(LitematicaSchematic schematic, class_2338 origin, String name,
                                               boolean enabled, boolean enableRender) {
        return new SchematicPlacement(schematic, origin, name, enabled, enableRender);
    }

    public String getName() {
        return this.name;
    }

    public LitematicaSchematic getSchematic() {
        return this.schematic;
    }

    public Path getSchematicFile() {
        return this.schematic.getFile();
    }

    public class_2338 getOrigin() {
        return this.origin;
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

    public List<SubRegionPlacement> getAllSubRegionsPlacements() {
        return Collections.unmodifiableList(this.subRegions);
    }

    /** Sets the rotation; {@code feedback}, if given, gets a line saying so. */
    public void setRotation(class_2470 rotation, Consumer<String> feedback) {
        // Only the field changes here, unlike Litematica, which also updates the placement's
        // enclosing box and sub-region state and marks it for re-rendering; setMirror below does
        // the same. The feedback is a plain Consumer<String>, not Litematica's message consumer.
        this.rotation = rotation;
        if (feedback != null) {
            feedback.accept("Rotation " + rotation);
        }
    }

    /** Sets the mirror; {@code feedback}, if given, gets a line saying so. */
    public void setMirror(class_2415 mirror, Consumer<String> feedback) {
        this.mirror = mirror;
        if (feedback != null) {
            feedback.accept("Mirror " + mirror);
        }
    }

    /** The world boxes of the sub-regions that are switched on, by name. */
    public Map<String, Box> getSubRegionBoxes(SubRegionPlacement.RequiredEnabled required) {
        Map<String, Box> boxes = new LinkedHashMap<>();
        for (SubRegionPlacement sub : this.subRegions) {
            Region region = this.region(sub);
            // Only PLACEMENT_ENABLED filters here, and any other value keeps every sub-region,
            // unlike Litematica, where RENDERING_ENABLED also needs the sub-region's rendering
            // switched on.
            if (region == null || (required == SubRegionPlacement.RequiredEnabled.PLACEMENT_ENABLED && !sub.isEnabled())) {
                continue;
            }
            int[] first = region.toWorld(0, 0, 0);
            int[] last = region.toWorld(region.size[0] - 1, region.size[1] - 1, region.size[2] - 1);
            boxes.put(sub.getName(), new Box(new class_2338(first[0], first[1], first[2]),
                    new class_2338(last[0], last[1], last[2])));
        }
        return boxes;
    }

    /**
     * The block this placement puts at a world position, mirrored and rotated like the placement; {@code null} when
     * no switched-on sub-region has a block (other than air) there. Where sub-regions overlap, the last one counts.
     */
    public class_2680 getPlacedState(int x, int y, int z) {
        if (!this.enabled || !this.renderingEnabled) {
            return null;
        }
        for (int i = this.subRegions.size() - 1; i >= 0; i--) {
            SubRegionPlacement sub = this.subRegions.get(i);
            Region region = sub.isEnabled() ? this.region(sub) : null;
            if (region == null) {
                continue;
            }
            int[] c = region.toCell(x, y, z);
            if (c[0] < 0 || c[1] < 0 || c[2] < 0 || c[0] >= region.size[0] || c[1] >= region.size[1] || c[2] >= region.size[2]) {
                continue;
            }
            class_2680 state = region.container.get(c[0], c[1], c[2]);
            if (state == null || state.method_26215()) {
                continue;
            }
            state = turn(state, sub.getMirror(), sub.getRotation());
            return turn(state, this.mirror, this.rotation);
        }
        return null;
    }

    private static class_2680 turn(class_2680 state, class_2415 mirror, class_2470 rotation) {
        if (mirror != class_2415.field_11302) {
            class_2680 mirrored = state.method_26185(mirror);
            state = mirrored != null ? mirrored : state;
        }
        if (rotation != class_2470.field_11467) {
            class_2680 rotated = state.method_26186(rotation);
            state = rotated != null ? rotated : state;
        }
        return state;
    }

    private Region region(SubRegionPlacement sub) {
        LitematicaBlockStateContainer container = this.schematic.getSubRegionContainer(sub.getName());
        class_2338 area = this.schematic.getAreaSize(sub.getName());
        if (container == null || area == null || sub.getPos() == null) {
            return null;
        }
        return new Region(this, sub, container, area);
    }

    /** One sub-region's numbers under the placement's current mirror and rotation. */
    private static final class Region {
        final SubRegionPlacement sub;
        final SchematicPlacement placement;
        final LitematicaBlockStateContainer container;
        final int[] size;
        /** from the region's position to its first block: non-zero where the signed size is negative */
        final int[] start;
        /** origin plus the transformed region position */
        final int[] base;

        Region(SchematicPlacement placement, SubRegionPlacement sub, LitematicaBlockStateContainer container, class_2338 area) {
            this.placement = placement;
            this.sub = sub;
            this.container = container;
            this.size = new int[] {Math.abs(area.method_10263()), Math.abs(area.method_10264()), Math.abs(area.method_10260())};
            this.start = new int[] {Math.min(0, end(area.method_10263())), Math.min(0, end(area.method_10264())),
                    Math.min(0, end(area.method_10260()))};
            class_2338 pos = sub.getPos();
            this.base = new int[] {pos.method_10263(), pos.method_10264(), pos.method_10260()};
            PositionUtils.transform(this.base, placement.mirror, placement.rotation);
            this.base[0] += placement.origin.method_10263();
            this.base[1] += placement.origin.method_10264();
            this.base[2] += placement.origin.method_10260();
        }

        int[] toWorld(int x, int y, int z) {
            int[] v = {x + this.start[0], y + this.start[1], z + this.start[2]};
            PositionUtils.transform(v, this.sub.getMirror(), this.sub.getRotation());
            PositionUtils.transform(v, this.placement.mirror, this.placement.rotation);
            v[0] += this.base[0];
            v[1] += this.base[1];
            v[2] += this.base[2];
            return v;
        }

        int[] toCell(int x, int y, int z) {
            int[] v = {x - this.base[0], y - this.base[1], z - this.base[2]};
            PositionUtils.untransform(v, this.placement.mirror, this.placement.rotation);
            PositionUtils.untransform(v, this.sub.getMirror(), this.sub.getRotation());
            v[0] -= this.start[0];
            v[1] -= this.start[1];
            v[2] -= this.start[2];
            return v;
        }

        private static int end(int size) {
            return size > 0 ? size - 1 : size < 0 ? size + 1 : 0;
        }
    }
}
