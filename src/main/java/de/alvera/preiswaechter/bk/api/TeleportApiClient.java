/*
 * Records card teleports and fetches per-card teleport counts. recordTeleport, also reachable as
 * recordVisit through ShopVisitRecorder, reads the saved token and posts it with the card ID to a
 * PostgREST RPC through postRpc. It then reports whether the first result row says recorded is
 * true. getCardTeleportStats is a plain GET against the configured API base URL that fills a
 * TeleportStats and sets missing counters to zero. Errors are passed on as raw codes or
 * exceptions, not as translated texts.
 */
package de.alvera.preiswaechter.bk.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.alvera.preiswaechter.bk.Bk;
import de.alvera.preiswaechter.bk.config.BkmpCardBrowserConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

/**
 * HTTP-Client fuer das Teleport-Tracking aus dem Mod.
 *
 * <p>Teleports werden per {@code rpc/record_card_teleport} mit dem gespeicherten Token eingetragen;
 * die Teleport-Statistik einer Karte kommt ueber {@code <apiBaseUrl>/card-teleport-stats}.
 */
public final class TeleportApiClient implements ShopVisitRecorder {

    /**
     * Applied both to connecting and to the whole request.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final Gson GSON = new Gson();
    /**
     * Daemon threads, so pending teleport requests never keep the JVM alive.
     */
    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "bkmp-card-browser-teleport");
        thread.setDaemon(true);
        return thread;
    };

    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(REQUEST_TIMEOUT)
        .build();
    /**
     * Used only for postRpc's status check. The stats request runs its stages without this
     * executor.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(THREAD_FACTORY);

    /** Teleport-Summen einer Karte fuer verschiedene Zeitraeume. */
    public static final class TeleportStats {
        /**
         * Also 0 when the server omitted the field.
         */
        public long teleports24h;
        public long teleports7d;
        public long teleports30d;
        public long teleportsAllTime;
    }

    /**
     * Traegt den Teleport ein und liefert {@code true} genau dann, wenn die Antwort
     * {@code recorded: true} enthaelt. Fehlendes Token, fehlende Karten-ID und Anfragefehler
     * gehen an {@code onError}.
     */
    public void recordTeleport(String cardId, Consumer<Boolean> onResult, Consumer<String> onError) {
        // The token is checked before the card ID, so an unlinked player gets not_linked even for
        // an empty ID. Both errors are reported synchronously on the caller's thread.
        final String token = BkmpCardBrowserConfig.get().authToken;
        if (token == null || token.isBlank()) {
            onError.accept("not_linked");
            return;
        }
        if (cardId == null || cardId.isBlank()) {
            onError.accept("missing_card_id");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);
        body.addProperty("p_card_id", cardId);

        postRpc("record_card_teleport", body,
            result -> {
                // PostgREST liefert die Funktions-Rueckgabe als Array oder Objekt; die erste Zeile zaehlt.
                JsonObject row = firstRow(result);
                // A missing, null or false recorded value gives false, which goes to onResult, not
                // onError. For example, [{"recorded":false}] and [] both yield false.
                boolean recorded = row != null && row.has("recorded") && !row.get("recorded").isJsonNull()
                    && row.get("recorded").getAsBoolean();
                onResult.accept(recorded);
            },
            error -> onError.accept(String.valueOf(error.getMessage())));
    }

    /** Leitet an {@link #recordTeleport} weiter. */
    @Override
    public void recordVisit(String cardId, Consumer<Boolean> onResult, Consumer<String> onError) {
        // Lets shop-visit callers count a visit as a teleport, with identical callbacks and error
        // codes.
        recordTeleport(cardId, onResult, onError);
    }

    /**
     * Holt die Teleport-Statistik einer Karte ueber {@link BkmpCardBrowserConfig#apiBaseUrl}.
     * HTTP-Fehler und ungueltige Antworten gehen an {@code onError}.
     */
    public void getCardTeleportStats(String cardId, Consumer<TeleportStats> onSuccess, Consumer<Throwable> onError) {
        // Reported as an exception, unlike recordTeleport's string codes, to match this method's
        // Throwable callback.
        if (cardId == null || cardId.isBlank()) {
            onError.accept(new IllegalArgumentException("missing_card_id"));
            return;
        }
        // URLEncoder uses form encoding, so a space in the ID becomes '+' and '&' becomes %26.
        HttpRequest request = HttpRequest.newBuilder(URI.create(BkmpCardBrowserConfig.get().apiBaseUrl
                + "/card-teleport-stats?cardId=" + URLEncoder.encode(cardId, StandardCharsets.UTF_8)))
            .timeout(REQUEST_TIMEOUT)
            .GET()
            .header("Accept", "application/json")
            .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApply(response -> {
                if (response.statusCode() != 200) {
                    throw new CompletionException(new IOException("HTTP " + response.statusCode()));
                }
                try {
                    JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
                    // An explicit ok:false is rejected, but a body without any ok field is
                    // accepted as stats.
                    if (json == null || (json.has("ok") && !json.get("ok").getAsBoolean())) {
                        throw new CompletionException(new IOException("Ungueltige Antwort vom Server."));
                    }
                    TeleportStats stats = new TeleportStats();
                    // Each counter defaults to 0 on its own, so a partial body still yields a
                    // usable result.
                    stats.teleports24h = longOr0(json, "teleports24h");
                    stats.teleports7d = longOr0(json, "teleports7d");
                    stats.teleports30d = longOr0(json, "teleports30d");
                    stats.teleportsAllTime = longOr0(json, "teleportsAllTime");
                    return stats;
                } catch (JsonSyntaxException e) {
                    throw new CompletionException(new IOException("Ungueltige Antwort vom Server.", e));
                }
            })
            .whenComplete((stats, throwable) -> {
                if (throwable != null) {
                    // Unwrapped as in postRpc, so callers see the IOException with the HTTP status
                    // or the parse message.
                    Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                        ? throwable.getCause()
                        : throwable;
                    Bk.LOGGER.debug("Teleport-Statistik-Anfrage fehlgeschlagen: {}", cause.toString());
                    onError.accept(cause);
                } else {
                    onSuccess.accept(stats);
                }
            });
    }

    private static long longOr0(JsonObject json, String key) {
        // getAsLong also accepts numeric strings, so "12" and 12 both give 12.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : 0L;
    }

    /**
     * Posts to the PostgREST RPC endpoint with the anon key as apikey and bearer token. A 2xx
     * response body goes to onSuccess, and any failure goes to onError as its unwrapped cause.
     */
    private void postRpc(String rpcName, JsonObject body,
                         Consumer<String> onSuccess, Consumer<Throwable> onError) {
        final HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(ModAuthClient.supabaseUrl() + "/rest/v1/rpc/" + rpcName))
                .timeout(REQUEST_TIMEOUT)
                .header("apikey", ModAuthClient.anonKey())
                .header("Authorization", "Bearer " + ModAuthClient.anonKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        } catch (RuntimeException e) {
            // A malformed Supabase URL makes the request build fail, and that failure is delivered
            // through onError like a network error.
            onError.accept(e);
            return;
        }

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApplyAsync(response -> {
                // Any status from 200 to 299 is success. Otherwise the body's message, or
                // http_<status>, becomes the IOException message.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new CompletionException(new IOException(extractPostgrestErrorCode(response.body(), response.statusCode())));
                }
                return response.body();
            }, executor)
            .whenComplete((result, throwable) -> {
                if (throwable != null) {
                    // Fehler landen als CompletionException; der eigentliche Grund
                    // (z. B. HTTP-Fehlercode-Nachricht) steckt in der Ursache.
                    onError.accept(throwable instanceof CompletionException && throwable.getCause() != null
                        ? throwable.getCause() : throwable);
                    return;
                }
                onSuccess.accept(result);
            });
    }

    /** Erstes Element einer PostgREST-Array-Antwort, bzw. das Objekt selbst falls kein Array. */
    private static JsonObject firstRow(String json) {
        try {
            JsonElement element = GSON.fromJson(json, JsonElement.class);
            // Empty input parses to null, and a literal JSON null also gives no row.
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                // A first element that is not an object throws IllegalStateException, which the
                // catch turns into null.
                return array.size() > 0 ? array.get(0).getAsJsonObject() : null;
            }
            // Covers RPC results returned as a single object; a bare primitive yields null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonSyntaxException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Returns the message field of a PostgREST error body, or "http_<status>" (such as http_500)
     * when the body is not JSON or has none.
     */
    private static String extractPostgrestErrorCode(String body, int status) {
        try {
            JsonObject object = GSON.fromJson(body, JsonObject.class);
            if (object != null && object.has("message")) {
                return object.get("message").getAsString();
            }
        } catch (JsonSyntaxException ignored) {
            // Fallback auf HTTP-Status.
        }
        return "http_" + status;
    }
}
