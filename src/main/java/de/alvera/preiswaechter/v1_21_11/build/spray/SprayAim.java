/*
 * Collects the spray-mode helpers: whether spraying is active, paint mode and colour from the
 * config, the target colour choice, right-click ownership, key reading, and the subcommands
 * "malen", "plan" and "farbe". Right-click handling goes to SprayPart.PART when it exists and to
 * BasicSpray otherwise. Each setter writes the config first and then posts a chat note through
 * Building.note. paintNote reads the value back from the config, so it must run after the write.
 */
package de.alvera.preiswaechter.v1_21_11.build.spray;

import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.key.MouseButton;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.SprayPaint;
import de.alvera.preiswaechter.v1_21_11.build.Building;

import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1767;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

import org.lwjgl.glfw.GLFW;

/** Zielen, Verdrahtung und Bedienzeilen des Sprühmodus. */
public final class SprayAim {

    /** Klasse, an der Opmatica erkannt wird. */
    private static final String OPMATICA = "com.icecheat.opmatica.client.spraycan.SprayCanHandler";

    /**
     * Stays null until the first opmatica() call, then caches the lookup result for the rest of
     * the class's life.
     */
    private static Boolean opmatica;

    /** Entwicklungshilfe: gilt als gehaltene Sprühtaste. */
    private static boolean devHold;

    private SprayAim() {}

    public static void devHold(boolean pressed) {
        devHold = pressed;
    }

    /** Sprühzeit: Entwicklungshilfe oder Client-Zustand. */
    static boolean active(class_310 mc) {
        // devHold makes spraying count as active whatever the client reports.
        return devHold || mc.method_1569();
    }

    /** Malmodus an? */
    public static boolean paintMode(PreiswaechterConfig cfg) {
        return cfg != null && cfg.sprayPaint().get();
    }

    /** Zielfarbe für den Malmodus, auf einen gültigen Index geklemmt. */
    public static class_1767 paintColor(PreiswaechterConfig cfg) {
        return class_1767.method_7791(SprayPaint.clamp(cfg.sprayPaintColor().get()));
    }

    /**
     * Picks neg when hand is true, otherwise pos. The result is null when diff is null, when the
     * chosen colour is null, or when it equals diff. For example, with hand false and pos equal to
     * diff, the result is null.
     */
    public static class_1767 wanted(class_1767 diff, class_1767 pos, boolean hand, class_1767 neg) {
        if (diff == null) return null;
        class_1767 want = hand ? neg : pos;
        return want == null || want == diff ? null : want;
    }

    /** Ob der Sprühmodus den Rechtsklick übernimmt. */
    public static boolean ownsRightClick(class_310 mc) {
        // All three conditions must hold. An installed PART takes precedence over BasicSpray and
        // the config.
        return Building.litematica()
                && !Building.oldSprayFlow()
                && (SprayPart.PART != null
                        ? SprayPart.PART.ownsRightClick(mc)
                        : BasicSpray.ownsRightClick(mc, Building.config()));
    }

    /** Vor dem Benutzen: übernimmt der Sprühteil den Klick? */
    public static boolean beforeUse(class_310 mc) {
        return SprayPart.PART != null && SprayPart.PART.beforeUse(mc);
    }

    public static boolean opmatica() {
        if (opmatica == null) {
            try {
                // Passing false loads the class without running its static initialiser. A
                // LinkageError also counts as not present.
                Class.forName(OPMATICA, false, SprayAim.class.getClassLoader());
                opmatica = true;
            } catch (ClassNotFoundException | LinkageError e) {
                opmatica = false;
            }
        }
        return opmatica;
    }

    /** Maustasten direkt über GLFW abfragen, sonst über die Taste selbst. */
    public static boolean keyDown(class_310 mc, Key key) {
        // devHold makes every key read as held, even Key.NONE.
        if (devHold) return true;
        if (key == null || key == Key.NONE) return false;
        class_1041 win = mc.method_22683();
        if (key instanceof MouseButton m && (m.isLeft() || m.isRight() || m.isMiddle())) {
            // Maps left, right and middle to GLFW buttons 0, 1 and 2, and compares the state
            // against 1 (GLFW_PRESS), reading the window handle directly.
            int code = m.isLeft() ? 0 : m.isRight() ? 1 : 2;
            return GLFW.glfwGetMouseButton(win.method_4490(), code) == 1;
        }
        // Keyboard keys and other mouse buttons fall back to the key's own state.
        return key.isPressed();
    }

