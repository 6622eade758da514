package de.alvera.preiswaechter.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;
import net.minecraft.class_320;

/**
 * Uploads a player's objects to the Mimis host and fetches those of other
 * players, keyed by their uuid.
 */
public final class MimiRelay {

    /**
     * Both can be overridden with system properties; DEV sends the plain session name and uuid
     * instead of a proof.
     */
    private static final String BASE = System.getProperty("chronokit.mimis", "https://mimi-host.example");
    private static final boolean DEV = Boolean.getBoolean("chronokit.relay.dev");
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8)).build();

    /** Uploads and reads must not block whoever asks for them. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ChronoKit Mimis");
        t.setDaemon(true);
        return t;
    });

    private MimiRelay() {
    }

    /** false when the upload did not succeed. */
    public static CompletableFuture<Boolean> upload(JsonObject objects) {
        return upload("mimis", objects);
    }

    /** uuid to that player's objects (absent means nothing visible). */
    public static CompletableFuture<Map<UUID, JsonElement>> fetch(Collection<UUID> players) {
        return fetch("mimis", players);
    }

    /** kind names the API path the objects go to. */
    public static CompletableFuture<Boolean> upload(String kind, JsonObject objects) {
        return CompletableFuture.supplyAsync(() -> {
            // A ban stops uploads before any request goes out.
            if (Sperre.active()) return false;
            try {
                // With a game relay token, that token is the proof; without one, the Mojang proof fills in.
                String key = DEV ? null : GameRelay.token();
                if (key != null) {
                    JsonObject out = new JsonObject();
                    out.addProperty("token", key);
                    // A rejected token is forgotten and the Mojang proof is tried instead.
                    int status = send(kind, out, objects);
                    // Only a 401 or 403 that is not a ban falls through to the Mojang proof; any
                    // other status, and a ban, ends here.
                    if ((status == 401 || status == 403) && !Sperre.active()) { GameRelay.forget(); }
                    else return status == 200;
                }

                class_310 mc = class_310.method_1551();
                class_320 session = mc.method_1548();
                JsonObject out = new JsonObject();
                if (DEV) {
                    out.addProperty("name", session.method_1676());
                    out.addProperty("dev", session.method_44717().toString().replace("-", ""));
                } else {
                    // Throws when Mojang refuses; the catch below turns that into false.
                    MojangProof.into(out);
                }
                return send(kind, out, objects) == 200;
            } catch (Exception e) {
                return false;
            }
        }, WORKER);
    }

    /** objects null sends a DELETE instead of a POST. */
    private static int send(String kind, JsonObject out, JsonObject objects) throws Exception {
        // Adds data into out itself, so each out object is built fresh per send.
        if (objects != null) { out.add("data", objects); }
        HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + "/api/" + kind))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .header("User-Agent", "ChronoKit")
            .method(objects == null ? "DELETE" : "POST", HttpRequest.BodyPublishers.ofString(out.toString(), StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Every response is checked for a ban, also from fetch-free paths like DELETE.
        if (Sperre.says(response.statusCode(), response.body())) { Sperre.hit(); }
        return response.statusCode();
    }

    public static CompletableFuture<Map<UUID, JsonElement>> fetch(String kind, Collection<UUID> players) {
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, JsonElement> out = new HashMap<>();
            if (players.isEmpty() || Sperre.active()) return out;
            StringBuilder ids = new StringBuilder();
            // uuids as lowercase hex without dashes, at most 64 per request
            Map<String, UUID> wanted = new HashMap<>();
            for (UUID id : players) {
                String trimmed = id.toString().replace("-", "").toLowerCase(Locale.ROOT);
                wanted.put(trimmed, id);
                if (ids.length() > 0) ids.append(',');
                ids.append(trimmed);
                // More than 64 players: the rest are silently left out; which ones depends on the
                // collection's order.
                if (wanted.size() >= 64) break;
            }
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + "/api/" + kind + "?ids=" + ids))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "ChronoKit")
                    .GET()
                    .build();
                HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Any non-200 yields an empty map, same as no objects for anyone.
                if (response.statusCode() != 200) return out;
                JsonObject all = JsonParser.parseString(response.body()).getAsJsonObject();
                // keys that were not asked for are ignored
                for (var e : all.entrySet()) {
                    // The server's keys must match the lowercase, dash-free form built above.
                    UUID id = wanted.get(e.getKey());
                    if (id != null) out.put(id, e.getValue());
                }
            } catch (Exception e) {
                // ignored
            }
            return out;
        }, WORKER);
    }
}
