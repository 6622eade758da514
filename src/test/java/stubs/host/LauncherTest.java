package stubs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher starts ChronoKit in its own JVM, with every mixin applied, and plays a script as the player. */
class LauncherTest {

    @Test
    void startsTheModAndAnswersTheHelpCommand(@TempDir Path dir) throws Exception {
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /chronokit hilfe
                say Hallo zusammen
                quit
                """);
        assertEquals(0, run.exit, run.printed);
        // The help comes from the mod's own command: shown in the chat, never sent to the server.
        assertTrue(run.has("[chat] ", "/chronokit hud"), run.printed);
        assertFalse(run.has("[send] ", "/chronokit"), run.printed);
        assertTrue(run.lines.contains("[send] Hallo zusammen"), run.printed);

        Path settings = run.game.resolve("config/chronokit/settings.json");
        assertTrue(Files.readString(settings).contains("\"enabled\": true"), Files.readString(settings));
    }
}
