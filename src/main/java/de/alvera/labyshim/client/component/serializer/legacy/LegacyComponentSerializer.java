package de.alvera.labyshim.client.component.serializer.legacy;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;

import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/**
 * Minimal legacy-code serializer/deserializer.
 *
 * <p>Handles {@code &}-prefixed and section-sign-prefixed legacy strings,
 * including {@code #RRGGBB} hex colour codes.
 */
public final class LegacyComponentSerializer {

    private static final LegacyComponentSerializer AMPERSAND = new LegacyComponentSerializer('&');
    private static final LegacyComponentSerializer SECTION = new LegacyComponentSerializer('\u00A7');

    private final char mark;

    private LegacyComponentSerializer(final char mark) {
        this.mark = mark;
    }

    /** @return a serializer that uses the {@code &} legacy code prefix. */
    public static LegacyComponentSerializer legacyAmpersand() {
        return AMPERSAND;
    }

    /** @return a serializer that uses the section-sign ({@code §}) prefix. */
    public static LegacyComponentSerializer legacySection() {
        return SECTION;
    }

    /**
     * Parse a legacy-formatted string into a component.
     *
     * <p>Supports named-colour codes ({@code &0}-{@code &f}), hex colours
     * ({@code &#RRGGBB}), reset ({@code &r}), and the five decoration codes
     * ({@code &l}, {@code &o}, {@code &n}, {@code &m}, {@code &k}).
     * Unrecognised codes pass through verbatim.
     *
     * @param s the legacy string
     * @return the corresponding {@link Component}
     */
    public Component deserialize(final String s) {
        final class_5250 root = class_2561.method_43473();
        class_2583 style = class_2583.field_24360;
        final StringBuilder buf = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            // A prefix as the last character has no code after it and is kept as literal text.
            if (ch == this.mark && i + 1 < s.length()) {
                final char code = Character.toLowerCase(s.charAt(i + 1));
                // Hex codes need six digits after the prefix and '#', that is eight characters
                // from i; a shorter or non-hex run falls through to the named lookup.
                if (code == '#' && i + 7 < s.length() + 0 && i + 8 <= s.length()
                        && s.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                    // Text collected so far keeps the style that was active before this code.
                    flush(root, buf, style);
                    // A hex colour starts from the empty style, so earlier decorations are
                    // cleared, in the same way as a named colour.
                    style = class_2583.field_24360.method_36139(
                            Integer.parseInt(s.substring(i + 2, i + 8), 16));
                    // Together with the loop increment this skips all eight characters of the
                    // code.
                    i += 7;
                    continue;
                }
                final class_124 fmt = class_124.method_544(code);
                if (fmt != null) {
                    flush(root, buf, style);
                    if (fmt == class_124.field_1070) {
                        style = class_2583.field_24360;
                    } else if (fmt.method_543()) {
                        style = class_2583.field_24360.method_27706(fmt);
                    } else {
                        style = style.method_27706(fmt);
                    }
                    i++;
                    continue;
                }
            }
            buf.append(ch);
        }
        // Flushes the trailing text; an empty input gives an empty root with no children.
        flush(root, buf, style);
        return Component.of(root);
    }

    /**
     * Adds the buffered text as one child with the given style and clears the buffer; an empty
     * buffer adds nothing.
     */
    private static void flush(final class_5250 root, final StringBuilder buf, final class_2583 style) {
        if (buf.length() > 0) {
            root.method_10852(class_2561.method_43470(buf.toString()).method_27696(style));
            buf.setLength(0);
        }
    }

    /**
     * Serialise a {@link Component} back into a legacy-formatted string.
     *
     * <p>Colours without a named match are serialised as {@code #RRGGBB}
     * after the prefix.
     *
     * @param component the component to serialise
     * @return the legacy string
     */
    public String serialize(final Component component) {
        final StringBuilder out = new StringBuilder();
        final boolean[] coded = {false};
        component.vanilla().method_27658((style, text) -> {
            // Empty segments are skipped, so style-only parts produce no stray codes.
            if (!text.isEmpty()) {
                final String codes = codes(style);
                // A segment without a colour after one that wrote codes starts with a reset, so the
                // earlier formatting does not carry over; a colour code already clears it on
                // deserialize.
                if (style.method_10973() == null && coded[0]) {
                    out.append(this.mark).append('r');
                }
                coded[0] = !codes.isEmpty();
                out.append(codes).append(text);
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return out.toString();
    }

    private String codes(final class_2583 style) {
        final StringBuilder out = new StringBuilder();
        // Codes are rebuilt from the full style of each segment, so formatting is repeated before
        // every segment rather than written as a diff.
        if (style.method_10973() != null) {
            final int rgb = style.method_10973().method_27716();
            final NamedTextColor named = NamedTextColor.exact(rgb);
            if (named != null) {
                out.append(this.mark).append(named.formatting().method_36145());
            } else {
                // Writes the uppercase six-digit form that deserialize accepts, for example
                // 0x12ABCD as "#12ABCD".
                out.append(this.mark).append('#').append(String.format("%06X", rgb));
            }
        }
        // Decorations come after the colour because deserialize clears decorations whenever it
        // reads a colour code.
        if (style.method_10984()) {
            out.append(this.mark).append('l');
        }
        if (style.method_10966()) {
            out.append(this.mark).append('o');
        }
        if (style.method_10965()) {
            out.append(this.mark).append('n');
        }
        if (style.method_10986()) {
            out.append(this.mark).append('m');
        }
        if (style.method_10987()) {
            out.append(this.mark).append('k');
        }
        return out.toString();
    }
}
