/*
 * Holds a widget's resolved LSS properties as raw strings and converts them on read into lengths,
 * plain numbers, four-value side arrays, ARGB colors and border parts. A missing or unparsable
 * value falls back to NaN, the given fallback, zeros or 0, depending on the accessor. The static
 * parseLength and parseColor work without an instance and are reused by the accessors. Instances
 * are built inside this package, for example from the merged map the resolver produces.
 */
package de.alvera.labyshim.client.gui.lss;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Die in LSS aufgelösten Eigenschaften eines Widgets.
 *
 * <p>Für {@code fit-content} liefert {@link #length} {@code NaN} und {@link #fitContent}
 * wahr. Eine fehlende Eigenschaft liefert bei {@link #length} {@code NaN}, bei
 * {@link #number} den Fallback und bei {@link #color} 0.</p>
 */
public final class Style {

    /**
     * Style offers no way to change its map, so this shared instance stays empty; the resolver
     * returns it when there is no stylesheet.
     */
    public static final Style EMPTY = new Style(new HashMap<>());

    private final Map<String, String> properties;

    /**
     * The map is kept as given, without a copy, so later changes by the caller show through.
     */
    Style(Map<String, String> properties) {
        this.properties = properties;
    }

    public String get(String property) {
        return this.properties.get(property);
    }

    public boolean has(String property) {
        return this.properties.containsKey(property);
    }

    /**
     * The container size only matters for percentages: "50%" with containerSize 200 gives 100.
     */
    public float length(String property, float containerSize) {
        String value = this.properties.get(property);
        return value == null ? Float.NaN : parseLength(value, containerSize);
    }

    public boolean fitContent(String property) {
        return "fit-content".equals(this.properties.get(property));
    }

    /** Reine Deklaration, etwa {@code 20px}, {@code calc(100% - 10px)} oder {@code min(...)}. */
    public static float parseLength(String value, float containerSize) {
        String text = value.trim();
        try {
            if (text.equals("fit-content")) {
                return Float.NaN;
            }
            // Example: "calc(100% - 10px)" with container 300 splits at " - ", reads the head
            // "100%" as "calc(100%)" giving 300, reads "10px" as 10, and returns 290.
            if (text.startsWith("calc(") && text.endsWith(")")) {
                String inner = text.substring(5, text.length() - 1).trim();
                // Operators are only found with spaces on both sides, and the last one splits, so
                // "10px + 20px - 5px" is read as (10 + 20) - 5 = 25.
                int operator = Math.max(inner.lastIndexOf(" - "), inner.lastIndexOf(" + "));
                if (operator > 0) {
                    // The left part may hold further operators, so it is read as a calc of its own,
                    // unless it already is a bracketed term such as a nested calc(...).
                    String head = inner.substring(0, operator);
                    float left = parseLength(head.endsWith(")") ? head : "calc(" + head + ")", containerSize);
                    float right = parseLength(inner.substring(operator + 3), containerSize);
                    return inner.charAt(operator + 1) == '-' ? left - right : left + right;
                }
                // Without a spaced operator the inner text is parsed on its own, so "calc(50%)"
                // equals "50%".
                return parseLength(inner, containerSize);
            }
            if ((text.startsWith("min(") || text.startsWith("max(")) && text.endsWith(")")) {
                // Each argument is trimmed by the recursive call, and only the first two are used:
                // "min(50%, 200px)" with container 300 compares 150 and 200 and returns 150.
                String[] args = text.substring(4, text.length() - 1).split(",");
                float a = parseLength(args[0], containerSize);
                float b = parseLength(args[1], containerSize);
                return text.startsWith("min(") ? Math.min(a, b) : Math.max(a, b);
            }
            if (text.endsWith("%")) {
                return Float.parseFloat(text.substring(0, text.length() - 1).trim()) / 100f * containerSize;
            }
            // The "px" suffix is optional, so "20" and "20px" both give 20.
            if (text.endsWith("px")) {
                text = text.substring(0, text.length() - 2);
            }
            return Float.parseFloat(text);
        } catch (RuntimeException ignored) {
            // Any runtime failure while parsing, such as a bad number or fewer than two min/max
            // arguments, gives NaN, the same result as a missing property.
            return Float.NaN;
        }
    }

    /**
     * The value must be a bare number; no unit is stripped, so "10px" returns the fallback.
     */
    public float number(String property, float fallback) {
        String value = this.properties.get(property);
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * One value fills all four slots, two give {v, h, v, h} (so "4 8" gives {4, 8, 4, 8}), three
     * fill the first three and leave the last at 0, and any values past the fourth are ignored.
     */
    public float[] sides(String property) {
        String value = this.properties.get(property);
        float[] sides = new float[]{0, 0, 0, 0};
        if (value == null) {
            return sides;
        }
        String[] parts = value.trim().split("\\s+");
        try {
            if (parts.length == 1) {
                float v = Float.parseFloat(parts[0]);
                return new float[]{v, v, v, v};
            }
            if (parts.length == 2) {
                float v = Float.parseFloat(parts[0]);
                float h = Float.parseFloat(parts[1]);
                return new float[]{v, h, v, h};
            }
            for (int i = 0; i < 4 && i < parts.length; i++) {
                sides[i] = Float.parseFloat(parts[i]);
            }
            return sides;
        } catch (NumberFormatException ignored) {
            // One unparsable token discards the whole value, even if earlier slots were already
            // filled.
            return new float[]{0, 0, 0, 0};
        }
    }

    public int color(String property) {
        String value = this.properties.get(property);
        return value == null ? 0 : parseColor(value);
    }

    /** Farbe als {@code #RRGGBB}, {@code #AARRGGBB}, rgb(a) oder Name. */
    public static int parseColor(String value) {
        String text = value.trim().toLowerCase(Locale.ROOT);
        try {
            // Channels are shifted in without range checks. Example: "rgba(255, 0, 0, 0.5)" gets
            // alpha round(127.5) = 128 and returns 0x80FF0000.
            if (text.startsWith("rgba(") || text.startsWith("rgb(")) {
                String[] parts = text.substring(text.indexOf('(') + 1, text.length() - 1).split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                int a = parts.length > 3 ? alpha(parts[3].trim()) : 0xFF;
                return a << 24 | r << 16 | g << 8 | b;
            }
            if (text.startsWith("#")) {
                String hex = text.substring(1);
                long argb = Long.parseLong(hex, 16);
                // Up to six hex digits get full alpha forced in, so "#ff0000" gives 0xFFFF0000;
                // longer values are taken as AARRGGBB.
                return hex.length() <= 6 ? (int) (0xFF000000L | argb) : (int) argb;
            }
        } catch (RuntimeException ignored) {
            return 0;
        }
        // Names are only tried when neither the rgb nor the hex form matched; an unknown name
        // gives 0, the same as transparent.
        return switch (text) {
            case "transparent" -> 0;
            case "white" -> 0xFFFFFFFF;
            case "black" -> 0xFF000000;
            case "gray", "grey" -> 0xFFAAAAAA;
            case "red" -> 0xFFFF5555;
            default -> 0;
        };
    }

    /**
     * A value with a dot is a fraction of 255 ("0.5" gives 128); otherwise it is used as a raw
     * integer ("128" stays 128).
     */
    private static int alpha(String value) {
        if (value.contains(".")) {
            return Math.round(Float.parseFloat(value) * 255f);
        }
        return Integer.parseInt(value);
    }

    /** Randbreite (erster Teil von {@code border}); 0 ohne {@code border}. */
    public float borderWidth() {
        String value = this.properties.get("border");
        if (value == null) {
            return 0;
        }
        try {
            // Only the first token counts: "2 #ffffff" gives 2, while "2px #ffffff" fails to parse
            // and gives 0.
            return Float.parseFloat(value.trim().split("\\s+")[0]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Randfarbe als ARGB (Teil von {@code border}); 0 ohne Angabe. */
    public int borderColor() {
        String value = this.properties.get("border");
        if (value == null) {
            return 0;
        }
        // Everything after the first space is the color, so "2 #ff0000" gives 0xFFFF0000, and a
        // value with no space has no color.
        int space = value.trim().indexOf(' ');
        return space < 0 ? 0 : parseColor(value.trim().substring(space + 1));
    }
}
