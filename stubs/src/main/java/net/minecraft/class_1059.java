// Stand-in for Minecraft 1.21.11's class_1059 (client/texture/SpriteAtlasTexture): plain, called members only.
package net.minecraft;

/** A texture atlas; the stand-in keeps no sprites in it. */
public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = class_2960.method_60656("textures/atlas/blocks.png"); // BLOCK_ATLAS_TEXTURE
}
