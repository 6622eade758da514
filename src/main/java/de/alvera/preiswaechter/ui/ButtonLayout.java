package de.alvera.preiswaechter.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Places the command buttons ({@link InventoryButton}) beside the inventory window: a row below or
 * above it, or a column on its left or right. The chosen side is tried first, then the others,
 * so the buttons never cover the window, the recipe book or the effect list. Pure arithmetic on
 * screen rectangles; the drawing is done by the container overlay.
 *
 * <p>Boxes are {@code {left, top, right, bottom}}, the window is {@code {x, y, w, h}}.
 */
public final class ButtonLayout {

    /** One button cell, 20 px square. */
    private static final int CELL = 20;
    /** Padding between the panel's edge and its buttons. */
    private static final int PAD = 4;
    /** Space between the window and the panel. */
    private static final int GAP = 4;
    /** Strip under a row of buttons where the hovered button's name is written. */
    private static final int NAME = 11;
    /** Strip at the bottom of the panel that takes the values. */
    private static final int VALUES = 15;
    /** At most this many buttons in one line. */
    private static final int LINE = 9;

    private ButtonLayout() {
    }

    /** Seite, an der die Knöpfe stehen. */
    public enum Side {
        BELOW("Unten"),
        ABOVE("Oben"),
        LEFT("Links"),
        RIGHT("Rechts");

        private final String label;

        Side(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** Rows lie along the window's edge; the other sides stack the buttons in columns. */
        public boolean rows() {
            return this == BELOW || this == ABOVE;
        }
    }

    /**
     * Where the buttons ended up.
     *
     * @param at      x, y of each button's 20 px cell, one pair per button
     * @param side    the side they stand on
     * @param panel   the framed panel around them, {@code {left, top, right, bottom}}
     * @param compact no room for the names: the hovered name shows at the cursor
     * @param values  the values are drawn along the bottom of the panel
     */
    public record Placement(int[] at, Side side, int[] panel, boolean compact, boolean values) {
    }

    /**
     * Arranges {@code count} buttons.
     *
     * @param count       number of buttons
     * @param side        the chosen side
     * @param window      the inventory window, {@code {x, y, w, h}}
     * @param offX        stored drag offset, x
     * @param offY        stored drag offset, y
     * @param screenW     screen width
     * @param screenH     screen height
     * @param blocked     boxes to keep free besides the window itself
     * @param hasValues   whether there are values that could join the panel
     * @param valuesWidth width the values need in the panel
     * @return the placement, or {@code null} when the buttons fit nowhere
     */
    public static Placement arrange(int count, Side side, int[] window, int offX, int offY,
                                    int screenW, int screenH, List<int[]> blocked,
                                    boolean hasValues, int valuesWidth) {
        // No buttons gives no placement, the same answer as no room.
        if (count <= 0) {
            return null;
        }
        // Without a chosen side the row below the window is the default.
        Side chosen = side == null ? Side.BELOW : side;
        // A copy, so adding the window does not change the caller's list.
        List<int[]> avoid = new ArrayList<>(blocked);
        // The window arrives as {x, y, w, h} and is turned into a box here.
        avoid.add(new int[] {window[0], window[1], window[0] + window[2], window[1] + window[3]});

        // A dragged panel stays where it was put, as long as it is free there.
        if (offX != 0 || offY != 0) {
            // The stored offset is tried on the chosen side only; if that spot is taken, the
            // offset is ignored and the default positions follow.
            Placement placed = tryVariants(count, chosen, window, offX, offY, screenW, screenH, avoid,
                    hasValues, valuesWidth);
            if (placed != null) {
                return placed;
            }
        }
        for (Side candidate : order(chosen)) {
            Placement placed = tryVariants(count, candidate, window, 0, 0, screenW, screenH, avoid,
                    hasValues, valuesWidth);
            if (placed != null) {
                return placed;
            }
        }
        return null;
    }

    /**
     * The placement moved by a drag, kept on the screen.
     */
    public static Placement moved(Placement placement, int dx, int dy, int screenW, int screenH) {
        int[] panel = placement.panel();
        // The panel's frame reaches one pixel outside it, so one pixel stays free at each edge.
        int x = clamp(dx, 1 - panel[0], screenW - 1 - panel[2]);
        int y = clamp(dy, 1 - panel[1], screenH - 1 - panel[3]);
        // Cloned, so the original placement keeps its positions.
        int[] at = placement.at().clone();
        // Positions come in x, y pairs; a trailing odd entry is skipped.
        for (int i = 0; i + 1 < at.length; i += 2) {
            at[i] += x;
            at[i + 1] += y;
        }
        return new Placement(at, placement.side(),
                new int[] {panel[0] + x, panel[1] + y, panel[2] + x, panel[3] + y},
                placement.compact(), placement.values());
    }

    /**
     * How far the placement lies from where its side puts it without an offset; stored as the
     * drag offset.
     *
     * @return {@code {dx, dy}}
     */
    public static int[] offset(Placement placement, int[] window) {
        int[] panel = placement.panel();
        int[] base = base(placement.side(), window, panel[2] - panel[0], panel[3] - panel[1]);
        // This inverts build, which adds the offset to the same base; the panel size gives the
        // same base, so the offset round-trips.
        return new int[] {panel[0] - base[0], panel[1] - base[1]};
    }

