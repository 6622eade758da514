/*
 * Repaints the pictures of pieces that cannot colour themselves into a chosen palette and keeps
 * the results as their own textures, caching every step. start() empties the caches, frees made
 * textures and hands Palette callbacks for groups and legacy lists. analysis() caches one Recolour
 * per piece, from designed areas or from image pixels. texture() and icon() go through made(),
 * which returns a cached texture or queues make() through execute() and meanwhile returns the last
 * picture shown for that piece and face. All caches share the lock on the OwnColours class object.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.Areas;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Palette;
import de.alvera.preiswaechter.cosmetics.Recolour;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Färbt Stücke, die nicht selbst färbbar sind, nach einer eigenen Palette ein, indem ihre Bilder umgemalt und als eigene Texturen abgelegt werden. */
public final class OwnColours {

    private OwnColours() {}

    /** Leert alle Zwischenspeicher, gibt erzeugte Texturen frei und meldet die Bildanalyse bei der Palette an. */
    static void start() {
        // The reset runs under the shared lock, and emptying WAITING makes tasks queued before it
        // return without painting.
        synchronized (OwnColours.class) {
            GROUPS.clear();
            LEGACY.clear();
            LIGHTS.clear();
            WAITING.clear();
            LAST.clear();
            for (class_2960 id : MADE.values()) class_310.method_1551().method_1531().method_4615(id);
            MADE.clear();
        }
        Palette.pictures(new Palette.Pictures() {
            public int[] groups(Cosmetic kit) { return OwnColours.groups(kit); }

            public int[] legacy(Cosmetic kit, int[] colours) { return OwnColours.legacy(kit, colours); }
        });
    }

    /** Ob das Stück unter diesem Namen eine eigene Farbe trägt, die es nicht selbst malen kann. */
    static boolean painted(Cosmetic kit, String name) {
        // True only for names that Cosmetic.own accepts on pieces that are neither colourable nor
        // pixel pieces; only these get repainted images.
        return Cosmetic.own(name) && !kit.colourable() && !kit.pixel();
    }

    /** Die Farbgruppen des Stückes. */
    static int[] groups(Cosmetic kit) { return analysis(kit).colours(); }

    private static final java.util.Map<Cosmetic, Recolour> GROUPS = new java.util.EnumMap<>(Cosmetic.class);

    /**
     * Being static synchronized, it holds the same monitor as the synchronized blocks. Designed
     * areas from Areas.of win; only when that returns null is the Recolour built from image
     * pixels, and either result is cached until start().
     */
    private static synchronized Recolour analysis(Cosmetic kit) {
        Recolour cut = GROUPS.get(kit);
        if (cut != null) return cut;
        java.util.List<Areas.Area> mine = Areas.of(kit);
        if (mine != null) {
            cut = Recolour.designed(mine);
            GROUPS.put(kit, cut);
            return cut;
        }
        cut = pictureGroups(kit);
        GROUPS.put(kit, cut);
        return cut;
    }

    /**
     * Picture-based groups per piece; unlike GROUPS it never uses designed areas, because legacy
     * lists are ordered by picture groups.
     */
    private static final java.util.Map<Cosmetic, Recolour> LEGACY = new java.util.EnumMap<>(Cosmetic.class);

    /** Übersetzt eine alte, nach Bildgruppen geordnete Farbliste in Farben je Fläche. */
    static synchronized int[] legacy(Cosmetic kit, int[] flavour) {
        java.util.List<Areas.Area> flat = Areas.of(kit);
        if (flat == null || flavour == null) return null;
        Recolour cut = LEGACY.computeIfAbsent(kit, OwnColours::pictureGroups);
        int[] out = new int[flat.size()];
        for (int i = 0; i < out.length; i++) {
            int g = cut.group(flat.get(i).main());
            // Each area takes the colour at its main colour's group index, high byte dropped; an
            // index past the list keeps the area's own main colour. With flavour {0xFF112233,
            // 0x445566}, group 0 gives 0x112233 and group 2 falls back.
            out[i] = g < flavour.length ? flavour[g] & 0xFFFFFF : flat.get(i).main();
        }
        return out;
    }

