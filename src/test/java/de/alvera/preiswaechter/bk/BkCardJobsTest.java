/*
 * Each test writes the same two-card, one-account JSON into its temp directory, runs a scripted
 * game session through Run.play against that file, and checks the printed draw, chat, send and
 * tooltip lines. The run's output doubles as every assertion message, so a failure shows the whole
 * session.
 */
package de.alvera.preiswaechter.bk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** The BK card jobs through the launcher, against the card database stand-in (--cards). */
class BkCardJobsTest {

    /**
     * Card c1 carries a prefixed "CB3" and a bare shop name, c2 a bare "2" and a slash-led warp,
     * so the tests see both forms turned into one; the code ABC123 is what the link test types.
     */
    private static final String DATA = """
            {"cards": [
               {"id": "c1", "name": "&6Sonnenuntergang", "category": "Natur", "cb": "CB3", "shop": "kunsthaus", "price": 1500},
               {"id": "c2", "name": "Drache", "category": "Fantasy", "cb": "2", "shop": "/sw drachenhort", "price": 800}],
             "accounts": [{"name": "BkName", "codes": ["ABC123"]}]}
            """;

    @TempDir
    Path dir;
    private Path data;

    @BeforeEach
    void data() throws Exception {
        // The data file is written again before each test, into that test's own temp directory.
        data = Files.writeString(dir.resolve("cards.json"), DATA);
    }

    private Run play(String script) throws Exception {
        Run run = Run.play(dir.resolve("game"), script, "--cards", data.toString());
        // A nonzero exit fails the test at once, with everything the session printed as the
        // message.
        assertEquals(0, run.exit, run.printed);
        return run;
    }

    @Test
    void opbkListsTheServedCards() throws Exception {
        // The catalog loads in the background; the page rebuilds once it is there.
        Run run = play("""
                join play.opsucht.net
                say /opbk
                tick 2
                sleep 2500
                tick 25
                screen
                """);
        assertTrue(run.has("[draw] ", "BK-Kartendatenbank"), run.printed);
        assertTrue(run.lines.contains("[draw] Sonnenuntergang"), run.printed);
        assertTrue(run.lines.contains("[draw] Drache"), run.printed);
        // Both cards in the data are counted, giving "2 Karten".
        assertTrue(run.lines.contains("[draw] 2 Karten"), run.printed);
    }

    @Test
    void linksTheAccountFromChat() throws Exception {
        Run run = play("""
                join play.opsucht.net
                say /opbk link ABC123
                sleep 2500
                tick
                """);
        assertTrue(run.has("[chat] ", "✔ Verknüpft mit BkName."), run.printed);
        // The /opbk command must not appear as a sent line, so it is handled on the client.
        assertFalse(run.has("[send] ", "opbk"), run.printed);
        String config = Files.readString(run.game.resolve("config/chronokit/bk-karten.json"));
        // Linking stores a token starting with "mod_" in the bk-karten.json config under the game
        // directory.
        assertTrue(config.contains("\"authToken\": \"mod_"), config);

        // The next start reaches the database where the setting now points (another port).
        Run later = play("""
                join play.opsucht.net
                say /opbk
                tick 2
                sleep 2500
                tick 25
                screen
                """);
        // This second run uses the same game directory, so it starts with the config the link
        // wrote.
        assertTrue(later.lines.contains("[draw] Drache"), later.printed);
    }

    @Test
    void namedMapTooltipShowsTheCard() throws Exception {
        // The first tooltip starts the catalog load; the second finds the card.
        Run run = play("""
                join play.opsucht.net
                give filled_map 1 Sonnenuntergang
                tooltip
                sleep 2500
                tick
                tooltip
                """);
        // The bare shop "kunsthaus" is shown as "/sw kunsthaus", and the price 1500 as "1.500 $"
        // with a dot between thousands.
        assertTrue(run.lines.contains("[tooltip] BK-Karte  CB3 · /sw kunsthaus · 1.500 $"), run.printed);
    }

    @Test
    void zumShopSwitchesTheCityBuildThenWarps() throws Exception {
        // The card's CB comes as a bare "2". After /nav the server announces the switch and a new
        // world follows (join); the chat then offers the warp, whose link runs /chronokit karte weiter.
        Run run = play("""
                join play.opsucht.net
                say /opbk
                tick 2
                sleep 2500
                tick 25
                click Drache
                tick 25
                click Zum Shop
                tick 2
                chat OPSUCHT » Verbinde zu CB2 ...
                join play.opsucht.net
                tick 20
                say /chronokit karte weiter
                tick
                """);
        // The card's bare "2" becomes "CB2" in the /nav command.
        assertTrue(run.lines.contains("[send] /nav CB2"), run.printed);
        assertTrue(run.has("[chat] ", "Du bist auf CB2. [Zum Shop /sw drachenhort]"), run.printed);
        assertTrue(run.lines.contains("[send] /sw drachenhort"), run.printed);
    }

    @Test
    void unreachableDatabaseSaysSoInsteadOfLoadingForever() throws Exception {
        // Run.play is called directly here, without --cards, and the system property points the
        // card address at a host and port the test expects to be unreachable.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /opbk
                tick 2
                sleep 2500
                tick 25
                screen
                """, "-Dchronokit.cards=http://127.0.0.1:9/api");
        assertTrue(run.lines.contains("[draw] Die BK-Datenbank ist gerade nicht erreichbar."), run.printed);
    }
}
