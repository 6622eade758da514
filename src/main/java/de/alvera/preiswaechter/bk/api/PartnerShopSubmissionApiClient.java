/*
 * Client for submitting and managing partner shops. It reads the auth token from
 * BkmpCardBrowserConfig, builds JSON bodies and sends them asynchronously through one shared
 * HttpClient. Image uploads go to a dedicated endpoint under apiBaseUrl and return an image URL,
 * which the caller then passes to createSubmission or submitRevision. Every other operation goes
 * through postRpc, which calls a named RPC function under ModAuthClient.supabaseUrl(). Results and
 * errors come back only through the caller's Consumer callbacks: on background threads once a
 * request completes, and synchronously on the caller's thread for the local token and name checks.
 * The translate methods map server error codes to German user-facing messages.
 */
package de.alvera.preiswaechter.bk.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.alvera.preiswaechter.bk.Bk;
import de.alvera.preiswaechter.bk.config.BkmpCardBrowserConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

public final class PartnerShopSubmissionApiClient {
    /**
     * Serves both as the connect timeout of httpClient and as the response timeout of each
     * request.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    private static final Gson GSON = new Gson();
    /**
     * Threads are daemon threads, so pending callbacks do not keep the JVM alive at exit. They all
     * share one name, which groups them in thread dumps and logs.
     */
    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "bkmp-partner-shop-submissions");
        thread.setDaemon(true);
        return thread;
    };

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .build();
    /**
     * Runs the response handling of uploadImage and the status check of postRpc. A cached pool
     * reuses idle threads and starts a new one when none is free.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(THREAD_FACTORY);

    /**
     * Mutable user input for a shop. createSubmission requires name, while addNullable leaves a
     * blank description or category out of the request.
     */
    public static final class Draft {
        public String name;
        public String description;
        public String category;
    }

    /**
     * One row from list_my_partner_shop_revisions. createdAt holds epoch milliseconds parsed from
     * an ISO-8601 instant, or 0 when the row has none.
     */
    public static final class RevisionResult {
        public String id;
        public String partnerShopId;
        public String status;
        public String reviewMessage;
        public long createdAt;
    }

    /**
     * One row from list_my_partner_shops as filled by parseMyShopRows. imageUrl holds the proxy
     * URL rather than the stored URL when the row has an id, and legacyLocation comes from the
     * location column. When absent, verified defaults to false and active to true.
     */
    public static final class MyShopResult {
        public String id;
        public String name;
        public String imageUrl;
        public String category;
        public String legacyLocation;
        public String status;
        public String reviewMessage;
        public boolean verified;
        public boolean active;
        public long createdAt;
    }

    /**
     * Sends the image bytes as a base64 data URL, so a PNG becomes data:image/png;base64,<data>,
     * and passes the URL the server returns to onSuccess. Only HTTP 200 with a non-blank imageUrl
     * field counts as success; anything else reaches onError as a German message.
     */
    public void uploadImage(
            byte[] imageBytes,
            Consumer<String> onSuccess,
            Consumer<String> onError
    ) {
        // A missing token is reported to onError synchronously, and nothing is sent.
        String token = requireToken(onError);
        if (token == null) {
            return;
        }

        // The subtype is taken from the leading bytes, not from a file name; unrecognized data is
        // labeled png.
        String subtype = sniffImageMimeSubtype(imageBytes);
        String base64 = Base64.getEncoder().encodeToString(imageBytes);
        String dataUrl = "data:image/" + subtype + ";base64," + base64;

        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("image", dataUrl);

        HttpRequest request;
        try {
            // URI.create throws on a malformed apiBaseUrl. Catching it here reports the failure
            // through onError instead of throwing to the caller.
            request = HttpRequest.newBuilder(URI.create(BkmpCardBrowserConfig.get().apiBaseUrl + "/partner-shop-submission-image"))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                    .build();
        } catch (RuntimeException error) {
            onError.accept("Das Bild konnte nicht hochgeladen werden.");
            return;
        }

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenCompleteAsync((response, error) -> {
                    // error is set for transport failures such as timeouts or refused connections,
                    // and response is null in that case.
                    if (error != null) {
                        Bk.LOGGER.warn("PartnerShop-Logo-Upload fehlgeschlagen: {}", error.toString());
                        onError.accept("Das Bild konnte nicht hochgeladen werden ("
                                + ModAuthClient.shortDiagnostic(error) + ").");
                        return;
                    }
                    // Any other status counts as failure, including other 2xx codes, and the error
                    // code in the body is translated.
                    if (response.statusCode() != 200) {
                        Bk.LOGGER.warn("PartnerShop-Logo-Upload lieferte HTTP {}: {}", response.statusCode(), response.body());
                        onError.accept(translateUploadError(response.body(), response.statusCode()));
                        return;
                    }
                    try {
                        // A body that is not a JSON object throws JsonSyntaxException and ends in
                        // the generic message.
                        JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
                        String imageUrl = json != null && json.has("imageUrl") ? json.get("imageUrl").getAsString() : null;
                        if (imageUrl == null || imageUrl.isBlank()) {
                            onError.accept("Das Bild konnte nicht hochgeladen werden.");
                            return;
                        }
                        onSuccess.accept(imageUrl);
                    } catch (JsonSyntaxException ignored) {
                        onError.accept("Das Bild konnte nicht hochgeladen werden.");
                    }
                }, executor);
    }

    /**
     * Creates a new shop submission through the create_partner_shop_submission RPC and passes the
     * new row id to onSuccess. imageUrl would come from uploadImage; a null or blank value simply
     * leaves out the image.
     */
    public void createSubmission(
            String imageUrl,
            Draft draft,
            List<PartnerShopLocation> locations,
            Consumer<String> onSuccess,
            Consumer<String> onError
    ) {
        String token = requireToken(onError);
        if (token == null) {
            return;
        }
        // Blank names are rejected locally before any request, with the same text that the
        // server's name_required code maps to.
        if (draft.name == null || draft.name.isBlank()) {
            onError.accept("Bitte einen Shopnamen eingeben.");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);
        body.addProperty("p_name", draft.name);
        addNullable(body, "p_description", draft.description);
        addNullable(body, "p_category", draft.category);
        addNullable(body, "p_image_url", imageUrl);
        // Both location arrays are always sent, empty when locations is null or empty.
        addLocationArrays(body, locations);

        postRpc("create_partner_shop_submission", body, json -> {
            // The RPC result may be a bare scalar or a one-element array. Anything else yields
            // null and is reported as failure.
            String rowId = firstScalar(json);
            if (rowId == null) {
                onError.accept("Der Shop konnte nicht eingereicht werden.");
                return;
            }
            onSuccess.accept(rowId);
        }, error -> {
            Bk.LOGGER.warn("PartnerShop-Einreichung fehlgeschlagen: {}", error.toString());
            onError.accept(translateSubmissionError(error));
        });
    }

    /**
     * Loads the shops owned by the connected account. parseMyShopRows does the parsing, so
     * malformed data gives a shorter or empty list rather than an error.
     */
    public void listMine(Consumer<List<MyShopResult>> onSuccess, Consumer<String> onError) {
        String token = requireToken(onError);
        if (token == null) {
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);

        postRpc("list_my_partner_shops", body, json -> onSuccess.accept(parseMyShopRows(json)), error -> {
            Bk.LOGGER.warn("Eigene PartnerShops laden fehlgeschlagen: {}", error.toString());
            onError.accept(translateSubmissionError(error));
        });
    }

    /**
     * Loads the locations of one owned shop as PartnerShopLocation values built from the id,
     * citybuild and shop_warp columns.
     */
    public void listMyLocations(
            String partnerShopId,
            Consumer<List<PartnerShopLocation>> onSuccess,
            Consumer<String> onError
    ) {
        String token = requireToken(onError);
        if (token == null) {
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);
        body.addProperty("p_partner_shop_id", partnerShopId);

        postRpc("list_my_partner_shop_locations", body, json -> {
            List<PartnerShopLocation> locations = new ArrayList<>();
            try {
                JsonElement element = GSON.fromJson(json, JsonElement.class);
                // A result that is not an array, such as null or an object, is treated as no rows.
                JsonArray array = element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
                for (JsonElement value : array) {
                    // getAsJsonObject throws IllegalStateException on an element that is not an
                    // object. The catch below then stops the loop but keeps the rows already
                    // added.
                    JsonObject row = value.getAsJsonObject();
                    locations.add(new PartnerShopLocation(
                            str(row, "id"),
                            str(row, "citybuild"),
                            str(row, "shop_warp")
                    ));
                }
            } catch (JsonSyntaxException | IllegalStateException ignored) {
            }
            onSuccess.accept(locations);
        }, error -> onError.accept(translateSubmissionError(error)));
    }

    /**
     * Submits a change to an existing shop for review, and null arguments leave their fields out.
     * A null draft omits name, description and category, and a null newImageUrl omits the image.
     * Null locations omit both location arrays, whereas an empty list sends two empty arrays.
     */
    public void submitRevision(
            String partnerShopId,
            Draft draft,
            String newImageUrl,
            List<PartnerShopLocation> locations,
            Consumer<String> onSuccess,
            Consumer<String> onError
    ) {
        String token = requireToken(onError);
        if (token == null) {
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);
        body.addProperty("p_partner_shop_id", partnerShopId);
        if (draft != null) {
            addNullable(body, "p_name", draft.name);
            addNullable(body, "p_description", draft.description);
            addNullable(body, "p_category", draft.category);
        }
        addNullable(body, "p_image_url", newImageUrl);
        if (locations != null) {
            addLocationArrays(body, locations);
        }

        // As in createSubmission, success requires a scalar row id.
        postRpc("submit_partner_shop_revision", body, json -> {
            String rowId = firstScalar(json);
            if (rowId == null) {
                onError.accept("Die Änderung konnte nicht eingereicht werden.");
                return;
            }
            onSuccess.accept(rowId);
        }, error -> onError.accept(translateSubmissionError(error)));
    }

    /**
     * Lists the account's revisions. A null partnerShopId leaves out the shop filter key entirely.
     */
    public void listMyRevisions(
            String partnerShopId,
            Consumer<List<RevisionResult>> onSuccess,
            Consumer<String> onError
    ) {
        String token = requireToken(onError);
        if (token == null) {
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("p_raw_token", token);
        if (partnerShopId != null) {
            body.addProperty("p_partner_shop_id", partnerShopId);
        }

        postRpc("list_my_partner_shop_revisions", body, json -> {
            List<RevisionResult> results = new ArrayList<>();
            try {
                JsonElement element = GSON.fromJson(json, JsonElement.class);
                JsonArray array = element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
                for (JsonElement value : array) {
                    JsonObject row = value.getAsJsonObject();
                    RevisionResult result = new RevisionResult();
                    result.id = str(row, "id");
                    result.partnerShopId = str(row, "partner_shop_id");
                    result.status = str(row, "status");
                    result.reviewMessage = str(row, "review_message");
                    String createdAt = str(row, "created_at");
                    // Instant.parse accepts only ISO-8601 instants. Any other format throws
                    // DateTimeParseException, which ends parsing and keeps the rows collected so
                    // far.
                    result.createdAt = createdAt != null ? java.time.Instant.parse(createdAt).toEpochMilli() : 0;
                    results.add(result);
                }
            } catch (JsonSyntaxException | IllegalStateException | java.time.format.DateTimeParseException ignored) {
            }
            onSuccess.accept(results);
        }, error -> onError.accept(translateSubmissionError(error)));
    }

    /**
     * Reports a shop. Unlike the other operations it works without a connection, and onSuccess
     * receives null because the RPC result is ignored.
     */
    public void reportShop(
            String partnerShopId,
            String reportType,
            String message,
            Consumer<Void> onSuccess,
            Consumer<String> onError
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("p_partner_shop_id", partnerShopId);
        body.addProperty("p_report_type", reportType);
        addNullable(body, "p_message", message);

        // Das Token ist optional; ohne Verbindung wird anonym gemeldet.
        String authToken = BkmpCardBrowserConfig.get().authToken;
        if (authToken != null && !authToken.isBlank()) {
            body.addProperty("p_raw_token", authToken);
        }

        postRpc("report_partner_shop", body, ignored -> onSuccess.accept(null), error -> {
            Bk.LOGGER.warn("Shop melden fehlgeschlagen: {}", error.toString());
            onError.accept(translateReportError(error));
        });
    }

    /**
     * Writes locations as two parallel arrays, so index i of p_citybuilds pairs with index i of
     * p_shop_warps. A null citybuild or shopWarp becomes JSON null, which keeps both arrays the
     * same length.
     */
    private static void addLocationArrays(JsonObject body, List<PartnerShopLocation> locations) {
        JsonArray citybuilds = new JsonArray();
        JsonArray warps = new JsonArray();
        if (locations != null) {
            for (PartnerShopLocation location : locations) {
                citybuilds.add(location.citybuild);
                warps.add(location.shopWarp);
            }
        }
        body.add("p_citybuilds", citybuilds);
        body.add("p_shop_warps", warps);
    }

    /**
     * Parses the list_my_partner_shops result into MyShopResult objects. A parse failure ends the
     * loop early and returns the rows parsed before it, which may be an empty list but is never
     * null.
     */
    private List<MyShopResult> parseMyShopRows(String json) {
        List<MyShopResult> results = new ArrayList<>();
        try {
            JsonElement element = GSON.fromJson(json, JsonElement.class);
            JsonArray array = element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
            for (JsonElement value : array) {
                JsonObject row = value.getAsJsonObject();
                MyShopResult result = new MyShopResult();
                result.id = str(row, "id");
                result.name = str(row, "shop_name");
                result.imageUrl = partnerShopImageProxyUrl(result.id, str(row, "image_url"));
                result.category = str(row, "category");
                result.legacyLocation = str(row, "location");
                result.status = str(row, "status");
                result.reviewMessage = str(row, "review_message");
                // A missing or null verified counts as false.
                result.verified = row.has("verified") && !row.get("verified").isJsonNull() && row.get("verified").getAsBoolean();
                // A missing or null active counts as true, the opposite default to verified.
                result.active = !row.has("active") || row.get("active").isJsonNull() || row.get("active").getAsBoolean();
                String createdAt = str(row, "created_at");
                result.createdAt = createdAt != null ? java.time.Instant.parse(createdAt).toEpochMilli() : 0;
                results.add(result);
            }
        } catch (JsonSyntaxException | IllegalStateException | java.time.format.DateTimeParseException ignored) {
        }
        return results;
    }

    /**
     * Checks the first bytes against the PNG, JPEG and WebP signatures in that order and returns
     * the matching subtype for the data URL. Arrays too short for a check skip it, and no match,
     * including an empty array, falls back to png.
     */
    private static String sniffImageMimeSubtype(byte[] b) {
        if (b.length >= 8
                && (b[0] & 0xFF) == 0x89
                && b[1] == 0x50
                && b[2] == 0x4E
                && b[3] == 0x47) {
            return "png";
        }
        if (b.length >= 3
                && (b[0] & 0xFF) == 0xFF
                && (b[1] & 0xFF) == 0xD8
                && (b[2] & 0xFF) == 0xFF) {
            return "jpeg";
        }
        if (b.length >= 12
                && b[0] == 0x52
                && b[1] == 0x49
                && b[2] == 0x46
                && b[3] == 0x46
                && b[8] == 0x57
                && b[9] == 0x45
                && b[10] == 0x42
                && b[11] == 0x50) {
            return "webp";
        }
        return "png";
    }

    /**
     * Returns the stored token, or returns null after sending the not-connected message to
     * onError; callers must stop when they get null.
     */
    private String requireToken(Consumer<String> onError) {
        String token = BkmpCardBrowserConfig.get().authToken;
        if (token == null || token.isBlank()) {
            onError.accept("Verbinde zuerst deinen BKInvestment-Account.");
            return null;
        }
        return token;
    }

    /**
     * Posts body as JSON to the named RPC function, sending the anonymous key in both the apikey
     * and Authorization headers; the user's token travels inside the body as p_raw_token.
     * onSuccess receives the raw response body and onError the underlying failure.
     */
    private void postRpc(
            String rpcName,
            JsonObject body,
            Consumer<String> onSuccess,
            Consumer<Throwable> onError
    ) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(ModAuthClient.supabaseUrl() + "/rest/v1/rpc/" + rpcName))
                    .timeout(REQUEST_TIMEOUT)
                    .header("apikey", ModAuthClient.anonKey())
                    .header("Authorization", "Bearer " + ModAuthClient.anonKey())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                    .build();
        } catch (RuntimeException error) {
            onError.accept(error);
            return;
        }

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApplyAsync(response -> {
                    // A non-2xx status becomes an IOException whose message is the server's error
                    // message, or http_<status> (for example http_503) when the body has none. The
                    // translate methods search that message for codes.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new java.util.concurrent.CompletionException(
                                new java.io.IOException(extractPostgrestErrorCode(response.body(), response.statusCode())));
                    }
                    return response.body();
                }, executor)
                .whenComplete((json, error) -> {
                    if (error != null) {
                        // Failures reach this stage wrapped in CompletionException. Unwrapping
                        // passes on the IOException or transport exception itself, whose message
                        // carries the error code.
                        onError.accept(error instanceof java.util.concurrent.CompletionException
                                && error.getCause() != null
                                        ? error.getCause()
                                        : error);
                        return;
                    }
                    onSuccess.accept(json);
                });
    }

    /**
     * Skips null and blank values, so an empty string is never sent and the RPC sees the parameter
     * as absent.
     */
    private static void addNullable(JsonObject body, String key, String value) {
        if (value != null && !value.isBlank()) {
            body.addProperty(key, value);
        }
    }

    /**
     * Returns null for a null object, a missing key or JSON null. Non-string primitives come back
     * in string form, so 42 gives "42".
     */
    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    /**
     * Replaces a stored image URL with the site's image proxy URL for the shop id; with no id or
     * no stored URL, the stored value is returned unchanged. A trailing /api is stripped from
     * apiBaseUrl before /api/partner-shop-image is appended, so the segment is not doubled. The id
     * is inserted as given.
     */
    private static String partnerShopImageProxyUrl(String id, String publicStorageUrl) {
        if (id == null || id.isBlank() || publicStorageUrl == null || publicStorageUrl.isBlank()) {
            return publicStorageUrl;
        }
        String apiBase = BkmpCardBrowserConfig.get().apiBaseUrl;
        String siteBase = apiBase.endsWith("/api") ? apiBase.substring(0, apiBase.length() - "/api".length()) : apiBase;
        return siteBase + "/api/partner-shop-image?id=" + id + "&size=full";
    }

    /**
     * Extracts one value from an RPC result. A primitive gives its string, and an array gives its
     * first element if that is a primitive. Null, objects, empty arrays and unparseable text give
     * null; for example ["7"] gives 7 and [{"id":7}] gives null.
     */
    private static String firstScalar(String json) {
        try {
            JsonElement element = GSON.fromJson(json, JsonElement.class);
            if (element == null) {
                return null;
            }
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
            if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
                JsonElement first = element.getAsJsonArray().get(0);
                return first.isJsonPrimitive() ? first.getAsString() : null;
            }
        } catch (JsonSyntaxException | IllegalStateException ignored) {
        }
        return null;
    }

    /**
     * Builds the exception message for postRpc failures from the message field of a JSON error
     * body, falling back to http_ plus the status code.
     */
    private static String extractPostgrestErrorCode(String body, int statusCode) {
        try {
            JsonObject error = GSON.fromJson(body, JsonObject.class);
            if (error != null && error.has("message")) {
                return error.get("message").getAsString();
            }
        } catch (JsonSyntaxException ignored) {
        }
        return "http_" + statusCode;
    }

    /**
     * Maps RPC failure messages to German user texts by substring search. The first matching check
     * wins, so order matters when a message contains several codes. Anything unmatched, including
     * a null error, becomes the not-reachable text with a short diagnostic.
     */
    private static String translateSubmissionError(Throwable error) {
        String raw = error == null ? "" : String.valueOf(error.getMessage());
        if (raw.contains("invalid_token")) {
            return "Deine Verbindung zu BKInvestment ist nicht mehr gültig.";
        }
        if (raw.contains("rate_limited")) {
            return "Du hast das Tageslimit erreicht. Bitte später erneut versuchen.";
        }
        if (raw.contains("name_required")) {
            return "Bitte einen Shopnamen eingeben.";
        }
        if (raw.contains("invalid_category")) {
            return "Bitte eine gültige Kategorie wählen.";
        }
        if (raw.contains("field_too_long")) {
            return "Ein Feld ist zu lang.";
        }
        if (raw.contains("invalid_citybuild") || raw.contains("invalid_shop_warp")) {
            return "Bitte CityBuild und Shop-Warp prüfen.";
        }
        if (raw.contains("too_many_locations") || raw.contains("locations_mismatch")) {
            return "Zu viele oder ungültige Standorte.";
        }
        if (raw.contains("not_owner")) {
            return "Dieser Shop gehört nicht zu deinem Account.";
        }
        return "BKInvestment ist momentan nicht erreichbar (" + ModAuthClient.shortDiagnostic(error) + ").";
    }

    /**
     * Applies the same substring mapping to report_partner_shop failures, using report-specific
     * codes.
     */
    private static String translateReportError(Throwable error) {
        String raw = error == null ? "" : String.valueOf(error.getMessage());
        if (raw.contains("rate_limited")) {
            return "Zu viele Meldungen. Bitte später erneut versuchen.";
        }
        if (raw.contains("shop_not_found")) {
            return "Dieser Shop wurde nicht gefunden.";
        }
        if (raw.contains("message_too_long")) {
            return "Die Nachricht ist zu lang.";
        }
        return "Die Meldung konnte nicht gesendet werden (" + ModAuthClient.shortDiagnostic(error) + ").";
    }

    /**
     * Unlike the RPC translators, compares the upload endpoint's error field exactly rather than
     * by substring. Unmatched cases show the HTTP status, giving for example (HTTP 500) when the
     * body has no error field.
     */
    private static String translateUploadError(String responseBody, int statusCode) {
        String code = extractJsonError(responseBody);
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
        return "Das Bild konnte nicht hochgeladen werden (HTTP " + statusCode + (code != null ? ", " + code : "") + ").";
    }

    /**
     * Returns the error field of a JSON body, or null when the body is not a JSON object or lacks
     * the field.
     */
    private static String extractJsonError(String responseBody) {
        try {
            JsonObject json = GSON.fromJson(responseBody, JsonObject.class);
            return json != null && json.has("error") ? json.get("error").getAsString() : null;
        } catch (JsonSyntaxException ignored) {
            return null;
        }
    }
}
