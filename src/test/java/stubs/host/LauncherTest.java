package stubs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher starts ChronoKit in its own JVM, with every mixin applied, and plays a script as the player. */
class LauncherTest {

    @Test
    void startsTheModAndAnswersTheHelpCommand(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        Path script = dir.resolve("script.txt");
        Path out = dir.resolve("out.txt");
        Files.writeString(script, """
                join play.opsucht.net
                say /chronokit hilfe
                say Hallo zusammen
                quit
                """);
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stubs.host.Launcher",
                "--game", game.toString(), "--script", script.toString())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly();
        String printed = Files.readString(out, StandardCharsets.UTF_8);
        assertTrue(ended, printed);
        assertEquals(0, process.exitValue(), printed);

        List<String> lines = printed.lines().toList();
        // The help comes from the mod's own command: shown in the chat, never sent to the server.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[chat] ") && l.contains("/chronokit hud")), printed);
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[send] /chronokit")), printed);
        assertTrue(lines.contains("[send] Hallo zusammen"), printed);
        assertTrue(lines.contains("[screen] -"), printed);

        Path settings = game.resolve("config/chronokit/settings.json");
        assertTrue(Files.isRegularFile(settings), printed);
        assertTrue(Files.readString(settings).contains("\"enabled\": true"), Files.readString(settings));
    }
}
