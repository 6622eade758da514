package de.alvera.labyshim.client.gui.screen.widget.widgets.layout;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.action.ListSession;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;

/**
 * Clips a {@link VerticalListWidget} to its bounds, scrolls it, and paints a scroll bar.
 *
 * <p>The list is placed shifted up by the scroll position. The scroll offset is not kept here:
 * it lives in the list's {@link ListSession}.
 *
 * <p>The bar exists only while the content is taller than the viewport; it is dragged to scroll
 * and clicked to jump.
 */
public class ScrollWidget extends AbstractWidget<Widget> {

    private final VerticalListWidget<?> list;
    private final ListSession<?> session;
    private boolean dragging;
    private float dragOffset;

    public ScrollWidget(VerticalListWidget<?> list) {
        this.list = list;
        this.session = list.session();
        addChild(list);
    }

    @Override
    public String typeName() {
        return "Scroll";
    }

    @Override
    protected boolean fitsWidthByDefault() {
        return false;
    }

    @Override
    protected boolean fitsHeightByDefault() {
        return false;
    }

    /** Scrolls to the end of the list. */
    public void scrollToBottom() {
        // The session is trusted to clamp this to the maximum scroll position, which makes the
        // huge value land at the end.
        session.setScrollPositionY(Float.MAX_VALUE);
    }

    @Override
    protected void layoutChildren() {
        Bounds inner = bounds;

        float width = list.measureWidth(inner.getWidth());
        float height = list.measureHeight(inner.getHeight(), width);
        // The maximum scroll is the overflow of the list beyond the viewport; it is zero or
        // negative when everything fits, which hides the bar.
        session.maxScrollPositionY(height - inner.getHeight());
        // Shifting the list up by the scroll position, rather than moving the viewport, is what
        // scrolls the content.
        list.place(inner.getX(), inner.getY() - session.getScrollPositionY(), width, height);
    }

    @Override
    public void render(ScreenContext context, float[] clip) {
        Bounds inner = bounds;

        // Layout runs on every frame so a change in list height or scroll position shows without a
        // separate layout pass.
        layoutChildren();

        float[] view = {inner.getX(), inner.getY(), inner.getX() + inner.getWidth(),
                inner.getY() + inner.getHeight()};
        // The view is intersected with the parent's clip so a nested scroll area never draws
        // outside its ancestor.
        if (clip != null) {
            view = new float[] {Math.max(view[0], clip[0]), Math.max(view[1], clip[1]),
                    Math.min(view[2], clip[2]), Math.min(view[3], clip[3])};
        }

        setHovered(inner.isInRectangle(context.mouseX(), context.mouseY()));

        // Scissor to the visible area while the list draws.
        context.graphics().method_44379(
                (int) Math.floor(view[0]), (int) Math.floor(view[1]),
                (int) Math.ceil(view[2]), (int) Math.ceil(view[3]));
        list.render(context, view);
        context.graphics().method_44380();

        float maxScroll = session.maxScrollPositionY();
        if (maxScroll > 0) {
            float top = inner.getY() + 2;
            float travel = inner.getHeight() - 6;
            // Proportional to how much is shown, with a minimum size.
            float knob = Math.max(14, travel * inner.getHeight() / (inner.getHeight() + maxScroll));
            // The thumb's top moves over travel minus its own height, so at full scroll it ends
            // flush with the bottom of the track.
            float knobY = top + (travel - knob) * session.getScrollPositionY() / maxScroll;
            float barX = inner.getX() + inner.getWidth() - 5;

            Draw.rounded(context.graphics(), barX, top, 3, travel, 1.5f, 0x14FFFFFF);
            // Brighter thumb while it is being dragged.
            Draw.rounded(context.graphics(), barX, knobY, 3, knob, 1.5f,
                    dragging ? 0x903DE0FF : 0x40FFFFFF);
        }
    }

    @Override
    public boolean mouseScrolled(float x, float y, float deltaY) {
        if (!bounds.isInRectangle(x, y)) {
            return false;
        }
        // A list that consumes the wheel itself keeps the event; otherwise each wheel step scrolls
        // 24 units.
        if (list.mouseScrolled(x, y, deltaY)) {
            return true;
        }
        session.setScrollPositionY(session.getScrollPositionY() - deltaY * 24f);
        // Wheel input inside the bounds is always consumed, even when nothing can scroll.
        return true;
    }

    /** Only when there is something to scroll. */
    private boolean onBar(float x) {
        // The hit area is the rightmost 7 units, slightly wider than the 3-unit bar drawn 5 units
        // from the edge.
        return session.maxScrollPositionY() > 0 && x >= bounds.getX() + bounds.getWidth() - 7;
    }

    @Override
    public boolean mouseClicked(float x, float y, int button) {
        if (!bounds.isInRectangle(x, y)) {
            return false;
        }
        if (onBar(x)) {
            dragging = true;
            // This value is stored but not read when dragging; dragTo maps the pointer's absolute
            // position instead.
            this.dragOffset = y;
            dragTo(y);
            return true;
        }
        return list.mouseClicked(x, y, button);
    }

    private void dragTo(float y) {
        Bounds inner = bounds;
        // The pointer's position within the viewport maps linearly onto the scroll range; the max
        // of one avoids dividing by zero on an empty viewport.
        float fraction = (y - inner.getY()) / Math.max(1, inner.getHeight());
        session.setScrollPositionY(fraction * session.maxScrollPositionY());
    }

    @Override
    public boolean mouseDragged(float x, float y, int button) {
        if (dragging) {
            dragTo(y);
            return true;
        }
        return list.mouseDragged(x, y, button);
    }

    @Override
    public boolean mouseReleased(float x, float y, int button) {
        // Reset unconditionally, so the next click is assigned afresh.
        dragging = false;
        // The release is still forwarded so the list can end its own interactions.
        return list.mouseReleased(x, y, button);
    }

    @Override
    public AbstractWidget<?> tooltipAt(float x, float y) {
        if (!bounds.isInRectangle(x, y)) {
            return null;
        }
        return list.tooltipAt(x, y);
    }
}
