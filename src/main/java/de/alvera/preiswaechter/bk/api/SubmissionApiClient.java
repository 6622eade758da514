/*
 * Sends mod card submissions to the backend in two steps: uploadImage posts the picture as a
 * base64 data URI and returns an image URL, which the caller then passes to createSubmission along
 * with the player's draft. listMine reads back the player's own submissions. Each public call
 * first reads the saved auth token from the config; if it is missing, it reports a German message
 * to onError without any network traffic. The two RPC calls go through postRpc, which turns a
 * non-2xx response into an IOException carrying the server's error code. translateSubmissionError
 * and translateUploadError map those codes to texts shown to the player.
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
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

/**
 * HTTP-Client fuer die Karten-Einreichung aus dem Mod.
 *
 * <p>Das Bild wird ueber {@code POST <apiBaseUrl>/card-submission-image} mit {@code {token, image}}
 * hochgeladen. Die Einreichung selbst wird direkt per {@code rpc/create_card_submission} angelegt,
 * authentifiziert ueber den gespeicherten Token.
 *
 * <p>Fehler-Tags aus der Antwort ({@code image_required}, {@code rate_limited}, ...) werden zu deutschen
 * Meldungen uebersetzt.
 */
public final class SubmissionApiClient {

    /**
     * Serves both as the connect timeout of the shared client and as the per-request timeout, so a
     * hung server fails a call after about 20 seconds instead of leaving the callbacks uncalled.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    private static final Gson GSON = new Gson();
    /**
     * Makes daemon threads with a fixed name, so pool threads never keep the JVM alive and are
     * easy to spot in thread dumps.
     */
    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "bkmp-card-browser-submissions");
        thread.setDaemon(true);
        return thread;
    };

    /**
     * One client per instance, reused by every request of this class.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(REQUEST_TIMEOUT)
        .build();
    /**
     * Cached pool: threads are created on demand and reused while idle. uploadImage's result
     * handler and postRpc's status check run here rather than on the caller's thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(THREAD_FACTORY);

    /** Vom Spieler editierbare Kartendaten. Bild und Name kommen separat dazu. */
    public static final class Draft {
        /**
         * Required: createSubmission rejects null or blank values before any request is sent.
         */
        public String cardName;
        public String category;
        public String series;
        /**
         * Null dimensions are left out of the request body rather than sent as zero.
         */
        public Integer widthMaps;
        public Integer heightMaps;
        public Integer totalMaps;
        public String server;
        public String warp;
        public String seller;
        /**
         * Like the dimensions, a null price is omitted from the body.
         */
        public Double price;
        public String creator;
        public String description;
    }

    /**
     * One row returned by list_my_mod_submissions. Its string fields stay null when the row lacks
     * the column or holds JSON null.
     */
    public static final class SubmissionResult {
        public String id;
        public String cardName;
        public String category;
        public String status;
        public String rejectionReason;
        public String imageUrl;
        /**
         * Epoch milliseconds parsed from the row's created_at text, or 0 when that column is
         * missing or null.
         */
        public long createdAt;
    }

    /** Laedt die Bild-Bytes hoch und liefert die Bild-URL zurueck. */
    public void uploadImage(byte[] imageBytes, Consumer<String> onSuccess, Consumer<String> onError) {
        // requireToken has already reported the problem when it returns null, so this method only
        // stops here. That error callback runs synchronously on the caller's thread, unlike the
        // network outcomes.
        final String token = requireToken(onError);
        if (token == null) {
            return;
        }
        // The subtype comes from the leading bytes, so JPEG data gives
        // "data:image/jpeg;base64,...". Base64 grows the payload by a third: a 3 MB image becomes
        // a 4 MB string.
        final String dataUri = "data:image/" + sniffImageMimeSubtype(imageBytes)
            + ";base64," + Base64.getEncoder().encodeToString(imageBytes);
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("image", dataUri);
        final HttpRequest request;
        // URI.create rejects a malformed apiBaseUrl with an IllegalArgumentException. Catching it
        // here reports the generic upload error instead of throwing into the caller.
        try {
            request = HttpRequest.newBuilder(URI.create(BkmpCardBrowserConfig.get().apiBaseUrl + "/card-submission-image"))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        } catch (RuntimeException e) {
            onError.accept("Das Bild konnte nicht hochgeladen werden.");
            return;
        }

        // whenCompleteAsync runs the handler on this class's executor, so onSuccess and onError
        // are called on a pool thread.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .whenCompleteAsync((response, throwable) -> {
                // Transport failures such as timeouts or refused connections arrive here with no
                // response at all.
                if (throwable != null) {
                    Bk.LOGGER.warn("Bild-Upload fehlgeschlagen: {}", throwable.toString());
                    // Kurzdiagnose mitschicken, damit ein Netzwerkfehler unterscheidbar wird.
                    onError.accept("Das Bild konnte nicht hochgeladen werden (" + ModAuthClient.shortDiagnostic(throwable) + ").");
                    return;
                }
                // Only exactly 200 counts as success. For example, a 413 with body
                // {"error":"image_too_large"} becomes "Das Bild ist zu groß.".
                if (response.statusCode() != 200) {
                    Bk.LOGGER.warn("Bild-Upload lieferte HTTP {}: {}", response.statusCode(), response.body());
                    onError.accept(translateUploadError(response.body(), response.statusCode()));
                    return;
                }
                try {
                    JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
                    // A 200 response without a non-blank imageUrl is treated as a failure, so
                    // onSuccess never receives null or an empty URL.
                    String imageUrl = json == null || !json.has("imageUrl") ? null : json.get("imageUrl").getAsString();
                    if (imageUrl == null || imageUrl.isBlank()) {
                        onError.accept("Das Bild konnte nicht hochgeladen werden.");
                        return;
                    }
                    onSuccess.accept(imageUrl);
                } catch (JsonSyntaxException e) {
                    onError.accept("Das Bild konnte nicht hochgeladen werden.");
                }
            }, executor);
    }

    /** Legt die Einreichung mit den Kartendaten an; liefert die Submission-ID. */
    public void createSubmission(String imageUrl, String minecraftName, Draft draft,
                                 Consumer<String> onSuccess, Consumer<String> onError) {
        final String token = requireToken(onError);
        if (token == null) {
            return;
        }
        // Checked after the token, so an unlinked player sees the connect hint first. draft itself
        // must not be null.
        if (draft.cardName == null || draft.cardName.isBlank()) {
            onError.accept("Bitte einen Kartennamen eingeben.");
            return;
        }
        if (draft.category == null || draft.category.isBlank()) {
            onError.accept("Bitte eine Kategorie wählen.");
            return;
        }

        JsonObject body = new JsonObject();
        // imageUrl and minecraftName are added unconditionally, and Gson stores a null String as
        // JSON null.
        body.addProperty("p_raw_token", token);
        body.addProperty("p_minecraft_name", minecraftName);
        body.addProperty("p_image_url", imageUrl);
        body.addProperty("p_card_name", draft.cardName);
        body.addProperty("p_category", draft.category);
        // Optional text fields go through addNullable, which drops null and blank values so the
        // key is absent from the body.
        addNullable(body, "p_series", draft.series);
        if (draft.widthMaps != null) body.addProperty("p_width_maps", draft.widthMaps);
        if (draft.heightMaps != null) body.addProperty("p_height_maps", draft.heightMaps);
        if (draft.totalMaps != null) body.addProperty("p_total_maps", draft.totalMaps);
        addNullable(body, "p_server", draft.server);
        addNullable(body, "p_warp", draft.warp);
        addNullable(body, "p_seller", draft.seller);
        if (draft.price != null) body.addProperty("p_price", draft.price);
        addNullable(body, "p_creator", draft.creator);
        addNullable(body, "p_description", draft.description);

        postRpc("create_card_submission", body,
            result -> {
                // The RPC result is read as one scalar, either bare or as the first array element:
                // "abc" and ["abc"] both yield abc.
                String id = firstScalar(result);
                if (id == null) {
                    onError.accept("Die Einreichung konnte nicht gespeichert werden.");
                    return;
                }
                onSuccess.accept(id);
            },
            error -> {
                Bk.LOGGER.warn("Einreichung anlegen fehlgeschlagen: {}", error.toString());
                // postRpc has already unwrapped the throwable, so its message is the PostgREST
                // message or "http_<status>".
                onError.accept(translateSubmissionError(error));
            });
    }

    /** Listet die eigenen Einreichungen (Status + Ablehnungsgrund). */
    public void listMine(Consumer<List<SubmissionResult>> onSuccess, Consumer<String> onError) {
        final String token = requireToken(onError);
        if (token == null) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);

        postRpc("list_my_mod_submissions", body,
            result -> {
                List<SubmissionResult> list = new ArrayList<>();
                try {
                    // A result that is not an array yields an empty list rather than an error.
                    JsonElement root = GSON.fromJson(result, JsonElement.class);
                    JsonArray rows = root != null && root.isJsonArray() ? root.getAsJsonArray() : new JsonArray();
                    for (JsonElement element : rows) {
                        // A non-object element makes getAsJsonObject throw IllegalStateException,
                        // which the catch below absorbs.
                        JsonObject row = element.getAsJsonObject();
                        SubmissionResult submission = new SubmissionResult();
                        submission.id = str(row, "id");
                        submission.cardName = str(row, "card_name");
                        submission.category = str(row, "category");
                        submission.status = str(row, "status");
                        submission.rejectionReason = str(row, "rejection_reason");
                        submission.imageUrl = str(row, "image_url");
                        String createdAt = str(row, "created_at");
                        // Instant.parse only accepts ISO-8601 instant text. Any other format
                        // throws DateTimeParseException and ends the loop early.
                        submission.createdAt = createdAt != null ? Instant.parse(createdAt).toEpochMilli() : 0L;
                        list.add(submission);
                    }
                } catch (JsonSyntaxException | IllegalStateException | DateTimeParseException e) {
                    // Unparsbare Antwort -> bis dahin gelesene Eintraege statt Absturz.
                }
                // Reached after success and after a parse error alike, so the caller gets every
                // row read before the failure, possibly none.
                onSuccess.accept(list);
            },
            error -> {
                Bk.LOGGER.warn("Eigene Einreichungen laden fehlgeschlagen: {}", error.toString());
                onError.accept(translateSubmissionError(error));
            });
    }

    /** Erkennt den Bildtyp an den ersten Bytes; unbekannt -> PNG. */
    private static String sniffImageMimeSubtype(byte[] bytes) {
        // Each branch compares the leading bytes with the signature of the format it returns. The
        // & 0xFF masks make Java's signed bytes comparable with values above 0x7F.
        if (bytes.length >= 8
            && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) {
            return "png";
        }
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
            && (bytes[2] & 0xFF) == 0xFF) {
            return "jpeg";
        }
        // Needs 12 bytes because the format tag sits at offsets 8 to 11, after the RIFF marker at
        // 0 to 3.
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
            && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return "webp";
        }
        // Anything unrecognized, including an empty array, is labeled png.
        return "png";
    }

    /** Liefert das gespeicherte Token oder meldet den Verbinden-Hinweis. */
    private String requireToken(Consumer<String> onError) {
        // Read fresh on every call, so a token saved after linking is picked up without recreating
        // the client.
        String token = BkmpCardBrowserConfig.get().authToken;
        // Blank counts as missing, so an empty saved token never reaches the server.
        if (token == null || token.isBlank()) {
            onError.accept("Verbinde zuerst deinen BKInvestment-Account.");
            return null;
        }
        return token;
    }

    /**
     * Posts the JSON body to the PostgREST RPC endpoint, with the anon key as both apikey and
     * bearer token; the player's token travels inside the body. onSuccess gets the raw response
     * text for a 2xx response, and onError gets the unwrapped cause otherwise.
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
            // Building the request can fail on a malformed base URL, and that error is delivered
            // the same way as a network error.
            onError.accept(e);
            return;
        }

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApplyAsync(response -> {
                // Unlike uploadImage, any status from 200 to 299 counts as success here.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    // A CompletionException thrown here passes to whenComplete as-is, with the
                    // IOException as its cause. For example, a 400 with {"message":"rate_limited"}
                    // yields an IOException whose message is rate_limited.
                    throw new CompletionException(new IOException(extractPostgrestErrorCode(response.body(), response.statusCode())));
                }
                return response.body();
            }, executor)
            .whenComplete((result, throwable) -> {
                if (throwable != null) {
                    // Unwrapping hands the translators the IOException itself, so they match its
                    // message and not the wrapper's.
                    onError.accept(throwable instanceof CompletionException && throwable.getCause() != null
                        ? throwable.getCause() : throwable);
                    return;
                }
                onSuccess.accept(result);
            });
    }

    private static void addNullable(JsonObject body, String key, String value) {
        if (value != null && !value.isBlank()) {
            body.addProperty(key, value);
        }
    }

    private static String str(JsonObject row, String key) {
        // Numbers and booleans come back in their string form via getAsString.
        return row == null || !row.has(key) || row.get(key).isJsonNull() ? null : row.get(key).getAsString();
    }

    /**
     * Returns null for unparsable text, JSON null, an empty array, an object, or an array whose
     * first element is not a primitive.
     */
    private static String firstScalar(String json) {
        try {
            JsonElement element = GSON.fromJson(json, JsonElement.class);
            if (element == null) return null;
            if (element.isJsonPrimitive()) return element.getAsString();
            if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
                JsonElement first = element.getAsJsonArray().get(0);
                return first.isJsonPrimitive() ? first.getAsString() : null;
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns PostgREST's message field, or "http_<status>" (such as http_502) when the body is
     * not JSON or has no message.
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

    private static String translateSubmissionError(Throwable e) {
        // String.valueOf turns a null message into "null", so the contains checks never see null.
        String message = e == null ? "" : String.valueOf(e.getMessage());
        // The codes are checked with contains in this order, so a message naming several codes
        // maps to the first match.
        if (message.contains("invalid_token")) {
            return "Deine Verbindung zu BKInvestment ist nicht mehr gültig.";
        }
        if (message.contains("rate_limited")) {
            return "Du hast das Tageslimit für Einreichungen erreicht.";
        }
        if (message.contains("card_name_required") || message.contains("category_required")
            || message.contains("image_required")) {
            return "Bitte alle Pflichtfelder ausfüllen.";
        }
        if (message.contains("field_too_long")) {
            return "Ein Feld ist zu lang.";
        }
        if (message.contains("invalid_price") || message.contains("invalid_dimensions")) {
            return "Bitte die Eingaben prüfen.";
        }
        // Unlisted codes, the http_<status> fallbacks and network failures all end here with a
        // short diagnostic of the exception.
        return "BKInvestment ist momentan nicht erreichbar (" + ModAuthClient.shortDiagnostic(e) + ").";
    }

    private static String translateUploadError(String body, int status) {
        // Unlike translateSubmissionError, this matches the upload endpoint's "error" field by
        // exact equality.
        String code = extractJsonError(body);
        if ("rate_limited".equals(code)) {
            return "Du hast das Upload-Limit erreicht. Bitte später erneut versuchen.";
        }
        if ("invalid_token".equals(code)) {
            return "Deine Verbindung zu BKInvestment ist nicht mehr gültig.";
        }
        if ("invalid_image".equals(code) || "invalid_image_format".equals(code) || "invalid_base64".equals(code)) {
            return "Das Bild ist ungültig.";
        }
        if ("image_too_large".equals(code) || "image_too_large_dimensions".equals(code)) {
            return "Das Bild ist zu groß.";
        }
        if ("image_too_small".equals(code)) {
            return "Das Bild ist zu klein.";
        }
        // Status 500 with a non-JSON body gives "(HTTP 500)"; with {"error":"x"} it gives "(HTTP
        // 500, x)".
        return "Das Bild konnte nicht hochgeladen werden (HTTP " + status + (code != null ? ", " + code : "") + ").";
    }

    private static String extractJsonError(String body) {
        try {
            JsonObject object = GSON.fromJson(body, JsonObject.class);
            // Non-JSON bodies yield null through the catch, so the caller falls back to the status
            // message.
            return object != null && object.has("error") ? object.get("error").getAsString() : null;
        } catch (JsonSyntaxException ignored) {
            return null;
        }
    }
}
