// Stand-in for Minecraft 1.21.11's class_3620 (block/MapColor): plain, called members only.
package net.minecraft;

public class class_3620 {
    private static final class_3620[] COLORS = new class_3620[64];
    public static final class_3620 field_16008 = new class_3620(0, 0x0); // CLEAR
    public static final class_3620 PALE_GREEN = new class_3620(1, 0x7FB238);
    public static final class_3620 PALE_YELLOW = new class_3620(2, 0xF7E9A3);
    public static final class_3620 WHITE_GRAY = new class_3620(3, 0xC7C7C7);
    public static final class_3620 BRIGHT_RED = new class_3620(4, 0xFF0000);
    public static final class_3620 PALE_PURPLE = new class_3620(5, 0xA0A0FF);
    public static final class_3620 IRON_GRAY = new class_3620(6, 0xA7A7A7);
    public static final class_3620 DARK_GREEN = new class_3620(7, 0x007C00);
    public static final class_3620 WHITE = new class_3620(8, 0xFFFFFF);
    public static final class_3620 LIGHT_BLUE_GRAY = new class_3620(9, 0xA4A8B8);
    public static final class_3620 DIRT_BROWN = new class_3620(10, 0x976D4D);
    public static final class_3620 STONE_GRAY = new class_3620(11, 0x707070);
    public static final class_3620 WATER_BLUE = new class_3620(12, 0x4040FF);
    public static final class_3620 OAK_TAN = new class_3620(13, 0x8F7748);
    public static final class_3620 OFF_WHITE = new class_3620(14, 0xFFFCF5);
    public static final class_3620 ORANGE = new class_3620(15, 0xD87F33);
    public static final class_3620 MAGENTA = new class_3620(16, 0xB24CD8);
    public static final class_3620 LIGHT_BLUE = new class_3620(17, 0x6699D8);
    public static final class_3620 YELLOW = new class_3620(18, 0xE5E533);
    public static final class_3620 LIME = new class_3620(19, 0x7FCC19);
    public static final class_3620 PINK = new class_3620(20, 0xF27FA5);
    public static final class_3620 GRAY = new class_3620(21, 0x4C4C4C);
    public static final class_3620 LIGHT_GRAY = new class_3620(22, 0x999999);
    public static final class_3620 CYAN = new class_3620(23, 0x4C7F99);
    public static final class_3620 PURPLE = new class_3620(24, 0x7F3FB2);
    public static final class_3620 BLUE = new class_3620(25, 0x334CB2);
    public static final class_3620 BROWN = new class_3620(26, 0x664C33);
    public static final class_3620 GREEN = new class_3620(27, 0x667F33);
    public static final class_3620 RED = new class_3620(28, 0x993333);
    public static final class_3620 BLACK = new class_3620(29, 0x191919);
    public static final class_3620 GOLD = new class_3620(30, 0xFAEE4D);
    public static final class_3620 DIAMOND_BLUE = new class_3620(31, 0x5CDBD5);
    public static final class_3620 LAPIS_BLUE = new class_3620(32, 0x4A80FF);
    public static final class_3620 EMERALD_GREEN = new class_3620(33, 0x00D93A);
    public static final class_3620 SPRUCE_BROWN = new class_3620(34, 0x815631);
    public static final class_3620 DARK_RED = new class_3620(35, 0x700200);
    public static final class_3620 TERRACOTTA_WHITE = new class_3620(36, 0xD1B1A1);
    public static final class_3620 TERRACOTTA_ORANGE = new class_3620(37, 0x9F5224);
    public static final class_3620 TERRACOTTA_MAGENTA = new class_3620(38, 0x95576C);
    public static final class_3620 TERRACOTTA_LIGHT_BLUE = new class_3620(39, 0x706C8A);
    public static final class_3620 TERRACOTTA_YELLOW = new class_3620(40, 0xBA8524);
    public static final class_3620 TERRACOTTA_LIME = new class_3620(41, 0x677535);
    public static final class_3620 TERRACOTTA_PINK = new class_3620(42, 0xA04D4E);
    public static final class_3620 TERRACOTTA_GRAY = new class_3620(43, 0x392923);
    public static final class_3620 TERRACOTTA_LIGHT_GRAY = new class_3620(44, 0x876B62);
    public static final class_3620 TERRACOTTA_CYAN = new class_3620(45, 0x575C5C);
    public static final class_3620 TERRACOTTA_PURPLE = new class_3620(46, 0x7A4958);
    public static final class_3620 TERRACOTTA_BLUE = new class_3620(47, 0x4C3E5C);
    public static final class_3620 TERRACOTTA_BROWN = new class_3620(48, 0x4C3223);
    public static final class_3620 TERRACOTTA_GREEN = new class_3620(49, 0x4C522A);
    public static final class_3620 TERRACOTTA_RED = new class_3620(50, 0x8E3C2E);
    public static final class_3620 TERRACOTTA_BLACK = new class_3620(51, 0x251610);
    public static final class_3620 DULL_RED = new class_3620(52, 0xBD3031);
    public static final class_3620 DULL_PINK = new class_3620(53, 0x943F61);
    public static final class_3620 DARK_CRIMSON = new class_3620(54, 0x5C191D);
    public static final class_3620 TEAL = new class_3620(55, 0x167E86);
    public static final class_3620 DARK_AQUA = new class_3620(56, 0x3A8E8C);
    public static final class_3620 DARK_DULL_PINK = new class_3620(57, 0x562C3E);
    public static final class_3620 BRIGHT_TEAL = new class_3620(58, 0x14B485);
    public static final class_3620 DEEPSLATE_GRAY = new class_3620(59, 0x646464);
    public static final class_3620 RAW_IRON_PINK = new class_3620(60, 0xD8AF93);
    public static final class_3620 LICHEN_GREEN = new class_3620(61, 0x7FA796);

    public final int field_16011; // color
    public final int field_16021; // id

    private class_3620(int id, int color) { this.field_16021 = id; this.field_16011 = color; COLORS[id] = this; }

    public static class_3620 method_38479(int id) { // get
        // An id outside 0 to 63 throws IndexOutOfBoundsException in this stub, unlike Minecraft,
        // which throws IllegalArgumentException; ids 62 and 63 have no color here and give null,
        // where Minecraft gives the clear color.
        if (id < 0 || id >= COLORS.length) throw new IndexOutOfBoundsException("Map colour ID must be between 0 and 63 (inclusive)");
        return COLORS[id];
    }
    public int method_15820(class_6594 brightness) { // getRenderColor
        if (this == field_16008) return 0;
        int m = brightness.field_33626;
        int r = (field_16011 >> 16 & 0xFF) * m / 255, g = (field_16011 >> 8 & 0xFF) * m / 255, b = (field_16011 & 0xFF) * m / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
    public static int method_38480(int colorByte) { // getRenderColor
        class_3620 color = COLORS[colorByte >> 2 & 63];
        return color == null ? 0 : color.method_15820(class_6594.method_38486(colorByte & 3));
    }
    public byte method_38481(class_6594 brightness) { return (byte) (field_16021 << 2 | brightness.field_33625); } // getRenderColorByte

    public enum class_6594 { // Brightness
        field_34759(0, 180), // LOW
        field_34760(1, 220), // NORMAL
        field_34761(2, 255), // HIGH
        field_34762(3, 135); // LOWEST

        public final int field_33625; // id
        public final int field_33626; // brightness

        class_6594(int id, int brightness) { this.field_33625 = id; this.field_33626 = brightness; }

        public static class_6594 method_38486(int id) { return values()[id & 3]; } // validateAndGet
    }
}
