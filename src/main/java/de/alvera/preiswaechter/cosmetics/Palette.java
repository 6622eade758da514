/*
 * Palette maps each cosmetic to a row of five RGB colours and converts those rows to and from two
 * text forms. A row comes from one of several sources: the shared, aura, per-piece or glow
 * presets, the area definitions in Areas, an externally installed Pictures provider, or the
 * wardrobe's own colours. of() chooses among these sources by the form of the name it is given.
 * fit and padded bring any list to PARTS.size() entries with the alpha byte removed, and lit
 * raises colours that are too dark. Colour codes are a marker letter followed by six lowercase hex
 * digits per part and are cached in CODES, while encode and decode use comma-separated "#RRGGBB"
 * values.
 */
package de.alvera.preiswaechter.cosmetics;

import de.alvera.preiswaechter.cosmetics.Areas.Area;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Farbwahl je Kosmetik: die gemeinsame 5-Teile-Farbreihe, Vorwahlen und hexadezimale Farbcodes.
 */
public final class Palette {

    /**
     * Name that of() treats as the wardrobe's own colours rather than as a preset name.
     */
    public static final String OWN = "eigen";
    /**
     * Indices into the five-entry row; fit(int[]) lifts only index 2, SEAM, to glow brightness.
     */
    public static final int SKIN = 0;
    public static final int EDGE = 1;
    public static final int SEAM = 2;
    public static final int BONES = 3;
    public static final int METAL = 4;

    /**
     * The size of this list, five, fixes the length of every fitted row and of every code, which
     * is 1 + 6 * 5 = 31 characters.
     */
    public static final List<String> PARTS = List.of(
            "Haut innen", "Haut Rand", "Leuchtsaum", "Knochen", "Metall");
    /** Teile-Namen der Ohren und anderer Stücke mit festen Farben. */
    public static final List<String> EAR_PARTS =
            List.of("Fell", "Fellspitzen", "Ohr innen", "Muster", "Schmuck");
    /** Teile-Namen der Auren. */
    public static final List<String> AURA_PARTS =
            List.of("Energie", "Leuchten", "Augen", "Tiefe", "Gold");

    // Vorwahlen der färbbaren Stücke, je fünf Farben; "navy" ist der Rückfall.
    private static final Map<String, int[]> PRESETS = new LinkedHashMap<>();

    static {
        // "navy" must stay in this map because preset(String) and fit(int[]) fall back to it;
        // LinkedHashMap keeps the insertion order that presets() exposes.
        PRESETS.put("navy",      new int[] {0x1E4CBC, 0x45C8D8, 0x6EE1F0, 0x344684, 0xFFD66E});
        PRESETS.put("glut",      new int[] {0xA01C14, 0xFF8C1E, 0xFFD65A, 0x2E2224, 0xFFBE5A});
        PRESETS.put("smaragd",   new int[] {0x12784A, 0x6EE1A0, 0xAAFFBE, 0x1E4232, 0xFFD66E});
        PRESETS.put("amethyst",  new int[] {0x602CAA, 0xCD82FF, 0xEBB9FF, 0x382858, 0xE1E1F0});
        PRESETS.put("eis",       new int[] {0x78AAE1, 0xEBF8FF, 0xB4F0FF, 0x6080AA, 0xE1EBF5});
        PRESETS.put("schatten",  new int[] {0x221A34, 0x762C96, 0xFF46D2, 0x1A1622, 0xA0A0B0});
        PRESETS.put("gold",      new int[] {0xE6DCC8, 0xFFFCF4, 0xFFDE82, 0xC49C50, 0xFFD66E});
    }

    /** Vorwahlen der Auren; "cyan" ist der Rückfall. */
    private static final Map<String, int[]> AURA_PRESETS;

