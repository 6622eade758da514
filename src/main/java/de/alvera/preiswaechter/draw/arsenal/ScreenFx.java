package de.alvera.preiswaechter.draw.arsenal;

/**
 * Die Bildschirm-Effekte einer Szene: Ringwelle, chromatische Aberration,
 * Zoom, Farbumkehr, Schwanken und Frost.
 */
public record ScreenFx(
        /** Stärke der Ringwelle 0..1. */
        float ripple,
        /** Mitte der Ringwelle als Bildschirm-Anteil (0..1, 0.5 = Mitte). */
        float rippleX, float rippleY,
        /** Radius der Ringwelle als Bildschirm-Anteil. */
        float rippleRadius,
        /** Chromatische Aberration 0..1. */
        float chroma,
        /** Zoom 0..1. */
        float zoom,
        /** Farbumkehr. */
        boolean invert,
        /** Schwanken 0..1. */
        float wave,
        /** Frost 0..1. */
        float frost) {

    /** Keine Effekte. */
    public static final ScreenFx NONE = new ScreenFx(0f, 0.5f, 0.5f, 0f, 0f, 0f, false);

    /** Ohne Schwanken und Frost. */
    public ScreenFx(float ripple, float rippleX, float rippleY, float rippleRadius, float chroma, float zoom,
            boolean invert) {
        // Wave and frost default to 0, so NONE carries no sway or frost.
        this(ripple, rippleX, rippleY, rippleRadius, chroma, zoom, invert, 0f, 0f);
    }

    /** Ob ein Effekt das Bild verzieht (Frost zählt nicht mit). */
    public boolean warps() {
        // The 0.002 threshold ignores near-zero residue from easing. Invert does not count as
        // warping.
        return ripple > 0.002f || chroma > 0.002f || zoom > 0.002f || wave > 0.002f;
    }

    /** Ringwelle in der Bildschirmmitte. */
    public static ScreenFx ring(float ripple, float rippleRadius) {
        return new ScreenFx(ripple, 0.5f, 0.5f, rippleRadius, 0f, 0f, false);
    }

    /** Chroma und Zoom darauf, jeweils das Maximum aus altem und neuem Wert. */
    public ScreenFx with(float chroma, float zoom) {
        // Taking the maximum means combining effects never weakens one. Position, radius, invert,
        // wave and frost are carried over unchanged.
        return new ScreenFx(ripple, rippleX, rippleY, rippleRadius,
                Math.max(this.chroma, chroma), Math.max(this.zoom, zoom), invert, wave, frost);
    }

    /** Farbumkehr setzen. */
    public ScreenFx inverted(boolean invert) {
        // Unlike the other modifiers, this one overwrites the flag, so it can also switch
        // inversion off.
        return new ScreenFx(ripple, rippleX, rippleY, rippleRadius, chroma, zoom, invert, wave, frost);
    }

    /** Schwanken darauf, das Maximum aus altem und neuem Wert. */
    public ScreenFx swaying(float wave) {
        // Wave can only grow here. Passing 0 leaves the existing value.
        return new ScreenFx(ripple, rippleX, rippleY, rippleRadius, chroma, zoom, invert,
                Math.max(this.wave, wave), frost);
    }

    /** Frost darauf, das Maximum aus altem und neuem Wert. */
    public ScreenFx frosted(float frost) {
        // Frost can only grow here. It does not affect warps().
        return new ScreenFx(ripple, rippleX, rippleY, rippleRadius, chroma, zoom, invert, wave,
                Math.max(this.frost, frost));
    }
}
