package de.alvera.preiswaechter.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * Haelt einen WebSocket zum Emote-Relay fuer einen Raum. Den Ausweis dafuer
 * holt es beim GameRelay; gesendete Nachrichten gehen der Reihe nach raus,
 * eingehende landen auf dem Clientthread.
 */
public final class EmoteLink implements WebSocket.Listener {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();
    // Abstand der Lebenszeichen und die wachsenden Wartezeiten nach
    // Fehlschlaegen.
    private static final long PING_EVERY = 30000;
    private static final long[] AGAIN = {5000, 15000, 60000, 300000};

    /**
     * At most one link exists at a time; keep, shutdown and failed swap it under the class lock.
     */
    private static volatile EmoteLink current;
    /** Ein Ausweis, der noch mindestens eine Minute gilt, wird wiederverwendet. */
    private static volatile String passUrl;
    private static volatile String passTicket;
    private static volatile long passUntil;
    /** Vor diesem Zeitpunkt wird nicht neu verbunden. */
    private static volatile long notBefore;
    /** Fehlschlaege in Folge; eine saubere Trennung setzt sie zurueck. */
    private static int failures;

    private final String room;
    private final Consumer<JsonObject> heard;
    /**
     * Collects the fragments of a text message until the frame marked last arrives.
     */
    private final StringBuilder partial = new StringBuilder();
    /**
     * Null until the handshake completes, and again after close or error; up() and the send queue
     * check this.
     */
    private volatile WebSocket socket;
    /**
     * Once set, this link never reconnects and never delivers; late sockets and messages are
     * dropped.
     */
    private volatile boolean shut;
    /** Zeitpunkt des letzten Lebenszeichens. */
    private volatile long pingAt;
    /** Haelt die gesendeten Nachrichten in ihrer Reihenfolge. */
    private CompletableFuture<?> tail = CompletableFuture.completedFuture(null);

    private EmoteLink(String room, Consumer<JsonObject> heard) {
        this.room = room;
        this.heard = heard;
    }

    /** Haelt den Anschluss zum angefragten Raum; ein anderer Raum ersetzt ihn,
     *  null beendet. */
    public static synchronized void keep(String room, Consumer<JsonObject> heard) {
        EmoteLink was = current;
        if (room == null) {
            if (was != null) { was.close(); current = null; }
            return;
        }
        // For the same room this call also works as the keep-alive clock; a ping goes out at most
        // once every PING_EVERY.
        if (was != null && was.room.equals(room)) {
            if (was.socket != null) was.ping();
            return;
        }
        if (was != null) { was.close(); current = null; }
        // Inside the back-off window no link exists at all, so the next keep call after notBefore
        // starts a fresh one.
        if (System.currentTimeMillis() < notBefore) return;
        EmoteLink link = new EmoteLink(room, heard);
        current = link;
        link.connect();
    }

    /** Beendet den Anschluss und wartet hoechstens millis, dass der Abschied
     *  noch rausgeht. */
    public static void shutdown(long millis) {
        EmoteLink was;
        // The current link is taken under the class lock, and the close then happens outside it so
        // a slow send does not block keep.
        synchronized (EmoteLink.class) { was = current; current = null; }
        if (was == null) return;
        WebSocket socket;
        synchronized (was) { was.shut = true; socket = was.socket; was.socket = null; }
        if (socket == null) return;
        // Blocks the calling thread for at most millis; a timeout or error is ignored.
        try { socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(millis, TimeUnit.MILLISECONDS); }
        catch (Exception ignored) { }
    }

    /** Sendet eine Nachricht; ohne Anschluss fällt sie leise weg. */
    public static void send(JsonObject message) {
        EmoteLink link = current;
        if (link != null) link.enqueue(message.toString());
    }

    /** Ob der Anschluss gerade hält. */
    public static boolean up() {
        EmoteLink link = current;
        return link != null && link.socket != null;
    }