    static {
        // "cyan" must stay in this map because preset(Cosmetic, String) falls back to it for auras
        // with an unknown name.
        AURA_PRESETS = new LinkedHashMap<>();
        AURA_PRESETS.put("cyan",     new int[] {0x2A6BE0, 0x45C8D8, 0xFFD66E, 0x18286E, 0xF2C14B});
        AURA_PRESETS.put("glut",     new int[] {0xD2461E, 0xFFA03C, 0xFFE68C, 0x3C140A, 0xFFC864});
        AURA_PRESETS.put("smaragd",  new int[] {0x1EA064, 0x6EF0B4, 0xFFD66E, 0x0C3C28, 0xF2C14B});
        AURA_PRESETS.put("amethyst", new int[] {0x7A3CD2, 0xD296FF, 0xFFD66E, 0x2A1450, 0xF2C14B});
        AURA_PRESETS.put("eis",      new int[] {0x8CC8F0, 0xF0FAFF, 0xB4F0FF, 0x3C648C, 0xE1EBF5});
        AURA_PRESETS.put("schatten", new int[] {0x46286E, 0xB43CDC, 0xFF46D2, 0x140A1E, 0xA0A0B0});
        AURA_PRESETS.put("gold",     new int[] {0xE6B450, 0xFFF0B4, 0xFFF8E0, 0x5A3C14, 0xFFD66E});
    }

    /** Feste Farben je Förmchen, zu seinem Stoff gewählt statt der Vorwahl. */
    private static final Map<String, Map<String, int[]>> PIECE_PRESETS;

    static {
        // Keyed by cosmetic id, then by preset name; insertion order matters because preset()
        // falls back to the first entry of an id, so an unknown name on "hasenohren" yields the
        // "weiss" colours.
        PIECE_PRESETS = new LinkedHashMap<>();
        piece("hasenohren", "weiss",  new int[] {0xF2F0EC, 0xE4E0DA, 0xF4B4C4, 0xD8D2CA, 0xE8505E});
        piece("hasenohren", "grau",   new int[] {0x9A9894, 0x6E6C68, 0xE8A8B8, 0xB8B4AE, 0x5AAAF0});
        piece("hasenohren", "braun",  new int[] {0x8a6646, 0x5e4430, 0xe8b0a0, 0xb49070, 0xf2c14b});
        piece("hasenohren", "schwarz", new int[] {0x2c2a2e, 0x18171a, 0xd890a8, 0x4a474c, 0xdc32b4});
        piece("schlappohren", "creme", new int[] {0xe8dcc4, 0xc8b494, 0xf4c4c0, 0xb89c78, 0xe8505e});
        piece("schlappohren", "grau", new int[] {0x8e8c8a, 0x5e5c5a, 0xe4acb4, 0xb4b0aa, 0x5AAAF0});
        piece("schlappohren", "braun", new int[] {0x7a563a, 0x4e3624, 0xe4b0a0, 0xa88462, 0x96DC3C});
        piece("katzenohren", "schwarz", new int[] {0x2a282c, 0x1a191c, 0xe4a0b0, 0x46434A, 0xf2c14b});
        piece("katzenohren", "rot", new int[] {0xe08a3c, 0xb8641e, 0xf4bcb0, 0xb05a1a, 0xf2c14b});
        piece("katzenohren", "grau", new int[] {0x9c9ca2, 0x6c6c72, 0xe8b0bc, 0x5e5e66, 0xd8dce4});
        piece("katzenohren", "weiss", new int[] {0xf0f0ee, 0xdcdcda, 0xf4b8c8, 0xc8c8c6, 0x5AAAF0});
        piece("fuchsohren", "rot", new int[] {0xdc6e28, 0x2e2622, 0xf4e6d4, 0xfff8ee, 0xf2c14b});
        piece("fuchsohren", "polar", new int[] {0xf0f2f4, 0xa8b0bc, 0xf2e4e8, 0xffffff, 0x5AAAF0});
        piece("fuchsohren", "silber", new int[] {0x5a5c64, 0x1c1c20, 0xd8d8dc, 0xe8e8ec, 0xd8dce4});
        piece("wolfsohren", "grau", new int[] {0x7c7a78, 0x3e3c3a, 0xd8ccc4, 0xe4e0da, 0xd8dce4});
        piece("wolfsohren", "schwarz", new int[] {0x2a2a2e, 0x141416, 0xb8a8b0, 0x5a5a60, 0xc81e1e});
        piece("wolfsohren", "weiss", new int[] {0xececea, 0xc4c4c2, 0xe8d8dc, 0xffffff, 0x5AAAF0});
        piece("hundeohren", "braun", new int[] {0x8c5a32, 0x5c3a20, 0xd8a890, 0xf0e6d8, 0xc81e1e});
        piece("hundeohren", "golden", new int[] {0xd8a85a, 0xb07e3a, 0xf0c8b0, 0xf4e4c4, 0x5AAAF0});
        piece("hundeohren", "schwarz", new int[] {0x2c2a28, 0x181614, 0x9c8478, 0x8c5a32, 0xf2c14b});
        piece("baerenohren", "braun", new int[] {0x6e4a2e, 0x4e321e, 0xb48a68, 0x8e6644, 0xf2c14b});
        piece("baerenohren", "panda", new int[] {0x1e1e22, 0x141416, 0x3c3c42, 0xf2f2f0, 0x96DC3C});
        piece("baerenohren", "eisbaer", new int[] {0xf0eee6, 0xd8d4c8, 0xc8c0b4, 0xffffff, 0x5AAAF0});
        piece("mausohren", "grau", new int[] {0x8e8a8a, 0x6a6666, 0xf0b0bc, 0xb4b0b0, 0xf2c14b});
        piece("mausohren", "braun", new int[] {0x86664e, 0x634a36, 0xecb4ac, 0xa8886c, 0xd8dce4});
        piece("mausohren", "weiss", new int[] {0xf2f0f0, 0xdcd8d8, 0xf4aab8, 0xffffff, 0xe8505e});
        piece("kuhohren", "gefleckt", new int[] {0xf2f0ec, 0x2a2826, 0xf0b4b4, 0x2a2826, 0xe8dcc4});
        piece("kuhohren", "braun", new int[] {0x8a5a36, 0x5e3c22, 0xe4b0a4, 0xf0e6d8, 0xe8dcc4});
        piece("kuhohren", "schwarz", new int[] {0x2a2826, 0x161412, 0xc89c9c, 0xf2f0ec, 0xb4a890});
        piece("rentierohren", "braun", new int[] {0x8a6446, 0x5e4430, 0xd8b8a0, 0xf2eee6, 0xb49068});
        piece("rentierohren", "hell", new int[] {0xc8ac8c, 0xa08464, 0xecd4c4, 0xffffff, 0xd8c4a4});
        piece("rentierohren", "dunkel", new int[] {0x4e3a2c, 0x2e221a, 0xb49482, 0xd8d0c4, 0x8a6a4a});
    }

