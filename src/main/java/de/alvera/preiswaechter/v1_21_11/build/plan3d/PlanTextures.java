package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Small generated textures for the 3D plan: 16×16 cell variants (grid, solid, thin, edge, firm)
 *  and 8×8 cube variants. Plain images of our own, no shipped mod textures. */
final class PlanTextures {

    static final class_2960 CELL = class_2960.method_60655("preiswaechter", "plan3d/cell");
    static final class_2960 SOLID = class_2960.method_60655("preiswaechter", "plan3d/solid");
    /** a cell with a white frame over a light translucent fill */
    static final class_2960 THIN = class_2960.method_60655("preiswaechter", "plan3d/thin");
    /** an 8×8 block cube: translucent frame over a light fill */
    static final class_2960 COARSE = class_2960.method_60655("preiswaechter", "plan3d/coarse");
    static final class_2960 COARSE_EDGE = class_2960.method_60655("preiswaechter", "plan3d/coarse_edge");
    /** a cell with a gray frame over an almost opaque white fill */
    static final class_2960 FIRM = class_2960.method_60655("preiswaechter", "plan3d/firm");
    static final class_2960 COARSE_FIRM = class_2960.method_60655("preiswaechter", "plan3d/coarse_firm");
    static final class_2960 EDGE = class_2960.method_60655("preiswaechter", "plan3d/edge");

    private static final int SIZE = 16;
    private static boolean made;

    private PlanTextures() { }

    /**
     * Runs only once, and later calls do nothing. The flag is set before the work, so a failure
     * partway through leaves the textures unregistered and does not retry.
     */
    static void make() {
        if (made) return;
        made = true;

        // Five 16×16 textures; the border pixels form the frame.
        class_1011 grid = new class_1011(SIZE, SIZE, false);
        class_1011 boot = new class_1011(SIZE, SIZE, false);
        class_1011 bootEdge = new class_1011(SIZE, SIZE, false);
        class_1011 thin = new class_1011(SIZE, SIZE, false);
        class_1011 firm = new class_1011(SIZE, SIZE, false);
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                // True only for the outermost ring of pixels. With SIZE 16, that is 60 of the 256
                // pixels.
                boolean dot = (px == 0 || py == 0 || px == SIZE - 1 || py == SIZE - 1);
                firm.method_61941(px, py, dot ? 0xFF6E6E6E : 0xF2FFFFFF); // gray frame, light fill
                grid.method_61941(px, py, dot ? 0xFFFFFFFF : 0x96A0A0A0); // translucent gray in between
                // This texture is fully opaque white with no frame. The SOLID id uses it.
                boot.method_61941(px, py, 0xFFFFFFFF);
                // The inside is fully transparent, so only the one-pixel frame is drawn.
                bootEdge.method_61941(px, py, dot ? 0xFFFFFFFF : 0x00000000);
                thin.method_61941(px, py, dot ? 0xFFFFFFFF : 0xC8F4F7FA); // light translucent in between
            }
        }
        // Each image is handed to the texture manager under its id. The ids above are only usable
        // after this runs.
        class_310.method_1551().method_1531().method_4616(
            CELL, new class_1043(() -> "ChronoKit Bauplan Zelle", grid));
        class_310.method_1551().method_1531().method_4616(
            SOLID, new class_1043(() -> "ChronoKit Bauplan Fläche", boot));
        // 8×8 cube textures, same frame layout
        class_1011 pax = new class_1011(8, 8, false);
        class_1011 paxEdge = new class_1011(8, 8, false);
        class_1011 tileFirm = new class_1011(8, 8, false);
        for (int py = 0; py < 8; py++) {
            for (int px = 0; px < 8; px++) {
                // Same ring test as above, with 7 as the last index of an 8-pixel side. That gives
                // 28 frame pixels.
                boolean dot = (px == 0 || py == 0 || px == 7 || py == 7);
                tileFirm.method_61941(px, py, dot ? 0xFF6E6E6E : 0xFFFFFFFF);
                // The frame alpha 0x9C is lower than the fill alpha 0xD8, so the cube edges come
                // out fainter than the faces.
                pax.method_61941(px, py, dot ? 0x9CFFFFFF : 0xD8F4F7FA);
                paxEdge.method_61941(px, py, dot ? 0xFFFFFFFF : 0x00000000);
            }
        }
        class_310.method_1551().method_1531().method_4616(
            COARSE, new class_1043(() -> "ChronoKit Bauplan Würfel", pax));
        class_310.method_1551().method_1531().method_4616(
            COARSE_EDGE, new class_1043(() -> "ChronoKit Bauplan Würfelkante", paxEdge));
        class_310.method_1551().method_1531().method_4616(
            THIN, new class_1043(() -> "ChronoKit Bauplan Zelle dünn", thin));
        class_310.method_1551().method_1531().method_4616(
            EDGE, new class_1043(() -> "ChronoKit Bauplan Kante", bootEdge));
        class_310.method_1551().method_1531().method_4616(
            FIRM, new class_1043(() -> "ChronoKit Bauplan Zelle fest", firm));
        class_310.method_1551().method_1531().method_4616(
            COARSE_FIRM, new class_1043(() -> "ChronoKit Bauplan Würfel fest", tileFirm));
    }
}
