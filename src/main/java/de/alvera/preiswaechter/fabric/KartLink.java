package de.alvera.preiswaechter.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.minecraft.class_310;

/**
 * Live WebSocket line to a match or race of the game relay.
 *
 * The URL and a ticket are fetched through the game relay first, then the
 * line carries beats, events and pings. Pongs keep the line alive and feed
 * the clock offset; every other frame goes to the listener on the client
 * thread.
 */
public final class KartLink implements WebSocket.Listener {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5)).build();
    /** Keep alive and clock check, once a second. Healthy means a frame has come within 2.5s. */
    private static final long PING_EVERY = 1_000L, QUIET = 2_500L;
    /** Connection failed: try again, a few more times. */
    private static final int RETRIES = 3;
    /**
     * Silent this long means dead: the socket is aborted and redialled.
     */
    private static final long DEAD = 6_000L;

    private static volatile KartLink current;

    /** One open line for exactly this match. */
    public static void open(String match, Consumer<JsonObject> heard, LongConsumer clock) {
        open(match, false, heard, clock);
    }

    /** The race channel. */
    public static void openRace(String race, Consumer<JsonObject> heard, LongConsumer clock) {
        open(race, true, heard, clock);
    }

    private static void open(String target, boolean race, Consumer<JsonObject> heard, LongConsumer clock) {
        // Closing first means at most one link ever holds current; the old one is marked shut so
        // its late callbacks stop.
        close();
        KartLink link = new KartLink(target, race, heard, clock);
        // Set before connect, so again() and connect() see this link as current and do not give up
        // at once.
        current = link;
        link.connect();
    }

    /** Drop the line now. */
    public static void close() {
        KartLink link = current;
        current = null;
        if (link != null) {
            link.shut = true;
            WebSocket ws = link.socket;
            link.socket = null;
            if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
        }
    }

    /** Someone else on the line right now: a non-pong frame within QUIET. */
    public static boolean peerLive() {
        KartLink link = current;
        return link != null && link.socket != null
            && System.currentTimeMillis() - link.peerAt < QUIET;
    }

    /** Line up: a pong or hello within QUIET. */
    public static boolean up() {
        KartLink link = current;
        return link != null && link.socket != null
            && System.currentTimeMillis() - link.upAt < QUIET;
    }

    /**
     * Fire an event on the channel, dropped when there is no line. Never
     * counts as a beat, so it is never skipped for a waiting one.
     */
    public static void sendEvent(JsonObject json) {
        KartLink link = current;
        if (link == null || link.socket == null) return;
        link.enqueue(json.toString(), false);
    }

    /**
     * Write the beat, and keep the line alive while at it: a ping rides
     * behind it in the same order of writes, at most once per PING_EVERY.
     */
    public static void send(JsonObject json) {
        KartLink link = current;
        if (link == null || link.socket == null) return;
        long now = System.currentTimeMillis();
        // Silence is counted from the later of the last pong and the socket opening, so a fresh
        // socket gets the full DEAD of 6000 ms before any pong is due.
        if (now - Math.max(link.upAt, link.openedAt) > DEAD) {
            link.dead(); // silent too long
            return;
        }
        link.enqueue(json.toString(), true);
        // pingAt is reset to 0 on each new socket, so the first beat after a connect always brings
        // a ping.
        if (now - link.pingAt >= PING_EVERY) {
            link.pingAt = now;
            link.enqueue("{\"ping\":" + now + "}", false);
        }
    }

    // At most one beat waits in the queue at a time; a beat arriving while
    // one is waiting is dropped, the next one carries a newer position.
    // Pings and events always go.

    private final String match;
    private final boolean race;
    private final Consumer<JsonObject> heard;
    private final LongConsumer clock;
    private final StringBuilder partial = new StringBuilder();

    private volatile WebSocket socket;
    private volatile boolean shut;
    /** A pong or hello arrived: the line lives. */
    private volatile long upAt;
    /** Any other frame from the peer: a friend on the line. */
    private volatile long peerAt;
    private volatile long pingAt;
    /** When the socket came up. */
    private volatile long openedAt;
    private int retries;
    /** Recent pongs as round trip and clock offset. */
    private final ArrayDeque<long[]> pongs = new ArrayDeque<>();
    /** All sends in order, a ping right behind its beat. */
    private CompletableFuture<?> tail = CompletableFuture.completedFuture(null);
    /** Beats waiting in the queue. A beat only joins while none is waiting. */
    private int placesWaiting;

    private KartLink(String match, boolean race, Consumer<JsonObject> heard, LongConsumer clock) {
        this.match = match;
        this.race = race;
        this.heard = heard;
        this.clock = clock;
    }

    private void enqueue(String text, boolean beat) {
        synchronized (this) {
            // Checked and counted under the lock, so two beats racing here cannot both join.
            if (beat && placesWaiting > 0) return; // yield to the one in the queue, it goes out first
            if (beat) placesWaiting++;
            // Each write starts only after the previous one settles, which keeps the order of
            // sends; WebSocket allows one outstanding sendText at a time.
            tail = tail.thenCompose(ignored -> {
                WebSocket ws = socket;
                // Reads socket at send time, so writes queued before a drop or close are skipped,
                // not sent to a new socket.
                if (ws == null) return CompletableFuture.completedFuture(null);
                // A ping stamps the moment it actually departs, not the moment it queued, so queue delay stays out of the round trip.
                String out = text.startsWith("{\"ping\":")
                    ? "{\"ping\":" + System.currentTimeMillis() + "}" : text;
                return ws.sendText(out, true)
                    // without a timeout one stuck write would hold up the whole chain
                    .orTimeout(3, TimeUnit.SECONDS).handle((r, e) -> null);
            }).whenComplete((r, e) -> {
                // Runs once the write is done or skipped, freeing the place for the next beat.
                if (beat) synchronized (this) { placesWaiting--; }
            });
        }
    }

    private void connect() {
        JsonObject req = new JsonObject();
        req.addProperty("op", race ? "race-relay" : "relay");
        req.addProperty(race ? "race" : "match", match);
        GameRelay.post(req).thenAccept(r -> {
            if (shut) return;
            if (!r.has("_status") || r.get("_status").getAsInt() != 200
                || !r.has("url") || !r.has("ticket")) return; // no line granted
            String url = r.get("url").getAsString();
            // Only wss URLs are dialled; plain ws only when GameRelay.DEV is set. Any other URL
            // leaves the line down with no retry.
            if (!url.startsWith("wss://") && !(GameRelay.DEV && url.startsWith("ws://"))) return;
            URI uri = URI.create(url + "?ticket="
                + URLEncoder.encode(r.get("ticket").getAsString(), StandardCharsets.UTF_8));
            CLIENT.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(5))
                .buildAsync(uri, this)
                .thenAccept(ws -> {
                    // close() may have run during the handshake; the fresh socket is then closed
                    // instead of kept.
                    if (shut) ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
                    else { socket = ws; pingAt = 0; openedAt = System.currentTimeMillis(); retries = 0; }
                })
                .exceptionally(e -> { again(); return null; });
        });
    }

    /** The line went silent too long: abort it and redial. */
    private void dead() {
        WebSocket ws = socket;
        if (ws == null) return;
        socket = null;
        // Socket is cleared before abort so senders stop at once and the onClose/onError that
        // follow see no socket.
        ws.abort();
        again();
    }

    private void again() {
        socket = null;
        // retries counts up and is reset when a socket comes up, so a link redials at most RETRIES (3)
        // times in a row.
        if (shut || current != this || retries++ >= RETRIES) return;
        // redial after a short pause
        CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS).execute(() -> {
            if (!shut && current == this) connect();
        });
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence part, boolean last) {
        // Fragments are gathered until last; the listener gets one onText at a time, so partial
        // needs no lock.
        partial.append(part);
        if (last) {
            String whole = partial.toString();
            partial.setLength(0);
            take(whole);
        }
        // Without requesting the next message, the socket delivers nothing more.
        ws.request(1);
        return null;
    }

    private void take(String text) {
        JsonObject json;
        try {
            JsonElement el = JsonParser.parseString(text);
            if (!el.isJsonObject()) return;
            json = el.getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        long now = System.currentTimeMillis();
        if (json.has("pong") || json.has("hello")) {
            upAt = now;
            if (json.has("pong") && json.has("now")) {
                long sent = json.get("pong").getAsLong();
                // Pongs older than 1 s, or stamped in the future, are left out of the clock.
                if (sent <= now && now - sent < 1_000L) {
                    // The offset assumes the server stamped now halfway along; sent 1000, received
                    // 1040, server now 5020 gives rtt 40 and offset 5020 - 1020 = 4000.
                    long rtt = now - sent, offset = json.get("now").getAsLong() - (sent + now) / 2;
                    // The smallest round trip in recent history gives the cleanest offset.
                    long[] best;
                    synchronized (pongs) {
                        pongs.add(new long[]{rtt, offset});
                        while (pongs.size() > 8) pongs.pollFirst();
                        best = pongs.stream().min(Comparator.comparingLong(p -> p[0])).orElseThrow();
                    }
                    clock.accept(best[1]);
                }
            }
            return;
        }
        peerAt = now; // a friend is on the line
        // The listener runs on the client thread; shut is checked again there so nothing reaches
        // it after close().
        class_310.method_1551().execute(() -> { if (!shut) heard.accept(json); });
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        // Code 4000 ends the line with no redial; any other close counts as a failure and redials.
        if (code == 4000) socket = null; // closed on purpose, no redial
        else again();
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        again();
    }
}
