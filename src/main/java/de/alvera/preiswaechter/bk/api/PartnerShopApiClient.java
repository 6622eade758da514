/*
 * Sends asynchronous HTTP requests for partner-shop listings, single-shop details and visit RPCs,
 * and reports each result through a success callback and an error callback. Listing requests get
 * their URL from buildListUri and go through sendListRequest. query() numbers each request so only
 * the newest one reaches its callbacks, and queryDebounced delays query() so rapid calls collapse
 * into one. Detail and RPC calls skip that numbering. Every path unwraps CompletionException, so
 * callbacks receive the underlying cause, usually an IOException carrying a status or a server
 * message.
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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class PartnerShopApiClient implements ShopVisitRecorder {
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Quiet period for queryDebounced. Calls at 0, 200 and 400 ms each cancel the one before, so
     * only the last one runs, at 750 ms.
     */
    private static final long DEBOUNCE_MS = 350;
    private static final Gson GSON = new Gson();
    /**
     * Daemon threads, so pending requests or scheduled debounces do not keep the JVM alive on
     * exit.
     */
    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "bkmp-partner-shop-http");
        thread.setDaemon(true);
        return thread;
    };

    /**
     * The same 10-second limit applies to connecting and, through each builder's timeout(), to the
     * whole request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();
    private final ScheduledExecutorService debounceExecutor = Executors.newSingleThreadScheduledExecutor(THREAD_FACTORY);
    /**
     * Used only by postRpc, which checks the status and runs its callbacks on this pool instead of
     * the HttpClient's threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(THREAD_FACTORY);
    /**
     * Generation number for query(). Only the request holding the latest value may deliver its
     * result, so older responses are dropped.
     */
    private final AtomicLong requestCounter = new AtomicLong();
    private volatile ScheduledFuture<?> pendingDebounce;

    public void queryDebounced(PartnerShopQuery query, Consumer<PartnerShopApiResponse> onSuccess, Consumer<Throwable> onError) {
        // Read and replaced without locking. Concurrent callers could each cancel the same earlier
        // task.
        ScheduledFuture<?> previous = pendingDebounce;
        if (previous != null) {
            // cancel(false) does not interrupt a task that has already started. That task's result
            // is still dropped, because the later query() call increments the counter.
            previous.cancel(false);
        }
        pendingDebounce = debounceExecutor.schedule(() -> query(query, onSuccess, onError), DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    public void query(PartnerShopQuery query, Consumer<PartnerShopApiResponse> onSuccess, Consumer<Throwable> onError) {
        // Incremented before sending, so any query() started afterwards invalidates this request,
        // whichever response arrives first.
        long requestId = requestCounter.incrementAndGet();
        sendListRequest(query, response -> {
            // Example: requests 4 and 5 are in flight and 4 answers last. The counter reads 5, so
            // request 4's result is silently discarded.
            if (requestId != requestCounter.get()) {
                return;
            }
            onSuccess.accept(response);
        }, error -> {
            if (requestId != requestCounter.get()) {
                return;
            }
            onError.accept(error);
        });
    }

    /**
     * Führt einen einmaligen Request ohne Debounce-/Race-Protection aus.
     */
    public void queryStandalone(PartnerShopQuery query, Consumer<PartnerShopApiResponse> onSuccess, Consumer<Throwable> onError) {
        // Leaves requestCounter untouched, so it neither suppresses nor is suppressed by results
        // of query().
        sendListRequest(query, onSuccess, onError);
    }

    private void sendListRequest(PartnerShopQuery query, Consumer<PartnerShopApiResponse> onSuccess, Consumer<Throwable> onError) {
        HttpRequest request = HttpRequest.newBuilder(buildListUri(query))
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .header("Accept", "application/json")
                .build();

        // Callbacks run on a completion thread of the HttpClient, or on the calling thread if the
        // future is already complete. They never run on a UI thread as such.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    // Only exactly 200 counts as success. A 204 or a redirect status becomes an
                    // IOException such as "HTTP 204".
                    if (response.statusCode() != 200) {
                        throw new CompletionException(new IOException("HTTP " + response.statusCode()));
                    }
                    try {
                        PartnerShopApiResponse result = GSON.fromJson(response.body(), PartnerShopApiResponse.class);
                        // Gson returns null for an empty body instead of throwing, so that case is
                        // turned into an error here.
                        if (result == null) {
                            throw new CompletionException(new IOException("Leere Antwort vom Server."));
                        }
                        return result;
                    } catch (JsonSyntaxException error) {
                        throw new CompletionException(new IOException("Ungueltige Antwort vom Server.", error));
                    }
                })
                .whenComplete((response, error) -> {
                    if (error != null) {
                        // A CompletionException thrown inside thenApply reaches whenComplete
                        // unchanged. Unwrapping it hands onError the IOException itself.
                        Throwable cause = error instanceof CompletionException && error.getCause() != null
                                ? error.getCause()
                                : error;
                        Bk.LOGGER.warn("PartnerShop-Anfrage fehlgeschlagen: {}", cause.toString());
                        onError.accept(cause);
                    } else {
                        onSuccess.accept(response);
                    }
                });
    }

    public void getShop(String id, Consumer<PartnerShop> onSuccess, Consumer<Throwable> onError) {
        // A null or blank id fails immediately on the caller's thread, with no request sent.
        if (id == null || id.isBlank()) {
            onError.accept(new IllegalArgumentException("missing_id"));
            return;
        }
        // The id is URL-encoded, so characters such as & or spaces cannot split the query string.
        URI uri = URI.create(BkmpCardBrowserConfig.get().apiBaseUrl + "/partner-shops?id="
                + URLEncoder.encode(id, StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(uri)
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
                        PartnerShopDetailResponse result = GSON.fromJson(response.body(), PartnerShopDetailResponse.class);
                        // ok=false is treated like an unparseable body. With ok=true, result.shop
                        // is passed on as it is, even when it is null.
                        if (result == null || !result.ok) {
                            throw new CompletionException(new IOException("Ungueltige Antwort vom Server."));
                        }
                        return result.shop;
                    } catch (JsonSyntaxException error) {
                        throw new CompletionException(new IOException("Ungueltige Antwort vom Server.", error));
                    }
                })
                .whenComplete((shop, error) -> {
                    if (error != null) {
                        Throwable cause = error instanceof CompletionException && error.getCause() != null
                                ? error.getCause()
                                : error;
                        onError.accept(cause);
                    } else {
                        onSuccess.accept(shop);
                    }
                });
    }

    private URI buildListUri(PartnerShopQuery query) {
        String base = BkmpCardBrowserConfig.get().apiBaseUrl + "/partner-shops";
        StringBuilder url = new StringBuilder(base).append('?');

        // Page values below 1 are sent as 1, so page 0 or -3 yields page=1. limit is sent
        // unchanged.
        appendParam(url, "page", String.valueOf(Math.max(1, query.page())));
        appendParam(url, "limit", String.valueOf(query.limit()));
        // A null or blank sort falls back to "newest", the same value that
        // PartnerShopQuery.initial uses.
        appendParam(url, "sort", query.sort() == null || query.sort().isBlank() ? "newest" : query.sort());

        // Null and blank filters are omitted entirely rather than sent as empty parameters.
        if (query.search() != null && !query.search().isBlank()) {
            appendParam(url, "search", query.search());
        }
        if (query.category() != null && !query.category().isBlank()) {
            appendParam(url, "category", query.category());
        }
        if (query.cb() != null && !query.cb().isBlank()) {
            appendParam(url, "cb", query.cb());
        }
        // verified appears only when true. A false value sends nothing, so the server applies no
        // verification filter.
        if (query.verifiedOnly()) {
            appendParam(url, "verified", "1");
        }

        // A malformed base URL makes URI.create throw here, synchronously out of the calling
        // method rather than into onError.
        return URI.create(url.toString());
    }

    private void appendParam(StringBuilder url, String name, String value) {
        // The builder always ends in '?' before the first parameter, so only later parameters get
        // an '&' separator.
        if (url.charAt(url.length() - 1) != '?') {
            url.append('&');
        }
        // URLEncoder uses form encoding, so a search of "red card" is sent as search=red+card.
        url.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Erfasst einen Shop-Besuch über den Supabase-RPC {@code record_partner_shop_visit}.
     */
    @Override
    public void recordVisit(String shopId, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        // The missing-token check runs before the shop-id check, so an unlinked client reports
        // "not_linked" even when shopId is also blank.
        String token = BkmpCardBrowserConfig.get().authToken;
        if (token == null || token.isBlank()) {
            onError.accept("not_linked");
            return;
        }
        if (shopId == null || shopId.isBlank()) {
            onError.accept("missing_shop_id");
            return;
        }
        // The user's token goes in the JSON body. The headers set by postRpc carry only the
        // anonymous key.
        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);
        body.addProperty("p_partner_shop_id", shopId);
        postRpc("record_partner_shop_visit",
                body,
                responseBody -> {
                    JsonObject row = firstRow(responseBody);
                    // Counts as recorded only when the first row has a non-null "recorded" field
                    // that is true. An empty array or a missing field yields false, still reported
                    // as success.
                    boolean recorded = row != null && row.has("recorded") && !row.get("recorded").isJsonNull()
                            && row.get("recorded").getAsBoolean();
                    onSuccess.accept(recorded);
                },
                error -> onError.accept(String.valueOf(error.getMessage())));
    }

    /**
     * Plain counters filled from the stats RPC. Any field missing from the response stays 0.
     */
    public static final class VisitStats {
        public long visits24h;
        public long visits7d;
        public long visits30d;
        public long visitsAllTime;
    }

    /**
     * Ruft Besuchsstatistiken über den Supabase-RPC {@code get_partner_shop_visit_stats} ab.
     * Antwortformat: {@code [{"visits_24h":N,"visits_7d":N,"visits_30d":N,"visits_all_time":N}]}
     */
    public void getVisitStats(String shopId, Consumer<VisitStats> onSuccess, Consumer<Throwable> onError) {
        if (shopId == null || shopId.isBlank()) {
            onError.accept(new IllegalArgumentException("missing_shop_id"));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("p_partner_shop_id", shopId);
        postRpc("get_partner_shop_visit_stats",
                body,
                responseBody -> {
                    JsonObject row = firstRow(responseBody);
                    // An empty, non-JSON or non-object response still succeeds, with all four
                    // counts at 0.
                    VisitStats stats = new VisitStats();
                    if (row != null) {
                        stats.visits24h = longOr0(row, "visits_24h");
                        stats.visits7d = longOr0(row, "visits_7d");
                        stats.visits30d = longOr0(row, "visits_30d");
                        stats.visitsAllTime = longOr0(row, "visits_all_time");
                    }
                    onSuccess.accept(stats);
                },
                error -> onError.accept(new IOException(String.valueOf(error.getMessage()))));
    }

    private static long longOr0(JsonObject obj, String key) {
        // A missing key or a JSON null gives 0. Example: {"visits_7d":null} leaves visits7d at 0.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : 0L;
    }

    private void postRpc(String functionName, JsonObject body, Consumer<String> onSuccess, Consumer<Throwable> onError) {
        HttpRequest request;
        try {
            // Failures while building the request, such as a malformed URL or an exception from
            // ModAuthClient, are reported to onError synchronously, and no request is sent.
            request = HttpRequest.newBuilder(URI.create(ModAuthClient.supabaseUrl() + "/rest/v1/rpc/" + functionName))
                    .timeout(REQUEST_TIMEOUT)
                    .header("apikey", ModAuthClient.anonKey())
                    .header("Authorization", "Bearer " + ModAuthClient.anonKey())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                    .build();
        } catch (RuntimeException e) {
            onError.accept(e);
            return;
        }
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApplyAsync(response -> {
                    // Any 2xx status succeeds here, unlike the listing and detail calls, which
                    // require exactly 200.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        // Non-2xx responses carry the server's "message" text when present,
                        // otherwise "http_<status>".
                        throw new CompletionException(new IOException(extractPostgrestErrorCode(response.body(), response.statusCode())));
                    }
                    return response.body();
                }, executor)
                .whenComplete((responseBody, error) -> {
                    if (error != null) {
                        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                        onError.accept(cause);
                    } else {
                        onSuccess.accept(responseBody);
                    }
                });
    }

    private static JsonObject firstRow(String responseBody) {
        try {
            // Parses into a generic tree, so both array and object results from an RPC can be
            // handled.
            JsonElement el = GSON.fromJson(responseBody, JsonElement.class);
            if (el == null || el.isJsonNull()) {
                return null;
            }
            if (el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                // Takes only the first element of an array. If that element is not an object, the
                // IllegalStateException is caught and null is returned. Example: "[]" gives null,
                // "[{...}]" gives that object, and "5" gives null.
                return arr.size() > 0 ? arr.get(0).getAsJsonObject() : null;
            }
            if (el.isJsonObject()) {
                return el.getAsJsonObject();
            }
            return null;
        } catch (JsonSyntaxException | IllegalStateException ignored) {
            return null;
        }
    }

    private static String extractPostgrestErrorCode(String body, int statusCode) {
        try {
            JsonObject err = GSON.fromJson(body, JsonObject.class);
            // A body of {"message":"not_found"} yields "not_found". A JSON body without "message"
            // falls through to the status form.
            if (err != null && err.has("message")) {
                return err.get("message").getAsString();
            }
        } catch (JsonSyntaxException ignored) {
        }
        // Example: an HTML error page with status 502 gives "http_502".
        return "http_" + statusCode;
    }

    public void shutdown() {
        // Cancels pending debounced queries. After this, queryDebounced fails with
        // RejectedExecutionException. Plain query() calls are unaffected.
        debounceExecutor.shutdownNow();
    }
}
