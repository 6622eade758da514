package de.alvera.preiswaechter.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.alvera.preiswaechter.ui.ButtonLayout.Placement;
import de.alvera.preiswaechter.ui.ButtonLayout.Side;

/** Where the inventory's command buttons go: beside the 176 x 166 window centred on an 854 x 480 screen. */
class ButtonLayoutTest {

    /**
     * Left, top, width, height: (854 − 176) / 2 = 339 and (480 − 166) / 2 = 157.
     */
    private static final int[] WINDOW = {339, 157, 176, 166};

    private static Placement arrange(int count, Side side, int offX, int offY, int screenH, List<int[]> blocked,
                                     boolean values, int valuesWidth) {
        return ButtonLayout.arrange(count, side, WINDOW, offX, offY, 854, screenH, blocked, values, valuesWidth);
    }

    @Test
    void rowBelowThenCompactThenTheOtherSides() {
        // Width 5 × 20 + 8 = 108; left 339 + (176 − 108) / 2 = 373; top 157 + 166 + 4 = 327; 39
        // high.
        Placement below = arrange(5, Side.BELOW, 0, 0, 480, List.of(), false, 0);
        // 5 cells of 20 plus padding, centred 4 px under the window, with a strip for the names.
        assertArrayEquals(new int[] {373, 327, 481, 366}, below.panel());
        // at() holds an x, y pair per button; the first sits 4 px inside the panel.
        assertEquals(377, below.at()[0]);
        assertEquals(331, below.at()[1]);
        assertEquals(397, below.at()[2]);
        assertFalse(below.compact());
        // Room for the buttons but not for the names: compact.
        Placement compact = arrange(5, Side.BELOW, 0, 0, 360, List.of(), false, 0);
        // At 360 only 33 px are left under 327, fewer than the 39 with names.
        assertEquals(Side.BELOW, compact.side());
        assertTrue(compact.compact());
        // No room below at all: above the window.
        Placement above = arrange(5, Side.BELOW, 0, 0, 340, List.of(), false, 0);
        // At 340 only 13 px are left below.
        assertEquals(Side.ABOVE, above.side());
        assertEquals(157 - 4, above.panel()[3]);
        // A blocked box (the effect list) on the chosen side sends them to the opposite one.
        Placement left = arrange(5, Side.RIGHT, 0, 0, 480, List.<int[]>of(new int[] {517, 157, 600, 300}), false, 0);
        // The box starts 2 px right of the window's right edge at 515, where the right column
        // would go.
        assertEquals(Side.LEFT, left.side());
        // No buttons, or no free place: null.
        assertNull(arrange(0, Side.BELOW, 0, 0, 480, List.of(), false, 0));
        assertNull(arrange(5, Side.BELOW, 0, 0, 480, List.<int[]>of(new int[] {0, 0, 854, 480}), false, 0));
    }

    @Test
    void valuesJoinTheRowBelowAndColumnsStayWithinTheWindowHeight() {
        Placement values = arrange(5, Side.BELOW, 0, 0, 480, List.of(), true, 200);
        assertTrue(values.values());
        // The values width sets the panel width, and the values add 15 px of height.
        assertEquals(200, values.panel()[2] - values.panel()[0]);
        assertEquals(39 + 15, values.panel()[3] - values.panel()[1]);
        // The buttons sit centred in the wider panel.
        assertEquals(values.panel()[0] + 50, values.at()[0]);
        // Nine buttons left of the window: seven fit in a column of 166 px, two go into a second one.
        Placement column = arrange(9, Side.LEFT, 0, 0, 480, List.of(), false, 0);
        // 7 × 20 + 8 = 148 fits in 166, 8 would need 168; two columns are 2 × 20 + 8 = 48 wide.
        assertArrayEquals(new int[] {339 - 4 - 48, 157, 339 - 4, 157 + 7 * 20 + 8}, column.panel());
        // The eighth button, at index 14, starts the second column at the first one's height.
        assertEquals(column.at()[0] + 20, column.at()[14]);
        assertEquals(column.at()[1], column.at()[15]);
    }

    @Test
    void draggedPanelStaysOnScreenAndKeepsItsOffset() {
        Placement below = arrange(5, Side.BELOW, 0, 0, 480, List.of(), false, 0);
        // Moved 30 right and 500 up.
        Placement moved = ButtonLayout.moved(below, 30, -500, 854, 480);
        // Dragged above the top edge: held one pixel in.
        assertEquals(1, moved.panel()[1]);
        assertEquals(below.at()[0] + 30, moved.at()[0]);
        int[] offset = ButtonLayout.offset(moved, WINDOW);
        // The offset is from the default place: 30 right, 1 − 327 = −326 up.
        assertArrayEquals(new int[] {30, 1 - 327}, offset);
        // The stored offset puts it back there, as long as that place is free.
        assertArrayEquals(moved.panel(), arrange(5, Side.BELOW, offset[0], offset[1], 480, List.of(), false, 0).panel());
        // 100 px up would overlap the window, so the default place is used.
        Placement covering = arrange(5, Side.BELOW, 0, -100, 480, List.of(), false, 0);
        assertArrayEquals(below.panel(), covering.panel());
        // 397 + 19.5 still lies inside the second cell, which is 20 px wide.
        assertEquals(1, ButtonLayout.hit(below.at(), 397 + 19.5, 331));
        // The strip for the names below a cell is no button.
        assertEquals(-1, ButtonLayout.hit(below.at(), 397, 331 + 20));
    }
}
