/*
 * Runs in its own JVM and replaces a mod jar once the game process has exited. main reads a
 * properties job, waits for the recorded process and calls finish, which retries settleAlone under
 * a file lock until the new jar is in place or the patience runs out. settle reuses an identical
 * copy at the target or side path; otherwise putIn copies, verifies and moves the jar in, and only
 * then are old jars moved into the backup folder. start is the in-game side: it writes this class
 * and a job into a folder and launches the helper there.
 */
package de.alvera.preiswaechter.fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Tauscht die Mod-Datei, sobald Minecraft beendet ist. Läuft als eigener Prozess
 * und braucht nur die Java-Bibliothek.
 *
 * Alte Dateien werden erst beiseitegeschafft, wenn die neue Datei steht. Klappt der
 * Tausch am Zielnamen nicht, wird die neue Datei nebenan abgelegt. Das Ergebnis
 * steht danach in der Statusdatei neben der neuen Datei.
 */
public final class UpdateHelper {

    /**
     * Result file next to the new jar; it ends up holding "ok", "ok daneben", or "fehler" with the
     * exception's simple name and message.
     */
    static final String STATUS = "status.txt";
    /** Die neue Version ist eingesetzt, keine alte Datei ist übrig. */
    static final String IN = "drin";
    /**
     * Result of settle when the new jar is in place but at least one old jar could not be moved
     * away; also reused as the job key for the side path.
     */
    static final String BESIDE = "daneben";
    private static final long OLD_PATIENCE = 2 * 60_000L;

    private UpdateHelper() {}

