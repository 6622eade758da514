package de.alvera.preiswaechter.v1_21_11.build.platzwart;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.Texts;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Kleine Markierungen an den Hauptinventar-Feldern des Spielers: ein Stapel,
 * der nicht gebraucht wird, bekommt einen Rand und eine Ecke, sonst steht eine
 * kleine Zahl aus {@link PlacementTracker} daneben. Das Feld mit dem Item aus
 * {@link Advisor#best()} trägt zusätzlich einen Rahmen.
 */
public final class SlotBadges {

    /** Rand und Ecke für nicht gebrauchte Stapel. */
    private static final int NOT_NEEDED_EDGE = -1750963;

    /** Farbe der kleinen Zahl. */
    private static final int UNUSED_TEXT = -18872;

    /** Dunkler Grund hinter der Zahl. */
    private static final int NUMBER_TAB = -938207456;

    /** Rahmen um das beste Feld, einen Strich weiter außen. */
    private static final int BEST_FRAME = -10163;

    private SlotBadges() {
    }

    /**
     * Zeichnet die Merkmale eines Felds im Hauptinventar (Plätze unter 36) des
     * Spielers, wenn die Bau-Markierungen eingeschaltet sind.
     */
    public static void render(class_332 graphics, class_1735 slot) {
        class_310 client = class_310.method_1551();
        PreiswaechterConfig config = Building.config();
        // Nur das Inventar des Spielers, ohne Rüstung und Nebenhand.
        if (config == null || !config.buildMarks().get()
                || Building.oldPlatzwart()
                || client.field_1724 == null
                || slot.field_7871 != client.field_1724.method_31548()
                || slot.method_34266() >= 36) return;

        class_1799 stack = slot.method_7677();
        Advisor.Mark mark = Advisor.mark(stack);
        if (mark != Advisor.Mark.NONE) {
            draw(graphics, client.field_1772, slot.field_7873, slot.field_7872, mark,
                    PlacementTracker.since(stack.method_7909()), stack.method_7909() == Advisor.best());
        }
    }

    /** Zeichnet die Merkmale eines Inventarfelds an der gegebenen Position. */
     static void draw(class_332 graphics, class_327 font, int slotX, int slotY,
                     Advisor.Mark mark, long since, boolean best) {
        if (mark == Advisor.Mark.NOT_NEEDED) {
            outline(graphics, slotX, slotY, 16, NOT_NEEDED_EDGE);
            // Ecke oben links statt Zahl.
            for (int i = 0; i < 6; i++) {
                // Rows get shorter by one pixel each, from 6 down to 1 wide, which draws a
                // triangle in the corner.
                graphics.method_25294(slotX, slotY + i, slotX + 6 - i, slotY + i + 1, NOT_NEEDED_EDGE);
            }
        } else {
            smallNumber(graphics, font, Texts.compact(since), slotX + 16, slotY);
        }

        if (best) {
             // Drawn 1 pixel outside the slot and 18 wide, so it surrounds the 16-pixel slot
             // without covering the not-needed edge.
             outline(graphics, slotX - 1, slotY - 1, 18, BEST_FRAME);
        }
    }

    /** Halb so große Zahl auf dunklem Grund, rechtsbündig an {@code slotX}. */
    private static void smallNumber(class_332 graphics, class_327 font, String text, int slotX, int slotY) {
        // At half scale the text is as wide as this half-width, so the translation puts its right
        // end one pixel before slotX.
        float middle = font.method_1727(text) / 2.0f;
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(slotX - middle - 1.0f, slotY);
        graphics.method_51448().scale(0.5f, 0.5f);
        // Coordinates here are in the scaled space; full text width plus margins, 10 high, which
        // comes to 5 pixels on screen.
        graphics.method_25294(-2, 0, Math.round(middle * 2.0f) + 1, 10, NUMBER_TAB);
        graphics.method_51433(font, text, 0, 1, UNUSED_TEXT, false);
        graphics.method_51448().popMatrix();
    }

    /** Zeichnet einen ein Pixel breiten Rahmen; die Mitte bleibt frei. */
     static void outline(class_332 graphics, int x, int y, int size, int color) {
        // Top and bottom span the full width; the sides leave out the corner pixels so no pixel is
        // drawn twice, which matters for translucent colours.
        graphics.method_25294(x, y, x + size, y + 1, color);
        graphics.method_25294(x, y + size - 1, x + size, y + size, color);
        graphics.method_25294(x, y + 1, x + 1, y + size - 1, color);
        graphics.method_25294(x + size - 1, y + 1, x + size, y + size - 1, color);
    }
}
