// Stand-in for Minecraft 1.21.11's class_11515 (client/render/BlockRenderLayer): plain, called members only.
package net.minecraft;

/** The passes blocks are drawn in. */
public enum class_11515 {
    SOLID, CUTOUT, field_60926 // TRANSLUCENT
}
