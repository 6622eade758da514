/*
 * Draws a Component as one or more text lines scaled by the style's font scale. Layout and drawing
 * share one path: lines(innerWidth) decides whether to wrap and returns single, wrapped, clipped
 * or ellipsized lines, contentHeight counts those lines, and renderWidget draws them one below
 * another. The style keys read are max-lines, max-width, width, overflow-strategy, padding and
 * text-color, and lines is recomputed on every measure and render call, so nothing is cached
 * between them.
 */
package de.alvera.labyshim.client.gui.screen.widget.widgets;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.lss.Style;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2477;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

/**
 * Text ({@code Component}) mit optionalem Umbruch und Schriftskalierung.
 *
 * <p>{@code overflow-strategy: ellipsis} kürzt zu breiten Text mit … (bei Mehrzeilern auf der
 * letzten sichtbaren Zeile). {@code max-lines} begrenzt die Zeilen (0 = unbegrenzt).
 */
public class ComponentWidget extends AbstractWidget<Widget> {

    /**
     * Line spacing in unscaled pixels; drawing steps down by LINE * scale and contentHeight
     * multiplies the line count by it.
     */
    private static final int LINE = 9;

    private Component component;

    protected ComponentWidget(Component component) {
        this.component = component;
    }

    /** Fabrikmethode für verketteten Aufruf. */
    public static ComponentWidget component(Component component) {
        return new ComponentWidget(component);
    }

    public static ComponentWidget text(String text) {
        return new ComponentWidget(Component.text(text));
    }

    public Component component() {
        return component;
    }

    /** Ersetzt den gezeichneten Text. */
    public void setComponent(Component component) {
        this.component = component;
    }

    private float scale() { return Draw.fontScale(fontScale()); }

    /** {@code max-lines} ({@code 0} = unbegrenzt). */
    private int maxLines() {
        return (int) style().number("max-lines", 0);
    }

    /** Ob der Inhalt in einer Box mit {@code innerWidth} umgebrochen wird. */
    private boolean wraps(float innerWidth) {
        Style style = style();
        // A NaN width means no box size is known yet, so the text stays on one line.
        if (Float.isNaN(innerWidth)) return false;

        // A max-width always forces wrapping; otherwise wrapping happens only with no fixed width
        // and text more than half a pixel wider than the box, so rounding alone does not wrap text
        // that just fits.
        return style.has("max-width") || (!style.has("width") && contentWidth(innerWidth) > innerWidth + 0.5f);
    }

    /** Layout-Zeilen innerhalb von {@code innerWidth} (bereits umgebrochen, geklippt, gekürzt). */
    private List<class_5481> lines(float innerWidth) {
        class_327 font = Draw.font();
        float scale = scale();
        List<class_5481> result = new ArrayList<>();
        int maxLines = maxLines();
        // Without wrapping the whole component becomes one line and max-lines is ignored.
        if (!wraps(innerWidth)) {
            result.add(component.vanilla().method_30937());
            return result;
        }
        // The box width is converted back to unscaled font pixels, e.g. innerWidth 90 at scale
        // 0.75 gives 120; the floor of 1 keeps the width passed to the font positive.
        int maxWidth = Math.max(1, (int) Math.floor(innerWidth / scale));
        boolean ellipsis = "ellipsis".equals(style().get("overflow-strategy"));
        // Single line: shorten with … only when ellipsis is set and the text is wider than
        // maxWidth, otherwise cut at maxWidth without a marker.
        if (maxLines == 1) {
            if (ellipsis && font.method_27525(component.vanilla()) > maxWidth) {
                result.add(ellipsized(component.vanilla(), maxWidth));
                return result;
            }
            class_5348 only = font.method_1714(component.vanilla(), maxWidth);
            result.add(class_2477.method_10517().method_30934(only));
            return result;
        }
        // Multi-line ellipsis: lines before the last allowed one are kept as wrapped; on the last
        // allowed line, if more wrapped lines follow, that line and all remaining ones are joined
        // and shortened into one.
        if (ellipsis && maxLines > 1) {
            List<class_5348> wrapped =
                    font.method_27527().method_27495(component.vanilla(), maxWidth, class_2583.field_24360);
            for (int i = 0; i < wrapped.size() && i < maxLines; i++) {
                boolean overflowing = i == maxLines - 1 && wrapped.size() > maxLines;
                result.add(overflowing
                        ? ellipsized(class_5348.method_29432(wrapped.subList(i, wrapped.size())), maxWidth)
                        : class_2477.method_10517().method_30934(wrapped.get(i)));
            }
            return result;
        }
        List<class_5481> wrapped = font.method_1728(component.vanilla(), maxWidth);
        // Plain wrapping keeps every line when maxLines is 0 or negative, otherwise only the first
        // maxLines.
        for (int i = 0; i < wrapped.size() && (maxLines <= 0 || i < maxLines); i++) {
            result.add(wrapped.get(i));
        }
        return result;
    }

