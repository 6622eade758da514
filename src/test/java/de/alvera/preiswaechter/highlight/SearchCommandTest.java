package de.alvera.preiswaechter.highlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** {@code /v <Text>} lights up the signs with the text and the villagers whose sign has it. */
class SearchCommandTest {

    @Test
    void searchLightsSignsAndVillagersAndTheMarkersAreDrawn(@TempDir Path dir) throws Exception {
        // Rüstungen has no "rep" and stays dark, and the villager at 10 64 10 has no sign. Two
        // frames times three markers give the 6× draw count.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                sign 3 65 1 Reparatur|bei Tom
                sign -6 64 -3 Reparatur-Ecke
                sign 20 64 5 Rüstungen
                villager 3 64 2
                villager 10 64 10
                say /v rep
                tick 2
                say /chronokit leistung
                say /v
                """);
        assertEquals(0, run.exit, run.printed);
        // /v is handled locally and is never sent to the server.
        assertFalse(run.has("[send] ", "/v"), run.printed);
        // Two signs read "rep…"; the villager under the first one counts, the one without a sign not.
        assertTrue(run.has("[chat] ", "„rep“: 1 Villager · 2 Schilder leuchten (10 Min., aus mit /v)"), run.printed);
        // The world pass of each frame draws the three markers through the world-object registry.
        assertTrue(run.has("[chat] ", "Lampen zeichnen: 6×"), run.printed);
        // /v without text switches the highlighting off.
        assertTrue(run.has("[chat] ", "Hervorhebung aus."), run.printed);
    }
}
