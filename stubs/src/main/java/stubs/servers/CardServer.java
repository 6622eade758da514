// Stands in for the BK card database (cards.example/api and its Supabase RPC server db.cards.example): cards, partner shops, account link, submissions, teleport and visit counts.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One server for both halves of the card database: {@code -Dchronokit.cards=<url>/api} and
 * {@code -Dchronokit.supabase=<url>}. The data file (optional, read anew for every request):
 * <pre>
 * {
 *   "cards": [ {"id": "c1", "name": "&amp;6Sonne", "category": "Natur", "series": "…", "cb": "CB3", "shop": "…",
 *               "seller": "…", "creator": "…", "description": "…", "image": "/files/sonne.png",
 *               "thumbnail": "…", "minecraftImage": "…", "price": 1500, "widthMaps": 2, "heightMaps": 2,
 *               "totalMaps": 4, "teleportCount": 7} ],
 *   "partnerShops": [ {"id": "s1", "name": "…", "description": "…", "category": "Karten", "imageUrl": "…",
 *                      "legacyLocation": "…", "verified": true,
 *                      "locations": [ {"id": "l1", "citybuild": "CB2", "shopWarp": "artwork"} ],
 *                      "owner": "BkName", "active": true, "createdAt": "2025-01-01T00:00:00Z"} ],
 *   "accounts": [ {"name": "BkName", "codes": ["ABC123"], "tokens": ["tok-1"]} ],
 *   "cardSubmissions": [ {"account": "BkName", "id": "…", "card_name": "…", "category": "…",
 *                         "status": "rejected", "rejection_reason": "…", "image_url": "…", "created_at": "…"} ],
 *   "anonKey": "…"
 * }
 * </pre>
 * Cards and shops are listed newest first in file order; they go out as written, but for image
 * fields starting with "/" (made absolute on this server) and the teleport count: the card's
 * {@code teleportCount} plus the teleports recorded here, sent for a card that has one in the file
 * and for every card in a list sorted "popular" (or "trending"). "owner",
 * "active" and "createdAt" of a shop serve the owner's RPCs ("active": false hides it from the
 * list). An account links with one of its "codes" (each once) through
 * {@code exchange_mod_pairing_code}; its "tokens" are valid from the start (for a run whose
 * bk-karten.json already holds one). "cardSubmissions" are earlier submissions in the shape
 * {@code list_my_mod_submissions} answers. With "anonKey", RPCs need it in the {@code apikey} header.
 * Files next to the data file are served under {@code /files/<name>}.
 *
 * <p>Paths: GET {@code /api/cards?page&limit&sort(newest|popular|trending|name|price)&search&category&cb},
 * GET {@code /api/partner-shops?page&limit&sort(newest|name|popular)&search&category&cb&verified=1} and
 * {@code ?id=}, GET {@code /api/card-teleport-stats?cardId=}, GET {@code /api/partner-shop-image?id=}
 * (redirect to the logo), POST {@code /api/card-submission-image} and
 * {@code /api/partner-shop-submission-image} ({@code {token, image: data URL}} → {@code {ok, imageUrl}},
 * errors {@code {ok:false, error}}), POST {@code /rest/v1/rpc/<fn>} for exchange_mod_pairing_code,
 * get_mod_account_status, revoke_mod_token, create_card_submission, list_my_mod_submissions,
 * create_partner_shop_submission, list_my_partner_shops, list_my_partner_shop_locations,
 * submit_partner_shop_revision, list_my_partner_shop_revisions, report_partner_shop,
 * record_card_teleport, record_partner_shop_visit, get_partner_shop_visit_stats.
 *
 * <p>Kept in memory: tokens, used codes, uploaded images ({@code /uploads/<name>}), card and shop
 * submissions, shop revisions, reports, teleports and visits. Submissions stay "pending".
 * List endpoints answer 200 with {@code ok:false} and an error on a bad query; RPC errors are
 * PostgREST-style: HTTP 400 with {@code {"code","message","details","hint"}}.
 */
public final class CardServer {

    private static final Pattern DATA_URL = Pattern.compile("data:image/(png|jpeg|webp);base64,(.*)", Pattern.DOTALL);
    private static final Pattern CITYBUILD = Pattern.compile("(?i)CB\\d{1,2}");
    private static final Pattern WARP = Pattern.compile("[A-Za-z0-9_]{1,32}");
    private static final int MOST_LOCATIONS = 6;

    private record Hit(String id, String account, Instant at) {
    }

