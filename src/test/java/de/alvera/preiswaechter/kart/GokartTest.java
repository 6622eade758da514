package de.alvera.preiswaechter.kart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;
import stubs.servers.RelayServer;

/** Mimi-Gokart from the chat: a track laid out in the world is scanned, driven (at double tempo), test-driven and raced with items. */
class GokartTest {

    /** A straight road of grey concrete, 5 wide and 60 long, with a white wool start line across it. */
    private static final String STRAIGHT = """
            fill 0 63 0 4 63 59 gray_concrete
            fill 0 63 5 4 63 5 white_wool
            """;

    /** Real time passing while the game runs: n frames, 50 ms apart. */
    private static String frames(int n) {
        // Each frame is one tick followed by 50 ms of real time.
        return "tick\nsleep 50\n".repeat(n);
    }

    @Test
    void scansDrivesSavesTheGhostAndTestDrivesWithTheAutopilot(@TempDir Path dir) throws Exception {
        // The straight is 5 × 60 = 300 fields including its wool line. The ring is a 30 × 20 slab
        // with a 20 × 10 hole of air, which leaves 600 − 200 = 400 fields.
        Run run = Run.play(dir.resolve("game"), "join play.opsucht.net\n" + STRAIGHT + """
                tp 2.5 64 3.5 0 0
                say /gokart scannen Gerade
                say /gokart tempo Gerade 2
                say /gokart fahren Gerade
                sleep 4100
                hold w
                """ + frames(140) + """
                hud
                release w
                say /gokart fahren Gerade
                hud
                say /gokart stopp
                fill 100 63 0 129 63 19 gray_concrete
                fill 105 63 5 124 63 14 air
                fill 100 63 10 104 63 10 white_wool
                tp 102.5 64 8.5 0 0
                say /gokart scannen Ring
                say /gokart tempo Ring 2
                say /gokart probe Ring
                sleep 4100
                """ + frames(150) + """
                hud
                say /gokart stopp
                """);
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.has("[chat] ", "Bahn „Gerade“ gespeichert: 300 Felder Straße, eine Strecke"), run.printed);
        assertTrue(run.has("[chat] ", "Bahn „Gerade“ fährt jetzt mit Tempo 2×."), run.printed);
        // Driven to the end with W held: the lap is the best, and its ghost is kept for the track.
        assertTrue(run.has("[hud] ", "ZIEL!"), run.printed);
        assertTrue(run.has("[hud] ", "Neue Bestrunde"), run.printed);
        // The ghost file is named after the track in lower case.
        Path geist = run.game.resolve("config/chronokit/gokart/gerade.geist");
        Ghost ghost = Ghost.decode("Gerade", Files.readString(geist).trim());
        assertNotNull(ghost, Files.readString(geist));
        assertTrue(ghost.size() > 20, "samples: " + ghost.size());
        // The next drive reads the saved ghost and races against it.
        assertTrue(run.has("[hud] ", "Los gehts auf „Gerade“  ·  Geist: " + Race.clock(ghost.time())), run.printed);

        // The ring is driven alone by the Mimi (autopilot) through the first lap.
        assertTrue(run.has("[chat] ", "Bahn „Ring“ gespeichert: 400 Felder Straße, ein Rundkurs"), run.printed);
        assertTrue(run.has("[hud] ", "Ring  ·  Probefahrt"), run.printed);
        // Lap 2 of 3 shows that the autopilot finished the first lap on its own.
        assertTrue(run.has("[hud] ", "Runde 2 / 3"), run.printed);
        assertFalse(run.has("[chat] ", "hatte einen Fehler"), run.printed);
    }

    @Test
    void aHitPausesTheRideUntilGokartWeiter(@TempDir Path dir) throws Exception {
        // The hurt time lasts 10 ticks; /gokart weiter after it resumes the ride, which then goes on unpaused.
        Run run = Run.play(dir.resolve("game"), "join play.opsucht.net\n" + STRAIGHT + """
                tp 2.5 64 3.5 0 0
                say /gokart scannen Gerade
                say /gokart fahren Gerade
                sleep 1600
                tick
                hurt
                """ + frames(15) + """
                hud
                say /gokart weiter
                """ + frames(5) + """
                hud
                """);
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.has("[chat] ", "[Gokart] Kamera zurück, weil du Schaden nimmst. [Weiterfahren] [Aussteigen]"), run.printed);
        int paused = run.lines.indexOf("[hud] Pausiert: /gokart weiter");
        int resumed = run.lines.lastIndexOf("[hud] Weiter gehts!");
        // The pause comes before the last resume, and no new pause follows that resume.
        assertTrue(paused > 0 && resumed > paused, run.printed);
        assertFalse(run.lines.subList(resumed, run.lines.size()).contains("[hud] Pausiert: /gokart weiter"), run.printed);
    }

    @Test
    void aRaceWithItemsGivesAnItemFromTheBox(@TempDir Path dir) throws Exception {
        // The relay starts from empty data and serves both the games and the mimis address.
        Path relayData = Files.writeString(dir.resolve("relay.json"), "{}");
        String relay = RelayServer.start(relayData);
        String[] servers = {"-Dchronokit.games=" + relay, "-Dchronokit.mimis=" + relay};
        // The host lays out the straight with an amethyst item gate, scans it and opens a race (items on).
        Run.Pending host = Run.start(dir.resolve("a/game"), "join play.opsucht.net\n" + STRAIGHT + """
                fill 0 63 20 4 63 21 amethyst_block
                tp 2.5 64 3.5 0 0
                say /gokart scannen Gerade
                say /gokart rennen
                tick 3
                click Veranstalten
                sleep 800
                tick 3
                screen
                """ + "sleep 300\ntick\n".repeat(40) + """
                click Start!
                """ + "sleep 300\ntick\n".repeat(22) + """
                hold w
                """ + frames(120) + """
                hud
                release w
                """, servers);
        // Polls the host's output for up to 120 × 250 ms = 30 s until the race code appears on its
        // screen.
        String code = null;
        for (int i = 0; i < 120 && code == null; i++) {
            Thread.sleep(250);
            for (String line : Files.readAllLines(host.out()))
                if (line.startsWith("[draw] Code: ")) code = line.substring("[draw] Code: ".length()).strip();
        }
        assertNotNull(code, Files.readString(host.out()));
        // A second player joins with the code and says they are ready.
        Run guest = Run.start(dir.resolve("b/game"), """
                join play.opsucht.net
                say /gokart beitreten %s
                sleep 800
                tick 3
                click Bereit!
                """.formatted(code) + "sleep 300\ntick\n".repeat(120), servers[0], servers[1], "--name", "Bert").finish();
        // The host's result is collected only after the guest's run has ended, so both runs
        // overlap during the race.
        Run run = host.finish();
        assertEquals(0, run.exit, run.printed);
        assertEquals(0, guest.exit, guest.printed);
        assertTrue(run.has("[draw] ", "1/8 Fahrer · Items"), run.printed);
        assertTrue(run.has("[hud] ", "2. Bert"), run.printed);
        // Driven through the box: the roll put an item into the kart, shown with the key to use it.
        assertTrue(run.has("[hud] ", "·  Linksklick"), run.printed);
        assertFalse(run.has("[chat] ", "hatte einen Fehler"), run.printed);
    }
}
