// Stand-in for Minecraft 1.21.11's class_290 (client/render/VertexFormats): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Each format here is only a name, with no vertex elements.
 */
public class class_290 {
    public static final VertexFormat field_1580 = new VertexFormat("POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL");
    public static final VertexFormat field_1590 = new VertexFormat("POSITION_COLOR_TEXTURE_LIGHT_NORMAL");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR");
    public static final VertexFormat POSITION_TEXTURE_COLOR = new VertexFormat("POSITION_TEXTURE_COLOR");
}
