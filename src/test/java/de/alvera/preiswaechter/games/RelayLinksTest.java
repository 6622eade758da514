package de.alvera.preiswaechter.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;
import stubs.servers.RelayServer;

/**
 * The relay's live links (wss): an emote seen by another player, a kart duel, a race with its drivers and a watcher;
 * a link with a ticket the relay did not hand out is refused.
 */
class RelayLinksTest {

    /** A straight road of grey concrete, 5 wide and 60 long, with a white wool start line across it. */
    private static final String STRAIGHT = """
            fill 0 63 0 4 63 59 gray_concrete
            fill 0 63 5 4 63 5 white_wool
            """;

    /** Waits of real time, each followed by a tick. */
    private static String waits(int n, int ms) {
        // waits(5, 300) is about 1.5 s.
        return ("sleep " + ms + "\ntick\n").repeat(n);
    }

    /** Real time passing while the game runs: n frames, 50 ms apart. */
    private static String frames(int n) {
        // frames(40) is about 2 s of play.
        return "tick\nsleep 50\n".repeat(n);
    }

    /**
     * The relay's trust settings come first, so the client accepts its wss certificate. The relay
     * address and player name follow.
     */
    private static String[] options(String relay, String name) throws Exception {
        List<String> options = new ArrayList<>(List.of(RelayServer.trust()));
        options.addAll(List.of("-Dchronokit.mimis=" + relay, "--name", name));
        return options.toArray(String[]::new);
    }

    @Test
    void anEmoteIsSeenByAnotherPlayerAndDuelRivalsSeeEachOther(@TempDir Path dir) throws Exception {
        String relay = RelayServer.start(Files.writeString(dir.resolve("relay.json"), "{}"));
        // Alpha invites Bravo to a kart duel on a scanned straight and holds the pedal down for the start.
        Run.Pending alpha = Run.start(dir.resolve("alpha"), "join play.opsucht.net\nplayer Bravo 2.5 64 8\n" + STRAIGHT + """
                tp 2.5 64 3.5 0 0
                say /gokart scannen Gerade
                say /chronokit spiel Bravo kart Gerade
                """ + waits(5, 300) + "hold w\n" + (frames(40) + "hud\n").repeat(20), options(relay, "Alpha"));
        // Bravo starts only once the invite is out, so its first inbox read finds it.
        await(alpha, "Einladung an Bravo geschickt");
        // Bravo plays the heart hands, accepts and drives off two seconds after the start (six seconds after the answer).
        Run.Pending bravo = Run.start(dir.resolve("bravo"), "join play.opsucht.net\nplayer Alpha\n" + STRAIGHT
                + "tp 2.5 64 8 0 0\n" + waits(30, 300) + "say /chronokit emote heart\n" + waits(10, 300)
                + "say /chronokit spiel\n" + waits(27, 300) + "hold w\n" + (frames(40) + "hud\n").repeat(8),
                options(relay, "Bravo"));
        Run a = alpha.finish(), b = bravo.finish();
        String both = a.printed + "\n======== Bravo\n" + b.printed;
        assertEquals(0, a.exit, both);
        assertEquals(0, b.exit, both);
        // The heart hands' hearts rise in front of Bravo, in Alpha's world too.
        assertTrue(a.lines.stream().anyMatch(l -> l.startsWith("[particle] ") && l.endsWith(" 2.5 65.4 8.7")), both);
        // Each sees the other: Bravo behind Alpha, and each the other's finish.
        assertTrue(b.has("[hud] ", "2. Platz  ·  Alpha: Runde 1"), both);
        assertTrue(b.has("[hud] ", "2. Platz  ·  Alpha: im Ziel"), both);
        assertTrue(a.has("[hud] ", "1. Platz  ·  Bravo: im Ziel"), both);
    }

