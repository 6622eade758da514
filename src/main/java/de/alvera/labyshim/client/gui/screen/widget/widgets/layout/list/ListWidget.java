package de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list;

import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout container that arranges its children as a list, either vertically (in a column) or
 * horizontally (in a row).
 *
 * <p>Margin and padding sides are indexed top, right, bottom, left.
 *
 * @param <T> the supertype of entries this list accepts
 */
public abstract class ListWidget<T extends Widget> extends AbstractWidget<T> {

    /**
     * Selects the main axis: true stacks entries in a column, false places them in a row.
     */
    private final boolean vertical;

    protected ListWidget(boolean vertical) {
        this.vertical = vertical;
    }

    /**
     * Adds a new entry to this list.
     *
     * @param entry the entry to add
     */
    public <W extends T> W addEntry(W entry) {
        return addChild(entry);
    }

    /**
     * Adds an already initialized entry to this list.
     *
     * @param entry the entry to add
     * @see #addEntry(Widget)
     */
    public <W extends T> W addEntryInitialized(W entry) {
        return addChild(entry);
    }
    private float spacing() {
        return style().number("space-between-entries", 0);
    }

    /** Only a horizontal list wraps. */
    private boolean wraps() {
        return !vertical && "true".equals(style().get("wrap"));
    }

    /**
     * Breaks the visible entries into lines that fit the given width. Each line is
     * {start index, end index, width, height}.
     */
    private List<float[]> lines(float width, float height) {
        List<float[]> result = new ArrayList<>();
        float spacing = spacing();
        float lineWidth = 0;
        float lineHeight = 0;
        int start = -1;

        for (int i = 0; i < children.size(); i++) {
            // Lines hold child indices, so invisible entries inside a line's range must be skipped
            // again when placing.
            AbstractWidget<?> entry = (AbstractWidget<?>) children.get(i);
            if (!entry.isVisible()) {
                continue;
            }

            float[] sides = entry.style().sides("margin");
            // Outer sizes include left/right and top/bottom margins, matching how layoutChildren
            // advances past each entry.
            float outerWidth = entry.measureWidth(width) + sides[1] + sides[3];
            float outerHeight = entry.measureHeight(height, entry.measureWidth(width))
                    + sides[0] + sides[2];

            // Only wrap once a line exists: an entry wider than the whole list still gets its line.
            if (start >= 0 && lineWidth + spacing + outerWidth > width + 0.01f) {
                result.add(new float[] {start, i, lineWidth, lineHeight});
                start = -1;
            }

            if (start < 0) {
                start = i;
                lineWidth = outerWidth;
                lineHeight = outerHeight;
            } else {
                lineWidth += spacing + outerWidth;
                lineHeight = Math.max(lineHeight, outerHeight);
            }
        }

        if (start >= 0) {
            // The last line is closed with the child count as its end, since no later entry
            // triggered the wrap.
            result.add(new float[] {start, children.size(), lineWidth, lineHeight});
        }
        return result;
    }

    /**
     * The gap between two lines: {@code space-between-lines}, falling back to the spacing within
     * a line.
     */
    private float lineGap() {
        return style().number("space-between-lines", spacing());
    }

    @Override
    protected float contentWidth(float width) {
        float[] padding = style().sides("padding");
        float available = width - padding[1] - padding[3];

        if (wraps()) {
            // The widest line bounds the width of the whole list.
            float widest = 0;
            // An unbounded height is passed because only the widths matter when measuring the
            // widest line.
            for (float[] line : lines(available, Float.MAX_VALUE)) {
                widest = Math.max(widest, line[2]);
            }
            return widest;
        }

        float result = 0;
        int visible = 0;
        for (Widget widget : children) {
            AbstractWidget<?> child = (AbstractWidget<?>) widget;
            if (!child.isVisible()) {
                continue;
            }
            float[] sides = child.style().sides("margin");
            float measured = child.measureWidth(available) + sides[1] + sides[3];

            if (vertical) {
                // Columns need the width of the widest entry.
                result = Math.max(result, measured);
            } else {
                // Rows need the sum of the entries plus the gaps between them.
                result += measured;
                visible++;
            }
        }
        // Gaps are added only between visible entries: n entries have n - 1 gaps, none for zero or
        // one.
        if (!vertical && visible > 1) {
            result += spacing() * (visible - 1);
        }
        return result;
    }

