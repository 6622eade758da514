/*
 * Keeps at most one watch connection to the relay. open closes the current link, sends a
 * race-watch request through GameRelay.post and, on a 200 reply with url, ticket and watch, opens
 * a WebSocket with the ticket as query parameter. take parses each complete text message into
 * clock offsets from pong or hello replies and into heard calls for w arrays. Every listener call
 * goes through onGame, which drops it once the link is closed or replaced. Breaks lead to again,
 * which reconnects up to three times two seconds apart.
 */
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

/**
 * Live-Beobachtung über den Relay: holt per {@code race-watch} ein Ticket, verbindet
 * sich per WebSocket und reicht Nachrichten und den gemessenen Uhrversatz an den
 * Spiel-Thread weiter. Es gibt höchstens eine aktuelle Verbindung.
 */
public final class WatchLink implements WebSocket.Listener {

    /**
     * One shared client with a five-second connect timeout for all links.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5)).build();
    private static final long PING_EVERY = 1000;
    /** Wie oft nach einem Abbruch neu verbunden wird. */
    private static final int RETRIES = 3;

    /**
     * The only link whose callbacks still reach the listener; open and close swap it, and each
     * callback compares itself against it.
     */
    private static volatile WatchLink current;

    private final String key;
    private final String value;
    private final Listener listener;
    /**
     * Collects fragments of a text message until its last part arrives.
     */
    private final StringBuilder partial = new StringBuilder();
    private volatile WebSocket socket;
    /**
     * Set by close and by a 4001 close; once set, the link neither reconnects nor delivers.
     */
    private volatile boolean shut;
    /** Wann zuletzt Einträge eintrafen. */
    private volatile long heardAt;
    /** Bisherige Wiederverbindungsversuche. */
    private int retries;
    /** Die letzten Messungen als {Laufzeit, Uhrversatz}, höchstens acht. */
    private final ArrayDeque<long[]> pongs = new ArrayDeque<>();
    /**
     * Replaced on each successful connect; the old one is stopped by again or close.
     */
    private ScheduledPing pinger;

    public interface Listener {
        /** Die Beobachtung steht; erhält das {@code watch}-Objekt des Relays. */
        void opened(JsonObject band);
        void heard(JsonObject cursor);
        /** Versatz der Relay-Uhr gegenüber der eigenen Uhr, in Millisekunden. */
        void clock(long offset);
        /** Abgelehnt oder nicht erreichbar: Fehler des Relays, "offline", "relay" oder "full". */
        void refused(String why);
    }

    private WatchLink(final String key, final String value, final Listener listener) {
        this.key = key;
        this.value = value;
        this.listener = listener;
    }

    public static void byLine(final String line, final Listener listener) {
        open("line", line, listener);
    }

    public static void byRace(final String raceId, final Listener listener) {
        open("race", raceId, listener);
    }

    private static void open(final String key, final String value, final Listener listener) {
        // Closing first shuts the previous link before the new one becomes current.
        close();
        final WatchLink link = new WatchLink(key, value, listener);
        current = link;
        link.connect();
    }

    public static void close() {
        final WatchLink link = current;
        current = null;
        if (link == null) {
            return;
        }

        // shut is set before the socket is cleared, so pending callbacks of this link stop.
        link.shut = true;
        if (link.pinger != null) {
            link.pinger.stop = true;
        }
        final WebSocket socket = link.socket;
        link.socket = null;
        if (socket != null) {
            // Errors from sending the close frame are swallowed.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
        }
    }

    /** Zeitpunkt der letzten Einträge der aktuellen Verbindung, sonst 0. */
    public static long heardAt() {
        final WatchLink link = current;
        return link == null ? 0 : link.heardAt;
    }