    /** Leuchtstücke: erste Farbe hell, die übrigen vier gleich. */
    private static final Map<String, Map<String, int[]>> PIXEL_PRESETS;
    /**
     * Names only two parts per glow piece, although the stored rows hold five entries.
     */
    private static final Map<String, List<String>> PIXEL_PARTS;

    static {
        // Each glow preset expands to five entries, so "runenkreis"/"gold" is stored as 0xFFD27A
        // five times.
        PIXEL_PRESETS = new LinkedHashMap<>();
        PIXEL_PARTS = new LinkedHashMap<>();
        pixel("gluehwuermchen", "gelb", 0xeeff8a, 0x8fcf3a);
        pixel("gluehwuermchen", "blau", 0xC8F6FF, 0x3F9DFF);
        pixel("kirschblueten", "rosa", 0xF7A8CA, 0xFFD8E8);
        pixel("kirschblueten", "weiss", 0xF4F4F4, 0xFFFFFF);
        pixel("runenkreis", "violett", 0xB98CFF, 0xB98CFF);
        pixel("runenkreis", "cyan", 0x7FE9FF, 0x7FE9FF);
        pixel("runenkreis", "gold", 0xFFD27A, 0xFFD27A);
        // Glow ids missing here get the names Leuchten and Schein from parts().
        PIXEL_PARTS.put("gluehwuermchen", List.of("Leuchten", "Schein"));
        PIXEL_PARTS.put("kirschblueten", List.of("Blüte", "Blütenrand"));
        PIXEL_PARTS.put("runenkreis", List.of("Runen", "Kreis"));
    }

    /**
     * computeIfAbsent creates the inner ordered map on the first variant of an id; a repeated
     * preset name replaces the earlier colours.
     */
    private static void piece(String id, String preset, int[] colours) {
        PIECE_PRESETS.computeIfAbsent(id, v -> new LinkedHashMap<>()).put(preset, colours);
    }

    /**
     * Fills slot 0 with the bright colour and slots 1 to 4 with the dim one.
     */
    private static void pixel(String id, String preset, int bright, int dim) {
        PIXEL_PRESETS.computeIfAbsent(id, v -> new LinkedHashMap<>())
                .put(preset, new int[] {bright, dim, dim, dim, dim});
    }

    /** Liefert die Farbgruppen der Bilder; wird von außen gesetzt. */
    public interface Pictures {

        /** Die Farbgruppen des Bildes eines Stücks. */
        int[] groups(Cosmetic cosmetic);

