/*
 * Runs scripted game sessions through Run.play, then checks the exit code and the recorded output
 * lines, each prefixed by its kind such as [chat], [send], [draw] or [screen]. The first test
 * opens the inventory and clicks a button icon. The second starts a local relay and plays twice in
 * the same game folder, so the second run starts from whatever the first run left there. The relay
 * is then read over HTTP to see whether the outfit went out.
 */
package de.alvera.preiswaechter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;
import stubs.servers.RelayServer;

/** The inventory's command buttons and the share question of the first steps. */
class UiJobsTest {

    @Test
    void inventoryButtonSendsItsCommand(@TempDir Path dir) throws Exception {
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                key e
                tick
                click gold_ingot
                screen
                """);
        // Exit 0 means the script ran to its end; run.printed is passed as the failure message so
        // the whole output shows when an assertion fails.
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.lines.contains("[screen] class_490 container.crafting"), run.printed);
        // The icon of the first default button; hovered, its name shows below it.
        assertTrue(run.lines.contains("[send] /bank"), run.printed);
        assertTrue(run.lines.contains("[draw] Bank"), run.printed);
    }

    @Test
    void nothingIsSharedUntilTheQuestionIsAnswered(@TempDir Path dir) throws Exception {
        String relay = RelayServer.start(null);
        Path game = dir.resolve("game");
        // The player wears a watch: an outfit that is uploaded once sharing is allowed and it stays unchanged 3 s.
        Files.createDirectories(game.resolve("config/chronokit"));
        Files.writeString(game.resolve("config/chronokit/cosmetics.json"), """
                {"format": 2, "outfit": {"v": 1, "o": [["HIP", "watch", "gold"]]}}
                """);
        // Both properties point at the same local relay, so the GET in outfits sees anything
        // either path uploaded.
        String[] options = {"-Dchronokit.mimis=" + relay, "-Dchronokit.games=" + relay};
        // The name-based UUID of OfflinePlayer:Spieler with its dashes removed, the id the relay
        // is asked for in outfits.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Spieler".getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");

        // Each 3.5 s sleep goes past the 3 s the outfit must stay unchanged, so by the end of this
        // run an upload would already have happened if sharing were allowed.
        Run first = Run.play(game, """
                join play.opsucht.net
                tick 20
                chat joined
                sleep 3500
                tick 20
                sleep 1000
                tick 20
                """, options);
        assertEquals(0, first.exit, first.printed);
        int joined = indexOf(first, "joined");
        int question = indexOf(first, "Darf ChronoKit deine Mimis, Cosmetics und Gokart-Rekorde");
        // The question must follow the chat line that the script itself wrote. Because indexOf
        // gives -1 when the text is absent, a missing question also fails here.
        assertTrue(joined >= 0 && question > joined, first.printed);
        assertTrue(first.lines.get(question).endsWith("[Ja] [Nein]"), first.printed);
        assertFalse(outfits(relay, uuid).contains("watch"), first.printed);

        // Unanswered, the question comes back on the next start; its [Ja] lets the outfit go out.
        Run second = Run.play(game, """
                join play.opsucht.net
                tick 20
                sleep 3500
                tick 20
                link [Ja]
                tick 20
                sleep 3500
                tick 20
                sleep 1000
                tick 20
                """, options);
        assertEquals(0, second.exit, second.printed);
        assertTrue(second.has("[chat] ", "Teilen ist an"), second.printed);
        // Answering [Ja] sends no command mentioning teilen to the server.
        assertFalse(second.has("[send] ", "teilen"), second.printed);
        assertTrue(outfits(relay, uuid).contains("[\"HIP\",\"watch\",\"gold\"]"), second.printed);
    }

    /**
     * Linear scan that returns the first chat line containing the text, or -1; any later match is
     * never seen.
     */
    private static int indexOf(Run run, String text) {
        for (int i = 0; i < run.lines.size(); i++) if (run.lines.get(i).startsWith("[chat] ") && run.lines.get(i).contains(text)) return i;
        return -1;
    }

    /** What the relay hands out as this player's shared outfit. */
    private static String outfits(String relay, String uuid) throws Exception {
        // Builds a fresh client for each call; callers only test the body for a substring, so its
        // exact shape is not fixed here.
        HttpRequest get = HttpRequest.newBuilder(URI.create(relay + "/api/cosmetics?ids=" + uuid)).build();
        return HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body();
    }
}