    /** Kürzt {@code source} mit … auf {@code maxWidth} Pixel (Stil des letzten sichtbaren Abschnitts). */
    private class_5481 ellipsized(class_5348 source, int maxWidth) {
        class_327 font = Draw.font();
        // The width of … is reserved before trimming, so the appended character still fits in
        // maxWidth; a box narrower than … trims the text to nothing.
        class_5348 trimmed = font.method_1714(source, Math.max(0, maxWidth - font.method_1727("…")));
        class_2583[] first = {component.vanilla().method_10866()};
        // Walks every styled segment and keeps the style of the last non-empty one, so … matches
        // the text it follows; if no segment has text, the component's own style is used.
        trimmed.method_27658((s, text) -> {
            if (!text.isEmpty()) first[0] = s;
            return Optional.empty();
        }, class_2583.field_24360);
        return class_2477.method_10517()
                .method_30934(class_5348.method_29433(trimmed, class_5348.method_29431("…", first[0])));
    }

    @Override
    protected float contentWidth(float innerWidth) {
        return Draw.font().method_27525(component.vanilla()) * scale();
    }

    /** Begrenzt die gemessene Breite auf den verfügbaren Platz, sofern keine Breite vorgegeben ist. */
    @Override
    public float measureWidth(float available) {
        float measured = super.measureWidth(available);
        Style style = style();
        // Infinite space or an explicit width or max-width keeps the inherited measurement;
        // otherwise the text never claims more than the space offered.
        if (!Float.isFinite(available) || style.has("width") || style.has("max-width")) return measured;
        return Math.min(measured, available);
    }

    @Override
    protected float contentHeight(float height, float width) {
        float[] padding = style().sides("padding");
        // Padding is removed here because this method gets the outer width, while renderWidget
        // passes the inner width, so both wrap at the same width.
        float available = width - padding[1] - padding[3];
        // Line count times LINE times scale, minus one scaled pixel for the last line; e.g. 3
        // lines at scale 1 give 26.
        return lines(available).size() * LINE * scale() - scale();
    }

    @Override
    public void renderWidget(ScreenContext ctx) {
        Style style = style();
        // Without text-color the text is opaque white; either color is faded by the widget
        // opacity.
        int color = Draw.fade(style.has("text-color") ? style.color("text-color") : 0xFFFFFFFF, opacity());
        float scale = scale();

        float x = this.bounds.getX(BoundsType.INNER);
        float y = this.bounds.getY(BoundsType.INNER);
        for (class_5481 line : lines(this.bounds.getWidth(BoundsType.INNER))) {
            // Each line gets its own pushed and popped matrix, so translate and scale apply to
            // that line only and do not add up across lines.
            ctx.graphics().method_51448().pushMatrix();
            ctx.graphics().method_51448().translate(x, y);
            ctx.graphics().method_51448().scale(scale, scale);
            ctx.graphics().method_51430(Draw.font(), line, 0, 0, color, false);
            ctx.graphics().method_51448().popMatrix();
            y += LINE * scale;
        }
    }

}
