// Stand-in for Minecraft 1.21.11's class_290 (client/render/VertexFormats): plain, called members only.
package net.minecraft;

public class class_290 {
    public static com.mojang.blaze3d.vertex.VertexFormat field_1580; // POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL
    public static com.mojang.blaze3d.vertex.VertexFormat field_1590; // POSITION_COLOR_TEXTURE_LIGHT_NORMAL
}
