package de.alvera.preiswaechter.market;

import de.alvera.labyshim.util.logging.Logging;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Function;

/**
 * Laedt eine JSON-Schnittstelle im Hintergrund und bewahrt den letzten Inhalt.
 *
 * @param <T> Fertig analysierter Inhaltstyp.
 */
public final class ApiFeed<T> {

    /** Wartezeit nach Netzwerk- oder Serverfehlern. */
    private static final long RETRY_AFTER_ERROR_MS = 60_000L;

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10L))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final String name;
    private final URI uri;
    private final long intervalMillis;
    private final Function<String, T> parser;
    private final Logging logger;
    /**
     * The fields are volatile because the HTTP callback writes them on a client thread while
     * tick() and value() read them on the caller's thread.
     */
    private volatile T value;
    private volatile boolean loading;
    private volatile long nextFetchAt;
    private volatile long fetchedAt;

    /**
     * Erstellt einen zeitbasierten Schnittstellenabruf.
     *
     * @param name Name für die Log-Meldung.
     * @param url Internetadresse.
     * @param intervalMillis Mindestabstand zwischen erfolgreichen Abrufen.
     * @param initial Startwert bis zum ersten Abruf.
     * @param parser Analysefunktion fuer den Antworttext.
     * @param logger Diagnoseausgang.
     */
    public ApiFeed(final String name, final String url, final long intervalMillis, final T initial,
            final Function<String, T> parser, final Logging logger) {
        this.name = name;
        this.uri = URI.create(url);
        this.intervalMillis = intervalMillis;
        this.value = initial;
        this.parser = parser;
        this.logger = logger;
    }

    /**
     * Prueft, ob ein neuer Abruf fällig ist, und startet ihn.
     *
     * @param now Aktuelle Zeit.
     */
    public void tick(final long now) {
        // The loading flag stops overlapping requests. Check and set are not atomic, so tick()
        // must be called from one thread.
        if (this.loading || now < this.nextFetchAt) {
            return;
        }

        this.loading = true;

        final HttpRequest request = HttpRequest.newBuilder(this.uri)
                .timeout(Duration.ofSeconds(20L))
                .header("Accept", "application/json")
                .header("User-Agent", "ChronoKit-LabyMod-Addon")
                .GET()
                .build();

        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, ex) -> {
                    try {
                        if (ex != null || response.statusCode() != 200) {
                            // When the exception is set the response is null, so the status code
                            // is only read when there is no exception.
                            this.fail(ex != null ? ex.getClass().getSimpleName() : "HTTP " + response.statusCode());
                            return;
                        }

                        // A parser exception keeps the old value and delays the next attempt by
                        // the error wait.
                        this.value = this.parser.apply(response.body());
                        this.fetchedAt = System.currentTimeMillis();
                        this.nextFetchAt = this.fetchedAt + this.intervalMillis;
                    } catch (final RuntimeException exception) {
                        this.fail("Antwort nicht lesbar: " + exception.getMessage());
                    } finally {
                        // The flag is cleared in every case, including errors, so a later tick can
                        // start a new request.
                        this.loading = false;
                    }
                });
    }

    private void fail(final String detail) {
        this.nextFetchAt = System.currentTimeMillis() + RETRY_AFTER_ERROR_MS;
        this.logger.warn("{} konnten nicht geladen werden ({})", this.name, detail);
    }

    /**
     * @return Aktueller analysierter Inhalt.
     */
    public T value() {
        return this.value;
    }

    /**
     * @return Zeit des letzten erfolgreichen Abrufs oder 0 ohne einen solchen.
     */
    public long fetchedAt() {
        return this.fetchedAt;
    }

    /** Stoesst einen Abruf ab dem naechsten Tick an. */
    public void refreshNow() {
        // This only clears the wait time. A request already running is not repeated.
        this.nextFetchAt = 0L;
    }

    /** Uebernimmt einen ohnehin frisch erhaltenen Wert, ohne ihn erneut abzurufen. */
    public void offer(final T fresh) {
        this.value = fresh;
        this.fetchedAt = System.currentTimeMillis();
        this.nextFetchAt = this.fetchedAt + this.intervalMillis;
    }
}
