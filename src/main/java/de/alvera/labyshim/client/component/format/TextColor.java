package de.alvera.labyshim.client.component.format;

/**
 * Immutable wrapper for a Minecraft text colour.
 *
 * <p>The colour is stored as a 24-bit RGB integer. {@code TextColor}
 * exposes a single {@link #getValue()} accessor that always returns the
 * {@code 0xRRGGBB} form.
 */
public class TextColor {

    private final int value;

    protected TextColor(final int value) {
        // Every constructor path masks to 24 bits, so equals and hashCode never see alpha;
        // 0x80FF0000 and 0xFF0000 compare equal.
        this.value = value & 0xFFFFFF;
    }

    /**
     * Build a colour from its 24-bit RGB integer.
     *
     * @param value {@code 0xRRGGBB}
     * @return a new colour
     */
    public static TextColor color(final int value) {
        return new TextColor(value);
    }

    /**
     * Build a colour from 8-bit components.
     *
     * @param r red
     * @param g green
     * @param b blue
     */
    public static TextColor color(final int r, final int g, final int b) {
        // Each component is masked to 8 bits before shifting, so 256 becomes 0 instead of spilling
        // into the next channel.
        return new TextColor(((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
    }

    /** Build a colour from a 24-bit RGB integer ({@code 0xRRGGBB}). */
    public static TextColor fromRgb(final int value) {
        return new TextColor(value);
    }

    /** @return the 24-bit RGB value as {@code 0xRRGGBB}. */
    public int getValue() {
        return this.value;
    }

    /** @return the colour wrapped in an {@link Rgb}. */
    public Rgb color() {
        return new Rgb(this.value);
    }

    /**
     * Immutable holder of a {@code 0xRRGGBB} value.
     */
    public record Rgb(int get) {
    }

    @Override
    public boolean equals(final Object o) {
        // Equality depends only on the RGB value, so a NamedTextColor equals a plain TextColor
        // with the same value.
        return o instanceof TextColor color && color.value == this.value;
    }

    @Override
    public int hashCode() {
        return this.value;
    }
}
