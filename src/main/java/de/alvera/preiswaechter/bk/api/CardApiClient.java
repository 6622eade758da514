/*
 * Builds a GET address for one page of the card list from a CardQuery and the configured API base,
 * sends it asynchronously and turns the JSON answer into a CardApiResponse. A status other than
 * 200, a body that does not parse, an empty body and an answer with ok=false all end as an
 * IOException passed to onError. Only a parsed answer with ok=true reaches onSuccess. query
 * returns at once, and the callback runs on the thread that completes the request, which can
 * differ from the caller's.
 */
package de.alvera.preiswaechter.bk.api;

import com.google.gson.Gson;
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
import java.util.function.Consumer;

/**
 * Reads pages of the card list asynchronously; every result or failure reaches the caller only
 * through the given callbacks.
 */
public final class CardApiClient {
    /**
     * Used both as the client's connect timeout and as each request's own timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final Gson GSON = new Gson();

    /**
     * One client per CardApiClient, reused for every query.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();

    /**
     * The outcome arrives through exactly one of the two callbacks, called once from whenComplete.
     */
    public void query(CardQuery query, Consumer<CardApiResponse> onSuccess, Consumer<Throwable> onError) {
        HttpRequest request = HttpRequest.newBuilder(buildListUri(query))
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .header("Accept", "application/json")
                .build();
        // The server answers 200 with ok=false on its own errors; those count as failures too.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    // Any other status, including other 2xx codes, is a failure whose message
                    // carries the code, e.g. "HTTP 404".
                    if (response.statusCode() != 200) {
                        // Wrapped so the lambda can throw a checked IOException; whenComplete
                        // unwraps it again.
                        throw new CompletionException(new IOException("HTTP " + response.statusCode()));
                    }
                    try {
                        // Gson returns null for an empty body, and the check below turns that into
                        // a failure.
                        CardApiResponse result = GSON.fromJson(response.body(), CardApiResponse.class);
                        if (result == null || !result.ok) {
                            throw new CompletionException(new IOException(result == null
                                    ? "Leere Antwort vom Server." : String.valueOf(result.error)));
                        }
                        return result;
                    } catch (JsonSyntaxException error) {
                        // Keeps the parse error as the cause.
                        throw new CompletionException(new IOException("Ungueltige Antwort vom Server.", error));
                    }
                })
                .whenComplete((response, error) -> {
                    if (error != null) {
                        // Exceptions thrown inside thenApply arrive wrapped in a
                        // CompletionException, so the inner IOException is what gets logged and
                        // handed on.
                        Throwable cause = error instanceof CompletionException && error.getCause() != null
                                ? error.getCause()
                                : error;
                        Bk.LOGGER.warn("Karten-Anfrage fehlgeschlagen: {}", cause.toString());
                        onError.accept(cause);
                    } else {
                        // Here response is the parsed CardApiResponse, not null and with ok set.
                        onSuccess.accept(response);
                    }
                });
    }

    /**
     * Example: page 0, limit 24, sort null and search "red cat" give base +
     * "/cards?page=1&limit=24&sort=newest&search=red+cat".
     */
    private URI buildListUri(CardQuery query) {
        StringBuilder url = new StringBuilder(BkmpCardBrowserConfig.get().apiBaseUrl).append("/cards?");
        // Pages below 1 are sent as 1; limit is sent as given.
        url.append("page=").append(Math.max(1, query.page()));
        url.append("&limit=").append(query.limit());
        url.append("&sort=").append(encode(query.sort() == null || query.sort().isBlank() ? "newest" : query.sort()));
        // Empty filters are left out of the URL.
        if (query.search() != null && !query.search().isBlank()) url.append("&search=").append(encode(query.search()));
        if (query.category() != null && !query.category().isBlank()) url.append("&category=").append(encode(query.category()));
        if (query.cb() != null && !query.cb().isBlank()) url.append("&cb=").append(encode(query.cb()));
        // Runs synchronously inside query, so a malformed base address throws to the caller of
        // query rather than reaching onError.
        return URI.create(url.toString());
    }

    private static String encode(String value) {
        // Form encoding: a space becomes "+" and non-ASCII characters become UTF-8 %XX escapes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
