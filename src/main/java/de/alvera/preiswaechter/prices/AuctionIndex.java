package de.alvera.preiswaechter.prices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The lowest and the median price of the active auctions, grouped by material.
 *
 * <p>The prices are per unit, asks are divided by the stack amount before being grouped.
 * Special items (marked in their lore) are grouped by their display name instead of only the
 * material; enchanted books are grouped by their enchantments.
 */
public final class AuctionIndex {

    /**
     * The lowest price, the median (the middle one of the sorted asks) and how many asks there were,
     * per unit. Missing offers come back as {@code null} by the lookup, not as zero.
     */
    public record Offers(double lowest, double median, int count) {}

    /** Stands in while there is no data yet. No auctions means every lookup comes back empty. */
    public static final AuctionIndex EMPTY = new AuctionIndex(Map.of());

    private final Map<String, Offers> offers;

    private AuctionIndex(Map<String, Offers> offers) {
        this.offers = offers;
    }

    // --------------------------------------------------------------- parsing

    /** Parses a response of the shape {@code { "auctions": [ {...}, ... ] }} (or a bare JSON array). */
    public static AuctionIndex parse(String json) {
        JsonElement root = JsonParser.parseString(json);
        JsonArray auctions = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("auctions");
        Map<String, List<Double>> prices = new HashMap<>();
        for (JsonElement element : auctions) {
            JsonObject auction = element.getAsJsonObject();
            // Auctions without a state field count as active; only an explicit state other than
            // ACTIVE is skipped.
            if (auction.has("state") && !"ACTIVE".equals(auction.get("state").getAsString())) {
                continue;
            }
            JsonObject item = auction.getAsJsonObject("item");
            if (item == null || !item.has("material")) {
                continue;
            }
            // The current bid is preferred; a missing, null or non-positive bid falls back to the
            // start bid.
            double price = number(auction, "currentBid");
            if (Double.isNaN(price) || price <= 0) {
                price = number(auction, "startBid");
            }
            // A missing amount counts as one, and zero or negative amounts are raised to one, so
            // the per-unit division below never divides by zero.
            int amount = item.has("amount") ? Math.max(1, item.get("amount").getAsInt()) : 1;
            // Checked only after both the bid and the start bid have been tried; an auction with
            // neither price positive is dropped.
            if (Double.isNaN(price) || price <= 0) {
                continue;
            }
            String material = item.get("material").getAsString().toUpperCase(Locale.ROOT);
            String name = item.has("displayName") ? item.get("displayName").getAsString() : "";
            // special items (lore marker) are grouped by their own name, not only by material
            String key = special(item)
                    ? key(material, name, null)
                    // everything else by material, enchanted books additionally by their enchantments
                    : key(material, null, enchantments(item));
            // Stored per unit: an ask of 640 for a stack of 64 adds 10.0 to the group.
            prices.computeIfAbsent(key, k -> new ArrayList<>()).add(price / amount);
        }
        Map<String, Offers> index = new HashMap<>();
        prices.forEach((key, list) -> {
            // Sorting in place is required: lowest reads index 0 and median reads the middle
            // index.
            java.util.Collections.sort(list);
            // Every list holds at least one price, so index 0 exists. For an even count the upper
            // middle is taken: with asks 2, 4, 6, 8 the median is 6 (index 2).
            index.put(key, new Offers(list.get(0), list.get(list.size() / 2), list.size()));
        });
        return new AuctionIndex(index);
    }

    /**
     * The key under which asks get pooled: material plus the normalized display name when one is given,
     * otherwise material plus the enchantment string when that is non-empty, otherwise the material alone.
     */
    static String key(String material, String displayName, String enchantments) {
        // A blank name is treated like no name, so the lookup falls through to the enchantment or
        // material key.
        if (displayName != null && !displayName.isBlank()) {
            return material + "|" + normalize(displayName);
        }
        // The separators differ ("|" for names, "#" for enchantments), so a named key and an
        // enchantment key for the same material never collide.
        return enchantments == null || enchantments.isEmpty() ? material : material + "#" + enchantments;
    }

    /**
     * The enchantments of a listed book as a canonical string ("sharpness=5,unbreaking=3"), or
     * {@code null} for anything that is not an enchanted book with an enchantments object.
     * {@link ItemPricing} derives the string of the held item with the same formatting.
     */
    private static String enchantments(JsonObject item) {
        if (!"ENCHANTED_BOOK".equalsIgnoreCase(item.get("material").getAsString())
                || !item.has("enchantments") || !item.get("enchantments").isJsonObject()) {
            return null;
        }
        // A TreeMap sorts the enchantments by name, so the string is the same whatever order the
        // JSON lists them in.
        Map<String, Integer> levels = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject("enchantments").entrySet()) {
            String name = entry.getKey();
            // Any namespace prefix before the colon is dropped, so "minecraft:sharpness" becomes
            // "sharpness", matching the id path used for held books.
            levels.put(name.substring(name.indexOf(':') + 1), entry.getValue().getAsInt());
        }
        return enchantments(levels);
    }

    /** Canonical string for a level map, in the map's iteration order (a {@link TreeMap} sorts by name). */
    public static String enchantments(Map<String, Integer> levels) {
        StringBuilder out = new StringBuilder();
        levels.forEach((name, level) -> {
            // A comma goes before every entry but the first, so an empty map gives an empty
            // string, which key() treats as no enchantments.
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(name).append('=').append(level);
        });
        return out.toString();
    }

    /** Whether the item carries a marker of its own in the lore. */
    private static boolean special(JsonObject item) {
        JsonArray lore = item.getAsJsonArray("lore");
        if (lore == null) {
            return false;
        }
        for (JsonElement line : lore) {
            String text = line.getAsString();
            // Only these two lore markers make an item special; any other lore keeps the item
            // grouped by material.
            if (text.contains("Gewinntyp »") || text.contains("Seltenheit »")) {
                return true;
            }
        }
        return false;
    }

    /** The name with its section sign formatting dropped, lowercase and trimmed. */
    static String normalize(String text) {
        // "§" followed by any one character is a formatting code and is removed before
        // lowercasing, so colored and plain versions of the same name share a key.
        return text.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
    }

    private static double number(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsDouble() : Double.NaN;
    }

    // ---------------------------------------------------------------- lookup

    /**
     * The offers for an item. Without a name and enchantments this returns the offers pooled under
     * the material alone.
     */
    public Offers offers(String material, String displayName, String enchantments) {
        // Only the material is uppercased here; the display name is normalized inside key(), the
        // same way as during parsing.
        return offers.get(key(material.toUpperCase(Locale.ROOT), displayName, enchantments));
    }

    public boolean isEmpty() {
        return offers.isEmpty();
    }
}