    private static Recolour pictureGroups(Cosmetic kit) {
        int[] base = pixels(source(kit, false));
        int[] glow = pixels(source(kit, true));
        // Base pixels come first and glow pixels after them, so both images feed one analysis; a
        // missing image adds nothing.
        int[] seen = new int[base.length + glow.length];
        System.arraycopy(base, 0, seen, 0, base.length);
        System.arraycopy(glow, 0, seen, base.length, glow.length);
        CosmeticMesh model = kit.mesh() ? CosmeticModels.mesh(kit) : null;
        // Mesh colours join only for mesh pieces whose model has a colour list; otherwise an empty
        // array is passed.
        return Recolour.of(seen, model != null && model.colours() != null ? model.colours() : new int[0]);
    }

    private static String source(Cosmetic kit, boolean light) {
        return "/assets/preiswaechter/textures/cosmetics/" + kit.id() + "_" + kit.variants().get(0).id() + (light ? "_glow" : "") + ".png";
    }

    private static int[] pixels(String path) {
        try (InputStream in = OwnColours.class.getResourceAsStream(path)) {
            if (in == null) return new int[0];
            try (class_1011 img = class_1011.method_4309(in)) {
                // Pixels are stored row by row: in a 4-wide image, pixel (1, 2) lands at index 2 ×
                // 4 + 1 = 9.
                int[] px = new int[img.method_4307() * img.method_4323()];
                for (int y = 0; y < img.method_4323(); y++)
                    for (int x = 0; x < img.method_4307(); x++) px[y * img.method_4307() + x] = img.method_61940(x, y);
                return px;
            }
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable image gives an empty array instead of failing the analysis.
            return new int[0];
        }
    }

    /** Die Textur für das Stück: bei eigener Farbe das umgemalte Bild, sonst die gewöhnliche. */
    static class_2960 texture(Cosmetic kit, String name, boolean light) {
        if (!painted(kit, name)) return CosmeticModels.texture(kit, name, light);
        class_2960 made = made(kit, Palette.of(kit, name), light ? "glow" : "main", source(kit, light));
        // While the repaint is pending and no earlier one is left, the first variant's plain
        // texture is shown.
        return made != null ? made : CosmeticModels.texture(kit, kit.variants().get(0).id(), light);
    }

    /** Färbt die Lichtfarben passend zur gewählten Farbe um und merkt sich das Ergebnis. */
    static int[] lights(Cosmetic kit, String name, int[] shown) {
        if (shown == null) return null;
        int[] accent;
        if (painted(kit, name)) accent = Palette.of(kit, name);
        else {
            // Other pieces get a variant accent only when neither colourable nor pixel; without
            // one the lights stay as given.
            accent = kit.colourable() || kit.pixel() ? null : Areas.variant(kit, name);
            if (accent == null) return shown;
        }
        String key = kit.id() + Palette.code(kit, accent);
        synchronized (OwnColours.class) {
            int[] done = LIGHTS.get(key);
            if (done == null) {
                Recolour.Painter painter = analysis(kit).painter(accent);
                done = new int[shown.length];
                // Each light is painted as fully opaque and the alpha byte dropped again, giving
                // plain RGB values.
                for (int i = 0; i < shown.length; i++) done[i] = painter.paint(0xFF000000 | shown[i]) & 0xFFFFFF;
                LIGHTS.put(key, done);
                // LIGHTS is access-ordered, so its first key is the least recently used one and
                // goes once more than KEEP entries are held.
                if (LIGHTS.size() > KEEP) {
                    java.util.Iterator<String> drop = LIGHTS.keySet().iterator();
                    drop.next();
                    drop.remove();
                }
            }
            return done;
        }
    }

    private static final java.util.Map<String, int[]> LIGHTS = new java.util.LinkedHashMap<>(16, 0.75f, true);