    /** Raumkennung: die ersten 16 Hex-Zeichen des SHA-256 ueber beide Werte. */
    public static String room(String key, String world) {
        // The input is lowercased, so room("A","b") and room("a","B") give the same room.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key + "|" + world).toLowerCase(Locale.ROOT)
                            .getBytes(StandardCharsets.UTF_8));
            // 32 bytes become 64 hex characters, of which 16 are kept, i.e. 64 bits.
            return HexFormat.of().formatHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Verbindet mit dem gemerkten Ausweis oder holt vorher einen neuen. */
    private void connect() {
        // Reuses the ticket only if at least 60 s remain; with passUntil = now + 50 s a new one is
        // fetched.
        if (passTicket != null && System.currentTimeMillis() < passUntil - 60000) {
            open(passUrl, passTicket);
            return;
        }
        JsonObject nachfrage = new JsonObject();
        nachfrage.addProperty("op", "emote-relay");
        GameRelay.post(nachfrage).thenAccept(antwort -> {
            if (shut) return;
            int code = antwort.has("_status") ? antwort.get("_status").getAsInt() : 0;
            if (code == 200 && antwort.has("url") && antwort.has("ticket")) {
                String url = antwort.get("url").getAsString();
                // Nur verschluesselte Ziele; ws:// nur in der Entwicklung.
                if (!url.startsWith("wss://") && (!GameRelay.DEV || !url.startsWith("ws://"))) {
                    failed(600000);
                    return;
                }
                passUrl = url;
                passTicket = antwort.get("ticket").getAsString();
                // Without "until" the ticket is taken to last 10 minutes from now.
                passUntil = antwort.has("until") ? antwort.get("until").getAsLong()
                        : System.currentTimeMillis() + 600000;
                open(url, passTicket);
                return;
            }
            // 409 and 404 wait 10 minutes; everything else, including status 0 for no connection,
            // uses the AGAIN steps.
            failed(code == 409 || code == 404 ? 600000 : -1);
        }).exceptionally(e -> { failed(-1); return null; });
    }

    private void open(String url, String ticket) {
        URI uri = URI.create(url + "?room=" + room + "&ticket="
                + URLEncoder.encode(ticket, StandardCharsets.UTF_8));
        CLIENT.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(5))
                .buildAsync(uri, this).thenAccept(socket -> {
                    boolean taken;
                    synchronized (this) {
                        // The check and the assignment share this lock with close, so a socket
                        // that arrives after close is closed again instead of being kept.
                        taken = !shut;
                        if (taken) {
                            this.socket = socket;
                            pingAt = System.currentTimeMillis();
                        }
                    }
                    if (!taken) {
                        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
                    }
                }).exceptionally(e -> { passTicket = null; failed(-1); return null; });
    }

    /** Gibt den Anschluss auf und legt fest, wann der naechste Versuch frühestens
     *  kommt; ohne eigene Wartezeit gilt die naechste Stufe aus AGAIN. */
    private void failed(long backoffMillis) {
        synchronized (EmoteLink.class) {
            // A late failure from a replaced link must not push back the back-off of the new one
            // or remove it.
            if (current != this) return; // ein neuer Anschluss laeuft bereits
            // With failures = 0,1,2,3,4+ the waits are 5 s, 15 s, 60 s, 300 s, 300 s; a base of
            // 5000 gives a wait of 5000 to 6500 ms.
            long base = backoffMillis > 0 ? backoffMillis : AGAIN[Math.min(failures, AGAIN.length - 1)];
            failures++;
            // Streuung, damit nicht alle gleichzeitig neu verbinden.
            notBefore = System.currentTimeMillis() + base + (long) (Math.random() * base * 0.3);
            current = null;
        }
    }

    private void ping() {
        long now = System.currentTimeMillis();
        if (now - pingAt >= PING_EVERY) {
            pingAt = now;
            enqueue("ping");
        }
    }

    private synchronized void enqueue(String text) {
        // handle() swallows the previous error so a single failed send does not stop the chain.
        tail = tail.handle((ok, error) -> null).thenCompose(ignored -> {
            WebSocket socket = this.socket;
            // Sends queued before the socket is up, or after it is gone, are dropped and not kept
            // for later.
            if (socket == null || shut) return CompletableFuture.completedFuture(null);
            return socket.sendText(text, true).handle((sent, error) -> null);
        });
    }

    private void close() {
        WebSocket socket;
        synchronized (this) { shut = true; socket = this.socket; this.socket = null; }
        if (socket != null) socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
    }

    @Override
    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            String whole = partial.toString();
            partial.setLength(0);
            take(whole);
        }
        // One more message is requested after every fragment, otherwise the socket stops
        // delivering.
        socket.request(1);
        return null;
    }

    /** Nimmt eine eingehende JSON-Nachricht und reicht sie auf dem Clientthread
     *  weiter; alles andere wird verworfen. */
    private void take(String text) {
        if (!text.startsWith("{")) return;
        JsonObject message;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) return;
            message = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        // shut is checked again on the client thread, so a message that arrives just before close
        // is not handed on afterwards.
        class_310.method_1551().execute(() -> { if (!shut) heard.accept(message); });
    }

    @Override
    public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
        this.socket = null;
        // 1001 is the WebSocket "going away" code; both normal closes reset the back-off, and the
        // reconnect below still waits for the first step.
        if (code == WebSocket.NORMAL_CLOSURE || code == 1001) {
            synchronized (EmoteLink.class) { failures = 0; }
        }
        // 4001 and 4003 get the 10-minute wait.
        if (!shut) failed(code == 4003 || code == 4001 ? 600000 : -1);
        return null;
    }

    @Override
    public void onError(WebSocket socket, Throwable error) {
        this.socket = null;
        if (!shut) failed(-1);
    }
}
