// Stand-in for Minecraft 1.21.11's class_8685 (client/util/SkinTextures): plain, called members only.
package net.minecraft;

/** A player's skin: body texture, cape and elytra (may be null), arm model and whether it is signed. */
public record class_8685(class_10726 comp_1626, class_10726 comp_1627, class_10726 elytra, class_7920 comp_1629, boolean secure) {
}
