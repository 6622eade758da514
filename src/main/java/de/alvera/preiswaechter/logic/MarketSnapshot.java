/*
 * Turns a JSON market response (categories mapping materials to order arrays) into a read-only map
 * of buy and sell prices per material. parse walks the categories and hands each material's orders
 * to parsePrice. Lookups through price do no case conversion, while keys built by parse are
 * upper-case.
 */
package de.alvera.preiswaechter.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Unveränderlicher Schnappschuss der Marktpreise je Material, mit Kauf- und
 * Verkaufsseite.
 */
public final class MarketSnapshot {

    /**
     * Ein Preispaar. NaN heißt: kein Preis für diese Seite bekannt.
     */
    public record Price(String material, double buy, double sell) {
        /** Ein positiver Kaufpreis ist bekannt. */
        public boolean hasBuy() {
            // Zero or negative prices count as unknown, the same as NaN.
            return !Double.isNaN(buy) && buy > 0; }
        public boolean hasSell() { return !Double.isNaN(sell) && sell > 0; }
    }

    public static final MarketSnapshot EMPTY = new MarketSnapshot(Map.of(), 0L);

    private final Map<String, Price> prices;
    private final long fetchedAt;

    public MarketSnapshot(Map<String, Price> prices, long fetchedAt) {
        // This is a read-only view of the passed map; the map is not copied.
        this.prices = Collections.unmodifiableMap(prices);
        this.fetchedAt = fetchedAt;
    }

    /** Baut den Schnappschuss aus der rohen JSON-Antwort (Kategorie → Material → Aufträge). */
    public static MarketSnapshot parse(String content, long fetchedAt) {
        // Nothing is caught here, so malformed JSON or a root that is not an object makes this
        // call throw.
        JsonObject root = JsonParser.parseString(content).getAsJsonObject();
        Map<String, Price> open = new HashMap<>();
        for (var categoryEntry : root.entrySet()) {
            if (!categoryEntry.getValue().isJsonObject()) continue;
            for (var matEntry : categoryEntry.getValue().getAsJsonObject().entrySet()) {
                if (!matEntry.getValue().isJsonArray()) continue;
                // A material that appears in two categories, or under keys that differ only in
                // case, keeps the price from the last entry seen.
                String material = matEntry.getKey().toUpperCase(Locale.ROOT);
                open.put(material, parsePrice(material, matEntry.getValue().getAsJsonArray()));
            }
        }
        return new MarketSnapshot(open, fetchedAt);
    }

    private static Price parsePrice(String material, JsonArray page) {
        double buy = Double.NaN;
        double sell = Double.NaN;
        for (JsonElement orderEl : page) {
            if (!orderEl.isJsonObject()) continue;
            JsonObject order = orderEl.getAsJsonObject();
            // Orders without a side or a price, or with a null price, are skipped.
            if (!order.has("orderSide") || !order.has("price") || order.get("price").isJsonNull()) continue;
            double price = order.get("price").getAsDouble();
            // Sides other than BUY or SELL are ignored. A later order overwrites an earlier one on
            // the same side, so BUY 3 then BUY 4 gives a buy price of 4; a side with no order
            // stays NaN.
            switch (order.get("orderSide").getAsString().toUpperCase(Locale.ROOT)) {
                case "BUY" -> buy = price;
                case "SELL" -> sell = price;
            }
        }
        return new Price(material, buy, sell);
    }

    /** Der Preis für ein Material, falls bekannt. */
    public Optional<Price> price(String material) {
        return Optional.ofNullable(prices.get(material));
    }

    public Map<String, Price> prices() {
        return prices;
    }

    public long fetchedAt() {
        return fetchedAt;
    }

    public boolean isEmpty() {
        return prices.isEmpty();
    }

}
