// Stand-in for Minecraft 1.21.11's class_1011 (client/texture/NativeImage): plain, called members only.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An image in memory, pixels kept as ARGB ints; reads and writes PNG. */
public final class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) { this(class_1012.field_4997, width, height, useStb); }

    public class_1011(class_1011.class_1012 format, int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // The useStb flag is ignored here and every pixel starts as zero, while Minecraft uses the
        // flag to choose how the image's native memory is allocated.
        this.pixels = new int[width * height];
    }

    public int method_4307() { return width; } // getWidth

    public int method_4323() { return height; } // getHeight

    public class_1011.class_1012 getFormat() { return format; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }

    public int method_61940(int x, int y) { return pixels[index(x, y)]; } // getColorArgb

    public void method_61941(int x, int y, int argb) { pixels[index(x, y)] = argb; } // setColorArgb

    /** Sets a pixel given as ABGR. */
    public void method_4305(int x, int y, int abgr) { // setColor
        method_61941(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >>> 16 & 0xFF));
    }

    public void method_4326(int x, int y, int width, int height, int argb) { // fillRect
        for (int j = y; j < y + height; j++)
            for (int i = x; i < x + width; i++) method_61941(i, j, argb);
    }

    /** Copies a rectangle of this image to an offset within it, optionally mirrored. */
    public void method_4304(int x, int y, int offsetX, int offsetY, int width, int height, boolean flipX, boolean flipY) { // copyRect
        int[] copy = new int[width * height];
        for (int dy = 0; dy < height; dy++)
            for (int dx = 0; dx < width; dx++) copy[dy * width + dx] = method_61940(x + dx, y + dy);
        for (int dy = 0; dy < height; dy++)
            for (int dx = 0; dx < width; dx++)
                method_61941(x + offsetX + (flipX ? width - 1 - dx : dx), y + offsetY + (flipY ? height - 1 - dy : dy),
                        copy[dy * width + dx]);
    }

    /** Copies the other image's pixels into this one, as far as both reach. */
    public void method_4317(class_1011 other) { // copyFrom
        int w = Math.min(width, other.width), h = Math.min(height, other.height);
        for (int y = 0; y < h; y++) System.arraycopy(other.pixels, y * other.width, pixels, y * width, w);
    }

    public static class_1011 method_4309(InputStream in) throws IOException { // read
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Could not load image: not a supported image");
        class_1011 result = new class_1011(image.getWidth(), image.getHeight(), true);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) result.method_61941(x, y, image.getRGB(x, y));
        return result;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException { return method_4309(new ByteArrayInputStream(bytes)); } // read

    public void method_4314(Path path) throws IOException { // writeTo
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, method_61940(x, y));
        // Missing parent folders are created here, while Minecraft opens the file directly and
        // fails if they do not exist.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        if (!ImageIO.write(image, "png", path.toFile())) throw new IOException("Could not write image to " + path);
    }

    @Override public void close() { pixels = null; }

    /** Pixel formats. */
    public static enum class_1012 {
        field_4997 // RGBA
    }
}
