/*
 * Renders a HUD text line whose value is recoloured on every flush with the value colour from the
 * widget config, then rebuilt as an uncached renderable component.
 */
package de.alvera.preiswaechter.hud;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.hud.hudwidget.text.TextHudWidget;
import de.alvera.labyshim.client.gui.hud.hudwidget.text.TextHudWidgetConfig;
import de.alvera.labyshim.client.gui.hud.hudwidget.text.TextLine;
import de.alvera.labyshim.client.render.font.RenderableComponent;

/**
 * Zeile, deren Wert in der vom Nutzer gewählten Wertfarbe gerendert wird.
 */
final class ValueLine extends TextLine {
    /**
     * Passes label and value unchanged to TextLine; the colour is applied only in flushInternal.
     */
    ValueLine(TextHudWidget<?> widget, Component label, Object value) {
        super(widget, label, value);
    }

    @Override
    protected void flushInternal() {
        TextHudWidgetConfig config = config();
        Component component = valueComponent;
        // The colour is read from the config on each flush, so a changed setting shows at the next
        // flush.
        component = updateColor(component, TextColor.color(config.valueColor().get().get()));
        renderableComponent = RenderableComponent.builder().disableCache().format(component);
    }
}
