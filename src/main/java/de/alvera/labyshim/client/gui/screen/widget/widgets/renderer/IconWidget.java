package de.alvera.labyshim.client.gui.screen.widget.widgets.renderer;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;

/**
 * Draws an {@link Icon} with a 16x16 preferred content size, an optional tint color routed
 * through the opacity system, and CSS {@code object-fit: contain} for non-square art when the
 * style requests it.
 */
public class IconWidget extends AbstractWidget<Widget> {

    private Icon icon;
    /**
     * Opaque white, so by default the icon is drawn with no tint.
     */
    private int color = 0xFFFFFFFF;
    private float aspect = Float.NaN;

    public IconWidget(Icon icon) {
        this.icon = icon;
    }

    /** Replaces the drawn icon. */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /** The currently drawn icon. */
    public Icon icon() {
        return this.icon;
    }

    /** Tints the icon (ARGB); alpha flows through the opacity system. */
    public IconWidget color(int color) {
        this.color = color;
        return this;
    }

    /**
     * Overrides the icon's {@link Icon#aspect() aspect} used for {@code object-fit: contain}.
     */
    public void aspect(float aspect) {
        this.aspect = aspect;
    }

    @Override
    protected float contentWidth(float availableWidth) {
        return 16f;
    }

    @Override
    protected float contentHeight(float availableWidth, float availableHeight) {
        return 16f;
    }

    @Override
    public void renderWidget(ScreenContext context) {
        if (this.icon == null) {
            return;
        }

        float x = this.bounds.getX(BoundsType.INNER);
        float y = this.bounds.getY(BoundsType.INNER);
        float width = this.bounds.getWidth(BoundsType.INNER);
        float height = this.bounds.getHeight(BoundsType.INNER);

        // NaN means no override, so the icon's own aspect is used; any explicit value, even zero,
        // replaces it.
        float aspect = Float.isNaN(this.aspect) ? this.icon.aspect() : this.aspect;

        // `object-fit: contain` sizes the icon to its own aspect inside the content box,
        // but only when the style asks for it; otherwise the icon is stretched.
        if ("contain".equals(style().get("object-fit"))
                && !Float.isNaN(aspect) && aspect > 0.0f) {
            // Width is capped by what the height allows; e.g. a 32x16 box with aspect 2 draws
            // 32x16, with aspect 1 draws 16x16 shifted 8 px right.
            float drawWidth = Math.min(width, height * aspect);
            float drawHeight = drawWidth / aspect;
            x += (width - drawWidth) / 2f;
            y += (height - drawHeight) / 2f;
            width = drawWidth;
            height = drawHeight;
        }

        // The tint's alpha is combined with the widget opacity here, so fading applies on every
        // frame rather than being baked into the color.
        this.icon.render(context.graphics(), x, y, width, height, Draw.fade(this.color, opacity()));
    }
}
