// Stands in for ChronoKit's relay (chronokit.games / chronokit.mimis): ban check, login, mini games, boards, kart races and records, shared mimis and outfits, live links (wss); a game's server, plain stand-in.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps everything in memory and answers the paths the client asks:
 * <ul>
 * <li>{@code /api/games}: GET {@code ?banned=}, {@code ?inbox=}, {@code ?match=&me=}, {@code ?track=&me=},
 * {@code ?boards=1&me=}, {@code ?board=KIND}, {@code ?race=}, {@code ?races=ids&running=1},
 * {@code ?racetrack=}, {@code ?kartrecord=}; POST {@code {op, token, ...}} with op login, invite, answer,
 * side, end, leave, race-create/-join/-kick/-ready/-start/-again/-leave/-finish, kart-record; and the live
 * links' tickets: emote-relay, relay {@code {match}}, race-relay {@code {race}}, race-watch {@code {race}} or
 * {@code {line}} (a running race, also by its code), each answered {@code {url: "wss://...", ticket, until}}
 * (race-watch also with {@code watch}: track name, laps, start, drivers).</li>
 * <li>The live links themselves: WebSockets over TLS on a port of their own (see {@link Live}). The certificate
 * is made at the first start for 127.0.0.1 and localhost; {@link #trust()} names the settings that trust it.</li>
 * <li>{@code /api/mimis}, {@code /api/cosmetics}: POST stores {@code data}, DELETE removes it, GET
 * {@code ?ids=a,b} answers {@code {"<id>": data}}.</li>
 * <li>{@code /api/abc}: passed on to the base URL under "abc" in the data file (404 without).</li>
 * </ul>
 * The data file (optional, read anew on each use): {@code {"banned": ["<uuid or name>", ...],
 * "players": {"<name>": "<uuid>"}, "abc": "<base url>"}}. A name not under "players" has the offline
 * uuid (nameUUIDFromBytes("OfflinePlayer:" + name)). Game rules stay in the client: the relay stores
 * and hands on what the players send, and records results as they report them.
 */
public final class RelayServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long KEEP_S = 3600, INVITE_MS = 120_000, LEAD_MS = 6_000, WEEK_MS = 7L * 86_400_000;
    private static final List<String> GAMES = List.of("DUEL", "FOUR", "SOCCER", "DANCE", "KART");
    private static final List<String> KINDS = List.of("DUEL", "FOUR", "SOCCER", "DANCE", "KART", "RACE");
    private static final long TICKET_MS = 600_000;
    private static final String PASS = "relay-stand-in";
    /** The relay's certificate, made once for this machine: key store and trust store. */
    private static Path keys, trust;

    private final Path data;
    private final Map<String, Player> tokens = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final Map<String, Race> races = new LinkedHashMap<>();
    private final Map<String, JsonObject> records = new HashMap<>();
    private final Map<String, Map<String, JsonElement>> shared = new HashMap<>();
    private final Map<String, Map<String, Stat>> boards = new HashMap<>();
    private Live live;

    private RelayServer(Path data) {
        this.data = data;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public static String start(Path data) throws IOException {
        return start(0, data);
    }

    public static String start(int port, Path data) throws IOException {
        RelayServer relay = new RelayServer(data);
        relay.live = relay.new Live(tls());
        relay.live.start();
        try {
            relay.live.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "relay stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", relay::serve);
        // Started from a daemon thread, so the dispatcher never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The JVM settings (as {@code -D} options) under which a client trusts the live links' certificate: the trust
     * store holding it. They must be in place before the JVM's first TLS connection.
     */
    public static synchronized String[] trust() throws IOException {
        tls();
        return new String[]{"-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=" + PASS};
    }

    /** Makes the key pair and certificate for 127.0.0.1 and localhost once (the JDK's keytool), and the TLS setup. */
    private static synchronized SSLContext tls() throws IOException {
        try {
            if (keys == null) {
                Path dir = Files.createTempDirectory("relay-tls");
                dir.toFile().deleteOnExit();
                Path made = dir.resolve("relay.p12"), trusted = dir.resolve("trust.p12");
                made.toFile().deleteOnExit();
                trusted.toFile().deleteOnExit();
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", made.toString(), "-storetype", "PKCS12", "-storepass", PASS,
                        "-alias", "relay", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                        "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30").redirectErrorStream(true).start();
                String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) throw new IOException("keytool: " + said);
                KeyStore store = KeyStore.getInstance("PKCS12"), certificate = KeyStore.getInstance("PKCS12");
                try (var in = Files.newInputStream(made)) {
                    store.load(in, PASS.toCharArray());
                }
                certificate.load(null, null);
                certificate.setCertificateEntry("relay", store.getCertificate("relay"));
                try (var out = Files.newOutputStream(trusted)) {
                    certificate.store(out, PASS.toCharArray());
                }
                keys = made;
                trust = trusted;
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (var in = Files.newInputStream(keys)) {
                store.load(in, PASS.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, PASS.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("relay certificate", e);
        }
    }

    /** {@code RelayServer [port, 0 = free] [data.json]}: prints the base URL and the settings a client needs. */
    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Path.of(args[1]) : null));
        System.out.println(String.join(" ", trust()));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    /** An answer that is not 200: status and error slug. */
    private static final class Refuse extends RuntimeException {
        final int status;

        Refuse(int status, String error) {
            super(error, null, false, false);
            this.status = status;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath(), method = ex.getRequestMethod();
        if (path.equals("/api/abc")) {
            forward(ex, uri);
            return;
        }
        int status = 200;
        JsonObject out;
        try {
            Map<String, String> q = query(uri.getRawQuery());
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (this) {
                if (path.equals("/api/games") && method.equals("GET")) out = get(q, bearer);
                else if (path.equals("/api/games") && method.equals("POST")) out = post(in);
                else if (path.equals("/api/mimis") || path.equals("/api/cosmetics")) out = share(path.substring(5), method, q, in);
                else throw new Refuse(404, "path");
            }
            out.addProperty("now", System.currentTimeMillis());
        } catch (Refuse r) {
            status = r.status;
            out = obj("error", r.getMessage());
        } catch (RuntimeException bad) {
            status = 400;
            out = obj("error", "bad request");
        }
        reply(ex, status, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Made on first use: the JVM's default TLS setup is fixed then, after a launcher has set its trust store. */
    private static final class Forward {
        static final HttpClient CLIENT = HttpClient.newHttpClient();
    }

    /** /api/abc belongs to the price server; passed on as it is. */
    private void forward(HttpExchange ex, URI uri) throws IOException {
        String base = text(settings().get("abc"));
        if (base.isEmpty()) {
            reply(ex, 404, "{\"error\":\"abc\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            HttpResponse<byte[]> r = Forward.CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/api/abc"
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()))).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            reply(ex, r.statusCode(), r.body());
        } catch (IOException | InterruptedException e) {
            reply(ex, 502, new byte[0]);
        }
    }

    private JsonObject settings() {
        try {
            if (data != null && Files.isRegularFile(data))
                return JsonParser.parseString(Files.readString(data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException ignored) {
            // an unreadable file counts as no settings
        }
        return new JsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSON object from key/value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static String text(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static long number(JsonElement e, long fallback) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : fallback;
    }

    private static boolean flag(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static String hex(String id) {
        return id.replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static String fresh(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }

    // ---------------------------------------------------------------- players, bans, tokens

    private record Player(String id, String name, long until) {
    }

    /** The uuid a name stands for: the data file's "players", else the offline uuid. */
    private String idOf(String name) {
        JsonElement players = settings().get("players");
        if (players != null && players.isJsonObject()) for (var p : players.getAsJsonObject().entrySet())
            if (p.getKey().equalsIgnoreCase(name)) return hex(text(p.getValue()));
        return hex(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
    }

    private boolean banned(String id) {
        JsonElement list = settings().get("banned");
        if (list == null || !list.isJsonArray()) return false;
        for (JsonElement e : list.getAsJsonArray()) {
            String entry = text(e).trim();
            if (entry.isEmpty()) continue;
            if (hex(entry).matches("[0-9a-f]{32}") ? hex(entry).equals(id)
                    : entry.equalsIgnoreCase(names.get(id)) || idOf(entry).equals(id)) return true;
        }
        return false;
    }

    /** Who sends a proof (name and nonce; name and dev uuid in development). Mojang can't be asked here. */
    private Player prove(JsonObject in) {
        String name = text(in.get("name"));
        if (name.isEmpty() || (!in.has("nonce") && !in.has("dev"))) throw new Refuse(401, "login");
        String id = in.has("dev") ? hex(text(in.get("dev"))) : idOf(name);
        names.put(id, name);
        if (banned(id)) throw new Refuse(403, "banned");
        return new Player(id, name, 0);
    }

    private Player caller(String token) {
        Player p = token == null ? null : tokens.get(token);
        if (p == null || System.currentTimeMillis() >= p.until()) throw new Refuse(401, "login");
        if (banned(p.id())) throw new Refuse(403, "banned");
        return p;
    }

    // ---------------------------------------------------------------- shared mimis and outfits

    private JsonObject share(String kind, String method, Map<String, String> q, JsonObject in) {
        Map<String, JsonElement> store = shared.computeIfAbsent(kind, k -> new HashMap<>());
        if (method.equals("GET")) {
            JsonObject out = new JsonObject();
            for (String id : q.getOrDefault("ids", "").split(","))
                if (store.containsKey(hex(id))) out.add(hex(id), store.get(hex(id)));
            return out;
        }
        Player p = in.has("token") ? caller(text(in.get("token"))) : prove(in);
        if (method.equals("DELETE")) store.remove(p.id());
        else if (method.equals("POST") && in.has("data") && in.get("data").isJsonObject()) store.put(p.id(), in.get("data"));
        else throw new Refuse(400, "data");
        return obj("ok", true);
    }

    // ---------------------------------------------------------------- reads

    private JsonObject get(Map<String, String> q, String bearer) {
        if (q.containsKey("banned")) return obj("banned", banned(hex(q.get("banned"))));
        if (q.containsKey("boards")) return boards(hex(q.getOrDefault("me", "")));
        if (q.containsKey("board")) return board(q.get("board").toUpperCase(Locale.ROOT));
        if (q.containsKey("inbox")) {
            // Read with or without a token; a token must be the inbox owner's.
            String me = hex(q.get("inbox"));
            if (bearer != null && !caller(bearer).id().equals(me)) throw new Refuse(403, "forbidden");
            if (banned(me)) throw new Refuse(403, "banned");
            return inbox(me);
        }
        Player p = caller(bearer);
        if (q.containsKey("match")) {
            Match m = match(q.get("match"), p);
            return obj("match", m.json(), "a", m.sideA, "b", m.sideB);
        }
        if (q.containsKey("track")) {
            Match m = match(q.get("track"), p);
            if (m.track == null) throw new Refuse(404, "track");
            return obj("track", m.track);
        }
        if (q.containsKey("race")) {
            Race r = race(q.get("race"));
            if (!r.drivers.containsKey(p.id())) throw new Refuse(403, "kicked");
            return obj("lobby", r.json());
        }
        if (q.containsKey("races")) {
            Set<String> ids = new HashSet<>();
            for (String id : q.get("races").split(",")) ids.add(hex(id));
            boolean running = "1".equals(q.get("running"));
            JsonArray list = new JsonArray();
            for (Race r : races.values())
                if (r.near && (r.state.equals("open") || running && r.state.equals("running"))
                        && r.drivers.keySet().stream().anyMatch(ids::contains))
                    list.add(obj("race", r.id, "hostName", r.hostName, "trackName", r.trackName, "laps", r.laps,
                            "players", r.drivers.size(), "seats", r.seats, "state", r.state));
            return obj("races", list);
        }
        if (q.containsKey("racetrack")) return obj("track", race(q.get("racetrack")).track);
        if (q.containsKey("kartrecord")) {
            JsonObject rec = records.get(q.get("kartrecord"));
            if (rec == null) throw new Refuse(404, "record");
            return obj("record", rec.deepCopy());
        }
        throw new Refuse(400, "ask");
    }

    // ---------------------------------------------------------------- mini games

    private static final class Match {
        final String id = fresh(8), game;
        final long seed = RANDOM.nextLong(), at = System.currentTimeMillis();
        final String aId, aName, bId;
        String bName, state = "invited", winner, left, opt, track;
        long start;
        JsonObject sideA = new JsonObject(), sideB = new JsonObject();

        Match(String game, Player a, String bId, String bName) {
            this.game = game;
            this.aId = a.id();
            this.aName = a.name();
            this.bId = bId;
            this.bName = bName;
        }

        JsonObject json() {
            return obj("id", id, "game", game, "seed", seed, "state", state, "start", start,
                    "a", obj("id", aId, "name", aName), "b", obj("id", bId, "name", bName),
                    "winner", winner, "left", left, "opt", opt);
        }
    }

    private Match match(String id, Player p) {
        Match m = matches.get(id);
        if (m == null) throw new Refuse(404, "gone");
        if (!m.aId.equals(p.id()) && !m.bId.equals(p.id())) throw new Refuse(403, "forbidden");
        return m;
    }

    private JsonObject inbox(String me) {
        long now = System.currentTimeMillis();
        JsonArray invites = new JsonArray();
        String running = null;
        for (Match m : matches.values()) {
            if (m.bId.equals(me) && m.state.equals("invited") && now - m.at < INVITE_MS)
                invites.add(obj("match", m.id, "game", m.game, "from", m.aId, "fromName", m.aName, "at", m.at, "opt", m.opt));
            if (m.state.equals("playing") && (m.aId.equals(me) || m.bId.equals(me))) running = m.id;
        }
        return obj("invites", invites, "match", running);
    }

    private JsonObject post(JsonObject in) {
        String op = text(in.get("op"));
        if (op.equals("login")) {
            Player p = prove(in);
            String token = fresh(24);
            tokens.put(token, new Player(p.id(), p.name(), System.currentTimeMillis() + KEEP_S * 1000));
            return obj("token", token, "keep", KEEP_S, "id", p.id(), "name", p.name());
        }
        Player p = caller(text(in.get("token")));
        if (op.startsWith("race-") && !op.equals("race-relay") && !op.equals("race-watch")) return race(op, p, in);
        switch (op) {
            case "invite" -> {
                String to = hex(text(in.get("to"))), game = text(in.get("game"));
                if (!to.matches("[0-9a-f]{32}") || to.equals(p.id())) throw new Refuse(400, "to");
                if (!GAMES.contains(game)) throw new Refuse(400, "game");
                if (game.equals("KART") && !in.has("track")) throw new Refuse(400, "track");
                Match m = new Match(game, p, to, text(in.get("toName")));
                m.opt = in.has("opt") ? text(in.get("opt")) : null;
                m.track = in.has("track") ? text(in.get("track")) : null;
                matches.put(m.id, m);
                return obj("match", m.id);
            }
            case "answer" -> {
                Match m = matches.get(text(in.get("match")));
                if (m == null || !m.bId.equals(p.id()) || !m.state.equals("invited")
                        || System.currentTimeMillis() - m.at >= INVITE_MS) throw new Refuse(404, "gone");
                boolean yes = flag(in.get("yes"));
                m.bName = p.name();
                m.state = yes ? "playing" : "declined";
                if (yes) m.start = System.currentTimeMillis() + LEAD_MS;
                return obj("match", m.json());
            }
            case "side" -> {
                Match m = match(text(in.get("match")), p);
                if (!m.state.equals("playing") && !m.state.equals("ended")) throw new Refuse(409, "state");
                JsonObject side = in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject();
                if (m.aId.equals(p.id())) m.sideA = side;
                else m.sideB = side;
                return obj("ok", true);
            }
            case "end", "leave" -> {
                Match m = match(text(in.get("match")), p);
                if (m.state.equals("ended")) return obj("ok", true); // the first report counts
                if (!m.state.equals("playing")) throw new Refuse(409, "state");
                boolean mineA = m.aId.equals(p.id());
                String winner = op.equals("leave") ? (mineA ? m.bId : m.aId) : text(in.get("winner"));
                if (!winner.equals(m.aId) && !winner.equals(m.bId) && !winner.equals("draw")) throw new Refuse(400, "winner");
                if (op.equals("leave")) m.left = mineA ? "a" : "b";
                m.state = "ended";
                m.winner = winner;
                record(m);
                return obj("ok", true);
            }
            case "kart-record" -> {
                String key = text(in.get("key")), ghost = text(in.get("ghost"));
                long time = number(in.get("time"), -1);
                if (key.isEmpty() || ghost.isEmpty() || time <= 0) throw new Refuse(400, "record");
                JsonObject now = records.get(key);
                boolean kept = now == null || time < number(now.get("time"), Long.MAX_VALUE);
                if (kept) records.put(key, now = obj("id", p.id(), "name", p.name(), "time", time,
                        "trackName", text(in.get("trackName")), "ghost", ghost));
                JsonObject shown = now.deepCopy();
                shown.remove("ghost");
                return obj("record", shown, "kept", kept);
            }
            case "emote-relay" -> {
                return live.pass("emote", p.id(), null, -1);
            }
            case "relay" -> {
                Match m = match(text(in.get("match")), p);
                if (!m.state.equals("playing")) throw new Refuse(409, "state");
                return live.pass("match", p.id(), "match:" + m.id, -1);
            }
            case "race-relay" -> {
                Race r = race(text(in.get("race")));
                Driver me = r.drivers.get(p.id());
                if (me == null) throw new Refuse(403, "kicked");
                return live.pass("race", p.id(), "race:" + r.id, me.slot);
            }
            case "race-watch" -> {
                Race r = in.has("line") ? races.values().stream().filter(x -> x.state.equals("running")
                        && line(x).equals(text(in.get("line")))).findFirst().orElse(null) : race(text(in.get("race")));
                if (r == null) throw new Refuse(404, "gone");
                if (!r.state.equals("running")) throw new Refuse(409, "state");
                JsonArray players = new JsonArray();
                for (Driver d : r.drivers.values())
                    players.add(obj("slot", d.slot, "name", d.name, "time", d.time >= 0 ? d.time : null));
                JsonObject out = live.pass("watch", p.id(), "race:" + r.id, -1);
                out.add("watch", obj("trackName", r.trackName, "laps", r.laps, "start", r.start,
                        "players", players, "now", System.currentTimeMillis()));
                return out;
            }
            default -> throw new Refuse(404, "relay");
        }
    }

    // ---------------------------------------------------------------- boards

    private static final class Stat {
        String name;
        int played, won, drawn, lost, streak, bestStreak, score;
        long best = -1, more = -1, since;
        final StringBuilder form = new StringBuilder();
        final List<long[]> points = new ArrayList<>();

        void add(char result, int gained) {
            long now = System.currentTimeMillis();
            if (since == 0) since = now;
            played++;
            won += result == 'W' ? 1 : 0;
            drawn += result == 'D' ? 1 : 0;
            lost += result == 'L' ? 1 : 0;
            streak = result == 'W' ? streak + 1 : 0;
            bestStreak = Math.max(bestStreak, streak);
            form.append(result);
            score += gained;
            points.add(new long[]{now, gained});
        }

        int week() {
            long from = System.currentTimeMillis() - WEEK_MS;
            return (int) points.stream().filter(p -> p[0] >= from).mapToLong(p -> p[1]).sum();
        }
    }

    private Stat stat(String kind, String id, String name) {
        Stat s = boards.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(id, k -> new Stat());
        s.name = name;
        return s;
    }

    /** Adds an ended match as the clients reported it; best and more from what the sides sent. */
    private void record(Match m) {
        for (boolean a : new boolean[]{true, false}) {
            String id = a ? m.aId : m.bId;
            JsonObject side = a ? m.sideA : m.sideB;
            char result = m.winner.equals("draw") ? 'D' : m.winner.equals(id) ? 'W' : 'L';
            Stat s = stat(m.game, id, a ? m.aName : m.bName);
            s.add(result, result == 'W' ? 1 : 0);
            if (m.game.equals("FOUR") && result == 'W' && side.has("m") && side.get("m").isJsonArray()) {
                int stones = side.getAsJsonArray("m").size(); // Bester Sieg: the fewest own stones
                s.best = s.best < 0 ? stones : Math.min(s.best, stones);
            }
            if (m.game.equals("DANCE")) {
                s.best = Math.max(s.best, number(side.get("s"), -1));
                s.more = Math.max(s.more, number(side.get("cb"), -1));
            }
        }
    }

    private List<Map.Entry<String, Stat>> ranked(String kind, boolean week) {
        List<Map.Entry<String, Stat>> list = new ArrayList<>(boards.getOrDefault(kind, Map.of()).entrySet());
        if (week) list.removeIf(e -> e.getValue().week() <= 0);
        list.sort(Comparator.comparingInt((Map.Entry<String, Stat> e) -> week ? e.getValue().week() : e.getValue().score)
                .reversed().thenComparing(e -> -e.getValue().won).thenComparing(e -> e.getValue().name));
        return list;
    }

    private static JsonArray rows(List<Map.Entry<String, Stat>> list, boolean week) {
        JsonArray rows = new JsonArray();
        for (var e : list.subList(0, Math.min(10, list.size()))) {
            Stat s = e.getValue();
            rows.add(obj("id", e.getKey(), "name", s.name, "score", week ? s.week() : s.score, "played", s.played, "won", s.won));
        }
        return rows;
    }

    private JsonObject boards(String me) {
        JsonObject all = new JsonObject();
        for (String kind : KINDS) {
            var top = ranked(kind, false);
            var week = ranked(kind, true);
            Stat s = boards.getOrDefault(kind, Map.of()).get(me);
            JsonObject mine = s == null ? new JsonObject() : obj("place", top.indexOf(Map.entry(me, s)) + 1,
                    "score", s.score, "weekPlace", week.indexOf(Map.entry(me, s)) + 1, "weekScore", s.week(),
                    "played", s.played, "won", s.won, "drawn", s.drawn, "lost", s.lost, "streak", s.streak,
                    "bestStreak", s.bestStreak, "form", s.form.toString(), "best", s.best >= 0 ? s.best : null,
                    "more", s.more >= 0 ? s.more : null, "since", s.since);
            all.add(kind, obj("top", rows(top, false), "week", rows(week, true), "players", top.size(), "me", mine));
        }
        return obj("boards", all);
    }

    /** The older one-game read: names and wins. */
    private JsonObject board(String kind) {
        if (!KINDS.contains(kind)) throw new Refuse(404, "board");
        JsonArray top = new JsonArray();
        var ranked = ranked(kind, false);
        for (var e : ranked.subList(0, Math.min(10, ranked.size())))
            top.add(obj("name", e.getValue().name, "wins", e.getValue().score));
        return obj("top", top);
    }

    // ---------------------------------------------------------------- kart races

    private static final class Driver {
        final String id, name;
        final int slot;
        boolean ready;
        long time = -1, best = -1;
        int place;

        Driver(String id, String name, int slot) {
            this.id = id;
            this.name = name;
            this.slot = slot;
        }
    }

    private static final class Race {
        final String id = fresh(8), code, host, hostName, track, trackName, weather;
        final int laps, seats;
        final boolean near, items;
        boolean rain;
        String state = "open";
        long start, seed = RANDOM.nextLong();
        int round;
        final Map<String, Driver> drivers = new LinkedHashMap<>();
        final Set<String> kicked = new HashSet<>();

        Race(Player host, String code, JsonObject in) {
            this.host = host.id();
            this.hostName = host.name();
            this.code = code;
            this.track = text(in.get("track"));
            this.trackName = text(in.get("trackName"));
            this.weather = in.has("weather") ? text(in.get("weather")) : "clear";
            this.laps = (int) Math.max(1, number(in.get("laps"), 3));
            this.seats = (int) Math.max(2, Math.min(16, number(in.get("seats"), 8)));
            this.near = "near".equals(text(in.get("open")));
            this.items = flag(in.get("items"));
        }

        void join(Player p) {
            int slot = 0;
            for (boolean taken = true; taken; ) {
                int s = slot;
                taken = drivers.values().stream().anyMatch(d -> d.slot == s);
                if (taken) slot++;
            }
            drivers.put(p.id(), new Driver(p.id(), p.name(), slot));
        }

        JsonObject json() {
            JsonArray players = new JsonArray();
            for (Driver d : drivers.values())
                players.add(obj("id", d.id, "name", d.name, "slot", d.slot, "ready", d.ready, "time", d.time,
                        "best", d.best, "place", d.place));
            return obj("race", id, "code", code, "host", host, "hostName", hostName, "trackName", trackName,
                    "laps", laps, "seats", seats, "open", near ? "near" : "code", "weather", weather, "items", items,
                    "rain", rain, "state", state, "start", start, "seed", seed, "round", round, "players", players,
                    "now", System.currentTimeMillis());
        }
    }

    /** A race by its id or by the code its lobby shows (one watches by it: /gokart zuschauen CODE). */
    private Race race(String id) {
        Race r = races.get(hex(id));
        if (r == null) r = races.values().stream().filter(x -> x.code.equalsIgnoreCase(id)).findFirst().orElse(null);
        if (r == null) throw new Refuse(404, "gone");
        return r;
    }

    /** The line a driver announces for a running race to those nearby: sha256(race:round), 16 hex digits. */
    private static String line(Race r) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((r.id + ":" + r.round).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject race(String op, Player p, JsonObject in) {
        if (op.equals("race-create")) {
            if (text(in.get("track")).isEmpty()) throw new Refuse(400, "track");
            for (Race old : List.copyOf(races.values())) if (old.drivers.containsKey(p.id())) leave(old, p);
            Set<String> codes = new HashSet<>();
            for (Race old : races.values()) codes.add(old.code);
            String code = fresh(3).toUpperCase(Locale.ROOT).substring(0, 5);
            while (codes.contains(code)) code = fresh(3).toUpperCase(Locale.ROOT).substring(0, 5);
            Race r = new Race(p, code, in);
            r.join(p);
            races.put(r.id, r);
            return obj("lobby", r.json());
        }
        if (op.equals("race-join")) {
            Race r = in.has("race") ? races.get(hex(text(in.get("race"))))
                    : races.values().stream().filter(x -> x.code.equalsIgnoreCase(text(in.get("code")))).findFirst().orElse(null);
            if (r == null) throw new Refuse(404, "code");
            if (r.kicked.contains(p.id())) throw new Refuse(403, "kicked");
            if (!r.drivers.containsKey(p.id())) {
                if (!r.state.equals("open")) throw new Refuse(409, "started");
                if (r.drivers.size() >= r.seats) throw new Refuse(409, "full");
                r.join(p);
            }
            return obj("lobby", r.json());
        }
        Race r = race(text(in.get("race")));
        Driver me = r.drivers.get(p.id());
        if (me == null) throw new Refuse(403, "kicked");
        boolean host = r.host.equals(p.id());
        if (!host && (op.equals("race-kick") || op.equals("race-start") || op.equals("race-again"))) throw new Refuse(403, "host");
        switch (op) {
            case "race-leave" -> {
                leave(r, p);
                return obj("ok", true);
            }
            case "race-ready" -> me.ready = flag(in.get("ready"));
            case "race-kick" -> {
                String who = hex(text(in.get("player")));
                if (!who.equals(p.id()) && r.drivers.remove(who) != null) r.kicked.add(who);
            }
            case "race-start" -> {
                if (!r.state.equals("open")) throw new Refuse(409, "state");
                if (r.drivers.size() < 2) throw new Refuse(409, "players");
                r.state = "running";
                r.round++;
                r.start = System.currentTimeMillis() + LEAD_MS;
                r.seed = RANDOM.nextLong();
                r.rain = r.weather.equals("rain") || r.weather.equals("random") && RANDOM.nextBoolean();
                for (Driver d : r.drivers.values()) { d.time = -1; d.best = -1; d.place = 0; }
            }
            case "race-again" -> {
                if (!r.state.equals("done")) throw new Refuse(409, "state");
                r.state = "open";
                for (Driver d : r.drivers.values()) { d.ready = false; d.time = -1; d.best = -1; d.place = 0; }
            }
            case "race-finish" -> {
                if (!r.state.equals("running")) throw new Refuse(409, "state");
                long time = number(in.get("time"), -1);
                if (time < 0) throw new Refuse(400, "time");
                me.time = time;
                me.best = number(in.get("best"), -1);
                finish(r);
            }
            default -> throw new Refuse(404, "relay");
        }
        return obj("lobby", r.json());
    }

    private void leave(Race r, Player p) {
        r.drivers.remove(p.id());
        // The host leaving closes the lobby; a running race whose last driver still out leaves ends.
        if (r.host.equals(p.id()) || r.drivers.isEmpty()) races.remove(r.id);
        else if (r.state.equals("running")) finish(r);
    }

    /** Places by finish time; with every driver in, the race is done and goes on the board. */
    private void finish(Race r) {
        List<Driver> in = new ArrayList<>(r.drivers.values().stream().filter(d -> d.time >= 0).toList());
        in.sort(Comparator.comparingLong(d -> d.time));
        for (int i = 0; i < in.size(); i++) in.get(i).place = i + 1;
        if (in.size() < r.drivers.size()) return;
        r.state = "done";
        for (Driver d : in) {
            Stat s = stat("RACE", d.id, d.name);
            s.add(d.place == 1 ? 'W' : 'L', in.size() - d.place + 1); // Punkte: one per driver beaten, plus one
            s.best = Math.max(0, s.best) + (d.place <= 3 ? 1 : 0); // Podestplätze
            s.more = s.more < 0 ? d.place : Math.min(s.more, d.place); // Bester Platz
        }
    }

    // ---------------------------------------------------------------- live links (wss)

    /** What a ticket lets in: its kind (emote, match, race, watch), whose it is, its room (none: the emote link names
     * its own), the driver's slot, and its end. */
    private record Ticket(String kind, String id, String room, int slot, long until) {
    }

    /** A link as it joined: its ticket and room. */
    private record Link(Ticket ticket, String room) {
    }

    /** A message kept for who joins the room later, with the time it came. */
    private record Kept(JsonObject message, long at) {
    }

    /**
     * The WebSocket links, on their own port with TLS, guarded by the relay's lock. A link comes with
     * {@code ?ticket=} (an emote link also with {@code &room=}, 16 hex digits); a ticket the relay did not hand out,
     * or one past its end, is refused at the handshake. What a link sends goes to the others in its room: in an emote
     * room with the sender's uuid "u" (each one's last emote and announcement kept for later joiners, with their age
     * "a"); in a match as it is; in a race with the sender's slot "s", and the positions (no events "e") to the
     * watchers as {@code {"w": [..]}}. {@code {"ping": t}} is answered {@code {"pong": t, "now": ..}} and kart and
     * watch links are greeted with {@code {"hello": 1, "now": ..}}.
     */
    private final class Live extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        private final Map<String, Ticket> tickets = new HashMap<>();
        private final Map<String, Set<WebSocket>> rooms = new HashMap<>();
        private final Map<String, Map<String, Kept>> kept = new HashMap<>();

        Live(SSLContext tls) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
            setDaemon(true);
        }

        JsonObject pass(String kind, String id, String room, int slot) {
            String ticket = fresh(16);
            long now = System.currentTimeMillis();
            tickets.values().removeIf(t -> t.until() <= now);
            tickets.put(ticket, new Ticket(kind, id, room, slot, now + TICKET_MS));
            return obj("url", "wss://127.0.0.1:" + getPort() + "/live", "ticket", ticket, "until", now + TICKET_MS);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
                throws InvalidDataException {
            Map<String, String> q = query(URI.create(request.getResourceDescriptor()).getRawQuery());
            synchronized (RelayServer.this) {
                Ticket t = tickets.get(q.getOrDefault("ticket", ""));
                String room = t == null ? null : t.room() != null ? t.room()
                        : q.getOrDefault("room", "").matches("[0-9a-f]{16}") ? "emote:" + q.get("room") : null;
                if (t == null || room == null || System.currentTimeMillis() >= t.until())
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "ticket");
                conn.setAttachment(new Link(t, room));
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Link link = conn.getAttachment();
            long now = System.currentTimeMillis();
            synchronized (RelayServer.this) {
                rooms.computeIfAbsent(link.room(), k -> new LinkedHashSet<>()).add(conn);
                if (!link.ticket().kind().equals("emote")) conn.send(obj("hello", 1, "now", now).toString());
                else for (Kept k : kept.getOrDefault(link.room(), Map.of()).values()) {
                    JsonObject late = k.message().deepCopy();
                    late.addProperty("a", now - k.at());
                    conn.send(late.toString());
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            Link link = conn.getAttachment();
            Ticket t = link.ticket();
            JsonObject in;
            try {
                JsonElement parsed = JsonParser.parseString(text);
                if (!parsed.isJsonObject()) return;
                in = parsed.getAsJsonObject();
            } catch (RuntimeException notJson) {
                return; // the emote link's keep-alive "ping"
            }
            long now = System.currentTimeMillis();
            if (in.has("ping") && !t.kind().equals("emote")) {
                conn.send(obj("pong", in.get("ping"), "now", now).toString());
                return;
            }
            synchronized (RelayServer.this) {
                switch (t.kind()) {
                    case "emote" -> {
                        in.addProperty("u", t.id());
                        Map<String, Kept> room = kept.computeIfAbsent(link.room(), k -> new HashMap<>());
                        String key = t.id() + (in.has("k") ? "k" : "e");
                        if (in.has("x") || in.has("k") && text(in.get("k")).isEmpty()) room.remove(key);
                        else room.put(key, new Kept(in, now));
                        others(conn, link.room(), "emote", in.toString());
                    }
                    case "match" -> others(conn, link.room(), "match", text);
                    case "race" -> {
                        in.addProperty("s", t.slot());
                        others(conn, link.room(), "race", in.toString());
                        if (!in.has("e")) {
                            JsonArray w = new JsonArray();
                            w.add(in);
                            others(conn, link.room(), "watch", obj("w", w).toString());
                        }
                    }
                    default -> { } // a watcher only listens
                }
            }
        }

        /** To every other link of the room that came with a ticket of this kind. */
        private void others(WebSocket from, String room, String kind, String text) {
            for (WebSocket to : rooms.getOrDefault(room, Set.of()))
                if (to != from && to.isOpen() && to.<Link>getAttachment().ticket().kind().equals(kind)) to.send(text);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Link link = conn.getAttachment();
            if (link == null) return;
            synchronized (RelayServer.this) {
                Set<WebSocket> room = rooms.get(link.room());
                if (room != null && room.remove(conn) && room.isEmpty()) rooms.remove(link.room());
                Map<String, Kept> left = kept.get(link.room());
                if (left != null) left.keySet().removeIf(key -> key.startsWith(link.ticket().id()));
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // a broken link ends with onClose
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