    /** Pfad des Symbolbildes, bei eigener Farbe das umgemalte. */
    public static String icon(Cosmetic kit, String name) {
        String path = "textures/cosmetics/icon_" + kit.id() + "_" + kit.variants().get(0).id() + ".png";
        if (!kit.colourable() && Cosmetic.own(name)) {
            class_2960 showing = made(kit, Palette.of(kit, name), "icon", "/assets/preiswaechter/" + path);
            return showing != null ? showing.method_12832() : path;
        }
        return kit.colourable() && Palette.isCode(name)
                ? "textures/cosmetics/icon_" + kit.id() + "_eigen.png"
                : "textures/cosmetics/icon_" + kit.id() + "_" + name + ".png";
    }

    // ---------- die Malbude ----------

    private static final int KEEP = 96;

    /**
     * Access-ordered, so iteration starts with the least recently used texture; keys join piece,
     * face and palette code.
     */
    private static final java.util.Map<String, class_2960> MADE = new java.util.LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys whose make() is queued but not yet started.
     */
    private static final java.util.Set<String> WAITING = new java.util.HashSet<>();
    /**
     * Last texture handed out per piece and face; these are kept from eviction.
     */
    private static final java.util.Map<String, class_2960> LAST = new java.util.HashMap<>();
    private static int made;

    private static class_2960 made(Cosmetic kit, int[] accent, String face, String source) {
        String key = kit.id() + "/" + face + "/" + Palette.code(kit, accent);
        String repaint = kit.id() + "/" + face;
        synchronized (OwnColours.class) {
            class_2960 done = MADE.get(key);
            if (done != null) {
                LAST.put(repaint, done);
                return done;
            }
            // WAITING.add is false for a key already queued, so repeated lookups schedule one
            // make().
            if (WAITING.add(key)) class_310.method_1551().execute(() -> make(kit, accent, face, source, key, repaint));
            class_2960 last = LAST.get(repaint);
            // The last texture counts only while MADE still holds it, since one released by
            // eviction or start() must not be shown.
            return last != null && MADE.containsValue(last) ? last : null; // bis das neue Bild da ist, das zuletzt gezeigte
        }
    }

    private static void make(Cosmetic kit, int[] accent, String face, String source, String key, String repaint) {
        synchronized (OwnColours.class) {
            // A key missing here was already taken or was cleared by start(), and then nothing is
            // painted.
            if (!WAITING.remove(key)) return; // je Schlüssel nur einmal malen
        }
        Recolour cut;
        synchronized (OwnColours.class) {
            // Analysis runs under the lock because it reads and fills GROUPS; the painting below
            // runs outside it.
            cut = analysis(kit);
        }
        try (InputStream in = OwnColours.class.getResourceAsStream(source)) {
            if (in == null) return;
            class_1011 img = class_1011.method_4309(in);
            Recolour.Painter painter = cut.painter(accent);
            for (int y = 0; y < img.method_4323(); y++)
                for (int x = 0; x < img.method_4307(); x++) img.method_61941(x, y, painter.paint(img.method_61940(x, y)));
            // The counter gives every repaint a new id, so a texture still held in LAST is never
            // replaced under the same id.
            class_2960 id = class_2960.method_60655("preiswaechter", "textures/cosmetics/own/" + kit.id() + "_" + face + "_" + made++);
            class_1043 baked = new class_1043(() -> "ChronoKit " + key, img);
            class_310.method_1551().method_1531().method_4616(id, baked);
            synchronized (OwnColours.class) {
                MADE.put(key, id);
                LAST.put(repaint, id);
                // Eviction walks from the least recently used entry, skips textures still in LAST,
                // removes and releases the first other one; when every entry is in LAST the loop
                // stops and MADE may stay above KEEP.
                while (MADE.size() > KEEP) {
                    class_2960 gone = null;
                    java.util.Iterator<Map.Entry<String, class_2960>> it = MADE.entrySet().iterator();
                    while (it.hasNext()) {
                        class_2960 old = it.next().getValue();
                        if (LAST.containsValue(old)) continue; // zuletzt gezeigte Bilder nicht freigeben
                        gone = old;
                        it.remove();
                        break;
                    }
                    if (gone == null) break;
                    class_310.method_1551().method_1531().method_4615(gone);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Bild fehlt oder ist nicht lesbar: das Stück bleibt ungefärbt
        }
    }
}
