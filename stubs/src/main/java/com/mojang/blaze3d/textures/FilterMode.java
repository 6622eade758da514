// Stand-in for blaze3d's com.mojang.blaze3d.textures.FilterMode (ships with Minecraft 1.21.11).
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
