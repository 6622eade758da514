/*
 * Decodes image bytes with STB, shrinks them so the longer side fits a limit, and re-encodes the
 * result through a class_1011 image and a temporary PNG file. Each failure path falls back to the
 * untouched input bytes. Native buffers are freed in nested finally blocks, so every return path
 * releases them.
 */
package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.preiswaechter.bk.Bk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;

import org.lwjgl.stb.STBImage;
import org.lwjgl.stb.STBImageResize;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Verkleinert ein lokales Bild per LWJGL STB. Bilder, deren Seiten
 * nicht groesser als die Grenze sind, bleiben unveraendert.
 */
public final class LocalImageDownscaler {

    private LocalImageDownscaler() {
    }

    /**
     * Liefert PNG-Bytes des so verkleinerten Bildes, dass die laengere Seite hoechstens
     * {@code maxEdge} Pixel hat.
     * Gibt bei unveraenderten Bildern bzw. jedem Fehler die Originalbytes zurueck.
     */
    public static byte[] downscaleIfNeeded(byte[] original, int maxEdge) {
        // STB reads from native memory, so the bytes are copied into a buffer that the outer
        // finally frees on every return path.
        ByteBuffer input = MemoryUtil.memAlloc(original.length);
        try {
            input.put(original).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer w = stack.mallocInt(1);
                IntBuffer h = stack.mallocInt(1);
                IntBuffer c = stack.mallocInt(1);
                // Asking for 4 channels gives 4 bytes per pixel whatever the source format is,
                // which the size of out and the index math in encodeAsPng rely on.
                ByteBuffer pixels = STBImage.stbi_load_from_memory(input, w, h, c, 4);
                if (pixels == null) {
                    return original;
                }
                try {
                    int srcW = w.get(0);
                    int srcH = h.get(0);
                    // If both sides already fit, the original bytes are returned without
                    // re-encoding, so they can still be JPEG or WebP rather than PNG.
                    if (srcW <= maxEdge && srcH <= maxEdge) {
                        return original;
                    }
                    // The scale comes from the longer side. For 1000x500 with maxEdge 256: scale
                    // 0.256, dstW round(256.0) = 256, dstH round(128.0) = 128, and out holds
                    // 256*128*4 = 131072 bytes. Math.max keeps a very thin side at 1 pixel or
                    // more.
                    float scale = maxEdge / (float) Math.max(srcW, srcH);
                    int dstW = Math.max(1, Math.round(srcW * scale));
                    int dstH = Math.max(1, Math.round(srcH * scale));
                    ByteBuffer out = MemoryUtil.memAlloc(dstW * dstH * 4);
                    try {
                        // A stride of 0 tells STB the rows are tightly packed, at width*4 bytes
                        // each.
                        if (!STBImageResize.stbir_resize_uint8(pixels, srcW, srcH, 0, out, dstW, dstH, 0, 4)) {
                            return original;
                        }
                        byte[] png = encodeAsPng(out, dstW, dstH);
                        return png != null ? png : original;
                    } finally {
                        MemoryUtil.memFree(out);
                    }
                } finally {
                    STBImage.stbi_image_free(pixels);
                }
            }
        } catch (RuntimeException e) {
            Bk.LOGGER.warn("Bild-Verkleinerung fehlgeschlagen, sende Original weiter.", e);
            return original;
        } finally {
            MemoryUtil.memFree(input);
        }
    }

    /**
     * Copies the packed RGBA buffer into a class_1011 image row by row and writes it to a temp
     * file. It returns the bytes read back, or null on an IOException, which the caller turns into
     * the original bytes.
     */
    private static byte[] encodeAsPng(ByteBuffer rgba, int width, int height) {
        class_1011 image = new class_1011(class_1011.class_1012.field_4997, width, height, true);
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = (y * width + x) * 4;
                    int r = rgba.get(index) & 0xFF;
                    int g = rgba.get(index + 1) & 0xFF;
                    int b = rgba.get(index + 2) & 0xFF;
                    int a = rgba.get(index + 3) & 0xFF;
                    // The channels are packed as alpha, blue, green, red from the high byte down.
                    // An opaque pure red pixel (255,0,0,255) becomes 0xFF0000FF.
                    image.method_4305(x, y, a << 24 | b << 16 | g << 8 | r);
                }
            }
            Path temp = Files.createTempFile("bkmp-resized-", ".png");
            try {
                image.method_4314(temp);
                return Files.readAllBytes(temp);
            } finally {
                // The temp file is deleted even when writing or reading fails.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            Bk.LOGGER.warn("Verkleinertes Bild konnte nicht kodiert werden.", e);
            return null;
        } finally {
            image.close();
        }
    }
}
