package de.alvera.preiswaechter.prices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Buy and sell prices per item, parsed from the {@code /api/abc} response.
 */
public final class AbcPrices {

    /** One good's prices. Either value is {@code NaN} when it is missing or not a positive number. */
    public record Price(double buy, double sell) {}

    /** Stands in until the first fetch succeeds; every lookup comes back empty. */
    public static final AbcPrices EMPTY = new AbcPrices(Map.of());

    private final Map<String, Price> prices;

    private AbcPrices(Map<String, Price> prices) {
        this.prices = prices;
    }

    /**
     * Parses a response of the shape {@code { "prices": { "<id>": [buy, sell], ... } }}.
     * Only {@code prices} is read. A good is kept when at least one of its two values is a
     * positive, finite number.
     */
    public static AbcPrices parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject prices = root.getAsJsonObject("prices");
        Map<String, Price> map = new HashMap<>();
        if (prices != null) {
            for (Map.Entry<String, JsonElement> entry : prices.entrySet()) {
                // Entries that are not arrays or hold fewer than two values are skipped, so a good
                // never ends up with only one side parsed.
                if (!entry.getValue().isJsonArray() || entry.getValue().getAsJsonArray().size() < 2) {
                    continue;
                }
                double buy = number(entry.getValue().getAsJsonArray().get(0));
                double sell = number(entry.getValue().getAsJsonArray().get(1));
                // Kept when either side is usable; a good whose buy and sell both came back NaN is
                // dropped here, so a listed good always has at least one real price.
                if (!Double.isNaN(buy) || !Double.isNaN(sell)) {
                    // Keys are stored uppercase with the root locale, which is what lets price()
                    // match case-insensitively.
                    map.put(entry.getKey().toUpperCase(Locale.ROOT), new Price(buy, sell));
                }
            }
        }
        // The stored map is an immutable copy, so the instance cannot change after parsing.
        return new AbcPrices(Map.copyOf(map));
    }

    private static double number(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Double.NaN;
        }
        try {
            double value = element.getAsDouble();
            // Zero, negative, infinite and NaN values all become NaN, so callers only need to test
            // for NaN.
            return value > 0 && Double.isFinite(value) ? value : Double.NaN;
        } catch (RuntimeException ignored) {
            return Double.NaN;
        }
    }

    /** The price of {@code itemId}, case-insensitive, or {@code null} when the item is not listed. */
    public Price price(String itemId) {
        // A null id has no entry and comes back as null instead of throwing.
        return itemId == null ? null : prices.get(itemId.toUpperCase(Locale.ROOT));
    }

    public int size() {
        return prices.size();
    }

    public boolean isEmpty() {
        return prices.isEmpty();
    }
}