    @Test
    void driversOfARaceSeeEachOtherAndAThirdPlayerWatchesIt(@TempDir Path dir) throws Exception {
        String relay = RelayServer.start(Files.writeString(dir.resolve("relay.json"), "{}"));
        // Alpha opens a race on the straight, starts it once Bravo is ready and drives.
        Run.Pending alpha = Run.start(dir.resolve("alpha"), "join play.opsucht.net\n" + STRAIGHT + """
                tp 2.5 64 3.5 0 0
                say /gokart scannen Gerade
                say /gokart rennen
                tick 3
                click Veranstalten
                sleep 800
                tick 3
                screen
                """ + waits(40, 300) + "click Start!\n" + waits(3, 300) + "hold w\n" + (frames(40) + "hud\n").repeat(9),
                options(relay, "Alpha"));
        String code = null;
        // Looks for the race code in Alpha's output for up to 120 × 250 ms, that is 30 s.
        for (int i = 0; i < 120 && code == null; i++) {
            Thread.sleep(250);
            for (String line : Files.readAllLines(alpha.out()))
                if (line.startsWith("[draw] Code: ")) code = line.substring("[draw] Code: ".length()).strip();
        }
        assertNotNull(code, Files.readString(alpha.out()));
        // Bravo joins with the code, says it is ready and drives once the race screen has closed.
        Run.Pending bravo = Run.start(dir.resolve("bravo"), "join play.opsucht.net\n" + STRAIGHT + """
                tp 2.5 64 3.5 0 0
                say /gokart beitreten %s
                sleep 800
                tick 3
                click Bereit!
                """.formatted(code) + ("release w\nhold w\n" + frames(40) + "hud\n").repeat(12), options(relay, "Bravo"));
        // Charlie, beside the track, is offered the race and watches it by its code.
        String watch = "say /gokart zuschauen " + code + "\n" + waits(10, 300) + "hud\n";
        // Charlie stands beside the road, which spans x 0 to 4, at about half its length. It waits
        // 45 × 300 ms, 13.5 s, before watching.
        Run.Pending charlie = Run.start(dir.resolve("charlie"), "join play.opsucht.net\n" + STRAIGHT + "tp 8 64 30 0 0\n"
                + waits(45, 300) + watch + watch + watch, options(relay, "Charlie"));
        Run a = alpha.finish(), b = bravo.finish(), c = charlie.finish();
        String all = a.printed + "\n======== Bravo\n" + b.printed + "\n======== Charlie\n" + c.printed;
        assertEquals(0, a.exit, all);
        assertEquals(0, b.exit, all);
        assertEquals(0, c.exit, all);
        // Each driver sees the other's finish time beside the name in the standings.
        assertTrue(finishSeen(a, "Bravo"), all);
        assertTrue(finishSeen(b, "Alpha"), all);
        assertTrue(c.has("[chat] ", "Hier läuft ein Gokart-Rennen auf „Gerade“ · 2 Fahrer."), all);
        assertTrue(c.has("[hud] ", "Zuschauen · Gerade"), all);
        // Both drivers on the board, seen on their first lap.
        assertTrue(c.lines.contains("[hud] 1. Alpha") || c.lines.contains("[hud] 2. Alpha"), all);
        assertTrue(c.lines.contains("[hud] 1. Bravo") || c.lines.contains("[hud] 2. Bravo"), all);
        assertTrue(c.lines.contains("[hud] R1/3"), all);
    }

    @Test
    void aLinkWithATicketTheRelayDidNotHandOutIsRefused(@TempDir Path dir) throws Exception {
        String relay = RelayServer.start(Files.writeString(dir.resolve("relay.json"), "{}"));
        String[] trust = RelayServer.trust();
        // Trust comes from the relay's keystore. trust[0] names the file after its '=', and
        // trust[1] names the password the same way.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Path.of(trust[0].substring(trust[0].indexOf('=') + 1)))) {
            store.load(in, trust[1].substring(trust[1].indexOf('=') + 1).toCharArray());
        }
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trusted.getTrustManagers(), null);
        HttpClient http = HttpClient.newBuilder().sslContext(tls).build();
        // Logging in gives a token, and emote-relay trades it for a link URL and a handed-out
        // ticket.
        String token = post(http, relay, "{\"op\":\"login\",\"name\":\"Alpha\",\"nonce\":\"1\"}").get("token").getAsString();
        JsonObject pass = post(http, relay, "{\"op\":\"emote-relay\",\"token\":\"" + token + "\"}");
        // The same room is used for both tickets, so only the ticket differs.
        String link = pass.get("url").getAsString() + "?room=0123456789abcdef&ticket=";
        WebSocket.Listener quiet = new WebSocket.Listener() { };
        // The handed-out ticket connects and is closed at once. This shows the refusal below comes
        // from the ticket alone.
        http.newWebSocketBuilder().buildAsync(URI.create(link + pass.get("ticket").getAsString()), quiet).join().abort();
        CompletionException refused = assertThrows(CompletionException.class,
                () -> http.newWebSocketBuilder().buildAsync(URI.create(link + "0123456789abcdef"), quiet).join());
        assertInstanceOf(WebSocketHandshakeException.class, refused.getCause());
    }

    private static JsonObject post(HttpClient http, String relay, String body) throws Exception {
        return JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(relay + "/api/games"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    /** A standings row of the other driver (its name cut to fit) followed by its finish time. */
    private static boolean finishSeen(Run run, String other) {
        // A row "1." or "2." with the name's first three letters plus any word characters,
        // followed by a time under one minute such as 0:12,34.
        for (int i = 0; i + 1 < run.lines.size(); i++)
            if (run.lines.get(i).matches("\\[hud] [12]\\. " + other.substring(0, 3) + "\\w*") && run.lines.get(i + 1).matches("\\[hud] 0:\\d\\d,\\d\\d"))
                return true;
        return false;
    }

    /**
     * Polls the output every 100 ms for up to 40 s, and stops early if the process exits. On
     * timeout it kills the process and fails with its output.
     */
    private static void await(Run.Pending run, String text) throws Exception {
        long until = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < until && run.process().isAlive()) {
            if (Files.readString(run.out(), StandardCharsets.UTF_8).contains(text)) return;
            Thread.sleep(100);
        }
        run.process().destroyForcibly();
        fail("not seen: " + text + "\n" + run.finish().printed);
    }
}
