package de.alvera.labyshim.client.render.font;

/**
 * A relative font scale factor for label/text widgets; {@link #normal()} is 1.0.
 */
public record FontSize(float factor) {

    public static FontSize normal() {
        return new FontSize(1.0f);
    }

    /**
     * The factor is stored unchecked; zero or negative values pass through.
     */
    public static FontSize custom(float factor) {
        return new FontSize(factor);
    }
}
