/*
 * Links the mod to an account of the card database by POSTing JSON to named RPC functions and
 * keeps the resulting token in BkmpCardBrowserConfig. exchangePairingCode trades a website code
 * for a token and saves it along with the account name and the Minecraft name.
 * refreshAccountStatus sends the stored token and reads the name back. disconnect clears the local
 * link first, then asks the server to revoke the token. All three go through rpc, which reduces an
 * answer to its first row or fails with the server's message. Their callbacks run on the thread
 * that completes the request.
 */
package de.alvera.preiswaechter.bk.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.alvera.preiswaechter.bk.Bk;
import de.alvera.preiswaechter.bk.config.BkmpCardBrowserConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

/**
 * Verknüpft ChronoKit mit einem Account der Kartendatenbank: ein Mod-Code von der Website wird
 * gegen ein Token getauscht, das in {@link BkmpCardBrowserConfig} liegt. Alle Ergebnisse kommen
 * nur über die Rückrufe.
 */
public final class ModAuthClient {
    /**
     * Serves both as the client's connect timeout and as the per-request timeout in rpc.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final Gson GSON = new Gson();

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();

    /** The account as the server knows it. */
    public static final class AccountStatus {
        public String bkDisplayName;
    }

    /** Base address of the database's RPC server. */
    public static String supabaseUrl() {
        // The system property chronokit.supabase overrides the built-in address.
        return System.getProperty("chronokit.supabase", "https://db.cards.example");
    }

    /** The public key the RPC server asks every caller for. */
    public static String anonKey() {
        // Sent both as the apikey header and as the bearer token on every RPC.
        return System.getProperty("chronokit.supabaseKey", "");
    }

    /** A short text telling what went wrong, for the messages shown to the player. */
    public static String shortDiagnostic(Throwable error) {
        Throwable cause = error;
        // Loops because futures can nest CompletionExceptions several levels deep, while unwrap
        // strips only one.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Reached only when error itself is null.
        if (cause == null) {
            return "unbekannt";
        }
        String message = cause.getMessage();
        // Example: a CompletionException around IOException("http_503") gives "IOException:
        // http_503"; text longer than 80 characters is cut to 80 and gets an ellipsis.
        String text = cause.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    public boolean isLinked() {
        return BkmpCardBrowserConfig.get().isLinked();
    }

    /** Asks for the linked account's name; a token the server no longer knows unlinks. */
    public void refreshAccountStatus(Consumer<AccountStatus> onStatus, Consumer<Throwable> onError) {
        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", BkmpCardBrowserConfig.get().authToken);
        rpc("get_mod_account_status", body).whenComplete((row, error) -> {
            if (error != null) {
                Throwable cause = unwrap(error);
                // rpc carries the server's error text as the IOException message, so the match is
                // by text; other failures, such as a timeout, keep the link.
                if ("invalid_token".equals(cause.getMessage())) {
                    forget();
                }
                onError.accept(cause);
                return;
            }
            AccountStatus status = new AccountStatus();
            // A successful answer with no row becomes an empty object in rpc, so the status still
            // arrives, with a null name.
            status.bkDisplayName = text(row, "bk_display_name");
            onStatus.accept(status);
        });
    }

    /** Unlinks here at once and tells the server to drop the token. */
    public void disconnect(Runnable done) {
        // Read before forget, which sets authToken to null.
        String token = BkmpCardBrowserConfig.get().authToken;
        // The local link is gone before the request is sent, so the player is unlinked here even
        // if the revoke fails.
        forget();
        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);
        // done runs whether or not the revoke succeeded; HTTP errors have already been logged in
        // rpc.
        rpc("revoke_mod_token", body).whenComplete((row, error) -> done.run());
    }

    /** Trades a code from the website for a token and keeps it. */
    public void exchangePairingCode(String code, String minecraftName, Consumer<AccountStatus> onLinked, Consumer<String> onError) {
        JsonObject body = new JsonObject();
        body.addProperty("p_code", code);
        body.addProperty("p_minecraft_name", minecraftName);
        rpc("exchange_mod_pairing_code", body).whenComplete((row, error) -> {
            // A successful answer that lacks a token is treated like an error.
            String token = error == null ? text(row, "token") : null;
            if (token == null || token.isBlank()) {
                Throwable cause = error == null ? null : unwrap(error);
                // Three cases: no error but no token, the server's "invalid_code", and any other
                // failure shown with its shortDiagnostic.
                onError.accept(cause == null ? "Der Code wurde nicht angenommen."
                        : "invalid_code".equals(cause.getMessage()) ? "Der Code ist ungültig oder abgelaufen."
                        : "BKInvestment ist momentan nicht erreichbar (" + shortDiagnostic(cause) + ").");
                return;
            }
            AccountStatus status = new AccountStatus();
            status.bkDisplayName = text(row, "bk_display_name");
            // The token, the account name and the Minecraft name used for linking are saved
            // together before onLinked runs.
            BkmpCardBrowserConfig.Settings settings = BkmpCardBrowserConfig.get();
            settings.authToken = token;
            settings.bkDisplayName = status.bkDisplayName;
            settings.mcNameAtLink = minecraftName;
            BkmpCardBrowserConfig.save(settings);
            onLinked.accept(status);
        });
    }

    /**
     * Clears only the three link fields; other settings such as favourites are kept.
     */
    private static void forget() {
        BkmpCardBrowserConfig.Settings settings = BkmpCardBrowserConfig.get();
        settings.authToken = null;
        settings.bkDisplayName = null;
        settings.mcNameAtLink = null;
        BkmpCardBrowserConfig.save(settings);
    }

    /** Posts to an RPC function; the first row of the answer, or the server's error message. */
    private CompletableFuture<JsonObject> rpc(String function, JsonObject body) {
        HttpRequest request;
        try {
            // A bad address makes URI.create throw; it is caught below so the failure reaches
            // callers through the future instead of from the call.
            request = HttpRequest.newBuilder(URI.create(supabaseUrl() + "/rest/v1/rpc/" + function))
                    .timeout(REQUEST_TIMEOUT)
                    .header("apikey", anonKey())
                    .header("Authorization", "Bearer " + anonKey())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                    .build();
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(response -> {
            JsonElement answer;
            try {
                // Parsed before the status check so an error body's message can be read; a body
                // that does not parse leaves answer null.
                answer = GSON.fromJson(response.body(), JsonElement.class);
            } catch (JsonParseException e) {
                answer = null;
            }
            // Any status outside 2xx fails, with the JSON object's "message" field or, failing
            // that, e.g. "http_401".
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String message = answer != null && answer.isJsonObject() && answer.getAsJsonObject().has("message")
                        ? answer.getAsJsonObject().get("message").getAsString() : "http_" + response.statusCode();
                Bk.LOGGER.warn("BK-Account ({}): {}", function, message);
                throw new CompletionException(new IOException(message));
            }
            // Functions that return a set answer with an array; only the first row is used, and an
            // empty array becomes null.
            if (answer != null && answer.isJsonArray()) {
                JsonArray rows = answer.getAsJsonArray();
                answer = rows.isEmpty() ? null : rows.get(0);
            }
            // The result is never null: an answer that is not an object becomes an empty
            // JsonObject, so text() lookups on it return null.
            return answer != null && answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject();
        });
    }

    /**
     * Strips one level only.
     */
    private static Throwable unwrap(Throwable error) {
        return error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    }

    private static String text(JsonObject row, String key) {
        // Returns null for a null row, a missing key or a JSON null.
        return row != null && row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : null;
    }
}
