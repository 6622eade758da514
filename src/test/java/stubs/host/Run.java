package stubs.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Test helper: plays a script through the launcher in its own JVM and keeps what it printed. */
public final class Run {
    public final Path game;
    public final String printed;
    public final List<String> lines;
    public final int exit;

    private Run(Path game, String printed, int exit) {
        this.game = game;
        this.printed = printed;
        this.lines = printed.lines().toList();
        this.exit = exit;
    }

    /**
     * Starts the launcher on {@code game} with these options (e.g. --market data, -Dkey=value, NAME=value for its
     * environment) and waits for it.
     */
    public static Run play(Path game, String script, String... options) throws IOException, InterruptedException {
        return start(game, script, options).finish();
    }

    /** Starts the launcher without waiting, for runs that play side by side. */
    public static Pending start(Path game, String script, String... options) throws IOException {
        Files.createDirectories(game);
        Path file = Files.createTempFile(game.getParent(), "script", ".txt");
        Path out = Files.createTempFile(game.getParent(), "out", ".txt");
        Files.writeString(file, script);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        List<String> launcher = new ArrayList<>(List.of("stubs.host.Launcher", "--game", game.toString(), "--script", file.toString()));
        Map<String, String> environment = new HashMap<>();
        for (String option : options) {
            if (option.matches("[A-Z_]+=.*")) environment.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
            else (option.startsWith("-D") ? command : launcher).add(option);
        }
        command.addAll(launcher);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        Process process = builder.redirectErrorStream(true).redirectOutput(out.toFile()).start();
        return new Pending(game, process, out);
    }

    public record Pending(Path game, Process process, Path out) {
        public Run finish() throws IOException, InterruptedException {
            boolean ended = process.waitFor(180, TimeUnit.SECONDS);
            if (!ended) process.destroyForcibly().waitFor();
            return new Run(game, Files.readString(out, StandardCharsets.UTF_8), ended ? process.exitValue() : -1);
        }
    }

    /** Whether a line with this prefix contains the text. */
    public boolean has(String prefix, String text) {
        return lines.stream().anyMatch(l -> l.startsWith(prefix) && l.contains(text));
    }
}