    /** An RPC error: its message is the error tag the clients look for. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Path data;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> minecraftNames = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Set<String> revoked = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JsonObject> cardSubmissions = new ArrayList<>();
    private final List<JsonObject> shopSubmissions = new ArrayList<>();
    private final List<JsonObject> revisions = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<Hit> teleports = new ArrayList<>();
    private final List<Hit> visits = new ArrayList<>();
    private JsonObject root;
    private String base;

    private CardServer(Path data) {
        this.data = data;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public static String start(Path data) throws IOException {
        return start(0, data);
    }

    public static String start(int port, Path data) throws IOException {
        CardServer server = new CardServer(data);
        return ServerKit.start(port, server::answer);
    }

    /** {@code CardServer [port, 0 = free] [data.json]} */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println(start(port, args.length > 1 ? Path.of(args[1]) : null));
        Thread.currentThread().join();
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        root = data == null ? new JsonObject() : ServerKit.read(data);
        base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean get = "GET".equals(ex.getRequestMethod());
        if (path.startsWith("/rest/v1/rpc/") && !get) {
            rpc(ex, path.substring("/rest/v1/rpc/".length()));
        } else if (path.equals("/api/cards") && get) {
            ServerKit.json(ex, 200, cards(q));
        } else if (path.equals("/api/partner-shops") && get) {
            partnerShops(ex, q);
        } else if (path.equals("/api/card-teleport-stats") && get) {
            teleportStats(ex, q.get("cardId"));
        } else if (path.equals("/api/partner-shop-image") && get) {
            JsonObject shop = shop(q.get("id"));
            String url = shop == null ? null : str(shop, shop.has("shop_name") ? "image_url" : "imageUrl");
            if (url == null || url.isBlank()) {
                ServerKit.text(ex, 404, "no image");
            } else {
                ex.getResponseHeaders().set("Location", absolute(url));
                ServerKit.send(ex, 302, "text/plain", new byte[0]);
            }
        } else if ((path.equals("/api/card-submission-image") || path.equals("/api/partner-shop-submission-image")) && !get) {
            upload(ex, path.contains("partner") ? "shop" : "card");
        } else if (path.startsWith("/uploads/") && get && uploads.containsKey(path.substring(9))) {
            String name = path.substring(9);
            ServerKit.send(ex, 200, URLConnection.guessContentTypeFromName(name), uploads.get(name));
        } else if (path.startsWith("/files/") && get && data != null && !path.contains("..")
                && Files.isRegularFile(data.toAbsolutePath().getParent().resolve(path.substring(7)))) {
            Path file = data.toAbsolutePath().getParent().resolve(path.substring(7));
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            ServerKit.send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else {
            ServerKit.text(ex, 404, "no such path: " + ex.getRequestMethod() + " " + path);
        }
    }

    // == Lists ==================================================================

