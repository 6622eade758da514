// Stand-in for Minecraft 1.21.11's class_5607 (client/model/TexturedModelData): plain, called members only.
package net.minecraft;

/** A declared model with its texture size. */
public class class_5607 {
    private final class_5609 data;
    private final int width;
    private final int height;

    private class_5607(class_5609 data, int width, int height) { this.data = data; this.width = width; this.height = height; }

    public static class_5607 method_32110(class_5609 data, int width, int height) { return new class_5607(data, width, height); } // of

    public class_630 method_32109() { return data.method_32111().createPart(width, height); } // createModel
}
