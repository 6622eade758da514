package de.alvera.labyshim.client.render.font;

import de.alvera.labyshim.client.component.Component;

import net.minecraft.class_310;

/**
 * Bridges to vanilla text metrics for a {@link Component}: width is measured by the vanilla font,
 * height is the font line height, and {@link #plainSerializer()} yields a plain string.
 */
public final class ComponentRenderer {

    private final PlainSerializer plain = new PlainSerializer();

    public float width(Component component) {
        // Measured with the current client font on each call; nothing is cached.
        return class_310.method_1551().field_1772.method_27525(component.vanilla());
    }

    public float width(String text) {
        return class_310.method_1551().field_1772.method_1727(text);
    }

    public float height() {
        // One line height regardless of component content; multi-line text is not accounted for.
        return class_310.method_1551().field_1772.field_2000;
    }

    public PlainSerializer plainSerializer() {
        return this.plain;
    }

    /**
     * Converts components (typically a {@link RenderableComponent#component()}) to plain strings;
     * {@code null} yields an empty string.
     */
    public static final class PlainSerializer {

        public String serialize(Component component) {
            // Null gives an empty string so callers can concatenate without checks.
            return component == null ? "" : component.plain();
        }
    }
}
