package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;

import java.util.function.IntSupplier;

/**
 * A filled colour square with a one-pixel ring that marks the chosen value and the hover.
 */
@AutoWidget
public final class ColourSwatchWidget extends SimpleWidget {

    /** The colour to fill with, read afresh every frame. */
    private final IntSupplier colour;

    /** Whether this swatch is the current value. */
    private final boolean chosen;

    /**
     * Creates the swatch.
     *
     * @param colour the 0xRRGGBB fill, read every frame
     * @param chosen whether this is the current value
     */
    public ColourSwatchWidget(IntSupplier colour, boolean chosen) {
        this.colour = colour;
        this.chosen = chosen;
    }

    @Override
    public void renderWidget(ScreenContext context) {
        // The base widget is drawn first so the swatch paints over it.
        super.renderWidget(context);
        de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds bounds = bounds();
        int x = Math.round(bounds.getX(BoundsType.INNER));
        int y = Math.round(bounds.getY(BoundsType.INNER));
        int right = Math.round(x + bounds.getWidth(BoundsType.INNER));
        int bottom = Math.round(y + bounds.getHeight(BoundsType.INNER));
        boolean hovered = isHovered();
        // Ring colour: chosen, hovered, or resting.
        int ring = chosen ? 0xFF45C8D8 : hovered ? 0xFFD8DCE4 : 0xFF3A3F4C;
        // The ring is painted as a full square, then the fill covers it one pixel in on each side,
        // which leaves a one-pixel border.
        context.graphics().method_25294(x, y, right, bottom, ring);
        // The supplier gives 0xRRGGBB; OR-ing in 0xFF000000 makes the fill fully opaque, so a
        // supplied value of 0x00FF00 draws as 0xFF00FF00.
        context.graphics().method_25294(x + 1, y + 1, right - 1, bottom - 1, 0xFF000000 | colour.getAsInt());
    }
}
