// Stand-in for blaze3d's com.mojang.blaze3d.textures.TextureFormat (ships with Minecraft 1.21.11).
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8, RED8, RED8I, DEPTH32
}
