package de.alvera.preiswaechter.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;
import stubs.servers.RelayServer;

/** Two clients play one Schere-Stein-Papier duel through ChronoKit's relay: invite, answer, moves, result, board; an invite after the relay restarted. */
class MimiDuelTest {

    /** Alpha invites Bravo to a duel. */
    private static final String INVITE = """
            join play.opsucht.net
            player Bravo
            say /chronokit spiel Bravo duel
            tick
            sleep 500
            tick
            """;
    /**
     * Opens the leaderboard, lets it load, then prints what it draws.
     */
    private static final String BOARD = """
            say /chronokit spiel bestenliste
            tick
            sleep 1000
            tick 2
            screen
            quit
            """;

    @Test
    void twoPlayersPlayADuelToItsEndAndTheBoardCountsIt(@TempDir Path dir) throws Exception {
        // A fresh relay with empty data, shared by both clients.
        String relay = "-Dchronokit.mimis=" + RelayServer.start(Files.writeString(dir.resolve("relay.json"), "{}"));
        // Alpha presses 1 (Schere) 70 times, enough steps to last through every round.
        Run.Pending alpha = Run.start(dir.resolve("alpha"), INVITE + picks(1, 70) + BOARD, "--name", "Alpha", relay);
        // Bravo's inbox is read on its first tick and then every 30 s: Bravo starts once the invite is out.
        awaitInvite(alpha);
        // Bravo answers with "/chronokit spiel" and then presses 3 (Papier).
        Run.Pending bravo = Run.start(dir.resolve("bravo"), """
                join play.opsucht.net
                player Alpha
                say /chronokit teilen ja
                tick
                sleep 1000
                tick
                sleep 1000
                tick
                say /chronokit spiel
                """ + picks(3, 40) + BOARD, "--name", "Bravo", relay);
        Run a = alpha.finish(), b = bravo.finish();
        // Both outputs go into each failure message, so the other side's view is shown too.
        String both = a.printed + "\n======== Bravo\n" + b.printed;
        assertEquals(0, a.exit, both);
        assertEquals(0, b.exit, both);

        assertTrue(b.has("[chat] ", "Alpha lädt dich zum Mimi-Spiel ein: Schere-Stein-Papier"), both);
        assertTrue(a.lines.contains("[screen] MimiGameScreen Mimi-Spiel"), both);
        assertTrue(b.lines.contains("[screen] MimiGameScreen Mimi-Spiel"), both);
        // Schere (1) beats Papier (3) three times.
        assertTrue(a.has("[chat] ", "Gewonnen! Deine Mimis schlagen Bravo im Schere-Stein-Papier (3:0)."), both);
        assertTrue(b.has("[chat] ", "Alpha gewinnt das Schere-Stein-Papier (0:3)."), both);
        // The relay recorded the result both reported: the board lists it on both sides.
        assertTrue(a.lines.contains("[screen] GameBoardScreen Bestenliste"), both);
        assertTrue(a.lines.contains("[draw] 1 Sieg") && a.lines.contains("[draw] Alpha"), both);
        // Counts read wins, draws, losses: Alpha 1 S, Bravo the mirror 1 N.
        assertTrue(a.has("[draw] ", "1 S  ·  0 U  ·  0 N"), both);
        assertTrue(b.has("[draw] ", "0 S  ·  0 U  ·  1 N"), both);
    }

    @Test
    void anInviteGoesOutAfterTheRelayRestartedAndForgotItsTickets(@TempDir Path dir) throws Exception {
        Path data = Files.writeString(dir.resolve("relay.json"), "{}");
        // The relay runs in its own process so it can be stopped and started again on the same
        // port.
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "stubs.servers.RelayServer", "0", data.toString()).start();
        try {
            // The relay's first printed line is its address.
            String relay = first.inputReader().readLine();
            // Alpha logs in with its first invite; meanwhile the relay restarts on its port and knows no ticket.
            Run.Pending alpha = Run.start(dir.resolve("alpha"), INVITE + "sleep 500\ntick\n".repeat(12) + """
                    say /chronokit spiel aufgeben
                    player Charlie
                    say /chronokit spiel Charlie duel
                    tick
                    sleep 1000
                    tick
                    quit
                    """, "--name", "Alpha", "-Dchronokit.mimis=" + relay);
            // The first invite must be out, so a ticket exists before the restart.
            awaitInvite(alpha);
            first.destroy();
            first.waitFor();
            RelayServer.start(Integer.parseInt(relay.substring(relay.lastIndexOf(':') + 1)), data);
            Run a = alpha.finish();
            assertEquals(0, a.exit, a.printed);
            // The rejected ticket is dropped and Alpha logs in anew.
            assertTrue(a.has("[chat] ", "Einladung an Charlie geschickt"), a.printed);
        } finally {
            // The first relay never outlives the test, even when an assert fails.
            first.destroyForcibly();
        }
    }

    /**
     * Each step presses the key in the game screen and runs a tick. The game takes one pick per round and refuses
     * the next until the round is settled, so the steps need not match the other client's.
     */
    private static String picks(int key, int steps) {
        // picks(1, 70) is 70 presses of about 300 ms each, about 21 s.
        return ("key " + key + "\ntick\nsleep 300\n").repeat(steps);
    }

    /**
     * Polls Alpha's output every 100 ms for up to 40 s. It stops early if Alpha exits; on timeout
     * it kills Alpha and fails with its output.
     */
    private static void awaitInvite(Run.Pending alpha) throws Exception {
        long until = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < until && alpha.process().isAlive()) {
            if (Files.readString(alpha.out(), StandardCharsets.UTF_8).contains("Einladung an Bravo geschickt")) return;
            Thread.sleep(100);
        }
        alpha.process().destroyForcibly();
        fail("no invite sent:\n" + alpha.finish().printed);
    }
}
