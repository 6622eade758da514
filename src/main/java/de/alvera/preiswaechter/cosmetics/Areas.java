package de.alvera.preiswaechter.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Die in der JSON benannten Bereiche eines Kosmetik-Artikels. */
public final class Areas {

    /**
     * Ein Bereich der Skin.
     *
     * @param name    "Kappe", "Dach", ...
     * @param colours Farben des Bereichs, mindestens eine
     */
    public record Area(String name, int[] colours) {
        public Area {
            if (colours == null || colours.length == 0) {
                throw new IllegalArgumentException("Bereich ohne Farbe: " + name);
            }
        }

        /** Erste Farbe des Bereichs. */
        public int main() {
            // The compact constructor guarantees at least one colour, so index 0 always exists.
            return colours[0];
        }
    }

    /**
     * This caches the result for each article, including NONE for missing or broken files, so a
     * bad file is read only once. EnumMap is not thread-safe, which is why design() is
     * synchronized.
     */
    private static final Map<Cosmetic, Design> READ = new EnumMap<>(Cosmetic.class);
    /**
     * Its areas are null, so of() returns null for articles without a usable file, and variant()
     * returns null because the map is empty.
     */
    private static final Design NONE = new Design(null, Map.of());

    private Areas() {
    }

    /** Bereiche zu einem Artikel (null, wenn nicht bemalbar). */
    public static List<Area> of(Cosmetic cosmetic) {
        return design(cosmetic).areas();
    }

    /** Eine benannte Farbvariante, sortiert wie die Bereiche (null, wenn es sie nicht gibt). */
    public static int[] variant(Cosmetic cosmetic, String name) {
        return design(cosmetic).variants().get(name);
    }

    /** Liest das Design je Artikel nur einmal und merkt es sich. */
    private static synchronized Design design(Cosmetic cosmetic) {
        return READ.computeIfAbsent(cosmetic, Areas::read);
    }

    /**
     * Liest die Bereichsdatei aus den Ressourcen; fehlt sie oder ist sie ungültig, gilt NONE.
     */
    private static Design read(Cosmetic cosmetic) {
        String path = "/assets/preiswaechter/cosmetics/" + cosmetic.id() + ".bereiche.json";
        try (InputStream in = Areas.class.getResourceAsStream(path)) {
            if (in == null) return NONE;
            // Decoded as UTF-8 so umlauts in area names survive.
            Design design = parseDesign(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return design == null ? NONE : design;
        } catch (IOException | RuntimeException e) {
            return NONE;
        }
    }

    /** Bereiche parsen, mit Validierung */
    public static List<Area> parse(String json) {
        Design design = parseDesign(json);
        return design == null ? null : design.areas();
    }

    /**
     * Bereiche und Varianten parsen
     */
    public static Design parseDesign(String json) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject() || !root.getAsJsonObject().has("bereiche")
                || !root.getAsJsonObject().get("bereiche").isJsonArray()) return null;
        JsonArray baseAreas = root.getAsJsonObject().getAsJsonArray("bereiche");
        List<Area> out = new ArrayList<>();
        for (JsonElement el : baseAreas) {
            if (!el.isJsonObject()) continue;
            // At most five areas are kept, and later valid entries are ignored. Entries skipped
            // above do not count toward the five.
            if (out.size() >= 5) break;
            JsonObject area = el.getAsJsonObject();
            String name = area.has("name") && area.get("name").isJsonPrimitive()
                    ? area.get("name").getAsString().trim() : "";
            int[] colors = colours(area.get("farben"));
            // Areas without a name or without any parseable colour are dropped silently instead of
            // rejecting the whole file.
            if (name.isEmpty() || colors.length == 0) continue;
            out.add(new Area(name, colors));
        }
        // A file with no usable area is treated like a missing one.
        if (out.isEmpty()) return null;
        Map<String, int[]> variants = new LinkedHashMap<>();
        JsonElement alternativeAreas = root.getAsJsonObject().get("varianten");
        if (alternativeAreas != null && alternativeAreas.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : alternativeAreas.getAsJsonObject().entrySet()) {
                int[] colours = colours(entry.getValue());
                // Nur Varianten mit genau einer Farbe je Bereich übernehmen
                if (colours.length == out.size()) {
                    // Invalid colours are removed first, then the length is compared with the
                    // areas actually kept. With three kept areas, ["#fff","x","#000"] leaves two
                    // colours and is skipped.
                    variants.put(entry.getKey(), colours);
                }
            }
        }
        // The list and map are immutable, but the int arrays inside are still shared and writable.
        return new Design(List.copyOf(out), Map.copyOf(variants));
    }

    /** Farben aus einem JSON-Array; ungültige Einträge entfallen. */
    private static int[] colours(JsonElement element) {
        List<Integer> rgbs = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement colour : element.getAsJsonArray()) {
                // A negative result from Palette.parse marks an invalid colour. Non-primitive
                // entries are also treated as invalid.
                int rgb = colour.isJsonPrimitive() ? Palette.parse(colour.getAsString()) : -1;
                if (rgb >= 0) rgbs.add(rgb);
            }
        }
        return rgbs.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Namen der Bereiche. */
    public static List<String> names(List<Area> areas) {
        return areas.stream().map(Area::name).toList();
    }

    /** Bereiche mit ihren benannten Farbvarianten. */
    public record Design(List<Area> areas, Map<String, int[]> variants) {
    }
}
