package de.alvera.labyshim.client.component.format;

import net.minecraft.class_124;

/**
 * The five text decorations supported by Minecraft.
 *
 * <p>Each decoration carries a reference to the corresponding vanilla
 * formatting, available via {@link #formatting()}.
 */
public enum TextDecoration {

    /**
     * The order of these constants does not affect the legacy serializer, which writes decoration
     * codes in its own fixed order.
     */
    OBFUSCATED(class_124.field_1051),
    BOLD(class_124.field_1067),
    STRIKETHROUGH(class_124.field_1055),
    UNDERLINED(class_124.field_1073),
    ITALIC(class_124.field_1056);

    private final class_124 formatting;

    TextDecoration(final class_124 formatting) {
        this.formatting = formatting;
    }

    /** @return the corresponding vanilla decoration formatting. */
    public class_124 formatting() { return this.formatting; }
}