        /** Übersetzt alte Farben auf die Gruppen des Bildes, oder {@code null}. */
        default int[] legacy(Cosmetic cosmetic, int[] colours) {
            // Returning null makes migrated() return null, so old codes are then fitted without
            // migration.
            return null;
        }
    }

    /**
     * volatile makes a provider set on one thread visible to readers on other threads; readers
     * copy it into a local so the null check and the call use the same reference.
     */
    private static volatile Pictures pictures;

    /**
     * Wandelt die Farben einer alten Vorwahl in die neuen Gruppen um;
     * {@code null}, wenn das nicht möglich ist.
     */
    public static int[] migrated(Cosmetic cosmetic, int[] colours) {
        Pictures loaded = pictures;
        int[] list = loaded == null ? null : loaded.legacy(cosmetic, colours);
        // The provider's list is passed through fit so it has five entries and glow pieces are
        // lightened.
        return list == null ? null : fit(cosmetic, list);
    }

    /** Feste, nicht leuchtende Stücke mit eigenen Flächen. */
    public static boolean designed(Cosmetic cosmetic) {
        // A piece counts as designed only when Areas knows its areas; this decides the 'd' marker
        // and the migration path in of().
        return !cosmetic.colourable() && !cosmetic.pixel() && Areas.of(cosmetic) != null;
    }

    public static void pictures(Pictures pictures) {
        Palette.pictures = pictures;
    }

    /** Die Namen der Farben, in der Reihe, in der sie eine Vorwahl zählt. */
    public static List<String> parts(Cosmetic cosmetic) {
        // The order of these checks mirrors preset(): glow pieces first, then fixed pieces, then
        // colourable ones.
        if (cosmetic.pixel()) {
            return PIXEL_PARTS.getOrDefault(cosmetic.id(), List.of("Leuchten", "Schein"));
        }
        if (!cosmetic.colourable()) {
            List<Area> areas = Areas.of(cosmetic);
            // Fixed pieces without areas are named from their picture groups, which fall back to
            // grey.
            return areas != null ? Areas.names(areas) : ColourNames.of(groups(cosmetic));
        }
        // Among colourable pieces, auras get the aura names and ids with fixed piece colours get
        // the ear names; every other piece gets the shared names.
        return cosmetic.aura() ? AURA_PARTS
                : PIECE_PRESETS.containsKey(cosmetic.id()) ? EAR_PARTS : PARTS;
    }

    /** Hauptfarben der Flächen, sonst die Gruppen des Bildes, sonst Grau. */
    private static int[] groups(Cosmetic cosmetic) {
        List<Area> areas = Areas.of(cosmetic);
        if (areas != null) {
            // Only the RGB bits of each area's main colour are kept.
            return areas.stream().mapToInt(a -> a.main() & 0xffffff).toArray();
        }
        Pictures loaded = pictures;
        int[] list = loaded == null ? null : loaded.groups(cosmetic);
        // A single grey group is returned when no provider is installed or the provider returns
        // null or an empty list, so padded() is never given an empty array from here.
        return list == null || list.length == 0 ? new int[] {0x808080} : list;
    }

    /** Farben einer Vorwahl je Stück; unbekannte Namen fallen auf eine Rückfall-Vorwahl. */
    public static int[] preset(Cosmetic cosmetic, String id) {
        // Lookup order is piece presets, then glow presets (for glow pieces only), then the area
        // variant or groups for fixed pieces, and last the shared or aura presets.
        Map<String, int[]> fits = PIECE_PRESETS.get(cosmetic.id());
        if (fits == null && cosmetic.pixel()) fits = PIXEL_PRESETS.get(cosmetic.id());
        if (fits != null) {
            int[] list = fits.get(id);
            // An unknown name returns the first inserted preset of the piece.
            return list != null ? list : fits.values().iterator().next();
        }
        if (!cosmetic.colourable()) {
            int[] fit = Areas.variant(cosmetic, id);
            // padded stretches a shorter area variant or group list to five entries.
            return padded(fit != null ? fit : groups(cosmetic));
        }
        if (!cosmetic.aura()) return preset(id);
        int[] list = AURA_PRESETS.get(id);
        return list != null ? list : AURA_PRESETS.get("cyan");
    }

    /** Die Farben der ersten Variante. */
    public static int[] base(Cosmetic cosmetic) {
        // Uses the first variant's id, so the result follows the same lookup as preset().
        return preset(cosmetic, cosmetic.variants().get(0).id());
    }

