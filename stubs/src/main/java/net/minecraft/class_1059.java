// Stand-in for Minecraft 1.21.11's class_1059 (client/texture/SpriteAtlasTexture): plain, called members only.
package net.minecraft;

public class class_1059 extends class_1044 {
    public static class_2960 field_5275; // BLOCK_ATLAS_TEXTURE
}