    private void connect() {
        final JsonObject hello = new JsonObject();
        hello.addProperty("op", "race-watch");
        hello.addProperty(this.key, this.value);
        // shut is checked because close may have happened while the relay request was pending.
        GameRelay.post(hello).thenAccept(msg -> {
            if (this.shut) {
                return;
            }

            // A missing _status counts as 0, reported as offline unless the reply carries an error
            // text.
            final int status = msg.has("_status") ? msg.get("_status").getAsInt() : 0;
            if (status != 200 || !msg.has("url") || !msg.has("ticket")
                    || !msg.has("watch") || !msg.get("watch").isJsonObject()) {
                final String why = msg.has("error") ? msg.get("error").getAsString()
                    : status == 0 ? "offline" : "relay";
                onGame(() -> this.listener.refused(why));
                return;
            }
            final String endpoint = msg.get("url").getAsString();
            // Unverschlüsselt nur in der Entwicklerfassung.
            if (!endpoint.startsWith("wss://") && !(GameRelay.DEV && endpoint.startsWith("ws://"))) {
                onGame(() -> this.listener.refused("relay"));
                return;
            }
            // Nur beim ersten Verbinden melden, nicht bei jedem Wiederanknüpfen.
            final JsonObject band = msg.getAsJsonObject("watch");
            // retries is 0 on the first attempt and again after every successful connect.
            if (this.retries == 0) {
                onGame(() -> this.listener.opened(band));
            }

            // The ticket is URL-encoded into the query string.
            final URI uri = URI.create(endpoint + "?ticket="
                + URLEncoder.encode(msg.get("ticket").getAsString(), StandardCharsets.UTF_8));
            CLIENT.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(5))
                .buildAsync(uri, this).thenAccept(webSocket -> {
                    // Closed while connecting: the fresh socket is closed right away and not kept.
                    if (this.shut) {
                        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
                        return;
                    }

                    this.socket = webSocket;
                    // A successful connection resets the count, so three retries are available
                    // again after each later break.
                    this.retries = 0;
                    this.pinger = new ScheduledPing();
                    this.pinger.next();
                }).exceptionally(e -> {
                    again();
                    return null;
                });
        });
    }

    /** Schickt jede Sekunde einen Ping mit der eigenen Uhrzeit, solange die Verbindung steht. */
    private final class ScheduledPing {
        volatile boolean stop;

        /**
         * Each ping schedules the next only after its send completes, fails or times out, so pings
         * never overlap; the chain ends once stop, shut or a null socket is seen.
         */
        void next() {
            CompletableFuture.delayedExecutor(PING_EVERY, TimeUnit.MILLISECONDS)
                .execute(() -> {
                    final WebSocket socket = WatchLink.this.socket;
                    if (this.stop || WatchLink.this.shut || socket == null) {
                        return;
                    }

                    // The ping carries the sender's time, which the relay returns as pong.
                    socket.sendText("{\"ping\":" + System.currentTimeMillis() + "}", true)
                        .orTimeout(3, TimeUnit.SECONDS)
                        .handle((w, error) -> {
                            // auch nach Fehler oder Zeitüberschreitung weiter pingen
                            next();
                            return null;
                        });
                });
        }
    }

    /** Nach einem Abbruch höchstens {@link #RETRIES}-mal nach zwei Sekunden neu verbinden. */
    private void again() {
        this.socket = null;
        if (this.pinger != null) {
            this.pinger.stop = true;
        }
        // Post-increment: with RETRIES 3 the checks see 0, 1 and 2 and reconnect; the fourth sees
        // 3 and gives up.
        if (this.shut || current != this || this.retries++ >= RETRIES) {
            return;
        }

        // Connects again after two seconds unless the link was closed or replaced meanwhile.
        CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS)
            .execute(() -> {
                if (!this.shut && current == this) {
                    connect();
                }
            });
    }

    @Override
    public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean done) {
        this.partial.append(data);
        if (done) {
            final String message = this.partial.toString();
            this.partial.setLength(0);
            take(message);
        }

        // Asks for the next frame; without it the WebSocket delivers no further messages.
        webSocket.request(1);
        return null;
    }

    private void take(final String message) {
        final JsonObject msg;
        // Malformed JSON and non-object messages are dropped.
        try {
            final JsonElement element = JsonParser.parseString(message);
            if (!element.isJsonObject()) {
                return;
            }

            msg = element.getAsJsonObject();
        } catch (final RuntimeException e) {
            return;
        }

        final long arrived = System.currentTimeMillis();
        if (msg.has("pong") && msg.has("now")) {
            // Der Versatz der Messung mit der kürzesten Laufzeit gilt.
            final long sent = msg.get("pong").getAsLong();
            // Replies from the future or older than one second are discarded.
            if (sent > arrived || arrived - sent >= 1000) {
                return;
            }

            final long relayNow = msg.get("now").getAsLong();
            final long[] best;
            synchronized (this.pongs) {
                // Example: sent 1000, arrived 1040, relay now 5030 gives round trip 40 and offset
                // 5030 − 1020 = 4010.
                this.pongs.add(new long[]{arrived - sent, relayNow - (sent + arrived) / 2});
                while (this.pongs.size() > 8) {
                    this.pongs.pollFirst();
                }

                // Of the last eight measurements, the one with the shortest round trip gives the
                // offset.
                best = this.pongs.stream().min(Comparator.comparingLong(w -> w[0])).orElseThrow();
            }

            final long offset = best[1];
            onGame(() -> this.listener.clock(offset));
            return;
        }

        if (msg.has("hello") && msg.has("now")) {
            // Rough offset that ignores travel time; used only until the first pong arrives.
            final long offset = msg.get("now").getAsLong() - arrived;
            // Gibt es schon Ping-Messungen, ist dieser grobe Wert überholt.
            synchronized (this.pongs) {
                if (!this.pongs.isEmpty()) {
                    return;
                }
            }

            onGame(() -> this.listener.clock(offset));
            return;
        }

        if (msg.has("w") && msg.get("w").isJsonArray()) {
            // heardAt is updated even when the array holds no objects.
            this.heardAt = arrived;
            // Entries are collected here so the listener runs over a fixed list on the other
            // thread.
            final List<JsonObject> hold = new ArrayList<>();
            for (final JsonElement entry : msg.getAsJsonArray("w")) {
                if (entry.isJsonObject()) {
                    hold.add(entry.getAsJsonObject());
                }
            }

            onGame(() -> {
                for (final JsonObject cursor : hold) {
                    this.listener.heard(cursor);
                }
            });
        }
    }

    private void onGame(final Runnable action) {
        // Auf dem Spiel-Thread und nur für die noch aktuelle Verbindung ausführen.
        class_310.method_1551().execute(() -> {
            if (!this.shut && current == this) {
                action.run();
            }
        });
    }

    @Override
    public CompletionStage<?> onClose(final WebSocket webSocket, final int code, final String reason) {
        // Close code 4001 means the relay is full: report it and do not reconnect.
        if (code == 4001) {
            // Relay ist voll: melden und nicht neu verbinden.
            class_310.method_1551().execute(() -> {
                if (current == this) {
                    this.listener.refused("full");
                }
            });
            // Setting shut makes any later again call return without reconnecting.
            this.shut = true;
            return null;
        }
        again();
        return null;
    }

    @Override
    public void onError(final WebSocket webSocket, final Throwable error) {
        // Errors go through the same limited reconnect path as closes.
        again();
    }
}
