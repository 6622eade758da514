package de.alvera.labyshim.client.gui.lss;

import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Löst zu einem Widget die passenden Regeln auf und liefert deren
 * aufgelöste Eigenschaftsmenge als {@link Style}.
 *
 * <p>Vorfahren-Teile eines Selektors dürfen beliebig weit oben in der
 * Eltern-Kette liegen; ein Vorfahren-Teil mit {@code :hover} verlangt, dass
 * genau dieser Vorfahre gehovt ist. Die Kaskade ist nach Spezifität geordnet,
 * bei gleicher Spezifität gewinnt die spätere Regel.</p>
 */
public final class StyleResolver {

    private StyleResolver() {
    }

    public static Style resolve(Stylesheet stylesheet, AbstractWidget<?> widget, boolean hovered) {
        if (stylesheet == null) {
            return Style.EMPTY;
        }
        List<Stylesheet.Rule> matching = new ArrayList<>();
        for (Stylesheet.Rule rule : stylesheet.rules()) {
            if (matches(rule.parts(), widget, hovered)) {
                matching.add(rule);
            }
        }
        // Stable ascending sort by weight then document order, so putAll below lets later, more
        // specific rules overwrite earlier ones.
        matching.sort(Comparator.comparingInt(Stylesheet.Rule::weight)
                .thenComparingInt(Stylesheet.Rule::order));
        Map<String, String> merged = new HashMap<>();
        for (Stylesheet.Rule rule : matching) {
            merged.putAll(rule.properties());
        }
        return new Style(merged);
    }

    private static boolean matches(List<Stylesheet.Part> parts, AbstractWidget<?> widget, boolean hovered) {
        // Parts must be non-empty; the parser only creates rules with a non-empty chain.
        Stylesheet.Part last = parts.get(parts.size() - 1);
        if (!matches(last, widget) || (last.hover() && !hovered)) {
            return false;
        }
        AbstractWidget<?> ancestor = widget.parentWidget();
        for (int i = parts.size() - 2; i >= 0; i--) {
            Stylesheet.Part part = parts.get(i);
            // Descendant matching is greedy: each part takes the nearest matching ancestor, then
            // the search continues above it.
            while (ancestor != null && !matches(part, ancestor)) {
                ancestor = ancestor.parentWidget();
            }
            if (ancestor == null) {
                return false;
            }
            // Hover of ancestors is read live from the widget, while the target's hover comes from
            // the caller's flag.
            if (part.hover() && !ancestor.isHoveredNow()) {
                return false;
            }
            ancestor = ancestor.parentWidget();
        }
        return true;
    }

    private static boolean matches(Stylesheet.Part part, AbstractWidget<?> widget) {
        if (part.type() != null && !part.type().equals(widget.typeName())) {
            return false;
        }
        for (String className : part.classes()) {
            // Classes in a selector are checked against the widget's ids; all must be present.
            if (!widget.hasId(className)) {
                return false;
            }
        }
        return true;
    }
}
