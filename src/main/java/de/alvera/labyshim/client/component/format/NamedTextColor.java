package de.alvera.labyshim.client.component.format;

import net.minecraft.class_124;

/**
 * The sixteen named Minecraft text colours.
 *
 * <p>We keep the corresponding vanilla formatting of each colour to make
 * round-trip conversions (used by the legacy serializer) trivial.
 */
public final class NamedTextColor extends TextColor {

    // ---- Palette ------------------------------------------------------
    public static final NamedTextColor BLACK          = new NamedTextColor(0x000000, class_124.field_1074);
    public static final NamedTextColor DARK_BLUE      = new NamedTextColor(0x0000AA, class_124.field_1058);
    public static final NamedTextColor DARK_GREEN     = new NamedTextColor(0x00AA00, class_124.field_1077);
    public static final NamedTextColor DARK_AQUA      = new NamedTextColor(0x00AAAA, class_124.field_1062);
    public static final NamedTextColor DARK_RED       = new NamedTextColor(0xAA0000, class_124.field_1079);
    public static final NamedTextColor DARK_PURPLE    = new NamedTextColor(0xAA00AA, class_124.field_1064);
    public static final NamedTextColor GOLD           = new NamedTextColor(0xFFAA00, class_124.field_1065);
    public static final NamedTextColor GRAY           = new NamedTextColor(0xAAAAAA, class_124.field_1080);
    public static final NamedTextColor DARK_GRAY      = new NamedTextColor(0x555555, class_124.field_1063);
    public static final NamedTextColor BLUE           = new NamedTextColor(0x5555FF, class_124.field_1078);
    public static final NamedTextColor GREEN          = new NamedTextColor(0x55FF55, class_124.field_1060);
    public static final NamedTextColor AQUA           = new NamedTextColor(0x55FFFF, class_124.field_1075);
    public static final NamedTextColor RED            = new NamedTextColor(0xFF5555, class_124.field_1061);
    public static final NamedTextColor LIGHT_PURPLE   = new NamedTextColor(0xFF55FF, class_124.field_1076);
    public static final NamedTextColor YELLOW         = new NamedTextColor(0xFFFF55, class_124.field_1054);
    public static final NamedTextColor WHITE          = new NamedTextColor(0xFFFFFF, class_124.field_1068);

    /** All palette entries, used by {@link #exact(int)}. */
    public static final NamedTextColor[] VALUES = {
        BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE,
        GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE
    };

    private final class_124 formatting;

    /**
     * Private so the sixteen palette constants stay the only instances; the RGB value is masked by
     * the superclass.
     */
    private NamedTextColor(final int value, final class_124 formatting) {
        super(value);
        this.formatting = formatting;
    }

    /** @return the matching vanilla colour formatting. */
    public class_124 formatting() { return this.formatting; }

    /**
     * Find the palette entry whose RGB value exactly equals {@code rgb}.
     *
     * @param rgb {@code 0xRRGGBB} value
     * @return the corresponding {@link NamedTextColor} or {@code null}
     */
    public static NamedTextColor exact(final int rgb) {
        // Linear scan over sixteen entries; the first exact match wins, and the palette holds no
        // duplicate RGB values.
        for (final NamedTextColor c : VALUES) {
            // Masking drops the top byte, so an ARGB value such as 0xFF55FF55 still matches GREEN
            // (0x55FF55).
            if (c.getValue() == (rgb & 0xFFFFFF)) {
                return c;
            }
        }
        // Null means the colour has no named equivalent; the legacy serializer then falls back to
        // a hex code.
        return null;
    }
}
