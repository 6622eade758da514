/*
 * Draws an item stack as a square centred in the widget's inner bounds, sized by the shorter side,
 * and draws nothing for a null or air stack. The stack can be replaced at any time through
 * setItemStack and is read again on each render.
 */
package de.alvera.labyshim.client.gui.screen.widget.widgets.minecraft;

import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.labyshim.client.world.item.ItemStack;

/**
 * Renders a vanilla item stack (16x16 content size), scaled to fit the inner bounds.
 */
public class ItemStackWidget extends AbstractWidget<Widget> {

    private ItemStack stack;

    public ItemStackWidget(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    protected float contentWidth(float availableWidth) {
        return 16.0f;
    }

    @Override
    protected float contentHeight(float availableWidth, float availableHeight) {
        return 16.0f;
    }

    /** The currently displayed item stack (possibly an {@linkplain ItemStack#isAir() air stack}). */
    public ItemStack itemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public void renderWidget(ScreenContext context) {
        // Returning before the push leaves the matrix untouched, and both null and air count as
        // empty.
        if (this.stack == null || this.stack.isAir()) {
            return;
        }

        float x = this.bounds.getX(BoundsType.INNER);
        float y = this.bounds.getY(BoundsType.INNER);
        float width = this.bounds.getWidth(BoundsType.INNER);
        float height = this.bounds.getHeight(BoundsType.INNER);
        // The side of the square is the shorter inner dimension; for inner bounds 40x24 at (10, 5)
        // the scale is 24 and the translation is (18, 5), centring the square horizontally.
        float scale = Math.min(width, height);

        // Push and pop bracket the translate and scale so that they do not carry over into later
        // drawing.
        context.graphics().method_51448().pushMatrix();
        context.graphics().method_51448().translate(x + (width - scale) / 2f, y + (height - scale) / 2f);
        // Dividing by 16 maps the 16-unit item drawn at the origin onto the square; a 24-unit side
        // gives a factor of 1.5.
        context.graphics().method_51448().scale(scale / 16f, scale / 16f);
        context.graphics().method_51427(this.stack.vanilla(), 0, 0);
        context.graphics().method_51448().popMatrix();
    }
}