    /** Bringt Gruppen auf die Teile-Zahl; fehlende wiederholen die letzte Gruppe. */
    private static int[] padded(int[] groups) {
        // Repeats the last group, so {A, B} becomes {A, B, B, B, B}; an empty array would make the
        // index -1, so callers must pass at least one group.
        int[] list = new int[PARTS.size()];
        for (int i = 0; i < list.length; i++) list[i] = groups[Math.min(i, groups.length - 1)] & 0xffffff;
        return list;
    }

    private Palette() {
    }

    // Farbcodes: "c" oder "d" und sechs Hex-Ziffern je Teil.

    /** Farbcode aus den Farben; fehlende Teile kommen aus "navy". */
    public static String code(int[] colours) {
        // This overload always writes the 'c' marker.
        return written(fit(colours));
    }

    /** Farbcode je Stücksart; ein "d" kennzeichnet entworfene Stücke. */
    public static String code(Cosmetic cosmetic, int[] colours) {
        // Designed pieces are marked 'd' so that of() does not send their codes through migration
        // again.
        return written(fit(cosmetic, colours), designed(cosmetic) ? 'd' : 'c');
    }

    private static String written(int[] colours) {
        return written(colours, 'c');
    }

    private static String written(int[] colours, char marker) {
        StringBuilder code = new StringBuilder().append(marker);
        // %06x writes lowercase digits, which isCode requires; fit has already cut each value to
        // 24 bits, so every part takes exactly six digits, and 0x1E4CBC is written as "1e4cbc".
        for (int colour : colours) code.append(String.format(Locale.ROOT, "%06x", colour));
        return code.toString();
    }

    /** Prüft auf einen Farbcode: c oder d und sechs Hex-Ziffern je Teil. */
    public static boolean isCode(String text) {
        // && binds tighter than ||, so the text is rejected when it is null, when its length is
        // not 31, or when its first character is neither 'c' nor 'd'.
        if (text == null || text.length() != 1 + 6 * PARTS.size()
                || text.charAt(0) != 'c' && text.charAt(0) != 'd') return false;
        for (int i = 1; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Only digits and a to f are accepted, so uppercase codes are rejected.
            if (ch < '0' || ch > '9') {
                if (ch < 'a' || ch > 'f') return false;
            }
        }
        return true;
    }

    private static int[] fromCode(String code) {
        int[] list = new int[PARTS.size()];
        for (int i = 0; i < list.length; i++) {
            // Part i covers characters 1 + 6i through 6 + 6i; for example, part 1 is substring(7,
            // 13).
            list[i] = Integer.parseInt(code.substring(1 + i * 6, 7 + i * 6), 16);
        }
        return list;
    }

    /** Vorwahl nach Namen; unbekannte fallen auf "navy" zurück. */
    public static int[] preset(String name) {
        // Names that are not in the map, including null, give the "navy" row.
        int[] list = PRESETS.get(name);
        return list != null ? list : PRESETS.get("navy");
    }

    public static Map<String, int[]> presets() {
        // A read-only view in insertion order, with "navy" first.
        return Collections.unmodifiableMap(PRESETS);
    }

    /** Zwischenspeicher aufgelöster Farbcodes; wird über 256 Einträgen geleert. */
    private static final Map<String, int[]> CODES = new ConcurrentHashMap<>();

    /** Farben je Farbcode, "eigen" oder Vorwahl-Name eines Stücks. */
    public static int[] of(Cosmetic cosmetic, String name) {
        // Text that is not a code is either the own-colours name or a preset name.
        if (!isCode(name)) {
            if ("eigen".equals(name)) {
                Wardrobe wardrobe = Cosmetics.wardrobe();
                int[] own = wardrobe == null ? null : wardrobe.colours(cosmetic);
                // Falls back to the first variant when there is no wardrobe or the wardrobe holds
                // no colours for this piece.
                return own != null ? own : base(cosmetic);
            }
            return preset(cosmetic, name);
        }
        // The whole cache is emptied, not trimmed; the size check and the clear are separate
        // steps, so the limit is only approximate when several threads write at once.
        if (CODES.size() > 256) CODES.clear();
        // A 'c' code on a designed piece is treated as the old format.
        if (name.charAt(0) == 'c' && designed(cosmetic)) {
            // Alter Farbcode eines entworfenen Stücks: erst auf die Gruppen umziehen,
            // sonst ungecacht einpassen.
            int[] state = fromCode(name);
            int[] moved = migrated(cosmetic, state);
            // Migrated results depend on the piece, so the key includes its id; results that could
            // not be migrated are fitted again on every call.
            return moved == null ? fit(cosmetic, state)
                    : CODES.computeIfAbsent(cosmetic.id() + name, k -> moved);
        }
        // A decoded code always supplies all five parts, so fit never reads base() here and the
        // result depends only on the kind: 'p' colourable, 'l' glow, 'b' other. This makes the
        // kind letter enough to share cache entries across pieces.
        char kind = cosmetic.colourable() ? 'p' : cosmetic.pixel() ? 'l' : 'b';
        return CODES.computeIfAbsent(kind + name, k -> fit(cosmetic, fromCode(name)));
    }