    public static void setEnabled(PreiswaechterConfig cfg, boolean on) {
        cfg.sprayEnabled().set(on);
        Building.note(Building.sprayFlow()
                .method_10852(class_2561.method_43470("Sprühdosen ").method_27692(class_124.field_1080))
                .method_10852(on
                        ? class_2561.method_43470("an").method_27692(class_124.field_1060)
                        : class_2561.method_43470("aus").method_27692(class_124.field_1061)));
    }

    /** Schaltet zwischen Malmodus und Sprühen nach Plan um. */
    public static void toggleMode(PreiswaechterConfig cfg) {
        setPaint(cfg, !cfg.sprayPaint().get());
    }

    public static void setPaint(PreiswaechterConfig cfg, boolean on) {
        cfg.sprayPaint().set(on);
        Building.note(on
                ? paintNote(cfg, "Malmodus")
                : Building.sprayFlow().method_10852(class_2561.method_43470("Sprühen nach Plan")
                        .method_27692(class_124.field_1068)));
    }

    /** Stellt die Malfarbe weiter und schaltet den Malmodus ein. */
    public static void stepColor(PreiswaechterConfig cfg, int dir) {
        cfg.sprayPaintColor().set(SprayPaint.step(cfg.sprayPaintColor().get(), dir));
        // Changing the colour always switches paint mode on, so a colour step never leaves plan
        // spraying active.
        cfg.sprayPaint().set(true);
        Building.note(paintNote(cfg, "Malfarbe"));
    }

    /** Wählt die Malfarbe und schaltet den Malmodus ein. */
    public static void setColor(PreiswaechterConfig cfg, int idx) {
        cfg.sprayPaintColor().set(SprayPaint.clamp(idx));
        cfg.sprayPaint().set(true);
        Building.note(paintNote(cfg, "Malfarbe"));
    }

    /** Bestätigungszeile der Malfarbe: Label, Farbmuster, Fundhinweis. */
    static class_5250 paintNote(PreiswaechterConfig cfg, String label) {
        class_1767 paint = paintColor(cfg);
        class_5250 line = Building.sprayFlow()
                .method_10852(class_2561.method_43470(label + ": ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("■ " + SprayPaint.name(paint.method_7789()))
                        .method_27694(s -> s.method_27703(class_5251.method_27717(paint.method_16357()))));
        class_310 mc = class_310.method_1551();
        // The missing-can hint is added only when a player exists. Without one, the line ends
        // after the colour swatch.
        if (mc.field_1724 != null && !hasCan(mc, paint)) {
            line.method_10852(class_2561.method_43470("  · keine Dose dabei")
                    .method_27692(class_124.field_1063));
        }
        return line;
    }

    private static boolean hasCan(class_310 mc, class_1767 color) {
        class_1661 inv = mc.field_1724.method_31548();
        // Scans every inventory slot. SprayCans.colorOf caches per stack, so repeated notes don't
        // re-read item data.
        for (int i = 0; i < inv.method_5439(); i++) {
            if (SprayCans.colorOf(inv.method_5438(i)) == color) return true;
        }
        return false;
    }

    public static boolean command(String[] p, PreiswaechterConfig cfg) {
        // word yields "" for a missing argument, which falls to default and returns false.
        switch (word(p, 0)) {
            case "malen" -> {
                String a = word(p, 1);
                // A recognised colour sets that colour. Any other word except "aus", including
                // none at all, turns paint mode on. So "malen" turns it on and "malen aus" turns
                // it off.
                int color = SprayPaint.parse(a);
                if (color >= 0) setColor(cfg, color);
                else setPaint(cfg, !a.equals("aus"));
                return true;
            }
            case "plan" -> {
                setPaint(cfg, false);
                return true;
            }
            case "farbe" -> {
                int color = SprayPaint.parse(word(p, 1));
                // An unknown or missing colour prints a usage line listing SprayPaint.words and
                // still reports the command as handled.
                if (color < 0) {
                    Building.say(Building.sprayFlow()
                            .method_10852(class_2561.method_43470("/sprayflow farbe <"
                                    + String.join(" | ", SprayPaint.words()) + ">")
                                    .method_27692(class_124.field_1080)));
                } else setColor(cfg, color);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private static String word(String[] p, int i) {
        // Lowercases with Locale.ROOT so that matching doesn't depend on the default locale.
        return p.length > i ? p[i].toLowerCase(Locale.ROOT) : "";
    }
}
