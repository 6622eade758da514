package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.hud.VanillaZones;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.v1_21_11.mixins.ChatLinesAccess;

import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_303;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;

/**
 * Toggles streaming mode with a rebindable key. Also wipes the addon's own chat lines when
 * streaming turns on.
 */
public final class StreamKey {

    private static class_304 key;
    private static boolean wasOn;

    private StreamKey() {
    }

    public static void register() {
        // Registration runs once; a second call would register a second binding under the same
        // translation key.
        if (key != null) {
            return;
        }
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("chronokit", "main"));
        // 295 is F6 (GLFW_KEY_F6).
        key = KeyBindingHelper.registerKeyBinding(
                new class_304("key.chronokit.streaming", class_3675.class_307.field_1668, 295, category));
    }

    public static void tick() {
        if (key == null) {
            return;
        }
        // Drains every press queued since the last tick, so two quick presses toggle twice and
        // cancel out.
        while (key.method_1436()) {
            StreamMode.toggle();
        }
        boolean on = StreamMode.on();
        // Clears only on the off-to-on edge, not on every tick while streaming stays on.
        if (on && !wasOn) {
            clearOwnLines();
        }
        wasOn = on;
    }

    /**
     * Removes the addon's lines from the chat. The scan goes through the accessor, and any failure
     * simply leaves the chat untouched.
     */
    static void clearOwnLines() {
        class_310 client = class_310.method_1551();
        try {
            // The accessor hands back the chat's own backing list, so removing from it edits the
            // chat in place.
            List<class_303> lines = ((ChatLinesAccess) client.field_1705.method_1743()).chronokit$allMessages();
            boolean changed = lines.removeIf(line -> own(line.comp_893().getString()));
            // The visible lines are rebuilt only when something was removed.
            if (changed) {
                client.field_1705.method_1743().method_1817();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Failures leave the chat untouched.
        }
    }

    /** True for lines that belong to this addon: its own prefixes, all close to the line start. */
    static boolean own(String text) {
        String[] prefixes = {"ChronoKit \u00bb ", "SprayFlow \u00bb ", "Platzwart \u00bb ", "Kora \u00bb "};
        for (String prefix : prefixes) {
            int at = text.indexOf(prefix);
            // A prefix counts only within the first 16 characters, leaving room for leading
            // formatting or a timestamp; later in the line it is taken as quoted text.
            if (at >= 0 && at <= 16) {
                return true;
            }
        }
        return false;
    }

    /** The name of the bound key, or F6 if the key is not registered or cannot be named. */
    public static String keyName() {
        try {
            return key == null ? "F6" : key.method_16007().getString();
        } catch (RuntimeException e) {
            return "F6";
        }
    }

    /** Draws the fading streaming-mode note as a small pill, unless the HUD is hidden. */
    public static void renderNote(class_332 graphics) {
        String text = StreamMode.note();
        class_310 client = class_310.method_1551();
        if (text == null || client.field_1690.field_1842) {
            return;
        }
        float a = StreamMode.noteAlpha();
        // Below this alpha the pill would be practically invisible, so drawing is skipped.
        if (a <= 0.02f) {
            return;
        }
        class_327 font = client.field_1772;
        int textW = font.method_1727(text);
        int h = 15;
        // The width adds 22 to the text: 16 on the left for the status dot and 6 on the right.
        int w = textW + 22;
        float x = (graphics.method_51421() - w) / 2f;
        // sits under any boss bar
        float y = Math.max(VanillaZones.bossBarsBottom(
                        graphics.method_51421(), graphics.method_51443()) + 4,
                graphics.method_51443() * 0.3f - h / 2f);
        Draw.rounded(graphics, x, y, w, h, 5, Draw.fade(0xE0101820, a));
        Draw.border(graphics, x, y, w, h, 5, 1f, Draw.fade(0xFF2B4A5A, a));
        // The dot is red while streaming is on and green once it is off.
        Draw.rounded(graphics, x + 7, y + 5.5f, 5, 5, 2.5f,
                Draw.fade(StreamMode.noteOn() ? 0xFFFF5A5A : 0xFF5AC878, a));
        graphics.method_51433(font, text, (int) (x + 16), (int) (y + 4), Draw.fade(0xFFE6E9EF, a), false);
    }
}