    /** Ergänzt fehlende Teile aus "navy" und hebt den Leuchtsaum an. */
    public static int[] fit(int[] colours) {
        int[] fitted = new int[PARTS.size()];
        for (int i = 0; i < fitted.length; i++) {
            // Missing entries are taken from "navy" at the same index, and extra input entries
            // beyond five are ignored.
            fitted[i] = (i < colours.length ? colours[i] : preset("navy")[i]) & 0xffffff;
        }
        // Der Leuchtsaum bleibt hell genug.
        fitted[2] = glowing(fitted[2]);
        return fitted;
    }

    /** Ergänzt fehlende Teile aus den Grundfarben des Stücks; Leuchtstücke werden aufgehellt. */
    public static int[] fit(Cosmetic cosmetic, int[] colours) {
        // Colourable pieces use the shared fill and seam lift; other pieces fill gaps from their
        // first variant instead.
        if (cosmetic.colourable()) return fit(colours);
        int[] list = base(cosmetic);
        int[] fitted = new int[PARTS.size()];
        for (int i = 0; i < fitted.length; i++) {
            fitted[i] = (i < colours.length ? colours[i] : list[i]) & 0xffffff;
            // Every part of a glow piece is raised to a brightest channel of at least 110.
            if (cosmetic.pixel()) fitted[i] = lit(fitted[i], 110);
        }
        return fitted;
    }

    /** Hebt eine Farbe auf mindestens 180 im hellsten Kanal an. */
    public static int glowing(int colour) {
        // For example, 0x202020 becomes 0xB4B4B4.
        return lit(colour, 180);
    }

    /** Hebt nur schwache Flächen an, färbige bleiben Farbe: wenig Rot bliebe rot. */
    private static int lit(int colour, int floor) {
        // The brightest channel serves as the brightness measure.
        int r = (colour >> 16) & 0xff, g = (colour >> 8) & 0xff, b = colour & 0xff;
        int lum = Math.max(r, Math.max(g, b));
        // Colours that are already bright enough are returned unchanged apart from the alpha mask.
        if (lum >= floor) return colour & 0xffffff;
        // Pure black has no hue to keep, so it becomes grey at the floor value.
        if (lum == 0) return floor << 16 | floor << 8 | floor;
        // All channels are scaled by the same factor to keep the hue: 0x500000 at floor 180
        // becomes 0xB40000, because 80 becomes 180 and the zero channels stay zero.
        return scaled(r, lum, floor) << 16 | scaled(g, lum, floor) << 8 | scaled(b, lum, floor);
    }

    private static int scaled(int channel, int lum, int floor) {
        // Since no channel exceeds lum, the result is at most the floor; the cap at 255 only
        // bounds it.
        return Math.min(255, Math.round(channel * (float) floor / lum));
    }

    public static String hex(int colour) {
        // Uppercase with a leading '#', unlike the lowercase digits of colour codes.
        return String.format(Locale.ROOT, "#%06X", colour & 0xffffff);
    }

    /** Farben als "#RRGGBB", durch Komma getrennt. */
    public static String encode(int[] colours) {
        StringBuilder spruch = new StringBuilder();
        for (int colour : colours) {
            // Separates entries with a comma and no spaces, which is the format read() splits on.
            spruch.append(spruch.length() == 0 ? "" : ",").append(hex(colour));
        }
        return spruch.toString();
    }

    /** Liest eine Farbliste aus {@link #encode}, eingepasst auf die gemeinsame Reihe. */
    public static int[] decode(String text) {
        // Returns null for null input, a wrong part count or an invalid entry.
        int[] list = read(text);
        return list == null ? null : fit(list);
    }

