/*
 * Writes a wardrobe file that already wears the geisterhand on BACK, opens the Cosmetics page,
 * clicks Glut, then checks the drawn labels, that the saved file now names glut, and that no error
 * line reached the chat.
 */
package de.alvera.preiswaechter.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** The Geisterhand worn from an earlier session: the Cosmetics page shows it on the figure, with its moving hand. */
class GhostHandTest {

    @Test
    void theWornGhostHandIsShownOnThePreviewFigureAndRecoloured(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        Path wardrobe = game.resolve("config/chronokit/cosmetics.json");
        Files.createDirectories(wardrobe.getParent());
        // The file exists before the game starts, so the outfit comes from an earlier session
        // rather than being put on during this run.
        Files.writeString(wardrobe, "{\"outfit\": {\"v\": 1, \"o\": [[\"BACK\", \"geisterhand\", \"sternenmagier\"]]}}");
        // Ten rounds of a 100 ms sleep plus a tick let the page run for about a second, before the
        // screen dump and again after the click.
        Run run = Run.play(game, """
                join play.opsucht.net
                say /chronokit
                click Cosmetics
                """ + "sleep 100\ntick\n".repeat(10) + """
                screen
                click Glut
                """ + "sleep 100\ntick\n".repeat(10) + """
                """);
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.lines.contains("[draw] Geisterhand"), run.printed);
        assertTrue(run.lines.contains("[draw] Rückenaccessoires · angelegt"), run.printed);
        // The file is read back after the run, so the Glut choice must have been saved to disk.
        assertTrue(Files.readString(wardrobe).contains("\"glut\""), Files.readString(wardrobe));
        assertFalse(run.has("[chat] ", "hatte einen Fehler"), run.printed);
    }
}
