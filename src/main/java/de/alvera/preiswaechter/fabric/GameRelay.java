package de.alvera.preiswaechter.fabric;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

/**
 * Spricht mit dem Spiele-Server: meldet den Spieler an und schickt die
 * Anfragen mit dem erhaltenen Ticket.
 */
public final class GameRelay {
    /** Adresse des Spiele-Servers, per Systemeigenschaft ueberschreibbar. */
    static final String SERVER = System.getProperty("chronokit.games",
            System.getProperty("chronokit.mimis", "https://games-relay.example"))
            + "/api/games";
    /** Nur Entwicklung: Anmeldung ohne Mojang-Nachweis. */
    static final boolean DEV = Boolean.getBoolean("chronokit.games.dev");

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /** Zwei Hintergrund-Threads fuer die Anfragen. */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "ChronoKit Spiele");
        thread.setDaemon(true); // endet mit Minecraft
        return thread;
    });

    /** Das Anmeldeticket und wie lange es gilt. */
    private static volatile String token;
    private static volatile long tokenUntil;
    /** Vor diesem Zeitpunkt kein neuer Anmeldeversuch. */
    private static volatile long loginAfter;
    /** Ob der letzte Mojang-Nachweis scheiterte. */
    private static volatile boolean proofFailed;

    /** Status, wenn kein Mojang-Nachweis moeglich war. */
    public static final int NO_PROOF = -1;

    private GameRelay() {
    }

    /** Die eigene UUID ohne Bindestriche, klein geschrieben. */
    public static String me() {
        return class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    /** Der eigene Spielername. */
    public static String myName() {
        return class_310.method_1551().method_1548().method_1676();
    }

    /**
     * Liest per {@code GET {SERVER}?key=value&...}. Auf eine 401 wird nur neu
     * angemeldet, wenn schon ein Ticket da war.
     */
    public static CompletableFuture<JsonObject> get(String firstKey, String firstValue,
                                                    String... rest) {
        return read(false, firstKey, firstValue, rest);
    }

    /** Wie {@link #get}, meldet sich bei einer 401 aber in jedem Fall an. */
    public static CompletableFuture<JsonObject> getLoggingIn(String firstKey, String firstValue,
                                                            String... rest) {
        return read(true, firstKey, firstValue, rest);
    }

    /** Ob gerade ein gueltiges Ticket da ist. */
    public static boolean active() {
        return loggedIn();
    }

    private static CompletableFuture<JsonObject> read(
            boolean login, String firstKey, String firstValue, String... rest) {
        // Captured on the caller's thread before the async part, so a token that expires meanwhile
        // still counts as "had one".
        boolean hadToken = token != null;
        return CompletableFuture.supplyAsync(() -> {
            if (Sperre.active()) return shutOut();
            StringBuilder query = new StringBuilder("?")
                    .append(firstKey).append('=').append(URLEncoder.encode(firstValue, StandardCharsets.UTF_8));
            // rest is read as key/value pairs; an odd last key without a value is skipped.
            for (int i = 0; i + 1 < rest.length; i += 2) {
                query.append('&').append(rest[i]).append('=')
                        .append(URLEncoder.encode(rest[i + 1], StandardCharsets.UTF_8));
            }
            JsonObject result = send(read(query.toString()));
            // Retried at most once; a second 401 is returned as it is.
            if (result.get("_status").getAsInt() == 401 && (login || hadToken)) {
                forget();
                if (login()) result = send(read(query.toString()));
            }
            return result;
        }, WORKER);
    }

    /**
     * The Authorization header goes along only while the token is valid; an expired token is not
     * sent.
     */
    private static HttpRequest read(String query) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SERVER + query))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "ChronoKit").GET();
        if (loggedIn()) request.header("Authorization", "Bearer " + token);
        return request.build();
    }

    /** Schickt eine Anfrage per POST; ohne Anmeldung geht nichts raus. */
    public static CompletableFuture<JsonObject> post(JsonObject payload) {
        return CompletableFuture.supplyAsync(() -> {
            if (Sperre.active()) return shutOut();
            if (!loggedIn() && !login()) {
                // Sperre is checked again because the login response itself may have set it.
                return Sperre.active() ? shutOut()
                        : status(proofFailed ? NO_PROOF : 0);
            }
            JsonObject result = postNow(payload);
            if (result.get("_status").getAsInt() == 401) {
                forget();
                if (login()) result = postNow(payload);
            }
            return result;
        }, WORKER);
    }

    /** Das Ticket, notfalls nach einer Anmeldung; null, wenn das nicht klappt. */
    static String token() {
        return !loggedIn() && !login() ? null : token;
    }

    /** Verwirft das Ticket; die naechste Anfrage meldet neu an. */
    static synchronized void forget() {
        token = null;
        tokenUntil = 0;
    }

    private static boolean loggedIn() {
        return token != null && System.currentTimeMillis() < tokenUntil;
    }

    private static JsonObject postNow(JsonObject payload) {
        JsonObject copy = payload.deepCopy();
        // Das Ticket geht im Koerper mit, leer wenn keins da ist.
        copy.addProperty("token", token == null ? "" : token);
        return send(HttpRequest.newBuilder(URI.create(SERVER))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("User-Agent", "ChronoKit")
                .POST(HttpRequest.BodyPublishers.ofString(copy.toString(),
                        StandardCharsets.UTF_8)).build());
    }

    /**
     * Meldet sich an und merkt sich das Ticket; hoechstens ein Versuch alle
     * 30 Sekunden.
     */
    private static synchronized boolean login() {
        if (Sperre.active()) return false;
        if (loggedIn()) return true;
        // After any failed attempt this gives 30 s of quiet; a success clears it below.
        if (System.currentTimeMillis() < loginAfter) return false;
        // Set before the request, so concurrent callers are held off during a slow login as well.
        loginAfter = System.currentTimeMillis() + 30000;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("op", "login");
            if (DEV) {
                body.addProperty("name", class_310.method_1551().method_1548().method_1676());
                body.addProperty("dev", me());
            } else {
                try {
                    MojangProof.into(body);
                } catch (Exception couldNot) {
                    proofFailed = true;
                    return false;
                }
            }
            proofFailed = false;
            JsonObject result = send(HttpRequest.newBuilder(URI.create(SERVER))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "ChronoKit")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(),
                            StandardCharsets.UTF_8)).build());
            if (result.get("_status").getAsInt() != 200 || !result.has("token")) return false;
            token = result.get("token").getAsString();
            // Das Ticket gilt fuenf Minuten kuerzer als angegeben.
            long seconds = result.has("keep") ? result.get("keep").getAsLong() : 3600;
            // For example, keep = 3600 gives a validity of 3300 s; a keep under 300 makes the
            // token already expired.
            tokenUntil = System.currentTimeMillis() + (seconds - 300) * 1000;
            loginAfter = 0;
            return true;
        } catch (Exception requestFailed) {
            return false;
        }
    }

    private static JsonObject send(HttpRequest request) {
        try {
            HttpResponse<String> response = CLIENT.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JsonObject result;
            try {
                result = JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (RuntimeException notJson) {
                result = new JsonObject();
            }
            // Every result carries _status; 0 below means the network failed, and a body that is
            // not JSON becomes an empty object with only the status.
            result.addProperty("_status", response.statusCode());
            // Erkennt eine Sperre in der Antwort.
            if (Sperre.says(response.statusCode(), response.body())) Sperre.hit();
            return result;
        } catch (Exception networkError) {
            return status(0);
        }
    }

    private static JsonObject shutOut() {
        // The same 403 "banned" shape as a server answer, so callers handle both in one way.
        JsonObject result = status(403);
        result.addProperty("error", "banned");
        return result;
    }

    private static JsonObject status(int code) {
        JsonObject result = new JsonObject();
        result.addProperty("_status", code);
        return result;
    }
}
