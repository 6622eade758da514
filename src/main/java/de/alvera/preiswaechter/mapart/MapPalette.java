package de.alvera.preiswaechter.mapart;

/**
 * Kartenpalette aus Grundfarben mit festen Schattierungsfaktoren.
 */
public final class MapPalette {

    public static final int LOW = 0;
    public static final int NORMAL = 1;
    public static final int HIGH = 2;

    /**
     * These are the brightness factors for LOW, NORMAL and HIGH, in that order, as parts of 255.
     */
    private static final int[] FACTOR = {180, 220, 255};

    // Grundfarbe je Farb-ID; 0 bedeutet nicht vorhanden.
    private final int[] base;

    /**
     * Erstellt eine Palette aus einer Kopie der Grundfarben.
     *
     * @param base Grundfarben als RGB-Werte.
     */
    public MapPalette(final int[] base) {
        this.base = base.clone();
    }

    /** Anzahl unterstuetzter Map-Farbtoene inklusive des unsichtbaren Grundwertes. */
    public int size() {
        return this.base.length;
    }

    /** Prueft, ob ein Farbton ein sichtbarer Block sein kann. */
    public boolean exists(final int tone) {
        // Tone 0 and any tone whose base colour is 0 count as not present.
        return tone > 0 && tone < this.base.length && this.base[tone] != 0;
    }

    /** Gibt den ungedimmten RGB-Wert als Vergleichsgrundlage zurueck. */
    public int base(final int tone) {
        return this.base[tone];
    }

    /**
     * Each channel is scaled by the factor for the brightness and rounded down. Example: channel
     * 200 at LOW gives 200 * 180 / 255 = 141. brightness must be 0..2.
     */
    public int rgb(final int tone, final int brightness) {
        final int color = this.base[tone];
        final int f = FACTOR[brightness];

        return ((color >> 16 & 255) * f / 255) << 16
                | ((color >> 8 & 255) * f / 255) << 8
                | (color & 255) * f / 255;
    }

    /**
     * Wandelt sRGB in CIE-L*a*b* fuer Deltavergleiche um.
     *
     * @param red Rotkanal 0..255.
     * @param green Gruenkanal 0..255.
     * @param blue Blaukanal 0..255.
     * @param out Dreielementiges L*a*b*-Zielfeld.
     */
    static void lab(final double red, final double green, final double blue, final double[] out) {
        final double ir = linear(red);
        final double ig = linear(green);
        final double ib = linear(blue);

        // These are the sRGB-to-XYZ matrix rows, divided by the D65 white point, so that white
        // gives x = y = z = 1.
        final double x = (0.4124 * ir + 0.3576 * ig + 0.1805 * ib) / 0.95047;
        final double y = (0.2126 * ir + 0.7152 * ig + 0.0722 * ib);
        final double z = (0.0193 * ir + 0.1192 * ig + 0.9505 * ib) / 1.08883;

        final double fx = f(x);
        final double fy = f(y);
        final double fz = f(z);

        out[0] = 116.0 * fy - 16.0;
        out[1] = 500.0 * (fx - fy);
        out[2] = 200.0 * (fy - fz);
    }

    private static double linear(final double c) {
        // 8-Bit-Kanal vor der CIE-Matrix in den linearen Farbraum bringen.
        double v = Math.max(0, Math.min(255, c)) / 255.0;

        // This is the standard sRGB transfer curve: linear below 0.04045, a 2.4 power above it.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double f(final double value) {
        // Below the CIE threshold the cube root is replaced by the linear segment, which keeps L*
        // finite and continuous near black.
        return value > 0.008856 ? Math.cbrt(value) : 7.787 * value + 16.0 / 116.0;
    }
}
