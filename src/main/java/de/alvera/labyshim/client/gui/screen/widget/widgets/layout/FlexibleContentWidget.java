package de.alvera.labyshim.client.gui.screen.widget.widgets.layout;

import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;

import java.util.HashSet;
import java.util.Set;

/**
 * A vertical container with two modes of child sizing.
 *
 * <p>Children are stacked top to bottom. Fixed-height content added by {@link #addContent}
 * keeps its own measured height. Content added by {@link #addFlexibleContent} instead receives
 * each an equal share of the height that remains after the fixed content, so it fills whatever
 * vertical space the container is given.
 *
 * <p>A child's margins are not applied here.
 */
public class FlexibleContentWidget extends AbstractWidget<Widget> {

    /**
     * Membership decides sizing in layoutChildren; a child added through addContent is never in
     * this set, so it always keeps its measured height.
     */
    private final Set<Widget> flexible = new HashSet<>();

    /**
     * Adds fixed-height content to this container. It keeps its own height and does not take
     * part in the equal share of remaining space.
     */
    public <W extends Widget> W addContent(W child) {
        return addChild(child);
    }

    /**
     * Adds flexible content to this container. Each such child receives an equal share of the
     * height left after all fixed content has taken its own.
     */
    public <W extends Widget> W addFlexibleContent(W child) {
        flexible.add(child);
        return addChild(child);
    }

    @Override
    protected boolean fitsWidthByDefault() {
        // This container fills the space it is given rather than shrinking to its content in
        // either direction.
        return false;
    }

    @Override
    protected boolean fitsHeightByDefault() {
        return false;
    }

    @Override
    protected void layoutChildren() {
        float x = bounds.getX(BoundsType.INNER);
        float y = bounds.getY(BoundsType.INNER);
        float width = bounds.getWidth(BoundsType.INNER);
        float availableHeight = bounds.getHeight(BoundsType.INNER);

        // First determine how much vertical space the fixed content takes.
        float fixedHeight = 0f;
        for (Widget child : children) {
            if (!flexible.contains(child)) {
                // Every child is assumed to be an AbstractWidget; any other Widget fails this cast
                // with a ClassCastException.
                AbstractWidget<?> widget = (AbstractWidget<?>) child;
                float measuredWidth = widget.measureWidth(width);
                fixedHeight += widget.measureHeight(availableHeight, measuredWidth);
            }
        }

        // Clamped to at least one so the division below never divides by zero when there is no
        // flexible content; the result is then unused.
        int flexibleCount = Math.max(1, flexible.size());
        // Overfull fixed content clamps the remainder to zero rather than going negative. Example:
        // 200 available, 80 fixed, 3 flexible children gives 40 each.
        float flexibleHeight = Math.max(0f, availableHeight - fixedHeight) / flexibleCount;

        for (Widget child : children) {
            AbstractWidget<?> widget = (AbstractWidget<?>) child;
            float childWidth = widget.measureWidth(width);
            float childHeight = flexible.contains(child)
                    ? flexibleHeight
                    : widget.measureHeight(availableHeight, childWidth);
            widget.place(x, y, childWidth, childHeight);
            // Children are stacked with no gap and no margins, so each starts exactly where the
            // previous one ended.
            y += childHeight;
        }
    }
}
