/*
 * Plays a scripted session through the Run host stub, typing /pay with a short amount, and checks
 * the printed lines to see what the client sent to the server.
 */
package de.alvera.preiswaechter.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** A short amount typed in /pay reaches the server as a whole number. */
class AmountCommandTest {

    @Test
    void payWithShortAmountIsSentExpanded(@TempDir Path dir) throws Exception {
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /pay Alex 45k
                """);
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.lines.contains("[send] /pay Alex 45000"), run.printed);
        // Every sent line is checked, not just the expected one, so the short form cannot leave
        // beside the expanded command.
        assertTrue(run.lines.stream().noneMatch(l -> l.startsWith("[send] ") && l.contains("45k")), run.printed);
    }
}
