// Stands in for the game server's market API (api.opsucht.net) and, for prices only, for /api/abc of the ChronoKit relay.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * Answers GET requests from one JSON data file, read anew for every request:
 * <pre>
 * {
 *   "prices":   { "&lt;category&gt;": { "&lt;MATERIAL&gt;": [ {"orderSide": "BUY", "price": 12.5},
 *                                               {"orderSide": "SELL", "price": 10} ] } },
 *   "auctions": [ {"state": "ACTIVE", "currentBid": 0, "startBid": 640,
 *                  "item": {"material": "DIAMOND", "amount": 64, "displayName": "…", "lore": ["…"],
 *                           "enchantments": {"minecraft:sharpness": 5}}} ],
 *   "rates":    [ {"source": "minecraft:diamond", "target": "opshards", "exchangeRate": 3.5, "base": 3.0} ],
 *   "history":  { "&lt;item&gt;": {"DAILY": [ {"timestamp": "2025-01-31T00:00:00", "avgPrice": 2.0, "items": 10},
 *                                    {"daysAgo": 1, "avgPrice": 4.0, "items": 30} ]} },
 *   "abc":      { "prices": { "&lt;id&gt;": [buy, sell] } }
 * }
 * </pre>
 * Each part is the body of its path as it stands: {@code GET /market/prices} sends "prices",
 * {@code /auctions/active} "auctions", {@code /merchant/rates} "rates", {@code /api/abc} "abc", and
 * {@code /market/history/<item>} the entry of "history" under that item (case-insensitive). The one
 * thing filled in: a DAILY entry with {@code daysAgo} instead of {@code timestamp} gets the
 * timestamp of now minus that many days, so a data file stays inside the client's seven-day window.
 * A part the data file lacks answers 404.
 *
 * <p>The client is pointed here with {@code -Dchronokit.market=<url>}; {@code -Dchronokit.mimis=<url>}
 * may point here too when a run needs the ABC prices but no relay (the relay's other paths answer 404).
 */
public final class MarketServer {

    private MarketServer() {
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public static String start(Path data) throws IOException {
        return start(0, data);
    }

    public static String start(int port, Path data) throws IOException {
        return ServerKit.start(port, exchange -> answer(exchange, data));
    }

    /** {@code MarketServer <port, 0 = free> <data.json>} */
    public static void main(String[] args) throws Exception {
        System.out.println(start(Integer.parseInt(args[0]), Path.of(args[1])));
        Thread.currentThread().join();
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            ServerKit.text(exchange, 405, "GET only");
            return;
        }
        JsonObject root = ServerKit.read(data);
        String path = exchange.getRequestURI().getPath();
        JsonElement body = switch (path) {
            case "/market/prices" -> root.get("prices");
            case "/auctions/active" -> root.get("auctions");
            case "/merchant/rates" -> root.get("rates");
            case "/api/abc" -> root.get("abc");
            default -> path.startsWith("/market/history/") && root.has("history")
                    ? history(root.getAsJsonObject("history"), path.substring("/market/history/".length())) : null;
        };
        if (body == null || body.isJsonNull()) {
            ServerKit.text(exchange, 404, "not in the data file: " + path);
        } else {
            ServerKit.json(exchange, 200, body);
        }
    }

    private static JsonElement history(JsonObject history, String item) {
        for (Map.Entry<String, JsonElement> entry : history.entrySet()) {
            if (!entry.getKey().equalsIgnoreCase(item) || !entry.getValue().isJsonObject()) continue;
            JsonObject answer = entry.getValue().getAsJsonObject().deepCopy();
            if (answer.has("DAILY") && answer.get("DAILY").isJsonArray()) {
                for (JsonElement day : (JsonArray) answer.get("DAILY")) {
                    if (day.isJsonObject() && day.getAsJsonObject().has("daysAgo")) {
                        JsonObject row = day.getAsJsonObject();
                        row.addProperty("timestamp", LocalDateTime.now().withNano(0)
                                .minusDays(row.remove("daysAgo").getAsLong()).toString());
                    }
                }
            }
            return answer;
        }
        return null;
    }
}