    @Override
    protected float contentHeight(float height, float width) {
        float[] padding = style().sides("padding");
        float available = width - padding[1] - padding[3];
        float availableHeight = height - padding[0] - padding[2];

        if (wraps()) {
            List<float[]> lines = lines(available, availableHeight);
            float result = 0;
            for (float[] line : lines) {
                result += line[3];
            }
            // Lines are separated by the line gap, so three lines of 20 with a gap of 4 need 68.
            return result + Math.max(0, lines.size() - 1) * lineGap();
        }

        float result = 0;
        int visible = 0;
        for (Widget widget : children) {
            AbstractWidget<?> child = (AbstractWidget<?>) widget;
            if (!child.isVisible()) {
                continue;
            }
            float[] sides = child.style().sides("margin");
            float measured = child.measureHeight(availableHeight, child.measureWidth(available))
                    + sides[0] + sides[2];

            if (vertical) {
                // Columns stack their entries, so heights add up.
                result += measured;
                visible++;
            } else {
                // Rows are only as tall as their tallest entry.
                result = Math.max(result, measured);
            }
        }
        if (vertical && visible > 1) {
            result += spacing() * (visible - 1);
        }
        return result;
    }
    @Override
    protected void layoutChildren() {
        float x = bounds.getX(BoundsType.INNER);
        float y = bounds.getY(BoundsType.INNER);
        float width = bounds.getWidth(BoundsType.INNER);
        float height = bounds.getHeight(BoundsType.INNER);
        float spacing = spacing();

        if (wraps()) {
            float lineY = y;
            for (float[] line : lines(width, height)) {
                float lineX = x;
                for (int i = (int) line[0]; i < (int) line[1]; i++) {
                    AbstractWidget<?> child = (AbstractWidget<?>) children.get(i);
                    if (!child.isVisible()) {
                        continue;
                    }

                    float[] sides = child.style().sides("margin");
                    float childWidth = child.measureWidth(width);
                    float childHeight = child.measureHeight(height, childWidth);

                    // Centering uses the line's height, which includes margins, while top
                    // alignment offsets by the top margin.
                    float childY = "center".equals(child.style().get("alignment-y"))
                            ? lineY + (line[3] - childHeight) / 2f
                            : lineY + sides[0];
                    child.place(lineX + sides[3], childY, childWidth, childHeight);

                    // Each entry takes its own outer width, every gap exactly once.
                    lineX += sides[3] + childWidth + sides[1] + spacing;
                }
                lineY += line[3] + lineGap();
            }
            return;
        }

        for (Widget widget : children) {
            AbstractWidget<?> child = (AbstractWidget<?>) widget;
            if (!child.isVisible()) {
                continue;
            }

            float[] sides = child.style().sides("margin");

            if (vertical) {
                float childWidth = child.measureWidth(width);
                float childHeight = child.measureHeight(height, childWidth);
                child.place(x + sides[3], y + sides[0], childWidth, childHeight);
                y += sides[0] + childHeight + sides[2] + spacing;
            } else {
                float childWidth = child.measureWidth(width);
                float childHeight = child.measureHeight(height, childWidth);
                float childY = y + sides[0];

                if ("center".equals(child.style().get("alignment-y"))) {
                    // Centering in an unwrapped row uses the full inner height and ignores
                    // vertical margins.
                    childY = y + (height - childHeight) / 2f;
                }

                child.place(x + sides[3], childY, childWidth, childHeight);
                x += sides[3] + childWidth + sides[1] + spacing;
            }
        }
    }
}
