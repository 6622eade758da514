// Stand-in for Minecraft 1.21.11's class_1767 (util/DyeColor): plain, called members only.
package net.minecraft;

public enum class_1767 implements class_3542 {
    field_7952("white", 0xF9FFFE, 0xFFFFFF), // WHITE
    field_7946("orange", 0xF9801D, 0xFF681F), // ORANGE
    field_7958("magenta", 0xC74EBD, 0xFF00FF), // MAGENTA
    field_7951("light_blue", 0x3AB3DA, 0x9AC0CD), // LIGHT_BLUE
    field_7947("yellow", 0xFED83D, 0xFFFF00), // YELLOW
    field_7961("lime", 0x80C71F, 0xBFFF00), // LIME
    field_7954("pink", 0xF38BAA, 0xFF69B4), // PINK
    field_7944("gray", 0x474F52, 0x808080), // GRAY
    field_7967("light_gray", 0x9D9D97, 0xD3D3D3), // LIGHT_GRAY
    field_7955("cyan", 0x169C9C, 0x00FFFF), // CYAN
    field_7945("purple", 0x8932B8, 0xA020F0), // PURPLE
    field_7966("blue", 0x3C44AA, 0x0000FF), // BLUE
    field_7957("brown", 0x835432, 0x8B4513), // BROWN
    field_7942("green", 0x5E7C16, 0x00FF00), // GREEN
    field_7964("red", 0xB02E26, 0xFF0000), // RED
    field_7963("black", 0x1D1D21, 0x000000); // BLACK

    private final String name;
    private final int entityColor;
    private final int signColor;

    class_1767(String name, int entityColor, int signColor) { this.name = name; this.entityColor = 0xFF000000 | entityColor; this.signColor = signColor; }

    public int method_7789() { return ordinal(); } // getId
    public String method_7792() { return name; } // getId (name)
    public int method_7787() { return entityColor; } // getEntityColor
    public int method_16357() { return signColor; } // getSignColor
    @Override public String method_15434() { return name; }
    public static class_1767 method_7791(int id) { return id >= 0 && id < values().length ? values()[id] : field_7952; } // byId
    public static class_1767 method_7793(String name, class_1767 fallback) { // byId
        for (class_1767 c : values()) if (c.name.equals(name)) return c;
        return fallback;
    }
}
