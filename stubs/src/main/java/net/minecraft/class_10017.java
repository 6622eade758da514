// Stand-in for Minecraft 1.21.11's class_10017 (client/render/entity/state/EntityRenderState): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;

/** What an entity renderer needs of an entity for one frame, plus Fabric's extra data (FabricRenderState). */
public class class_10017 implements FabricRenderState {
    public double field_53325; // x
    public double field_53326; // y
    public double field_53327; // z
    public float field_53328; // age
    public float field_53329; // width
    public float field_53330; // height
    public double field_53332; // squaredDistanceToCamera
    public boolean field_53333; // invisible
    public class_2561 field_53337; // displayName
    public int field_53820 = 0xF000F0; // light
    public int field_61820 = 0xF000F0; // light
    public int field_61821; // outlineColor
    public final List<Object> field_61823 = new ArrayList<>(); // shadow pieces
    /** The renderer that made this state (stand-in bookkeeping for the dispatcher). */
    class_897<?, ?> renderer;

}
