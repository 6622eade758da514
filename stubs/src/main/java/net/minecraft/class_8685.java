// Stand-in for Minecraft 1.21.11's class_8685 (client/util/SkinTextures): plain, called members only.
package net.minecraft;

public record class_8685(class_2960 comp_1626, class_2960 comp_1627, class_8685.class_7920 comp_1629) {
    public static enum class_7920 {
        field_41122;
    }
}
