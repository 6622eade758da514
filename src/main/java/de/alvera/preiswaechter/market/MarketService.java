/*
 * Fetches the market price list in the background and keeps the last good result, using the
 * caller's tick as the timer. Each tick starts a GET only when no request is running and
 * nextFetchAt has passed. A success replaces the snapshot, schedules the next fetch refreshMs
 * later and queues onUpdate, while any failure keeps the old snapshot and retries a minute later.
 * The state fields are volatile because HTTP threads write them and the caller reads them.
 */
package de.alvera.preiswaechter.market;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.util.logging.Logging;
import de.alvera.preiswaechter.logic.MarketSnapshot;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Keeps the OPsucht market
 * prices as a {@link MarketSnapshot}, fetched in the background on an interval. Responses
 * arrive on HTTP client threads; the listener is notified on the next game tick.
 */
public final class MarketService {

    /**
     * The base address comes from the "chronokit.market" system property, falling back to a
     * built-in default.
     */
    private static final URI PRICES_URI = URI.create(System.getProperty("chronokit.market", "https://api.opsucht.net") + "/market/prices");

    private static final long RETRY_AFTER_ERROR_MS = 60_000;

    private final HttpClient client =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private final Logging logger;
    private final Runnable onUpdate;

    private volatile MarketSnapshot snapshot = MarketSnapshot.EMPTY;
    private volatile boolean loading;
    private volatile long nextFetchAt;
    private volatile String lastError;

    public MarketService(Logging logger, Runnable onUpdate) {
        this.logger = logger;
        this.onUpdate = onUpdate;
    }

    /** Starts a fetch if one is due and none is running. */
    public void tick(long now, long refreshMs) {
        // nextFetchAt holds System.currentTimeMillis() values, so now must be on the same clock.
        if (loading || now < nextFetchAt) {
            return;
        }
        // Set before sending, so later ticks return early until the completion handler clears it.
        loading = true;

        HttpRequest request = HttpRequest.newBuilder(PRICES_URI)
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("User-Agent", "Preiswaechter-LabyMod-Addon")
                .GET()
                .build();

        client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, error) -> {
                    try {
                        if (error != null) {
                            fail(error.getClass().getSimpleName() + ": " + error.getMessage());
                            return;
                        }
                        if (response.statusCode() != 200) {
                            fail("HTTP " + response.statusCode());
                            return;
                        }
                        // The next fetch is timed from completion, not from tick's now: finishing
                        // at T with refreshMs 300000 makes T+300000 due.
                        long fetchedAt = System.currentTimeMillis();
                        snapshot = MarketSnapshot.parse(response.body(), fetchedAt);
                        lastError = null;
                        nextFetchAt = fetchedAt + refreshMs;
                        Laby.labyAPI().minecraft().executeNextTick(onUpdate);
                    } catch (RuntimeException e) {
                        fail("Antwort nicht lesbar: " + e.getMessage());
                    } finally {
                        // Cleared on every path, including the early returns, so one failure
                        // cannot stop later fetches.
                        loading = false;
                    }
                });
    }

    private void fail(String error) {
        lastError = error;
        nextFetchAt = System.currentTimeMillis() + RETRY_AFTER_ERROR_MS;
        logger.warn("Marktpreise konnten nicht geladen werden ({})", error);
    }

    /** Re-arms the fetch schedule; tick() will pick this up on its next call. */
    public void refreshNow() {
        // Zero makes the next tick due at once, but an in-flight request still blocks it and
        // overwrites this value when it completes.
        nextFetchAt = 0;
    }

    public MarketSnapshot snapshot() {
        return snapshot;
    }

    public boolean isLoading() {
        return loading;
    }

    public String lastError() {
        return lastError;
    }
}