    /**
     * The button under the cursor.
     *
     * @return its index, or -1
     */
    public static int hit(int[] at, double mx, double my) {
        for (int i = 0; i + 1 < at.length; i += 2) {
            // Cells are half-open, so a cursor on a shared edge hits only one button.
            if (mx >= at[i] && mx < at[i] + CELL && my >= at[i + 1] && my < at[i + 1] + CELL) {
                // Pair index to button index; the first matching cell wins.
                return i / 2;
            }
        }
        return -1;
    }

    /**
     * Whether a box lies on the screen, one pixel in from its edges, and overlaps none of the
     * blocked boxes.
     */
    public static boolean free(int[] box, List<int[]> blocked, int screenW, int screenH) {
        // One pixel stays free at each screen edge for the panel's frame.
        if (box[0] < 1 || box[1] < 1 || box[2] > screenW - 1 || box[3] > screenH - 1) {
            return false;
        }
        for (int[] other : blocked) {
            // Touching edges do not count as overlap.
            if (box[0] < other[2] && other[0] < box[2] && box[1] < other[3] && other[1] < box[3]) {
                return false;
            }
        }
        return true;
    }

    /** The chosen side first, then its opposite, then the two others. */
    private static Side[] order(Side chosen) {
        return switch (chosen) {
            case BELOW -> new Side[] {Side.BELOW, Side.ABOVE, Side.RIGHT, Side.LEFT};
            case ABOVE -> new Side[] {Side.ABOVE, Side.BELOW, Side.RIGHT, Side.LEFT};
            case LEFT -> new Side[] {Side.LEFT, Side.RIGHT, Side.BELOW, Side.ABOVE};
            case RIGHT -> new Side[] {Side.RIGHT, Side.LEFT, Side.BELOW, Side.ABOVE};
        };
    }

    /**
     * Tries one side: with the values (below the window only) before without, with room for the
     * names before compact.
     */
    private static Placement tryVariants(int count, Side side, int[] window, int offX, int offY,
                                         int screenW, int screenH, List<int[]> avoid,
                                         boolean hasValues, int valuesWidth) {
        // Below the window the values would have to move above it; they join the row instead.
        boolean[] withValues = hasValues && side == Side.BELOW ? new boolean[] {true, false} : new boolean[] {false};
        // Columns write names beside the panel, so only rows need a compact variant.
        boolean[] compacts = side.rows() ? new boolean[] {false, true} : new boolean[] {false};
        // Variants go from roomiest to smallest: values before none, names before compact; the
        // first free one wins.
        for (boolean values : withValues) {
            for (boolean compact : compacts) {
                Placement placement = build(count, side, window, offX, offY, compact, values, valuesWidth);
                if (free(placement.panel(), avoid, screenW, screenH)) {
                    return placement;
                }
            }
        }
        return null;
    }

    private static Placement build(int count, Side side, int[] window, int offX, int offY,
                                   boolean compact, boolean values, int valuesWidth) {
        int perLine;
        int lines;
        int pitchY;
        if (side.rows()) {
            // Example: 12 buttons give 9 per row and 2 rows.
            perLine = Math.min(count, LINE);
            // Rounds up, so a partly filled last line still counts.
            lines = (count + perLine - 1) / perLine;
            // Each row keeps a strip below it for the hovered name, unless compact.
            pitchY = compact ? CELL : CELL + NAME;
        } else {
            // A column is at most as tall as the window, e.g. 7 buttons beside a 166 px window.
            perLine = Math.max(1, Math.min(Math.min(count, LINE), (window[3] - 2 * PAD) / CELL));
            lines = (count + perLine - 1) / perLine;
            pitchY = CELL;
        }
        int gridW = side.rows() ? perLine * CELL : lines * CELL;
        int gridH = side.rows() ? lines * pitchY : perLine * CELL;
        // The panel widens to the values if they need more room than the grid.
        int panelW = Math.max(gridW + 2 * PAD, values ? valuesWidth : 0);
        int panelH = gridH + 2 * PAD + (values ? VALUES : 0);
        int[] base = base(side, window, panelW, panelH);
        int left = base[0] + offX;
        int top = base[1] + offY;
        // The buttons sit centred in the panel's width.
        int gridX = left + (panelW - gridW) / 2;
        int gridY = top + PAD;
        int[] at = new int[count * 2];
        for (int i = 0; i < count; i++) {
            int line = i / perLine;
            int place = i % perLine;
            // Rows fill line by line, columns column by column.
            at[i * 2] = gridX + (side.rows() ? place : line) * CELL;
            at[i * 2 + 1] = gridY + (side.rows() ? line * pitchY : place * CELL);
        }
        return new Placement(at, side, new int[] {left, top, left + panelW, top + panelH}, compact, values);
    }

    /** Top-left corner of a panel of this size on this side of the window, without offset. */
    private static int[] base(Side side, int[] window, int panelW, int panelH) {
        int x = window[0];
        int y = window[1];
        int w = window[2];
        int h = window[3];
        return switch (side) {
            // Rows are centred on the window; the panel's height only matters above it.
            case BELOW -> new int[] {x + w / 2 - panelW / 2, y + h + GAP};
            case ABOVE -> new int[] {x + w / 2 - panelW / 2, y - GAP - panelH};
            // Columns start level with the window's top edge.
            case LEFT -> new int[] {x - GAP - panelW, y};
            case RIGHT -> new int[] {x + w + GAP, y};
        };
    }

    private static int clamp(int value, int min, int max) {
        // With a panel wider than the screen the left/top edge wins.
        return Math.max(min, Math.min(max, value));
    }
}
