package de.alvera.preiswaechter.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * Draw styles picked on the Animationen page play when a tool comes into the hand: the dragon fire (one hand and
 * both hands), buddies of the tables B (Quaxi, the frog) and E (Zischi, the creeper) and the tree of life.
 */
class DrawShowsTest {

    /** Picks the style by its name (searched for) and switches from the dirt to the mace; the show runs in frames. */
    private static String play(String style, int frames) {
        // The last letter is dropped, so the search must find the style from part of its name;
        // "Quaxi" is typed as "Quax".
        String typed = style.substring(0, style.length() - 1);
        // The field is clicked again and cleared with one backspace per typed letter, so the next
        // call starts with an empty search.
        return """
                say /chronokit
                click Animationen
                tick 2
                click Animation suchen
                type %s
                tick 2
                click %s
                tick 2
                screen
                click %s
                key end
                """.formatted(typed, style, typed) + "key backspace\n".repeat(typed.length()) + """
                key escape
                key escape
                key 1
                tick
                key 2
                """ + "sleep 250\ntick\n".repeat(frames);
    }

    @Test
    void theDragonBuddiesAndTreeOfLifePlayWhenAToolIsDrawn(@TempDir Path dir) throws Exception {
        // play() switches from dirt to mace for each style in turn, in one session.
        Run run = Run.play(dir.resolve("game"), "join play.opsucht.net\ngive dirt\ngive mace\n"
                + play("Drachenfeuer", 14) + play("Doppel-Drache", 14) + play("Quaxi", 14) + play("Zischi", 14)
                + play("Lebensbaum", 24));
        assertEquals(0, run.exit, run.printed);
        // Each duration is read from the page dump taken after that style was picked.
        assertTrue(run.lines.contains("[draw] Drachenfeuer · 2,9 s"), run.printed);
        assertTrue(run.lines.contains("[draw] Beide Hände: Doppel-Drache"), run.printed);
        assertTrue(run.lines.contains("[draw] Quaxi · 3,2 s"), run.printed);
        assertTrue(run.lines.contains("[draw] Zischi · 3,2 s"), run.printed);
        assertTrue(run.lines.contains("[draw] Lebensbaum · 41 s"), run.printed);
        // A part that fails while drawing switches itself off and says so in the chat.
        assertFalse(run.has("[chat] ", "hatte einen Fehler"), run.printed);
    }
}