    public static void main(final String[] args) {
        // start passes the generated job name relative to the working directory it sets, so a bare
        // file name is enough here.
        final Path job = Path.of(args.length > 0 ? args[0] : "auftrag.properties");
        // Both stay null until the job is parsed, so a failure while reading it can only be
        // printed to stderr, which start appends to helper.log.
        Path status = null;
        Path log = null;
        try {
            final Properties properties = new Properties();
            try (final BufferedReader reader = Files.newBufferedReader(job, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            // A missing pid, neu, ziel or sicherung key makes parseLong or Path.of throw, which
            // ends in the catch below.
            final long pageTaken = Long.parseLong(properties.getProperty("pid"));
            final Path neu = Path.of(properties.getProperty("neu"));
            final Path ziel = Path.of(properties.getProperty("ziel"));
            final String nebenanProperty = properties.getProperty(BESIDE, "");
            final Path nebenan = nebenanProperty.isEmpty() ? null : Path.of(nebenanProperty);
            final Path backupDir = Path.of(properties.getProperty("sicherung"));
            final List<Path> alte = new ArrayList<>();
            // Old jars are read as alt.0, alt.1, … and the scan stops at the first missing index,
            // so nothing after a gap is read.
            for (int i = 0; properties.getProperty("alt." + i) != null; i++) {
                alte.add(Path.of(properties.getProperty("alt." + i)));
            }
            Files.createDirectories(backupDir); // hier liegt auch das Protokoll
            log = backupDir.resolve("update.log");
            // The status file sits next to the new jar, not in the backup folder with the log.
            status = neu.resolveSibling(STATUS);
            write(log, "Helfer wartet auf das Spiel (" + pageTaken + ")");

            // The start value is the game's start time in epoch milliseconds, 0 when unknown;
            // waitFor uses it to spot a reused pid.
            waitFor(pageTaken, Long.parseLong(properties.getProperty("start", "0")));
            // Extra pause after the wait, ruhe in milliseconds, 1500 by default.
            Thread.sleep(Long.parseLong(properties.getProperty("ruhe", "1500")));

            // geduld is given in seconds: the default 600 becomes 600000 ms.
            final String result = finish(neu, ziel, nebenan, backupDir,
                alte, Long.parseLong(properties.getProperty("geduld", "600")) * 1000L, log);
            Files.writeString(status, IN.equals(result) ? "ok" : "ok daneben", StandardCharsets.UTF_8);
        } catch (final Throwable e) {
            write(log, "FEHLER: " + e);
            if (status != null) {
                try {
                    Files.writeString(status,
                        "fehler " + e.getClass().getSimpleName()
                            + (e.getMessage() == null ? "" : ": " + e.getMessage()),
                        StandardCharsets.UTF_8);
                } catch (final IOException ignored) {
                }
            } else {
                e.printStackTrace();
            }
        } finally {
            try {
                Files.deleteIfExists(job);
            } catch (final IOException ignored) {
            }
        }
    }

    private static void waitFor(final long pid, final long startedAt) {
        final Optional<ProcessHandle> process = ProcessHandle.of(pid);
        if (process.isEmpty()) {
            return; // Minecraft läuft gar nicht mehr
        }
        // Ohne bekannte Startzeit wird abgewartet. Ist dagegen eine Startzeit bekannt
        // und passt sie nicht, gehört die Prozessnummer inzwischen einem anderen
        // Prozess, und Minecraft ist längst fort.
        final long thisStart = process.get().info().startInstant()
            .map(Instant::toEpochMilli).orElse(0L);
        // Example: recorded start 1000000, current start 1007000; the difference 7000 exceeds
        // 5000, so the pid belongs to another process and there is nothing to wait for.
        if (startedAt > 0 && thisStart > 0 && Math.abs(thisStart - startedAt) > 5000) {
            return;
        }
        try {
            // Blocks until the process exits; an interruption or failure of the future simply ends
            // the wait.
            process.get().onExit().get();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Tauscht, bis es geklappt hat oder die Frist abläuft, und schreibt den Stand
     * fortlaufend ins Protokoll. Bleibt nur eine alte Datei übrig, endet das Warten
     * nach höchstens zwei Minuten.
     */
    static String finish(final Path neu, final Path ziel, final Path nebenan,
                         final Path sicherung, final List<Path> alte,
                         final long patienceMs, final Path log) throws Exception {
        final long deadline = System.currentTimeMillis() + patienceMs;
        String done = null;
        IOException problem = null;
        String shown = "";
        // A null from settleAlone means the lock was busy; done and problem then keep their values
        // from earlier passes.
        for (int tries = 0; ; tries++) {
            try {
                final String result = settleAlone(neu, ziel, nebenan, sicherung, alte, true);
                if (result != null) {
                    // A success clears an earlier failure, so the outcome reflects the latest
                    // pass.
                    done = result;
                    problem = null;
                }
            } catch (final IOException e) {
                problem = e;
            }
            final String line = problem != null ? "noch nicht eingesetzt: " + problem
                : IN.equals(done) ? "eingesetzt: " + where(neu, ziel, nebenan)
                : BESIDE.equals(done)
                    ? "eingesetzt: " + where(neu, ziel, nebenan)
                        + " · eine alte Datei ist noch in Benutzung (läuft noch ein Minecraft?)"
                : "ein anderer Helfer ist gerade dran";
            // Only changes of state are written, so many identical passes leave a single log line.
            if (!line.equals(shown)) {
                write(log, line);
                shown = line;
            }
            // Elapsed time since the loop began, since deadline minus patienceMs is the start
            // time.
            final long age = System.currentTimeMillis() - deadline + patienceMs;
            if (IN.equals(done)) {
                return done;
            }
            // Steht die neue Datei schon und liegt nur noch eine alte daneben, wird kürzer gewartet.
            final long fristMitAltlast = Math.min(patienceMs, 2 * 60_000L);
            // Example: with geduld 600 s the loop stops after min(600000, 120000) = 120000 ms once
            // the result is BESIDE, otherwise after 600000 ms; with geduld 60 s both limits are
            // 60000 ms.
            if (age >= (BESIDE.equals(done) ? fristMitAltlast : patienceMs)) {
                break;
            }
            // Backoff of 1 s for the first 30 passes, 3 s for the next 30, then 10 s.
            Thread.sleep(tries < 30 ? 1000 : tries < 60 ? 3000 : 10_000);
        }
        // done still null means no pass both got the lock and succeeded; the last IOException is
        // thrown, or a new one if every pass found the lock busy.
        if (done == null) {
            throw problem != null ? problem : new IOException("der mods-Ordner war die ganze Zeit belegt");
        }
        return done;
    }

    private static Path where(final Path neu, final Path ziel, final Path nebenan) {
        // The side path is reported only when it holds the new content and the target does not; in
        // every other case the target is named.
        return nebenan != null && !present(neu, ziel) && present(neu, nebenan) ? nebenan : ziel;
    }

    /**
     * Tauscht nur, wenn kein anderer Helfer gerade am selben Sicherungsordner tauscht.
     * Gibt {@code null} zurück, wenn die Sperre belegt ist.
     */
    static String settleAlone(final Path neu, final Path ziel, final Path nebenan,
                              final Path sicherung, final List<Path> alte,
                              final boolean aufraeumen) throws IOException {
        // The lock file lives in the backup folder, so helpers sharing a backup folder exclude
        // each other.
        Files.createDirectories(sicherung);
        try (FileChannel lock = FileChannel.open(sicherung.resolve("tausch.lock"),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock alone = lock.tryLock()) {
            // tryLock does not block; it returns null while another process holds the lock.
            if (alone == null) {
                return null;
            }
            return settle(neu, ziel, nebenan, sicherung, alte, aufraeumen);
        } catch (final OverlappingFileLockException busy) {
            // Within one JVM an overlapping lock throws instead of returning null, so both cases
            // mean busy.
            return null; // in dieser JVM hält schon jemand die Sperre
        }
    }
    /** Setzt die neue Datei ein und schafft, falls {@code aufraeumen}, alte Dateien beiseite. */
    static String settle(final Path neu, final Path ziel, final Path nebenan,
                         final Path sicherung, final List<Path> alte,
                         final boolean aufraeumen) throws IOException {
        // Liegt die neue Datei schon am Ziel oder nebenan, muss nichts mehr kopiert werden.
        Path found = null;
        // present compares content, so a different or partly written jar at the target does not
        // count.
        if (present(neu, ziel)) {
            found = ziel;
        } else if (nebenan != null && present(neu, nebenan)) {
            found = nebenan;
        }
        if (found == null) {
            // putIn either returns where the new jar now sits or throws, so the cleanup below only
            // runs after the new jar is in place.
            found = putIn(neu, ziel, nebenan, sicherung);
        }
        // müssen alte jar Dateien noch entfernt werden? es DURFTE bis hierhin ja nichts
        // gelöscht werden ohne die neue ziel datei
        boolean stray = false;
        for (final Path old : alte) {
            // An old jar counts as stray if it still exists and cleanup is off or away fails; the
            // path holding the new jar is skipped, so a new jar named like an old one is never
            // moved away.
            if (!same(old, found) && Files.exists(old) && (!aufraeumen || !away(old, sicherung))) {
                stray = true;
            }
        }
        return stray ? BESIDE : IN;
    }

    static boolean present(final Path source, final Path target) {
        try {
            // The size check spares reading both files when lengths differ; Files.mismatch returns
            // -1 only for identical content.
            return Files.isRegularFile(target)
                && Files.size(target) == Files.size(source)
                && Files.mismatch(source, target) == -1;
        } catch (final IOException e) {
            return false; // im Zweifel wird neu eingesetzt
        }
    }

    /** Bringt die neue Datei möglichst an den Zielnamen, sonst wenigstens fertig nebenan. */
    private static Path putIn(final Path neu, final Path ziel, final Path nebenan,
                              final Path sicherung) throws IOException {
        // The copy goes to <name>.neu beside the target, so the final step is a move within the
        // same folder.
        final Path next = ziel.resolveSibling(ziel.getFileName() + ".neu");
        try {
            Files.copy(neu, next, StandardCopyOption.REPLACE_EXISTING);
            if (Files.mismatch(neu, next) != -1) {
                throw new IOException("Kopie stimmt nicht");
            }
            // The current target is backed up before it is overwritten; keep swallows its own
            // errors, so a failed backup does not stop the swap.
            keep(ziel, sicherung);
            try {
                move(next, ziel);
                return ziel;
            } catch (final IOException ownLock) {
                // When the target cannot be replaced, the verified copy is moved to the side path
                // instead, if one is configured.
                if (nebenan == null) {
                    throw ownLock;
                }
                try {
                    move(next, nebenan);
                    return nebenan;
                } catch (final IOException beside) {
                    // The side-path error is thrown with the target error attached, so both
                    // reasons reach the log.
                    beside.addSuppressed(ownLock);
                    throw beside;
                }
            }
        } catch (final IOException e) {
            try {
                // On any failure the .neu copy is removed before rethrowing, so no half-finished
                // copy stays next to the target.
                Files.deleteIfExists(next);
            } catch (final IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Legt die bisherige Fassung als {@code <name>.alt} im Sicherungsordner ab, sofern
     * dort nicht schon derselbe Stand liegt.
     */
    private static void keep(final Path file, final Path sicherung) {
        try {
            if (!Files.isRegularFile(file)) {
                return;
            }
            Files.createDirectories(sicherung);
            final Path neben = sicherung.resolve(file.getFileName() + ".alt");
            // Equal size and modification time count as the same version; COPY_ATTRIBUTES below
            // keeps the time, so the check matches on the next try.
            if (Files.isRegularFile(neben)
                && Files.size(neben) == Files.size(file)
                && Files.getLastModifiedTime(neben).equals(Files.getLastModifiedTime(file))) {
                return; // derselbe Stand, schon abgelegt
            }
            Files.copy(file, neben, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (final IOException ignored) {
            // ohne Sicherungskopie weitermachen
        }
    }

    /** Schafft eine alte Datei in den Sicherungsordner. */
    static boolean away(final Path file, final Path sicherung) {
        try {
            Files.createDirectories(sicherung);
            // The file is moved under its own name, replacing any earlier file of that name in the
            // backup folder.
            move(file, sicherung.resolve(file.getFileName()));
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    private static void move(final Path from, final Path to) throws IOException {
        try {
            // An atomic move is tried first; where the file system refuses it, a plain move with
            // replace is used.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean same(final Path a, final Path b) {
        // Only normalized absolute paths are compared; symbolic links are not resolved.
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    /**
     * Legt die Helferklasse und den Auftrag im Ordner ab und startet den Helfer als
     * eigenen Java-Prozess.
     */
    static Process start(final Path dir, final long pid, final Path neu, final Path ziel,
                         final Path nebenan,
                         final Path sicherung, final List<Path> alte,
                         final long ruhe, final long geduld) throws IOException {
        // Resource path of this class, with package dots turned into folders.
        final String resource = UpdateHelper.class.getName().replace('.', '/') + ".class";
        final byte[] code;
        try (final InputStream in = UpdateHelper.class.getResourceAsStream("/" + resource)) {
            if (in == null) {
                throw new IOException("der Helfer fehlt in der Mod-Datei");
            }
            code = in.readAllBytes();
        }
        // The class file is placed in its package folders under dir, so "-cp ." with dir as
        // working directory finds it.
        final Path classFile = dir.resolve(resource);
        Files.createDirectories(classFile.getParent());
        // Nur schreiben, wenn die abgelegte Klasse fehlt oder sich unterscheidet.
        if (!Files.isRegularFile(classFile) || !Arrays.equals(Files.readAllBytes(classFile), code)) {
            Files.write(classFile, code);
        }
        // Old job files are cleared before the new one is written, so the new job is never
        // affected.
        clear(dir);

        final Properties properties = new Properties();
        properties.setProperty("pid", String.valueOf(pid));
        // Start time of the game process in epoch milliseconds, or 0 when the platform does not
        // report it.
        properties.setProperty("start", String.valueOf(
            ProcessHandle.of(pid).flatMap(p -> p.info().startInstant())
                .map(Instant::toEpochMilli).orElse(0L)));
        // Absolute paths, because the helper runs with dir as its working directory.
        properties.setProperty("neu", neu.toAbsolutePath().toString());
        properties.setProperty("ziel", ziel.toAbsolutePath().toString());
        properties.setProperty(BESIDE, nebenan == null ? "" : nebenan.toAbsolutePath().toString());
        properties.setProperty("sicherung", sicherung.toAbsolutePath().toString());
        properties.setProperty("ruhe", String.valueOf(ruhe));
        properties.setProperty("geduld", String.valueOf(geduld));
        for (int i = 0; i < alte.size(); i++) {
            properties.setProperty("alt." + i, alte.get(i).toAbsolutePath().toString());
        }
        // The pid and a base-36 nanoTime in the name keep several jobs in the same folder apart.
        final String auftrag = "auftrag-" + pid + "-" + Long.toString(System.nanoTime(), 36) + ".properties";
        try (final BufferedWriter writer = Files.newBufferedWriter(dir.resolve(auftrag), StandardCharsets.UTF_8)) {
            properties.store(writer, "ChronoKit-Update: was der Helfer nach dem Schliessen tut");
        }

        // Uses the same java executable as the running process, falling back to javaw from the
        // PATH.
        final String java = ProcessHandle.current().info().command().orElse("javaw");
        // Only the extracted class is on the classpath, which is why the helper relies on the
        // standard library alone.
        final ProcessBuilder builder = new ProcessBuilder(java, "-Xms8m", "-Xmx64m", "-cp", ".",
            UpdateHelper.class.getName(), auftrag);
        builder.directory(dir.toFile());
        // Removing these variables keeps option injections from the game's environment out of the
        // helper JVM.
        builder.environment().remove("_JAVA_OPTIONS");
        builder.environment().remove("JAVA_TOOL_OPTIONS");
        builder.environment().remove("JDK_JAVA_OPTIONS");
        // stdout and stderr are appended to helper.log in dir.
        builder.redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("helper.log").toFile()));
        // Returns right after launch; the helper waits for the pid on its own.
        return builder.start();
    }

    /** Löscht Auftragsdateien, die älter als zwei Tage sind. */
    private static void clear(final Path dir) {
        // Cut-off 48 hours back, that is 172800000 ms before now.
        final long older = System.currentTimeMillis() - 48L * 3600_000L;
        try (final DirectoryStream<Path> files = Files.newDirectoryStream(dir, "auftrag-*.properties")) {
            for (final Path file : files) {
                if (Files.getLastModifiedTime(file).toMillis() < older) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (final IOException ignored) {
        }
    }

    private static void write(final Path log, final String line) {
        // log is null before the job is parsed; logging is then skipped.
        if (log == null) {
            return;
        }
        try {
            // Each line gets a local timestamp and is appended; write failures are ignored.
            Files.writeString(log,
                LocalDateTime.now() + "  " + line + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (final IOException ignored) {
        }
    }
}
