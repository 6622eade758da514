package de.alvera.labyshim.client.gui.hud;

import de.alvera.preiswaechter.v1_21_11.mixins.BossBarAccess;

import java.util.Collection;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_345;

/**
 * Wo Vanilla das Spielbild schon besetzt hält — Hotbar mittig unten, Bossleisten mittig oben,
 * Effektsymbole rechts oben, der Chat links unten. Lässt sich ein Wert nicht lesen, gelten
 * Standardwerte oder die Zone entfällt still.
 */
public final class VanillaZones {

    private static final float HOTBAR_HALF = 91 + 2; // halbe Hotbar-Breite samt Rand
    private static final float HOTBAR_HIGH = 48 + 2; // Höhe der Zone über dem unteren Rand

    private VanillaZones() {
    }

    /** Wie weit die Bossleisten herabreichen, 0 ohne Bossleiste. */
    public static int bossBarsBottom(int screenW, int screenH) {
        float[] bars = bossBars(screenW, screenH);
        return bars == null ? 0 : (int) Math.ceil(bars[3]);
    }

    /** Die Bossleisten samt Rand, oder null, wenn derzeit keine gezeichnet wird. */
    public static float[] bossBars(int screenW, int screenH) {
        // The boss zone is the only one that starts at the top without touching either side.
        for (float[] z : of(screenW, screenH))
            if (z[1] == 0 && z[0] > 0 && z[2] < screenW) return z; // zentriert, oben, nicht am Rand
        return null;
    }

    /** Wie tief die Effektleiste am rechten Rand herabreicht, 0 ohne Effekte. */
    public static int effectsBottom(int screenW, int screenH) {
        for (float[] z : of(screenW, screenH))
            if (z[1] == 0 && z[2] >= screenW) return (int) Math.ceil(z[3]); // am rechten Rand, oben
        return 0;
    }

    /** Eine Zone mit ihrem Namen. */
    public record Zone(String name, float[] box) {}

    /** Die Zonen ohne den Chat — Hotbar, Bossleisten, Effekte. */
    static List<float[]> of(int screenW, int screenH) {
        List<float[]> zones = new java.util.ArrayList<>();
        for (Zone z : named(screenW, screenH, false)) zones.add(z.box());
        return zones;
    }

    /**
     * Bereich des Chatverlaufs nach Chat-Skalierung, -Breite und -Höhe; ohne lesbare Optionen
     * gelten Standardwerte.
     */
    public static float[] chat(int screenW, int screenH) {
        class_310 mc = class_310.method_1551();
        double scale = 1, width = 320, lines = 90;
        try {
            scale = mc.field_1690.method_42554().method_41753();
            width = class_338.method_1806(mc.field_1690.method_42556().method_41753());
            lines = class_338.method_1818(mc.field_1690.method_41801().method_41753());
        } catch (RuntimeException | LinkageError ignored) {
        }
        float bottom = screenH - 40; // der Chat endet 40 px über dem unteren Rand
        // Lines times scale gives the chat height; top never goes above the screen.
        float top = (float) Math.max(0, bottom - lines * scale - 2);
        // 8 px added for the chat background padding, width limited to the screen.
        return new float[] {0, top, (float) Math.min(screenW, width * scale + 8), bottom};
    }

    /** Hotbar, auf Wunsch Chat, Bossleisten und Effektleiste mit ihren Namen. */
    public static List<Zone> named(int screenW, int screenH, boolean withChat) {
        List<Zone> zones = new java.util.ArrayList<>();
        float cx = screenW / 2f;
        zones.add(new Zone("Hotbar", new float[] {cx - HOTBAR_HALF, screenH - HOTBAR_HIGH, cx + HOTBAR_HALF, screenH}));
        if (withChat) zones.add(new Zone("Chat", chat(screenW, screenH)));

        class_310 mc = class_310.method_1551();
        try {
            Collection<class_345> bosses =
                    ((BossBarAccess) mc.field_1705.method_1740()).chronokit$bars().values();
            if (!bosses.isEmpty()) {
                float half = HOTBAR_HALF; // zentriert, nie schmaler als die Hotbar
                int y = 12, bottom = 0;
                for (class_345 bar : bosses) {
                    // Widened to the longest boss name, half its width plus 2 px.
                    half = Math.max(half, mc.field_1772.method_27525(bar.method_5414()) / 2f + 2);
                    bottom = y + 5 + 2; // Leiste samt Rand unter dem Namen
                    // Each bar takes 19 px; bars stop where drawing would reach a third of the
                    // screen.
                    y += 19;
                    if (y >= screenH / 3) break;
                }
                zones.add(new Zone("Bossleisten", new float[] {cx - half, 0, cx + half, bottom}));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // ohne Zugriff auf die Bossleisten entfällt die Zone
        }

        if (mc.field_1724 != null) { // Effektsymbole rechts oben: nützliche und schädliche in eigener Reihe
            int good = 0, bad = 0;
            for (class_1293 effect : mc.field_1724.method_6026()) {
                // Effects without an icon are not counted.
                if (!effect.method_5592()) continue;
                if (effect.method_5579().comp_349().method_5573()) ++good;
                else ++bad;
            }
            int columns = Math.max(good, bad);
            if (columns > 0)
                zones.add(new Zone("Effekte", new float[] {screenW - 25f * columns - 2, 0, screenW, bad > 0 ? 27 * 2 - 1 : 27}));
        }
        return zones;
    }
}
