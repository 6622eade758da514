/*
 * Draws a small panel naming Advisor's cached candidate while the inventory is full; nothing is
 * changed in the inventory. render returns early unless a config exists with the hint on,
 * Building.oldPlatzwart() is false, client.field_1690.field_1842 is false, client.field_1755 is
 * null, a player exists and Advisor reports a full inventory and a candidate. It then asks Advisor
 * for a fresh Verdict and passes it to draw, which sizes the panel to its widest text line, places
 * it through HudSpot and paints it with panel.
 */
package de.alvera.preiswaechter.v1_21_11.build.platzwart;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.HudSpot;
import de.alvera.preiswaechter.v1_21_11.build.Texts;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Zeigt bei vollem Inventar im HUD den Block, der am ehesten weg kann.
 * Es wird nichts gelöscht, nur angezeigt.
 */
public final class FullInventoryHint {
    /**
     * MARGIN serves both as the gap between icon and text and as the screen margin passed to
     * HudSpot.
     */
    private static final int MARGIN = 6;
    private static final int PAD = 5;

    /**
     * Packed colour values passed unchanged to the fill and text calls; NOT_NEEDED and UNUSED
     * colour the detail line by mark.
     */
    private static final int PANEL = 0xD8_161922;
    private static final int BORDER = 0xFF_3C4252;
    private static final int TITLE = 0xFF_8C94A5;
    private static final int TEXT = 0xFF_E4E7EE;
    private static final int NOT_NEEDED = 0xFF_FF7A7F;
    private static final int UNUSED = 0xFF_FFB648;

    private FullInventoryHint() {
    }

    public static void render(class_332 graphics) {
        class_310 client = class_310.method_1551();
        PreiswaechterConfig config = Building.config();
        class_1792 best = Advisor.best();
        if (config == null || !config.buildHint().get() || Building.oldPlatzwart()
                || client.field_1690.field_1842 || client.field_1755 != null
                || client.field_1724 == null || !Advisor.inventoryFull() || best == null) {
            return;
        }
        // judge runs on every render call, so the shown gap is current even though best itself
        // only changes in Advisor.tick.
        draw(graphics, client.field_1772, Advisor.judge(best, client.field_1724));
    }

    static void draw(class_332 graphics, class_327 font, Advisor.Verdict verdict) {
        class_2561 name = new class_1799(verdict.item()).method_7964();
        // Any mark other than NOT_NEEDED, including NONE, gets the placement-gap text.
        String detail = verdict.mark() == Advisor.Mark.NOT_NEEDED
                ? "im Schematic nicht mehr gebraucht"
                : "seit " + Texts.full(verdict.since()) + " Blöcken nicht gesetzt";
        int color = verdict.mark() == Advisor.Mark.NOT_NEEDED ? NOT_NEEDED : UNUSED;

        String head = "Inventar voll · kann weg:";
        // 16 pixels for the item icon plus MARGIN, so text starts 22 pixels after the left
        // padding.
        int icon = 16 + MARGIN;
        // Example: with the widest of the three lines at 120 pixels, 5 + 22 + 120 + 5 = 152.
        int width = PAD + icon
                + Math.max(font.method_1727(head), Math.max(font.method_27525(name), font.method_1727(detail))) + PAD;
        // Fixed height: the three text rows start at PAD, PAD + 10 and PAD + 20, so they fit
        // inside 40 pixels.
        int height = 40;
        int screenWidth = graphics.method_51421();
        int screenHeight = graphics.method_51443();
        int[] spot = HudSpot.place(screenWidth, screenHeight, width, height, true, true, MARGIN);
        // besideMap may move the spot from place; both results hold x at index 0 and y at index 1.
        spot = HudSpot.besideMap(spot, width, height, screenHeight);
        int x = spot[0];
        int y = spot[1];
        panel(graphics, x, y, width, height, PANEL, BORDER);
        // The icon is drawn PAD + 7 = 12 pixels below the panel top.
        graphics.method_51427(new class_1799(verdict.item()), x + PAD, y + PAD + 7);
        int textX = x + PAD + icon;
        graphics.method_51433(font, head, textX, y + PAD, TITLE, false);
        graphics.method_51439(font, name, textX, y + PAD + 10, TEXT, false);
        graphics.method_51433(font, detail, textX, y + PAD + 20, color, false);
    }

    /**
     * Rounded frame: the fill covers the inner rectangle, the four border bars stop 2 pixels short
     * of each corner, and four single-pixel squares fill the diagonal step at each corner.
     */
    public static void panel(class_332 graphics, int x, int y, int width, int height, int fill, int border) {
        graphics.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        graphics.method_25294(x + 2, y, x + width - 2, y + 1, border);
        graphics.method_25294(x + 2, y + height - 1, x + width - 2, y + height, border);
        graphics.method_25294(x, y + 2, x + 1, y + height - 2, border);
        graphics.method_25294(x + width - 1, y + 2, x + width, y + height - 2, border);
        graphics.method_25294(x + 1, y + 1, x + 2, y + 2, border);
        graphics.method_25294(x + width - 2, y + 1, x + width - 1, y + 2, border);
        graphics.method_25294(x + 1, y + height - 2, x + 2, y + height - 1, border);
        graphics.method_25294(x + width - 2, y + height - 2, x + width - 1, y + height - 1, border);
    }
}