    private JsonObject cards(Map<String, String> q) {
        String sort = q.getOrDefault("sort", "newest");
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        String category = q.getOrDefault("category", "").trim();
        String cb = cb(q.getOrDefault("cb", ""));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject card : list("cards")) {
            if (!category.isEmpty() && !category.equalsIgnoreCase(strOr(card, "category").trim())) continue;
            if (!cb.isEmpty() && !cb.equals(cb(strOr(card, "cb")))) continue;
            if (!search.isEmpty() && !contains(card, search, "name", "seller", "creator", "series", "shop", "description", "category")) continue;
            JsonObject out = card.deepCopy();
            for (String key : new String[] {"image", "thumbnail", "minecraftImage"}) absolutize(out, key);
            found.add(out);
        }
        for (JsonObject card : found) {
            if (has(card, "teleportCount") || sort.equals("popular") || sort.equals("trending")) {
                card.addProperty("teleportCount", teleportCount(card));
            }
        }
        Comparator<JsonObject> order = switch (sort) {
            case "newest" -> (a, b) -> 0;
            case "popular", "trending" -> Comparator.comparingLong((JsonObject c) -> -c.get("teleportCount").getAsLong());
            case "name" -> Comparator.comparing((JsonObject c) -> strOr(c, "name").replaceAll("[&§][0-9a-fk-orA-FK-OR]", "").trim().toLowerCase(Locale.ROOT));
            case "price" -> Comparator.comparingDouble((JsonObject c) -> has(c, "price") ? c.get("price").getAsDouble() : Double.MAX_VALUE);
            default -> null;
        };
        return order == null ? refusal("invalid_sort") : page(found, order, q, "cards");
    }

    private void partnerShops(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.containsKey("id")) {
            JsonObject shop = find(list("partnerShops"), q.get("id"));
            JsonObject answer = shop == null ? refusal("shop_not_found") : new JsonObject();
            if (shop != null) {
                answer.addProperty("ok", true);
                answer.add("shop", publicShop(shop));
            }
            ServerKit.json(ex, shop == null ? 404 : 200, answer);
            return;
        }
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        String category = q.getOrDefault("category", "").trim();
        String cb = cb(q.getOrDefault("cb", ""));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject shop : list("partnerShops")) {
            if (has(shop, "active") && !shop.get("active").getAsBoolean()) continue;
            if ("1".equals(q.get("verified")) && !(has(shop, "verified") && shop.get("verified").getAsBoolean())) continue;
            if (!category.isEmpty() && !category.equalsIgnoreCase(strOr(shop, "category").trim())) continue;
            if (!cb.isEmpty() && locations(shop).stream().noneMatch(l -> cb.equals(cb(strOr(l, "citybuild"))))) continue;
            if (!search.isEmpty() && !contains(shop, search, "name", "description", "category")) continue;
            found.add(publicShop(shop));
        }
        Comparator<JsonObject> order = switch (q.getOrDefault("sort", "newest")) {
            case "newest" -> (a, b) -> 0;
            case "name" -> Comparator.comparing((JsonObject s) -> strOr(s, "name").toLowerCase(Locale.ROOT));
            case "popular" -> Comparator.comparingLong((JsonObject s) -> -count(visits, str(s, "id"), null));
            default -> null;
        };
        ServerKit.json(ex, 200, order == null ? refusal("invalid_sort") : page(found, order, q, "shops"));
    }

    private JsonObject page(List<JsonObject> found, Comparator<JsonObject> order, Map<String, String> q, String key) {
        int page;
        int limit;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            limit = Math.max(1, Integer.parseInt(q.getOrDefault("limit", "20")));
        } catch (NumberFormatException e) {
            return refusal("invalid_query");
        }
        found.sort(order);
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) rows.add(found.get(i));
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.addProperty("page", page);
        answer.addProperty("pageSize", limit);
        answer.addProperty("total", found.size());
        answer.addProperty("totalPages", (found.size() + limit - 1) / limit);
        answer.add(key, rows);
        return answer;
    }

    private JsonObject publicShop(JsonObject shop) {
        JsonObject out = shop.deepCopy();
        out.remove("owner");
        absolutize(out, "imageUrl");
        return out;
    }

    private void teleportStats(HttpExchange ex, String cardId) throws IOException {
        if (cardId == null || cardId.isBlank()) {
            ServerKit.json(ex, 400, refusal("missing_card_id"));
            return;
        }
        JsonObject card = find(list("cards"), cardId);
        if (card == null) {
            ServerKit.json(ex, 200, refusal("card_not_found"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.addProperty("cardId", cardId);
        answer.addProperty("teleports24h", count(teleports, cardId, Duration.ofDays(1)));
        answer.addProperty("teleports7d", count(teleports, cardId, Duration.ofDays(7)));
        answer.addProperty("teleports30d", count(teleports, cardId, Duration.ofDays(30)));
        answer.addProperty("teleportsAllTime", teleportCount(card));
        ServerKit.json(ex, 200, answer);
    }

    private void upload(HttpExchange ex, String kind) throws IOException {
        JsonObject body = object(ServerKit.body(ex));
        String error = null;
        byte[] bytes = null;
        Matcher image = DATA_URL.matcher(strOr(body, "image"));
        if (account(str(body, "token")) == null) {
            error = "invalid_token";
        } else if (!image.matches()) {
            error = "invalid_image_format";
        } else {
            try {
                bytes = Base64.getDecoder().decode(image.group(2).trim());
                if (bytes.length == 0) error = "invalid_image";
            } catch (IllegalArgumentException e) {
                error = "invalid_base64";
            }
        }
        if (error != null) {
            ServerKit.json(ex, "invalid_token".equals(error) ? 401 : 400, refusal(error));
            return;
        }
        String name = kind + "-" + UUID.randomUUID() + "." + ("jpeg".equals(image.group(1)) ? "jpg" : image.group(1));
        uploads.put(name, bytes);
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.addProperty("imageUrl", base + "/uploads/" + name);
        ServerKit.json(ex, 200, answer);
    }

    // == RPCs ==================================================================

    private void rpc(HttpExchange ex, String function) throws IOException {
        String key = str(root, "anonKey");
        if (key != null && !key.isEmpty() && !key.equals(ex.getRequestHeaders().getFirst("apikey"))) {
            ServerKit.json(ex, 401, postgrestError("PGRST301", "Invalid API key"));
            return;
        }
        JsonObject p = object(ServerKit.body(ex));
        JsonElement result;
        try {
            result = call(function, p);
        } catch (Fail fail) {
            ServerKit.json(ex, fail.status, postgrestError(fail.status == 404 ? "PGRST202" : "P0001", fail.getMessage()));
            return;
        }
        if (result == null) {
            ServerKit.send(ex, 204, "application/json", new byte[0]);
        } else {
            ServerKit.json(ex, 200, result);
        }
    }

    private JsonElement call(String function, JsonObject p) {
        Instant now = Instant.now();
        switch (function) {
            case "exchange_mod_pairing_code" -> {
                String code = strOr(p, "p_code").trim();
                for (JsonObject account : list("accounts")) {
                    for (JsonElement known : array(account, "codes")) {
                        if (!known.getAsString().equalsIgnoreCase(code) || !usedCodes.add(known.getAsString())) continue;
                        String token = "mod_" + UUID.randomUUID();
                        tokens.put(token, str(account, "name"));
                        minecraftNames.put(token, str(p, "p_minecraft_name"));
                        return rows(row("token", token, "bk_display_name", str(account, "name")));
                    }
                }
                throw new Fail(400, "invalid_code");
            }
            case "get_mod_account_status" -> {
                String token = str(p, "p_raw_token");
                return rows(row("bk_display_name", require(token), "minecraft_name", minecraftNames.get(token)));
            }
            case "revoke_mod_token" -> {
                String token = str(p, "p_raw_token");
                if (token != null) {
                    revoked.add(token);
                    tokens.remove(token);
                }
                return null;
            }
            case "create_card_submission" -> {
                String account = require(str(p, "p_raw_token"));
                if (blank(p, "p_card_name")) throw new Fail(400, "card_name_required");
                if (blank(p, "p_category")) throw new Fail(400, "category_required");
                if (blank(p, "p_image_url")) throw new Fail(400, "image_required");
                for (String size : new String[] {"p_width_maps", "p_height_maps", "p_total_maps"}) {
                    if (has(p, size) && p.get(size).getAsDouble() <= 0) throw new Fail(400, "invalid_dimensions");
                }
                if (has(p, "p_price") && p.get("p_price").getAsDouble() <= 0) throw new Fail(400, "invalid_price");
                JsonObject row = fresh(account, now);
                p.entrySet().forEach(e -> { if (!e.getKey().equals("p_raw_token")) row.add(e.getKey().substring(2), e.getValue()); });
                row.addProperty("status", "pending");
                row.add("rejection_reason", JsonNull.INSTANCE);
                cardSubmissions.add(row);
                return row.get("id");
            }
            case "list_my_mod_submissions" -> {
                String account = require(str(p, "p_raw_token"));
                List<JsonObject> mine = new ArrayList<>(cardSubmissions.reversed());
                mine.addAll(list("cardSubmissions"));
                return ownRows(mine, account);
            }
            case "create_partner_shop_submission" -> {
                String account = require(str(p, "p_raw_token"));
                if (blank(p, "p_name")) throw new Fail(400, "name_required");
                JsonObject row = fresh(account, now);
                row.add("shop_name", p.get("p_name"));
                for (String field : new String[] {"description", "category", "image_url"}) {
                    row.add(field, has(p, "p_" + field) ? p.get("p_" + field) : JsonNull.INSTANCE);
                }
                row.add("location", JsonNull.INSTANCE);
                row.addProperty("status", "pending");
                row.add("review_message", JsonNull.INSTANCE);
                row.addProperty("verified", false);
                row.addProperty("active", true);
                row.add("locations", locationRows(p));
                shopSubmissions.add(row);
                return row.get("id");
            }
            case "list_my_partner_shops" -> {
                String account = require(str(p, "p_raw_token"));
                JsonArray out = new JsonArray();
                for (JsonObject row : shopSubmissions.reversed()) {
                    if (!account.equals(str(row, "account"))) continue;
                    JsonObject copy = row.deepCopy();
                    copy.remove("account");
                    copy.remove("locations");
                    out.add(copy);
                }
                for (JsonObject shop : list("partnerShops")) {
                    if (!account.equals(str(shop, "owner"))) continue;
                    out.add(row("id", str(shop, "id"), "shop_name", str(shop, "name"), "image_url", absolute(str(shop, "imageUrl")),
                            "category", str(shop, "category"), "location", str(shop, "legacyLocation"), "status", "approved",
                            "review_message", null, "verified", has(shop, "verified") && shop.get("verified").getAsBoolean(),
                            "active", !has(shop, "active") || shop.get("active").getAsBoolean(), "created_at", str(shop, "createdAt")));
                }
                return out;
            }
            case "list_my_partner_shop_locations" -> {
                JsonObject shop = owned(require(str(p, "p_raw_token")), str(p, "p_partner_shop_id"));
                if (shop.has("shop_name")) return shop.get("locations").deepCopy();
                JsonArray out = new JsonArray();
                for (JsonObject l : locations(shop)) {
                    out.add(row("id", str(l, "id"), "citybuild", str(l, "citybuild"), "shop_warp", str(l, "shopWarp")));
                }
                return out;
            }
            case "submit_partner_shop_revision" -> {
                String account = require(str(p, "p_raw_token"));
                owned(account, str(p, "p_partner_shop_id"));
                JsonObject row = fresh(account, now);
                row.add("partner_shop_id", p.get("p_partner_shop_id"));
                row.addProperty("status", "pending");
                row.add("review_message", JsonNull.INSTANCE);
                for (String field : new String[] {"name", "description", "category", "image_url"}) {
                    if (has(p, "p_" + field)) row.add(field, p.get("p_" + field));
                }
                if (has(p, "p_citybuilds") || has(p, "p_shop_warps")) row.add("locations", locationRows(p));
                revisions.add(row);
                return row.get("id");
            }
            case "list_my_partner_shop_revisions" -> {
                String account = require(str(p, "p_raw_token"));
                String shopId = str(p, "p_partner_shop_id");
                if (shopId != null) owned(account, shopId);
                JsonArray out = new JsonArray();
                for (JsonObject row : revisions.reversed()) {
                    if (!account.equals(str(row, "account")) || shopId != null && !shopId.equals(str(row, "partner_shop_id"))) continue;
                    out.add(row("id", str(row, "id"), "partner_shop_id", str(row, "partner_shop_id"), "status", str(row, "status"),
                            "review_message", str(row, "review_message"), "created_at", str(row, "created_at")));
                }
                return out;
            }
            case "report_partner_shop" -> {
                String account = has(p, "p_raw_token") ? require(str(p, "p_raw_token")) : null;
                if (shop(str(p, "p_partner_shop_id")) == null) throw new Fail(400, "shop_not_found");
                if (blank(p, "p_report_type")) throw new Fail(400, "report_type_required");
                JsonObject row = fresh(account, now);
                row.add("partner_shop_id", p.get("p_partner_shop_id"));
                row.add("report_type", p.get("p_report_type"));
                row.add("message", has(p, "p_message") ? p.get("p_message") : JsonNull.INSTANCE);
                reports.add(row);
                return null;
            }
            case "record_card_teleport" -> {
                String account = require(str(p, "p_raw_token"));
                if (find(list("cards"), str(p, "p_card_id")) == null) throw new Fail(400, "card_not_found");
                teleports.add(new Hit(str(p, "p_card_id"), account, now));
                return rows(row("recorded", true));
            }
            case "record_partner_shop_visit" -> {
                String account = require(str(p, "p_raw_token"));
                if (shop(str(p, "p_partner_shop_id")) == null) throw new Fail(400, "shop_not_found");
                visits.add(new Hit(str(p, "p_partner_shop_id"), account, now));
                return rows(row("recorded", true));
            }
            case "get_partner_shop_visit_stats" -> {
                String id = str(p, "p_partner_shop_id");
                if (shop(id) == null) throw new Fail(400, "shop_not_found");
                return rows(row("visits_24h", count(visits, id, Duration.ofDays(1)), "visits_7d", count(visits, id, Duration.ofDays(7)),
                        "visits_30d", count(visits, id, Duration.ofDays(30)), "visits_all_time", count(visits, id, null)));
            }
            default -> throw new Fail(404, "Could not find the function public." + function + " in the schema cache");
        }
    }

    /** The account of a token, or an invalid_token error. */
    private String require(String token) {
        String account = account(token);
        if (account == null) throw new Fail(400, "invalid_token");
        return account;
    }

    private String account(String token) {
        if (token == null || token.isBlank() || revoked.contains(token)) return null;
        if (tokens.containsKey(token)) return tokens.get(token);
        for (JsonObject account : list("accounts")) {
            for (JsonElement known : array(account, "tokens")) {
                if (known.getAsString().equals(token)) return str(account, "name");
            }
        }
        return null;
    }

    /** A shop of the data file or a submitted one (in the RPC row shape, with "shop_name"). */
    private JsonObject shop(String id) {
        JsonObject shop = find(list("partnerShops"), id);
        return shop != null ? shop : find(shopSubmissions, id);
    }

    private JsonObject owned(String account, String id) {
        JsonObject shop = shop(id);
        if (shop == null || !account.equals(str(shop, shop.has("shop_name") ? "account" : "owner"))) throw new Fail(400, "not_owner");
        return shop;
    }

    /** Checks the two parallel location arrays and gives the rows {id, citybuild, shop_warp}. */
    private static JsonArray locationRows(JsonObject p) {
        JsonArray cbs = array(p, "p_citybuilds");
        JsonArray warps = array(p, "p_shop_warps");
        if (cbs.size() != warps.size()) throw new Fail(400, "locations_mismatch");
        if (cbs.size() > MOST_LOCATIONS) throw new Fail(400, "too_many_locations");
        JsonArray out = new JsonArray();
        for (int i = 0; i < cbs.size(); i++) {
            String cb = cbs.get(i).isJsonNull() ? "" : cbs.get(i).getAsString();
            String warp = warps.get(i).isJsonNull() ? "" : warps.get(i).getAsString();
            if (!CITYBUILD.matcher(cb).matches()) throw new Fail(400, "invalid_citybuild");
            if (!WARP.matcher(warp).matches()) throw new Fail(400, "invalid_shop_warp");
            out.add(row("id", UUID.randomUUID().toString(), "citybuild", cb.toUpperCase(Locale.ROOT), "shop_warp", warp));
        }
        return out;
    }

    private static JsonArray ownRows(List<JsonObject> rows, String account) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            if (!account.equals(str(row, "account"))) continue;
            JsonObject copy = row.deepCopy();
            copy.remove("account");
            copy.remove("minecraft_name");
            out.add(copy);
        }
        return out;
    }

    private static JsonObject fresh(String account, Instant now) {
        return row("id", UUID.randomUUID().toString(), "account", account, "created_at", now.toString());
    }

    // == Helpers ==================================================================

    private long teleportCount(JsonObject card) {
        return (has(card, "teleportCount") ? card.get("teleportCount").getAsLong() : 0) + count(teleports, str(card, "id"), null);
    }

    private static long count(List<Hit> hits, String id, Duration within) {
        Instant since = within == null ? Instant.MIN : Instant.now().minus(within);
        return hits.stream().filter(h -> h.id().equals(id) && h.at().isAfter(since)).count();
    }

    /** "CB 18", "cb18" and "18" all give "CB18". */
    private static String cb(String raw) {
        String cb = raw.replace(" ", "").toUpperCase(Locale.ROOT);
        return cb.matches("\\d+") ? "CB" + cb : cb;
    }

    private static boolean contains(JsonObject o, String needle, String... keys) {
        for (String key : keys) {
            if (strOr(o, key).toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    private String absolute(String url) {
        return url != null && url.startsWith("/") ? base + url : url;
    }

    private void absolutize(JsonObject o, String key) {
        if (has(o, key)) o.addProperty(key, absolute(o.get(key).getAsString()));
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array(root, key)) {
            if (e.isJsonObject()) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static List<JsonObject> locations(JsonObject shop) {
        List<JsonObject> out = new ArrayList<>();
        array(shop, "locations").forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static JsonObject find(List<JsonObject> rows, String id) {
        return rows.stream().filter(o -> id != null && id.equals(str(o, "id"))).findFirst().orElse(null);
    }

    private static JsonArray array(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject refusal(String error) {
        return row("ok", false, "error", error);
    }

    private static JsonObject postgrestError(String code, String message) {
        return row("code", code, "details", null, "hint", null, "message", message);
    }

    private static JsonArray rows(JsonObject row) {
        JsonArray out = new JsonArray();
        out.add(row);
        return out;
    }

    private static JsonObject row(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof Boolean b ? new JsonPrimitive(b)
                    : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject object(String body) {
        if (body.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    private static boolean blank(JsonObject o, String key) {
        return !has(o, key) || o.get(key).getAsString().isBlank();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    private static String strOr(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? "" : s;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
