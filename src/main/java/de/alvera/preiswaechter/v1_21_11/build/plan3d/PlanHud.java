package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.HudSpot;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.FullInventoryHint;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Der aktuelle Bauplan klein als 3D-Bild in seiner HUD-Ecke, mit Name und Fortschritt darunter. Größe und
 * Ecke kommen aus der Konfiguration; Map-Arts zeigt stattdessen die Karten-Vorschau.
 */
public final class PlanHud {

    private static final int MARGIN = 6;
    private static final int PAD = 4;
    private static final int FOOTER = 15;

    private static final int PANEL = 0xD8161922;
    private static final int BORDER = 0xFF3C4252;
    private static final int PICTURE_BACKGROUND = 0xFF0E1016;
    private static final int TEXT = 0xFFE4E7EE;
    private static final int TEXT_DIM = 0xFF8C94A5;
    private static final int BAR_BACK = 0xFF323644;

    private PlanHud() {}

    public static void render(class_332 graphics) {
        class_310 client = class_310.method_1551();
        PreiswaechterConfig config = Building.config();
        // The picture is painted once per look and reused; a screen painting the big picture at the
        // same time would make both repaint every frame, so the box waits while a screen is open.
        if (config == null || !config.planPreview().get() || client.field_1690.field_1842
                || client.field_1755 != null || client.field_1724 == null) {
            return;
        }
        PlanBlocks plan = PlanScreen.plan();
        // Map-Arts are shown by the map preview instead.
        if (plan == null || plan.size() == 0 || plan.mapArtTop) {
            return;
        }
        int[] box = frame(config, graphics.method_51421(), graphics.method_51443());
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        FullInventoryHint.panel(graphics, x, y, w, h, PANEL, BORDER);

        int left = x + PAD;
        int top = y + PAD;
        int right = x + w - PAD;
        int bottom = y + h - PAD - FOOTER;
        graphics.method_25294(left, top, right, bottom, PICTURE_BACKGROUND);
        class_327 font = client.field_1772;
        try {
            // The view the player chose in the big picture, otherwise the opening view.
            float[] view = PlanScreen.customView();
            float yaw = view != null ? view[0] : PlanScreen.FIRST_YAW;
            float pitch = view != null ? view[1] : PlanScreen.FIRST_PITCH;
            float zoom = view != null ? view[2] : 1f;
            float panX = view != null ? view[3] : 0f;
            float panY = view != null ? view[4] : 0f;
            int[] layers = PlanTracker.layers();
            PlanPicture.submit(graphics, plan, left, top, right, bottom, null, yaw, pitch, zoom,
                    PlanScreen.filter(), layers != null ? Integer.MAX_VALUE : PlanScreen.cut(), -1, -1,
                    layers, panX, panY, PlanScreen.real());
            // An ellipsis is centred over the picture while it is still being drawn. The 9 is the
            // height used for centring.
            if (PlanPicture.drawing(plan)) {
                graphics.method_51433(font, "…", (left + right - font.method_1727("…")) / 2,
                        (top + bottom - 9) / 2, TEXT_DIM, false);
            }
        } catch (LinkageError unsupported) {
            // Where the picture cannot be painted, the box keeps its name and progress.
        }

        // Counts use the same tracked layers as the picture, so the percentage matches what is
        // shown.
        int[] tally = PlanScreen.counts(plan, PlanTracker.layers());
        footer(graphics, font, left, bottom + PAD - 1, right - left, plan.name, PlanScreen.percent(tally));
    }

    /**
     * Rahmen in der eingestellten Ecke: ein Quadrat in der eingestellten Größe, das schrumpft (bis auf ein
     * Fünftel), wenn es in der Ecke oder in der halben Bildschirmbreite keinen Platz hat, und das der
     * Karten-Vorschau ausweicht.
     *
     * @return x, y, Breite, Höhe
     */
    public static int[] frame(PreiswaechterConfig config, int screenW, int screenH) {
        int size = config.planPreviewSize().get();
        HudCorner corner = config.planPreviewCorner().get();
        // The tighter of the room at the corner (minus padding and footer) and half the screen
        // width, never above 1.
        float fit = Math.min(1f, Math.min(
                (float) (HudSpot.room(screenW, screenH, size + 2 * PAD, corner.right(), corner.bottom(), MARGIN)
                        - 2 * PAD - FOOTER) / size,
                (screenW / 2f - MARGIN - 2 * PAD) / size));
        if (fit < 1f) {
            // Shrinking never goes below a fifth of the configured size or 1 pixel, so a very
            // small screen can still overflow.
            size = Math.max(1, Math.round(size * Math.max(0.2f, fit)));
        }
        int w = size + 2 * PAD;
        int h = size + 2 * PAD + FOOTER;
        int[] spot = HudSpot.place(screenW, screenH, w, h, corner.right(), corner.bottom(), MARGIN);
        // Placed first by corner, then moved aside if it would cover the map preview.
        spot = HudSpot.besideMap(spot, w, h, screenH);
        return new int[] {spot[0], spot[1], w, h};
    }

    /** Muster der Box für den HUD-Editor: Hintergrund, ein paar Blöcke, Name, Prozent und Balken. */
    public static void examplePanel(class_332 graphics, class_327 font, int x, int y, int w, int h) {
        FullInventoryHint.panel(graphics, x, y, w, h, PANEL, BORDER);
        int left = x + PAD;
        int top = y + PAD;
        int right = x + w - PAD;
        int bottom = y + h - PAD - FOOTER;
        graphics.method_25294(left, top, right, bottom, PICTURE_BACKGROUND);
        // A small stair of blocks: built ones green, missing ones blue.
        int cell = Math.max(4, Math.min(right - left, bottom - top) / 5);
        int baseX = (left + right) / 2 - cell * 3 / 2;
        int baseY = (top + bottom) / 2 + cell * 3 / 2;
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row <= column; row++) {
                // Only the top block of the third column counts as missing.
                int colour = row == column && column == 2 ? PlanPicture.BLUE : PlanPicture.BUILT;
                int cx = baseX + column * cell;
                int cy = baseY - (row + 1) * cell;
                graphics.method_25294(cx + 1, cy + 1, cx + cell, cy + cell, colour);
            }
        }
        footer(graphics, font, left, bottom + PAD - 1, right - left, "Bauplan", 42);
    }

    private static void footer(class_332 graphics, class_327 font, int x, int y, int w, String name, int percent) {
        String label = percent + " %";
        int labelWidth = font.method_1727(label);
        // The name is trimmed to leave room for the label and a 6 pixel gap. Math.max keeps the
        // width from going negative in a narrow box.
        graphics.method_51433(font, font.method_27523(name, Math.max(0, w - labelWidth - 6)), x, y, TEXT, false);
        graphics.method_51433(font, label, x + w - labelWidth, y, TEXT_DIM, false);
        int barY = y + 10;
        graphics.method_25294(x, barY, x + w, barY + 2, BAR_BACK);
        // The bar fills in proportion: width 100 at 42% fills 42 pixels.
        graphics.method_25294(x, barY, x + Math.round(w * percent / 100f), barY + 2, PlanPicture.BUILT);
    }
}
