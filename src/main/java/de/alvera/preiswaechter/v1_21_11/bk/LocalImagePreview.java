/*
 * Turns picked image bytes into a texture registered with the client and returns its ID and size.
 * Decoding first goes through class_1011.method_49277. If that throws an IOException, STB decodes
 * to RGBA and the pixels are copied into a new image. Each registration gets a fresh ID built from
 * a content hash and a running counter.
 */
package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.preiswaechter.bk.Bk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Stellt ein lokal gewähltes Bild (Datei-Browser) als Preview-Textur bereit,
 * ohne Server-Roundtrip.
 */
public final class LocalImagePreview {

    /**
     * Makes every ID unique, even when the same bytes are registered twice.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private LocalImagePreview() {
    }

    /**
     * Holds the registered texture ID and the image dimensions.
     */
    public static final class Result {
        public final class_2960 textureId;
        public final int width;
        public final int height;

        Result(class_2960 textureId, int width, int height) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Registriert das Bild und liefert seine Textur-ID plus Masse,
     * oder null, wenn es nicht dekodiert werden kann.
     */
    public static Result registerFromPngBytes(byte[] bytes) {
        class_1011 image;
        try {
            // Formats this decoder rejects with an IOException fall through to STB. Other
            // exceptions are not caught here.
            image = class_1011.method_49277(bytes);
        } catch (IOException firstError) {
            // Fallback: mit LWJGLs STB als RGBA dekodieren und in ein Bild kopieren.
            image = decodeViaStbFallback(bytes);
            if (image == null) {
                Bk.LOGGER.warn("Konnte lokales Bild nicht dekodieren.", firstError);
                return null;
            }
        }
        // The path is "bk/local_preview/" plus 16 hex characters of the hash, "_" and the counter.
        // The third call in a session gives something like bk/local_preview/<16 hex>_3.
        class_2960 id = class_2960.method_60655("preiswaechter", "bk/local_preview/" + shortHash(bytes) + "_" + COUNTER.incrementAndGet());
        class_1043 texture = new class_1043(() -> "BK Kartendatenbank Vorschau", image);
        class_310 client = class_310.method_1551();
        // The texture is registered under the new ID through the client's method_1531 manager. The
        // size is then read from the image that the texture was built with.
        client.method_1531().method_4616(id, texture);
        return new Result(id, image.method_4307(), image.method_4323());
    }

    /**
     * Fallback: LWJGLs nativer STB-Image-Decoder. Gibt null zurueck, wenn auch das
     * scheitert.
     */
    private static class_1011 decodeViaStbFallback(byte[] bytes) {
        // Mirrors LocalImageDownscaler's decode: a native copy of the bytes, 4 channels requested,
        // and both native buffers freed in finally blocks.
        ByteBuffer input = MemoryUtil.memAlloc(bytes.length);
        try {
            input.put(bytes).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer w = stack.mallocInt(1);
                IntBuffer h = stack.mallocInt(1);
                IntBuffer c = stack.mallocInt(1);
                ByteBuffer pixels = STBImage.stbi_load_from_memory(input, w, h, c, 4);
                if (pixels == null) {
                    // stbi_failure_reason gives STB's own text for why decoding failed. It is
                    // logged before registerFromPngBytes logs the first decoder's error.
                    Bk.LOGGER.warn("STB konnte das Bild ebenfalls nicht dekodieren: {}", STBImage.stbi_failure_reason());
                    return null;
                }
                try {
                    int width = w.get(0);
                    int height = h.get(0);
                    class_1011 image = new class_1011(class_1011.class_1012.field_4997, width, height, true);
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int index = (y * width + x) * 4;
                            int r = pixels.get(index) & 0xFF;
                            int g = pixels.get(index + 1) & 0xFF;
                            int b = pixels.get(index + 2) & 0xFF;
                            int a = pixels.get(index + 3) & 0xFF;
                            // Same channel packing as in LocalImageDownscaler.encodeAsPng, so both
                            // paths give identical pixel values.
                            image.method_4305(x, y, a << 24 | b << 16 | g << 8 | r);
                        }
                    }
                    return image;
                } finally {
                    STBImage.stbi_image_free(pixels);
                }
            }
        } finally {
            MemoryUtil.memFree(input);
        }
    }

    /**
     * Returns the first 16 of the 64 hex characters of the SHA-256 digest. If SHA-256 is missing,
     * it uses the byte length instead, and the counter still keeps IDs distinct.
     */
    private static String shortHash(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            return HexFormat.of().formatHex(digest).toLowerCase(Locale.ROOT).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(bytes.length);
        }
    }
}
