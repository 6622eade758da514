package de.alvera.preiswaechter.market;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.util.logging.Logging;
import de.alvera.preiswaechter.logic.TradeHistory;
import de.alvera.preiswaechter.logic.TradePrices;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a weekly-average sale price for each wanted item, fetched from the market history in
 * the background, one request at a time. Averages are refetched once per hour, failed ones
 * after ten minutes.
 *
 * <p>Responses arrive on HTTP client threads; the listener is notified on the next game tick.
 */
public final class TradeHistoryService implements TradePrices {

    private static final String HISTORY_URL = System.getProperty("chronokit.market", "https://api.opsucht.net") + "/market/history/";

    private static final long REFRESH_MS = 60 * 60 * 1000L;
    private static final long RETRY_AFTER_ERROR_MS = 10 * 60 * 1000L;
    private static final long REQUEST_GAP_MS = 1_000;

    private final HttpClient client =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private final Logging logger;
    private final Runnable onUpdate;

    private final Map<String, Average> averages = new ConcurrentHashMap<>();
    private volatile Set<String> wanted = Set.of();

    private volatile boolean told;
    private volatile boolean loading;
    private volatile int revision;

    private long lastRequestAt;

    public TradeHistoryService(Logging logger, Runnable onUpdate) {
        this.logger = logger;
        this.onUpdate = onUpdate;
    }

    /** Tells the service which items are currently worth looking at. */
    public void want(Set<String> names) {
        // The set is replaced as a whole, so a tick iterating the old set is not disturbed.
        this.wanted = Set.copyOf(names);
        // This tells "not told yet" apart from an empty wanted set. Without it hasAllWanted would
        // see 0 == 0 and report true before any call.
        this.told = true;
    }

    // ------------------------------------------------------------------

    /** Starts a fetch if one is due and none is running. */
    public void tick(long now) {
        // At most one request is in flight, and each starts at least one second after the previous
        // one started.
        if (loading || now - lastRequestAt < REQUEST_GAP_MS) {
            return;
        }

        String item = nextDue(now);
        if (item == null) {
            return;
        }

        loading = true;
        // lastRequestAt is only touched on the ticking thread, so it needs no volatile.
        lastRequestAt = now;

        HttpRequest request = HttpRequest.newBuilder(URI.create(HISTORY_URL + item))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("User-Agent", "Preiswaechter-LabyMod-Addon")
                .GET()
                .build();

        client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, error) -> {
                    long fetchedAt = System.currentTimeMillis();
                    try {
                        if (error != null || response.statusCode() != 200) {
                            // The failure is recorded under the item that was asked, even if the
                            // wanted set has changed since.
                            fail(item, fetchedAt, error != null ? error.getClass().getSimpleName() : "HTTP " + response.statusCode());
                            return;
                        }

                        double average = TradeHistory.weeklyAverage(response.body(), LocalDateTime.now());
                        averages.put(item, new Average(average, fetchedAt, false));
                        // Only one request is in flight, so these increments never race each
                        // other.
                        revision++;
                        Laby.labyAPI().minecraft().executeNextTick(onUpdate);
                    } catch (RuntimeException e) {
                        fail(item, fetchedAt, "Antwort nicht lesbar: " + e.getMessage());
                    } finally {
                        loading = false;
                    }
                });
    }

    /**
     * The item whose average is due most urgently, or null when every one is fresh.
     */
    private String nextDue(long now) {
        String best = null;
        long bestDue = Long.MAX_VALUE;

        for (String name : wanted) {
            Average known = averages.get(name);
            if (known == null) {
                // An item never looked up is taken at once, ahead of any that are merely due.
                return name;
            }

            // Example: a failure at t is due again at t + 600 000 ms; a success at t is due at t +
            // 3 600 000 ms.
            long due = known.fetchedAt + (known.failed ? RETRY_AFTER_ERROR_MS : REFRESH_MS);
            // Among the due items the one overdue longest wins.
            if (due <= now && due < bestDue) {
                best = name;
                bestDue = due;
            }
        }
        return best;
    }

    private void fail(String item, long fetchedAt, String reason) {
        Average previous = averages.get(item);
        // A failure keeps the last good price, or NaN if there was none. The entry still exists,
        // so the item counts as loaded and is not retried before ten minutes.
        double keptValue = previous != null ? previous.price : Double.NaN;
        averages.put(item, new Average(keptValue, fetchedAt, true));
        logger.warn("Verkaufsverlauf für {} nicht geladen ({})", item, reason);
    }

    // ------------------------------------------------------------------

    /** The weekly average price of the item, or NaN when none is known. */
    @Override
    public double averagePrice(String item) {
        Average known = averages.get(item);
        return known == null ? Double.NaN : known.price;
    }

    /** Whether every wanted item has been looked up at least once. */
    public boolean hasAllWanted() {
        return told && loaded() == wanted.size();
    }

    public int loaded() {
        int done = 0;
        for (String item : wanted) {
            // Failed lookups count too, since they leave an entry.
            if (averages.containsKey(item)) {
                done++;
            }
        }
        return done;
    }

    public int wantedCount() {
        return wanted.size();
    }

    /** Counts up whenever a figure arrives, so the text is drawn anew at that moment. */
    public int revision() {
        return revision;
    }

    /** A looked-up average and when it was fetched. */
    private record Average(double price, long fetchedAt, boolean failed) {
    }
}
