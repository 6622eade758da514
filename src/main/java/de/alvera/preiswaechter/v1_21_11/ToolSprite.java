/*
 * Loads an item's texture through the client resource manager and reduces it to a 16x16 array of
 * colours. The item-model asset id is tried first and the registry id as a fallback; both go
 * through the same private reader. Any missing, too-small or unreadable image yields null.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * An item's texture read from the resource manager, sampled down to a 16x16 grid of pixel colours.
 * Returns null when no usable texture is found.
 */
final class ToolSprite {
    static final int SIZE = 16;

    private ToolSprite() {
    }

    static int[] read(class_1799 item) {
        if (item.method_7960()) {
            return null;
        }
        // The component's id is tried first; its namespace and path pick the texture file.
        class_2960 asset = item.method_58694(class_9334.field_54199);
        int[] sprite = asset == null ? null : read(asset);
        if (sprite == null) {
            sprite = read(class_7923.field_41178.method_10221(item.method_7909()));
        }
        return sprite;
    }

    private static int[] read(class_2960 item) {
        class_2960 png = class_2960.method_60655(
                item.method_12836(), "textures/item/" + item.method_12832() + ".png");
        Optional<class_3298> resource =
                class_310.method_1551().method_1478().method_14486(png);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().method_14482();
             class_1011 image = class_1011.method_4309(in)) {
            int w = image.method_4307();
            // Rejects images narrower than 8 pixels or shorter than they are wide. Taller images
            // are sampled only from their top square.
            if (w < SIZE / 2 || image.method_4323() < w) {
                return null;
            }
            int[] px = new int[SIZE * SIZE];
            // Each cell samples near its centre: with w = 32, step is 2 and cell 0 reads pixel 1;
            // with w = 8, cells 0 and 1 both read pixel 0.
            float step = (float) w / SIZE;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    px[y * SIZE + x] = image.method_61940((int) ((x + .5f) * step), (int) ((y + .5f) * step));
                }
            }
            return px;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
