// Stand-in for Minecraft 1.21.11's class_5251 (text/TextColor): plain, called members only.
package net.minecraft;

public final class class_5251 {
    private final int rgb;
    private final String name;

    private class_5251(int rgb, String name) { this.rgb = rgb & 0xFFFFFF; this.name = name; }

    public int method_27716() { return rgb; } // getRgb
    public String method_27721() { return name != null ? name : String.format("#%06X", rgb); } // getName
    public static class_5251 method_27717(int rgb) { return new class_5251(rgb, null); } // fromRgb
    /**
     * Each call builds a new colour, whereas the game returns one cached instance per colour
     * formatting.
     */
    public static class_5251 method_27718(class_124 f) { // fromFormatting
        return f != null && f.method_543() ? new class_5251(f.method_532(), f.method_537()) : null;
    }
    @Override public boolean equals(Object o) { return o instanceof class_5251 c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return method_27721(); }
}