    /** Liest eine Farbliste aus {@link #encode}, eingepasst auf das Stück. */
    public static int[] decode(Cosmetic cosmetic, String text) {
        int[] list = read(text);
        return list == null ? null : fit(cosmetic, list);
    }

    /** Auseinandernehmen und Prüfen (Teil-Zahl, Hex). */
    private static int[] read(String text) {
        if (text == null) {
            return null;
        }
        // split drops trailing empty strings, so a trailing comma after five entries still counts
        // as five parts.
        String[] parts = text.split(",");
        if (parts.length != PARTS.size()) {
            return null;
        }
        int[] colours = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            colours[i] = parse(parts[i]);
            // Valid values lie between 0 and 0xFFFFFF, so any negative result marks a parse
            // failure.
            if (colours[i] < 0) {
                return null;
            }
        }
        return colours;
    }

    /** HSB: Ton und Sättigung 0..1, Helligkeit 0..1. */
    public static float[] hsb(int colour) {
        float r = ((colour >> 16) & 0xff) / 255f;
        float g = ((colour >> 8) & 0xff) / 255f;
        float b = (colour & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0f;
        if (delta > 0f) {
            if (max == r) {
                hue = (g - b) / delta;
            } else if (max == g) {
                hue = 2f + (b - r) / delta;
            } else {
                hue = 4f + (r - g) / delta;
            }
            // Divides by 6 and wraps so that negative red-sector values land in [0, 1); for
            // magenta 0xFF00FF, -1 becomes 0.8333.
            hue = (hue / 6f + 1f) % 1f;
        }
        // Black has saturation 0 instead of a division by zero.
        float saturation = max == 0f ? 0f : delta / max;
        return new float[] {hue, saturation, max};
    }

    /** Farbe aus HSB (ton 0..1, sat/bri 0..1), gebändigte Ränder. */
    public static int fromHsb(float hue, float saturation, float brightness) {
        saturation = clamp(saturation);
        brightness = clamp(brightness);
        // Wraps any hue, including negative ones, into [0, 1) and scales it to sectors; % 6 maps a
        // rounding result of 6 back to sector 0.
        float h = (hue % 1f + 1f) % 1f * 6f;
        int sector = (int) h % 6;
        float fraction = h - (int) h;
        float p = brightness * (1f - saturation);
        float q = brightness * (1f - saturation * fraction);
        float t = brightness * (1f - saturation * (1f - fraction));
        // For hue 0.5 with full saturation and brightness, h is 3 and fraction is 0, giving {p, q,
        // brightness} = {0, 1, 1}, which is 0x00FFFF.
        float[] rgb = switch (sector) {
            case 0 -> new float[] {brightness, t, p};
            case 1 -> new float[] {q, brightness, p};
            case 2 -> new float[] {p, brightness, t};
            case 3 -> new float[] {p, q, brightness};
            case 4 -> new float[] {t, p, brightness};
            default -> new float[] {brightness, p, q};
        };
        // Clamping saturation and brightness keeps each rounded channel within 0 to 255.
        return Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8
                | Math.round(rgb[2] * 255);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /** Feste Farbfelder zur Auswahl. */
    public static final List<Integer> SWATCHES = List.of(
            0x14141A, 0x46484F, 0xAAAEB8, 0xF0F2F6, 0x18286E, 0x285AD2, 0x5AAAF0,
            0x45C8D8, 0x148C82, 0x1EA050, 0x96DC3C, 0xF2C14B, 0xF5821E, 0xC81E1E,
            0xDC32B4, 0x783CC8);

    /** Parst "#RRGGBB", "RRGGBB" oder die Kurzform mit drei Ziffern; bei Fehler -1. */
    public static int parse(String hex) {
        if (hex == null) {
            return -1;
        }
        // Surrounding whitespace and one leading '#' are removed before the length is checked.
        String clean = hex.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        if (clean.length() == 3) {
            // Each shorthand digit is doubled, so "f0a" becomes "ff00aa".
            clean = "" + clean.charAt(0) + clean.charAt(0) + clean.charAt(1) + clean.charAt(1)
                    + clean.charAt(2) + clean.charAt(2);
        }
        if (clean.length() != 6) {
            return -1;
        }
        try {
            // A non-hex digit makes parseInt throw, and the caller receives -1.
            return Integer.parseInt(clean, 16);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
