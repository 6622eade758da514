package de.alvera.preiswaechter.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** The demo song from the Musik page: lyric line and music corner on the HUD, the moods in the world. */
class MusicDemoTest {

    @Test
    void theDemoSongPlaysThroughTheLyricLineTheMusicCornerAndTheMoods(@TempDir Path dir) throws Exception {
        // Eight frames 400 ms apart, about 3.2 s of real time, so the song moves on between the
        // readings.
        String frames = "sleep 400\ntick\n".repeat(8);
        // Abspielen starts the demo, and Liedzeile and Musik-Ecke put both widgets on the HUD
        // before it is printed.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /chronokit
                click Musik
                tick 2
                click Abspielen
                click Liedzeile
                click Musik-Ecke
                key escape
                tick 20
                hud
                say /chronokit
                click Musik
                tick 2
                click Stimmung
                tick 2
                click Rock
                tick 2
                screen
                key escape
                """ + frames + """
                say /chronokit
                click Musik
                tick 2
                click Stimmung
                tick 2
                click Klassik
                key escape
                """ + frames + """
                hud
                """);
        assertEquals(0, run.exit, run.printed);
        // The music corner: title, artist, where it stands.
        assertTrue(run.lines.contains("[hud] Bis der Morgen kommt"), run.printed);
        assertTrue(run.lines.contains("[hud] ChronoKit"), run.printed);
        // Only the start of the position is fixed, since real time passes. 3:00 is the song's
        // length.
        assertTrue(run.has("[hud] 0:0", " / 3:00"), run.printed);
        // The lyric line: the first line word by word, the next one below it.
        assertTrue(run.lines.contains("[hud] schläft"), run.printed);
        assertTrue(run.has("[hud] ", "ich lauf durch die Straßen"), run.printed);
        // A chosen mood replaces the demo's own.
        assertTrue(run.lines.contains("[draw] Rock: Glut und Asche, ein rot glühender Himmel, Scheinwerfer in Rot und Weiß und Feuer auf der Bühne"), run.printed);
        // No error message may appear in chat during the whole run.
        assertFalse(run.has("[chat] ", "hatte einen Fehler"), run.printed);
    }
}
