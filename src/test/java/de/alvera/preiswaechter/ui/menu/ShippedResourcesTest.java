package de.alvera.preiswaechter.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** The News page reads the shipped changelog and the dance picker the shipped songs, whose sample its button stops. */
class ShippedResourcesTest {

    @Test
    void newsPageShowsTheChangelogAndTheDancePickerTheSongs(@TempDir Path dir) throws Exception {
        // The same script opens the News page and then the dance picker. Stopp is only drawn after
        // Anhören has started the first song's sample.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /chronokit neu
                tick 3
                screen
                say /chronokit spiel tanzen
                tick 3
                screen
                key down
                tick
                click ▶ Anhören
                tick
                click ■ Stopp
                tick
                screen
                quit
                """);
        assertEquals(0, run.exit, run.printed);
        // Read from the shipped changelog, so this version text must follow any change to that
        // file.
        assertTrue(run.has("[draw] ", "VERSION 2.0.24"), run.printed);
        assertTrue(run.has("[draw] ", "Streaming-Modus auf F6"), run.printed);
        // The screen class name shows that the tanzen subcommand opened the picker and not some
        // other page.
        assertTrue(run.has("[screen] ", "DancePickScreen"), run.printed);
        assertTrue(run.lines.contains("[draw] Ode an die Freude"), run.printed);
        assertTrue(run.lines.contains("[draw] Alle meine Entchen"), run.printed);
        // [■ Stopp] ends the sample of the first song that [▶ Anhören] started.
        assertTrue(run.lines.contains("[draw] ▶ Anhören") && !run.lines.contains("[draw] ■ Stopp"), run.printed);
    }
}
