/*
 * Builds one scene for all the tests. A relay stub starts, and Bravo gets a cosmetics file with an
 * outfit and turns sharing on. The relay is polled until it holds Bravo's Mimis and outfit. Alpha
 * then runs to its end with Bravo standing 3 blocks away, and Bravo is stopped. The tests only
 * read Alpha's printed lines.
 */
package de.alvera.preiswaechter.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;
import stubs.servers.RelayServer;

/**
 * Two clients on the same relay: Bravo shares its Mimi and its outfit, Alpha has Bravo standing near in its world
 * and sees both; their Mimis meet.
 */
class PlayersNearTest {

    @TempDir
    static Path dir;
    /**
     * Set once by the setup and read by every test.
     */
    private static Run alpha;

    @BeforeAll
    static void twoClientsSideBySide() throws Exception {
        String relay = RelayServer.start(Files.writeString(dir.resolve("relay.json"), "{}"));
        Path bravoGame = dir.resolve("bravo");
        Files.createDirectories(bravoGame.resolve("config/chronokit"));
        // One outfit entry (HIP, watch, gold); this is what Alpha's Cosmetics page counts as seen.
        Files.writeString(bravoGame.resolve("config/chronokit/cosmetics.json"), "{\"outfit\": {\"v\": 1, \"o\": [[\"HIP\", \"watch\", \"gold\"]]}}");
        // Bravo stays in the game while Alpha looks: its shares stay on the relay.
        Run.Pending bravo = Run.start(bravoGame, """
                join play.opsucht.net
                say /chronokit teilen ja
                """ + "tick 10\nsleep 500\n".repeat(60), "--name", "Bravo", "-Dchronokit.mimis=" + relay);
        // Alpha looks only once, so it must not start before the relay holds Bravo's shares.
        awaitShared(relay, bravo);
        alpha = Run.play(dir.resolve("alpha"), """
                join play.opsucht.net
                say /chronokit teilen ja
                tp 0 64 0
                player Bravo 3 64 0
                """ + "tick 10\nsleep 200\n".repeat(8) + """
                say /chronokit
                click Mimis
                tick 25
                click Verhalten
                tick 25
                screen
                click Cosmetics
                tick 25
                click Anzeige & Teilen
                tick 25
                screen
                """, "--name", "Alpha", "-Dchronokit.mimis=" + relay);
        // Bravo's script would sleep for at least 30 s, so it is cut off once Alpha is done;
        // finish still collects its output.
        bravo.process().destroy();
        bravo.finish();
        assertEquals(0, alpha.exit, alpha.printed);
    }

    /** Waits until the relay holds Bravo's Mimis and outfit. */
    private static void awaitShared(String relay, Run.Pending bravo) throws Exception {
        // The offline-mode UUID for "Bravo" without dashes, the form searched for in the relay's
        // answers.
        String id = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Bravo".getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        HttpClient http = HttpClient.newHttpClient();
        long until = System.currentTimeMillis() + 40_000;
        // Ends on success, after 40 s, or when Bravo exits; the latter two kill Bravo and fail
        // with its output.
        while (System.currentTimeMillis() < until && bravo.process().isAlive()) {
            boolean all = true;
            for (String kind : new String[] {"mimis", "cosmetics"}) {
                HttpRequest get = HttpRequest.newBuilder(URI.create(relay + "/api/" + kind + "?ids=" + id)).build();
                // With &= both kinds must contain the id in the same pass; a body that merely
                // contains the id counts.
                all &= http.send(get, HttpResponse.BodyHandlers.ofString()).body().contains(id);
            }
            if (all) return;
            Thread.sleep(200);
        }
        bravo.process().destroyForcibly();
        fail("Bravo shared nothing:\n" + bravo.finish().printed);
    }

    @Test
    void aSharedMimiOfThePlayerNearIsSeen() {
        assertTrue(alpha.has("[draw] ", "Gerade teilt 1 Spieler in deiner Nähe seine Mimis"), alpha.printed);
    }

    @Test
    void theMimisMeetAndBecomeFriends() {
        assertTrue(alpha.lines.contains("[draw] BESTE FREUNDE DEINER MIMIS"), alpha.printed);
        assertTrue(alpha.has("[draw] ", "Bravo"), alpha.printed);
        assertTrue(alpha.has("[draw] ", "1 Treffen"), alpha.printed);
    }

    @Test
    void theSharedOutfitOfThePlayerNearIsSeen() {
        assertTrue(alpha.has("[draw] ", "Gerade siehst du die Cosmetics von 1 Spieler."), alpha.printed);
    }
}
