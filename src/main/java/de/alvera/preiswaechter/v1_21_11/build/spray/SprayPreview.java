/*
 * Feeds the preview setting to MapPreview each tick and handles the "/sprayflow vorschau"
 * subcommand, which covers on/off, size and HUD corner. The size must be between 64 and 256.
 * Toggles confirm through Building.note, while usage and value replies go out as grey chat lines
 * through info.
 */
package de.alvera.preiswaechter.v1_21_11.build.spray;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.v1_21_11.build.Building;

import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Sprühmodus-Vorschau: schaltet {@link MapPreview} und verwaltet Größe und Ecke.
 */
public final class SprayPreview {

    public static final int MIN_PREVIEW_SIZE = 64;
    public static final int MAX_PREVIEW_SIZE = 256;

    private SprayPreview() {}

    public static void tick(class_310 mc, PreiswaechterConfig cfg) {
        // Without Litematica, or in the old flow, MapPreview is not ticked at all, not even to
        // switch it off.
        if (!Building.litematica() || Building.oldSprayFlow()) return;
        // A null config counts as preview off.
        MapPreview.tick(mc, cfg != null && cfg.sprayPreview().get());
    }

    public static void setPreview(PreiswaechterConfig cfg, boolean on) {
        cfg.sprayPreview().set(on);
        Building.note(Building.sprayFlow()
                .method_10852(class_2561.method_43470("Vorschau ").method_27692(class_124.field_1080))
                .method_10852(on
                        ? class_2561.method_43470("an").method_27692(class_124.field_1060)
                        : class_2561.method_43470("aus").method_27692(class_124.field_1061)));
    }

    public static void command(String[] p, PreiswaechterConfig cfg) {
        // This handler expects its own keyword as the first word. Anything else prints the usage
        // line.
        if (!word(p, 0).equals("vorschau")) {
            info("/sprayflow vorschau [an | aus | groesse <n> | ecke <ecke>]");
            return;
        }
        switch (word(p, 1)) {
            // With no second word, the preview toggles.
            case "" -> setPreview(cfg, !cfg.sprayPreview().get());
            case "an" -> setPreview(cfg, true);
            case "aus" -> setPreview(cfg, false);
            // Both spellings are accepted. Lowercasing with Locale.ROOT turns "Größe" into the
            // "größe" case.
            case "groesse", "größe" -> {
                Integer size = number(word(p, 2));
                // Both bounds are inclusive, so 64 is accepted and 300 is rejected. Text that
                // doesn't parse also arrives here as null.
                if (size == null || size < MIN_PREVIEW_SIZE || size > MAX_PREVIEW_SIZE) {
                    info("/sprayflow vorschau groesse <" + MIN_PREVIEW_SIZE + "–" + MAX_PREVIEW_SIZE + ">");
                    return;
                }
                cfg.sprayPreviewSize().set(size);
                info("Vorschau-Größe: " + size);
            }
            case "ecke" -> {
                // An unknown corner id comes back as null and prints the list of valid corners.
                HudCorner corner = HudCorner.byId(word(p, 2));
                if (corner == null) {
                    info("/sprayflow vorschau ecke oben_links | oben_rechts | unten_links | unten_rechts");
                    return;
                }
                cfg.sprayPreviewCorner().set(corner);
                info("Vorschau-Ecke: " + corner.label());
            }
            default -> info("/sprayflow vorschau [an | aus | groesse <n> | ecke <ecke>]");
        }
    }

    private static void info(String text) {
        Building.say(Building.sprayFlow().method_10852(class_2561.method_43470(text)
                .method_27692(class_124.field_1080)));
    }

    private static String word(String[] p, int i) {
        return p.length > i ? p[i].toLowerCase(Locale.ROOT) : "";
    }

    private static Integer number(String text) {
        try {
            // Trims first. An empty or non-numeric string throws and becomes null.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
