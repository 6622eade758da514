/*
 * Minimal contract for ids, bounds and tooltips; asAbstract casts to AbstractWidget, so it throws
 * ClassCastException for other implementations.
 */
package de.alvera.labyshim.client.gui.screen.widget;

import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.tooltip.Tooltip;

public interface Widget {
    <T extends Widget> T addId(String id);
    boolean hasId(String id);
    Bounds bounds();
    void tooltip(Tooltip tooltip);

    default AbstractWidget<?> asAbstract() {
        return (AbstractWidget<?>) this;
    }
}
