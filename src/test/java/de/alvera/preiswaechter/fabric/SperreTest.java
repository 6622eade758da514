package de.alvera.preiswaechter.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** A player the relay lists as banned finds ChronoKit switched off; only the relay's own answer lifts the ban. */
class SperreTest {

    private static final String SCRIPT = """
            join play.opsucht.net
            """ + "tick\nsleep 300\n".repeat(8) + """
            say /chronokit hilfe
            quit
            """;

    @Test
    void aBannedPlayerFindsChronoKitOffUntilTheRelayLiftsTheBan(@TempDir Path dir) throws Exception {
        // The UUID offline-mode Minecraft gives the name "Bann": name-based, from "OfflinePlayer:"
        // plus the name.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Bann".getBytes(StandardCharsets.UTF_8));
        Path game = dir.resolve("game");
        Path file = game.resolve("config/chronokit/gesperrt.txt");
        // gesperrt.txt lists the id without dashes, one per line.
        String hex = id.toString().replace("-", "");

        // The relay says banned: the ban is told and remembered.
        Path banned = Files.writeString(dir.resolve("banned.json"), "{\"banned\":[\"" + id + "\"]}");
        Run first = Run.play(game, SCRIPT, "--name", "Bann", "--relay", banned.toString());
        assertEquals(0, first.exit, first.printed);
        assertTrue(first.has("[chat] ", "ChronoKit ist für dein Konto gesperrt. Die Online-Teile sind ab jetzt aus"), first.printed);
        assertTrue(Files.readString(file).lines().toList().contains(hex), first.printed);

        // Next start, the relay out of reach: ChronoKit stays off (its command goes to the server) and says so.
        int closed;
        // Port 0 gets a free port; closing the socket leaves a port nothing listens on, so the
        // relay cannot be reached.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // No --relay here: the client only has the closed port and must go by the remembered ban.
        Run second = Run.play(game, SCRIPT, "--name", "Bann", "-Dchronokit.mimis=http://127.0.0.1:" + closed);
        assertEquals(0, second.exit, second.printed);
        assertTrue(second.has("[chat] ", "ChronoKit ist für dein Konto gesperrt und bleibt aus."), second.printed);
        // The command reaching the server shows that ChronoKit did not handle it.
        assertTrue(second.lines.contains("[send] /chronokit hilfe"), second.printed);
        assertTrue(Files.isRegularFile(file), second.printed);

        // The relay no longer lists the player: the ban is lifted for the next start.
        Path free = Files.writeString(dir.resolve("free.json"), "{}");
        // "{}" lists no one, which lifts the ban.
        Run third = Run.play(game, SCRIPT, "--name", "Bann", "--relay", free.toString());
        assertEquals(0, third.exit, third.printed);
        assertTrue(third.has("[chat] ", "Deine Sperre bei ChronoKit ist aufgehoben. Starte Minecraft neu"), third.printed);
        assertFalse(Files.exists(file), third.printed);
    }

    @Test
    void onlyA403NamingTheBanCountsAsBan() {
        // Both a 403 and a JSON error of "banned" are needed. A bare "banned" body that is not
        // JSON does not count.
        assertTrue(Sperre.says(403, "{\"error\":\"banned\"}"));
        assertFalse(Sperre.says(403, "{\"error\":\"forbidden\"}"));
        assertFalse(Sperre.says(401, "{\"error\":\"banned\"}"));
        assertFalse(Sperre.says(403, "banned"));
    }
}
