package de.alvera.preiswaechter.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.DataFolder;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ReleaseNotes;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.ui.menu.PreiswaechterMenu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

/**
 * Updates that no launcher delivers. It asks the server if a newer ChronoKit
 * exists and checks every byte against a hash and a signature before placing
 * it in the mods folder.
 */
public final class Updater {

    private static final String SERVER = System.getProperty("chronokit.updates", "https://updates.example") + "/api/update";

    /** Public key that checks the update signatures. */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAXTANczq78pSm9h4ut9pPmoeU5XK9+FMknnGXX+ASPHM=";

    private static final int ACCENT = 0x3DE0FF;

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** File name the new version gets in the mods folder. */
    static final String FILE_NAME = "ChronoKit.jar";

    /** The note for a downloaded update that waits for the restart. */
    static final String WAITING = "wartet.properties";

    /** The largest file an update may be. */
    private static final long MAX_SIZE = 32L * 1024 * 1024;

    /**
     * A single daemon worker orders all file work one after another and never keeps the JVM alive
     * at exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChronoKit Update");
        thread.setDaemon(true);
        return thread;
    });

    /** The newest version the server said exists, if any. */
    private static volatile Offer offer;

    /** Keeps the automatic check to one per game start. */
    private static volatile boolean looked;

    /** Guards against double clicks and overlapping downloads. */
    private static volatile boolean busy;

    /** The verified new file waiting to be placed. */
    private static volatile Path pending;

    /** ChronoKit.jar in the mods folder of the running build. */
    private static volatile Path target;

    /** The versioned file beside the target; null on Quilt. */
    private static volatile Path beside;

    /** The ChronoKit jars found in the mods folder when the update was armed. */
    private static volatile List<Path> oldJars = List.of();

    /** Whether the local helper should still retry once Minecraft is gone. */
    private static volatile boolean helperNeeded;

    /** The running helper process, if any. */
    private static Process helper;

    private record Offer(String version, String sha256, String signature, long size, List<String> notes) {
    }

    private Updater() {
    }

    /** Which edition this jar is. */
    static String edition() {
        return "oeffentlich";
    }

    /** The version of this installed build. */
    public static String current() {
        return FabricLoader.getInstance().getModContainer("chronokit")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("0");
    }

    /** Checks in the background and asks only when there really is a newer version. */
    public static void onJoin() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (looked || addon == null || !addon.configuration().updateCheck().get()) {
            return;
        }
        looked = true;
        // First tidy up what an interrupted update left over, then check.
        CompletableFuture.delayedExecutor(4, TimeUnit.SECONDS, WORKER).execute(Updater::lastSwap);
        // A brief "what is new" note after an update; it falls silent once seen.
        if (!current().equals(addon.configuration().lastSeenNews().get()) && !PreiswaechterMenu.hasNews(current())) {
            addon.configuration().lastSeenNews().set(current());
        } else if (!current().equals(addon.configuration().lastSeenNews().get())) {
            CompletableFuture.delayedExecutor(6, TimeUnit.SECONDS).execute(() -> say(Component.text("ChronoKit » ", TextColor.color(ACCENT))
                    .append(Component.text("Version " + current() + " läuft. ", NamedTextColor.WHITE))
                    .append(Component.text("[Was ist neu?]", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/chronokit neu"))
                            .hoverEvent(HoverEvent.showText(Component.text("Öffnet die Neuigkeiten im Menü", NamedTextColor.GRAY))))));
        }
        // The automatic check runs 12 seconds after joining, after the leftover check has had its
        // 4 seconds.
        CompletableFuture.delayedExecutor(12, TimeUnit.SECONDS).execute(() -> check(false));
    }

    /**
     * After a restart: finishes an update that has not arrived yet.
     *
     * <p>The running version decides, not the note. The queued file is checked
     * by hash and signature before it is used.</p>
     */
    private static void lastSwap() {
        Path home = updatesFolder();
        Path status = found("status.txt");
        try {
            String helperState = null;
            if (Files.isRegularFile(status)) {
                // The helper's status file is read once and deleted, so a failure is reported on
                // one start only.
                helperState = Files.readString(status, StandardCharsets.UTF_8).trim();
                Files.deleteIfExists(status);
            }

            Properties note = waiting();
            if (note == null) {
                tidy();
                // Only a status beginning with "fehler" leads to a message when no update waits;
                // other states are only written to the log.
                if (helperState != null && helperState.startsWith("fehler")) {
                    say(gray("Das letzte Update ließ sich nicht einsetzen, du hast noch Version " + current() + ". ")
                            .append(again()));
                }
                return;
            }

            String version = note.getProperty("version", "0");
            Path file = Path.of(note.getProperty("datei", ""));
            // The running version decides, not the helper's status: once it is not older than the
            // noted version, the note and its file are removed.
            if (!newer(version, current())) {
                // It arrived (or this version is older still): clear the note.
                tidy();
                Files.deleteIfExists(file);
                forgetNote();
                return;
            }
            // Counts restarts that still ran the old version; a missing or unreadable value starts
            // at 0, so the first retry is attempt 1.
            int was = number(note.getProperty("versuche", "0")) + 1;
            log("Neustart, es läuft noch " + current() + " statt " + version
                    + " (Helfer: " + (helperState == null ? "keine Meldung" : helperState)
                    + ", Versuch " + was + ") · " + where());

            Offer note2 = new Offer(version, note.getProperty("sha256", ""), note.getProperty("signatur", ""), 0, List.of());
            // The queued file is verified again after the restart; a file changed or replaced
            // since the download is deleted along with its note. Size 0 and empty notes are enough
            // here because verified() reads only the version, hash and signature.
            if (!Files.isRegularFile(file) || !verified(Files.readAllBytes(file), note2)) {
                Files.deleteIfExists(file);
                forgetNote();
                say(gray("Das Update auf Version " + version + " ist nicht reingekommen, du hast noch "
                        + current() + ". ").append(again()));
                return;
            }

            // A note written by an older version can point outside the current update folder; the
            // file is copied in and the old note dropped, and remember() below writes a new note
            // with the new path.
            if (!file.toAbsolutePath().startsWith(home.toAbsolutePath())) {
                // The file lies outside the update folder: move it in.
                Path copy = home.resolve(file.getFileName().toString());
                Files.createDirectories(home);
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(file);
                forgetNote();
                file = copy;
            }

            List<Path> old = ownJars();
            // Before attempting the swap: the note stays, until the new version runs.
            remember(note2, file, was);
            offer = note2;
            pending = file;

            // After more than two restarts that still run the old version, the player gets the
            // manual steps instead of another automatic try. An empty jar list also leaves arm()
            // without a target, since it reads old.get(0).
            if (old.isEmpty() || was > 2) {
                log(old.isEmpty() ? "keine ChronoKit-Datei im mods-Ordner gefunden" : "auch nach zwei Versuchen startet die alte Version: von Hand");
                byHand();
                return;
            }
            arm(note2, file, old);
            // Taken before putNow(), so it tells whether the new file was already in place from an
            // earlier try rather than placed just now.
            boolean alreadyBeside = UpdateHelper.present(file, target)
                    || (beside != null && UpdateHelper.present(file, beside));
            String state = putNow();
            startHelper();
            // A null state from putNow() means nothing was placed now: either a helper holds the
            // files or placing threw.
            if (state == null) {
                say(gray("Das Update auf Version " + version + " ist nicht reingekommen, du hast noch "
                        + current() + ". Beim nächsten Schließen von Minecraft versuche ich es nochmal.")
                        .append(buttons()));
            } else if (alreadyBeside) {
                say(gray("Version " + version + " liegt schon im mods-Ordner, gestartet ist aber noch " + current()
                        + ". Starte Minecraft bitte noch einmal neu.").append(buttons()));
            } else {
                say(gray("Das Update auf Version " + version + " war beim letzten Schließen nicht reingekommen, du hast noch "
                        + current() + ". Jetzt ist es eingesetzt: Starte Minecraft einmal neu, dann läuft Version " + version + ".")
                        .append(buttons()));
            }
        } catch (Exception ex) {
            log("Die Prüfung nach dem Start ging nicht: " + ex);
        }
    }

    /** Moves ChronoKit jars older than the running version away. */
    private static void tidy() {
        try {
            for (Path jar : older(ownJars(), current())) {
                boolean away = UpdateHelper.away(jar, updatesFolder().resolve("alt"));
                log((away ? "alte Datei weggeräumt: " : "alte Datei ist noch in Benutzung: ") + jar);
            }
        } catch (Exception ignored) {
        }
    }

    static List<Path> older(List<Path> jars, String current) {
        List<Path> result = new ArrayList<>();
        for (Path jar : jars) {
            String ported = chronoKitVersion(jar);
            // Jars of unknown version are never moved; only those strictly older than the given
            // version are.
            if (ported != null && newer(current, ported)) {
                result.add(jar);
            }
        }
        return result;
    }

    /** Sets the files for placing the new version: the target, the versioned copy beside it and the old jars. */
    private static void arm(Offer offer, Path file, List<Path> old) {
        oldJars = old;
        // The new file is always named ChronoKit.jar, in the folder of the first old jar, whatever
        // the old files were called.
        target = old.get(0).resolveSibling(FILE_NAME);
        // On Quilt no versioned copy is placed beside the target, and beside stays null.
        beside = besideAllowed()
                ? target.resolveSibling("ChronoKit-" + fileSafe(offer.version()) + ".jar")
                : null;
        pending = file;
    }

    /** No versioned copy beside the target on Quilt. */
    private static boolean besideAllowed() {
        return !FabricLoader.getInstance().isModLoaded("quilt_loader");
    }

    /** Reduces a version text to a safe filename segment. */
    static String fileSafe(String version) {
        // Every character outside digits, letters and ".+-" becomes "_", so a version such as
        // "2.1/../x" cannot leave the folder: it becomes "2.1_.._x".
        return version.replaceAll("[^0-9A-Za-z.+-]", "_");
    }

    /** Tries the placement immediately and disarms the local helper on success. */
    private static String putNow() {
        try {
            String state = UpdateHelper.settleAlone(pending, target, beside,
                    updatesFolder().resolve("alt"), oldJars, false);
            // The local helper stays needed unless the state is exactly "drin". Other non-null
            // states still count as placed for the chat message but leave the helper to retry
            // after exit.
            helperNeeded = !"drin".equals(state);
            log(state == null
                    ? "jetzt nicht einsetzbar: ein Helfer ist gerade dran"
                    : "eingesetzt (" + state + ") · Ziel " + target
                            + (beside == null ? "" : " · daneben wäre " + beside.getFileName())
                            + " · alt " + oldJars);
            return state;
        } catch (Exception ex) {
            helperNeeded = true;
            log("jetzt nicht einsetzbar: " + ex);
            return null;
        }
    }

    /** The button that starts the check again: for an update that did not arrive. */
    private static Component again() {
        return Component.text("[Nochmal]", NamedTextColor.GREEN)
                .clickEvent(ClickEvent.runCommand("/chronokit update"))
                .hoverEvent(HoverEvent.showText(Component.text("Schaut nach dem Update und lädt es neu", NamedTextColor.GRAY)));
    }

    /** The manual handover: a fallback when the automatic placement does not work. */
    private static Component byHandButton() {
        return Component.text("[Selbst tauschen]", NamedTextColor.YELLOW)
                .clickEvent(ClickEvent.runCommand("/chronokit update selbst"))
                .hoverEvent(HoverEvent.showText(Component.text("Zeigt, wie du die Datei selbst austauschst", NamedTextColor.GRAY)));
    }

    /** The line of buttons under a message about an update that has not arrived yet. */
    private static Component buttons() {
        return Component.text("\n  ")
                .append(byHandButton())
                .append(Component.text("  "))
                .append(protocolButton());
    }

    /** What the update did, copied for the report when a version does not arrive. */
    private static Component protocolButton() {
        return Component.text("[Protokoll kopieren]", NamedTextColor.YELLOW)
                .clickEvent(ClickEvent.runCommand("/chronokit update protokoll"))
                .hoverEvent(HoverEvent.showText(
                        Component.text("Kopiert, was das Update getan hat, zum Weiterschicken", NamedTextColor.GRAY)));
    }

    /** Explains the manual handover, if an update is waiting. */
    public static void byHand() {
        Properties note = waiting();
        if (note == null || !newer(note.getProperty("version", "0"), current())) {
            say(gray("Gerade wartet kein Update. /chronokit update schaut nach."));
            return;
        }
        Path file = Path.of(note.getProperty("datei", ""));
        Path mods = modsFolder();
        say(gray("So kommt Version " + note.getProperty("version") + " von Hand rein:")
                .append(Component.text("\n  1. Minecraft ganz schließen, auch ein zweites Fenster.", NamedTextColor.GRAY))
                .append(Component.text("\n  2. Im mods-Ordner alle ChronoKit-Dateien löschen.", NamedTextColor.GRAY))
                .append(Component.text("\n  3. Die neue Datei hineinlegen: " + file.getFileName(), NamedTextColor.GRAY))
                .append(Component.text("\n  4. Minecraft wieder starten.", NamedTextColor.GRAY))
                .append(Component.text("\n  "))
                .append(Component.text("[Neue Datei zeigen]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/chronokit update datei"))
                        .hoverEvent(HoverEvent.showText(Component.text("Zeigt die neue Version im Explorer", NamedTextColor.GRAY))))
                .append(Component.text("  "))
                .append(Component.text("[mods-Ordner öffnen]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/chronokit update mods"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                mods == null ? "Öffnet den Ordner, aus dem ChronoKit geladen wird"
                                             : mods.toString(), NamedTextColor.GRAY))))
                .append(Component.text("\n  "))
                .append(protocolButton()));
    }

    /**
     * Opens the downloaded file in its folder, or the folder on request.
     *
     * <p>A player who has to swap the file by hand must find it. The same goes
     * for the folder into which the file belongs.</p>
     */
    public static void openFolder(boolean mods) {
        if (!mods) {
            Properties note = waiting();
            // With no note, the file from this session is shown; if it cannot be selected, the
            // folder is opened instead.
            Path file = note == null ? pending : Path.of(note.getProperty("datei", ""));
            if (file != null && Files.isRegularFile(file) && show(file)) return;
        }
        Path folder = mods ? modsFolder() : updatesFolder();
        if (folder != null && Files.isDirectory(folder)) {
            Laby.labyAPI().minecraft().chatExecutor().openFile(folder.toAbsolutePath().toString());
        } else {
            say(gray("Den Ordner finde ich nicht."));
        }
    }

    /** Marks the file in the Explorer; only on Windows. */
    private static boolean show(Path file) {
        // Only Windows can select the file; elsewhere the caller opens the folder.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) return false;
        if (Dev.enabled()) {
            PreiswaechterAddon.get().logger().info("[Dev] würde zeigen: " + file);
            // In dev mode nothing is started, and the file counts as shown.
            return true;
        }
        try {
            new ProcessBuilder(showCommand(file)).start();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** How the Explorer is asked to select the file. */
    static List<String> showCommand(Path file) {
        return List.of("explorer.exe", "/select,", file.toAbsolutePath().toString());
    }

    /** Writes what the update did to the clipboard, and to a file, for the report. */
    public static void protocol() {
        WORKER.execute(() -> {
            String text = report();
            try {
                Files.createDirectories(updatesFolder());
                Files.writeString(updatesFolder().resolve("protokoll.txt"), text, StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            // The clipboard is set on the client thread, and only after the protocol file has been
            // written.
            class_310.method_1551().execute(() ->
                    class_310.method_1551().field_1774.method_1455(text));
            say(gray("Das Update-Protokoll ist kopiert (einfügen mit Strg+V). Schick es Kalvor, dann sehen wir, woran es lag."));
        });
    }

    /** What the update did and where it runs, as one text to send along. */
    private static String report() {
        StringBuilder out = new StringBuilder();
        out.append("ChronoKit-Update-Protokoll · ").append(LocalDateTime.now().withNano(0)).append('\n');
        out.append("läuft: ").append(current()).append(" (").append(edition()).append(") · ").append(where()).append('\n');

        Properties note = waiting();
        out.append("wartet: ")
                .append(note == null ? "nichts" : note.getProperty("version")
                        + ", Versuch " + note.getProperty("versuche", "0")
                        + ", Datei " + (Files.isRegularFile(Path.of(note.getProperty("datei", ""))) ? "da" : "fehlt"))
                .append('\n');

        out.append("im mods-Ordner:");
        try {
            List<Path> jars = ownJars();
            if (jars.isEmpty()) out.append(" keine ChronoKit-Datei gefunden");
            for (Path jar : jars) {
                out.append("\n  ").append(jar).append(" (").append(chronoKitVersion(jar))
                        .append(", ").append(Files.size(jar) / 1024).append(" KB)");
            }
        } catch (Exception ex) {
            out.append(" ").append(ex);
        }
        out.append("\nUpdate-Ordner: ").append(updatesFolder());

        out.append("\n--- update.log ---\n");
        for (String line : tail(updatesFolder().resolve("alt").resolve("update.log"), 30)) out.append(line).append('\n');
        out.append("--- helper.log ---\n");
        for (String line : tail(updatesFolder().resolve("helfer").resolve("helper.log"), 10)) out.append(line).append('\n');
        // The log at the old place, if there is one.
        List<String> older = tail(oldUpdatesFolder().resolve("alt").resolve("update.log"), 10);
        if (!older.isEmpty()) {
            out.append("--- update.log (alter Ort, bis 2.0.60) ---\n");
            for (String line : older) out.append(line).append('\n');
        }

        // Home folder and user name are masked, because the report holds local paths and is meant
        // to be shared.
        return masked(out.toString(), System.getProperty("user.home", ""), System.getProperty("user.name", ""));
    }

    /** The last lines of a file, or nothing at all. */
    static List<String> tail(Path path, int count) {
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // Returns at most count lines from the end; a missing or unreadable file yields an
            // empty list.
            return lines.subList(Math.max(0, lines.size() - count), lines.size());
        } catch (Exception ex) {
            return List.of();
        }
    }

    /**
     * Hides the home folder and the user name in the protocol.
     *
     * <p>A path like {@code C:\Users\<name>\...} contains the player's
     * user name.</p>
     */
    static String masked(String text, String home, String user) {
        String result = text;
        if (home != null && home.length() > 3) {
            // Both separator styles are replaced, so a Windows home also disappears from paths
            // written with "/". Very short values, at most 3 characters for the home and 1 for the
            // user, are left alone so that common text is not replaced.
            result = result.replace(home, "~").replace(home.replace('\\', '/'), "~");
        }
        if (user != null && user.length() > 1) {
            // Cut the user name out of paths, not out of ordinary words.
            result = result.replaceAll("(?<=[\\\\/])" + Pattern.quote(user) + "(?=[\\\\/])", "***");
        }
        return result;
    }

    /** The folder from which Minecraft loads this ChronoKit build. */
    private static Path modsFolder() {
        if (target != null) return target.getParent();
        List<Path> jars = ownJars();
        return jars.isEmpty() ? null : jars.get(0).getParent();
    }

    /** The note for a waiting update, or nothing. */
    private static Properties waiting() {
        Path file = found(WAITING);
        if (!Files.isRegularFile(file)) return null;
        Properties note = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            note.load(reader);
            return note;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Notes which version waits in which file, so the next restart finishes the swap. */
    private static void remember(Offer offer, Path note, int attempts) {
        Properties properties = new Properties();
        properties.setProperty("version", offer.version());
        properties.setProperty("sha256", offer.sha256());
        properties.setProperty("signatur", offer.signature());
        properties.setProperty("datei", note.toAbsolutePath().toString());
        properties.setProperty("versuche", String.valueOf(attempts));
        try {
            Files.createDirectories(updatesFolder());
        } catch (Exception ignored) {
        }
        try (BufferedWriter writer = Files.newBufferedWriter(updatesFolder().resolve(WAITING), StandardCharsets.UTF_8)) {
            properties.store(writer, "ChronoKit-Update, das auf den Neustart wartet");
        } catch (Exception ignored) {
        }
    }

    /** Writes a line to the update protocol. */
    private static void log(String line) {
        try {
            Path file = updatesFolder().resolve("alt").resolve("update.log");
            Files.createDirectories(file.getParent());
            // Keep the protocol small; a few hundred lines say everything.
            if (Files.isRegularFile(file) && Files.size(file) > 200_000) {
                List<String> keep = tail(file, 300);
                Files.write(file, keep, StandardCharsets.UTF_8);
            }
            Files.writeString(file, LocalDateTime.now() + "  " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // the protocol must never be the reason the update does not run
        }
    }

    /** The environment, in one line: where the update takes place, game, launcher, runtime. */
    private static String where() {
        StringBuilder out = new StringBuilder();
        out.append("Spiel ").append(FabricLoader.getInstance().getGameDir().toAbsolutePath());
        out.append(" · geladen aus ").append(loadedFrom());
        out.append(" · Launcher ").append(System.getProperty("minecraft.launcher.brand", "?"));
        try {
            // The class is only looked up, not initialized; any failure means LabyMod is absent.
            Class.forName("net.labymod.api.Laby", false, Updater.class.getClassLoader());
            out.append(" · LabyMod");
        } catch (Throwable ignored) {
            // without LabyMod, absence is the answer
        }
        FabricLoader.getInstance().getModContainer("fabricloader")
                .ifPresent(loader -> out.append(" · Loader ").append(loader.getMetadata().getVersion().getFriendlyString()));
        if (FabricLoader.getInstance().isModLoaded("quilt_loader")) out.append(" (Quilt)");
        out.append(" · ").append(System.getProperty("os.name", "?"))
           .append(" · Java ").append(System.getProperty("java.version", "?"));
        return out.toString();
    }

    /** The update folder. */
    private static Path updatesFolder() {
        return UpdateFolders.home(FabricLoader.getInstance().getGameDir());
    }

    /** The old update folder, used up to version 2.0.60. */
    private static Path oldUpdatesFolder() {
        return DataFolder.locate(FabricLoader.getInstance().getGameDir()).resolve("updates");
    }

    /** Finds a file at the new place, or where an older version left it. */
    private static Path found(String name) {
        Path here = updatesFolder().resolve(name);
        Path old = oldUpdatesFolder().resolve(name);
        // Falls back to the old place only when the file is missing here but exists there;
        // otherwise the new path is returned even if neither exists.
        return !Files.exists(here) && Files.exists(old) ? old : here;
    }

    /** Removes the note for a waiting update at both places. */
    private static void forgetNote() throws IOException {
        // The note is removed from both places, or the fallback in found() would bring an old note
        // back.
        Files.deleteIfExists(updatesFolder().resolve(WAITING));
        Files.deleteIfExists(oldUpdatesFolder().resolve(WAITING));
    }

    /** From the menu: close it and check; every step shows its answer. */
    public static void checkFromMenu() {
        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(null));
        check(true);
    }

    /** Asks whether a newer version exists and offers it if so. */
    public static void check(boolean tell) {
        // A locked account gets no check at all, not even a request to the server.
        if (Sperre.active()) {
            if (tell) say(gray("ChronoKit ist für dein Konto gesperrt, Updates gibt es keine."));
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(SERVER + "?edition=" + edition()))
                        .timeout(Duration.ofSeconds(10))
                        .header("User-Agent", "ChronoKit/" + current())
                        .GET()
                        .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() != 200) {
                    if (tell) say(gray("Keine Update-Infos gefunden."));
                    return;
                }
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                List<String> notes = new ArrayList<>();
                if (json.has("notes") && json.get("notes").isJsonArray()) {
                    for (JsonElement note : json.getAsJsonArray("notes")) notes.add(note.getAsString());
                }
                // A missing version, sha256 or signature makes get() return null and the call
                // throws; the catch reports it as an unreachable server.
                Offer found = new Offer(
                        json.get("version").getAsString(),
                        json.get("sha256").getAsString(),
                        json.get("signature").getAsString(),
                        json.has("size") ? json.get("size").getAsLong() : 0,
                        notes);
                if (newer(found.version(), current())) {
                    offer = found;
                    // While the note waits, nobody is asked for the same version again.
                    if (pending == null) ask(found);
                } else if (tell) {
                    say(gray("Du hast die neueste Version (" + current() + ")."));
                }
            } catch (Exception ex) {
                if (tell) say(gray("Der Update-Server ist gerade nicht erreichbar."));
            }
        }, WORKER);
    }

    /** Asks the server, with a Mojang proof, for the update notes. */
    private static List<String> provedNotes() {
        try {
            JsonObject request = new JsonObject();
            request.addProperty("edition", edition());
            request.addProperty("notes", true);
            MojangProof.into(request);
            Answer answer = post(request);
            if (answer.status() != 200) return List.of();
            JsonObject json = JsonParser.parseString(new String(answer.body(), StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> notes = new ArrayList<>();
            if (json.has("notes") && json.get("notes").isJsonArray()) {
                for (JsonElement note : json.getAsJsonArray("notes")) notes.add(note.getAsString());
            }
            return notes;
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /** Shows the offer as a chat message with buttons. */
    private static void ask(Offer found) {
        Component message = Component.text("ChronoKit » ", TextColor.color(ACCENT))
                .append(Component.text("Version " + found.version() + " ist da", NamedTextColor.WHITE))
                .append(Component.text(" (du hast " + current() + ")", NamedTextColor.GRAY));
        // What is new, as the server sent it.
        for (String line : ReleaseNotes.offer(found.notes())) {
            message.append(Component.text("\n  • " + line, NamedTextColor.GRAY));
        }
        message.append(Component.text("\n  "))
                .append(Component.text("[Jetzt aktualisieren]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/chronokit update jetzt"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Lädt die neue Version; sie läuft nach dem nächsten Start von Minecraft", NamedTextColor.GRAY))))
                .append(Component.text("  "))
                .append(Component.text("[Später]", NamedTextColor.GRAY)
                        .clickEvent(ClickEvent.runCommand("/chronokit update später"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Fragt beim nächsten Spielstart wieder · /chronokit update", NamedTextColor.GRAY))));
        say(message);
    }

    /** Puts the update aside until the next check. */
    public static void later() {
        say(gray("Okay – beim nächsten Start frage ich wieder (oder /chronokit update)."));
    }

    /**
     * Loads, checks and places the new version.
     *
     * <p>Success means: the file sits in the mods folder and one start is
     * missing.</p>
     */
    public static void install() {
        // The local name hides the static field pending; the field itself is written through
        // Updater.pending below.
        Offer pending = offer;
        if (Sperre.active()) {
            say(gray("ChronoKit ist für dein Konto gesperrt, Updates gibt es keine."));
            return;
        }
        if (pending == null) {
            say(gray("Gerade gibt es kein Update. /chronokit update schaut nach."));
            return;
        }
        // A downloaded file already waits for a restart. With no target, nothing could be armed,
        // so the player gets the manual steps.
        if (Updater.pending != null) {
            // Already loaded, merely waiting for a restart.
            if (target == null) byHand();
            else say(gray("Das Update ist schon geladen – starte Minecraft neu."));
            return;
        }
        // A volatile flag, not a lock: two calls on different threads at the same moment could
        // both pass. It is reset in the finally block on every outcome, including the early
        // returns.
        if (busy) return;
        busy = true;
        say(gray("Lade Version " + pending.version() + " …"));
        CompletableFuture.runAsync(() -> {
            try {
                byte[] bytes = download(pending);
                if (bytes == null) return; // download() reported the reason itself
                if (!verified(bytes, pending)) {
                    say(Component.text("ChronoKit » Die geladene Datei ist nicht echt signiert – sie wird nicht installiert.", NamedTextColor.RED));
                    return;
                }
                Path folder = updatesFolder();
                Files.createDirectories(folder);
                // The verified file goes to the update folder first; the note then points at it.
                Path note = folder.resolve("chronokit-fabric-" + fileSafe(pending.version()) + ".jar");
                // The verified bytes are written to the update folder and the note is written
                // before anything touches the mods folder. If the game closes early, lastSwap()
                // can still finish from that note.
                Files.write(note, bytes);
                // Attempts start at 0 here; each later restart that still runs the old version
                // adds one in lastSwap().
                remember(pending, note, 0);
                Updater.pending = note;

                List<Path> jars = ownJars();
                if (jars.isEmpty()) {
                    // Without an old file the helper has no target.
                    log("geladen " + pending.version() + " (läuft: " + current()
                            + "), aber keine ChronoKit-Datei im mods-Ordner gefunden · " + where());
                    say(gray("Version " + pending.version() + " ist geladen und geprüft, aber ich finde die ChronoKit-Datei im mods-Ordner nicht."));
                    byHand();
                    return;
                }
                arm(pending, note, jars);
                log("geladen " + pending.version() + " (läuft: " + current() + ") · " + where());
                String state = putNow();
                startHelper();
                say(Component.text("ChronoKit » ", TextColor.color(ACCENT))
                        .append(Component.text("Version " + pending.version()
                                + (state == null ? " ist geladen und geprüft. " : " ist geladen, geprüft und eingesetzt. "),
                                NamedTextColor.WHITE))
                        .append(Component.text(state == null
                                ? "Sie wird eingesetzt, sobald du Minecraft schließt. Starte danach neu, dann läuft sie."
                                : "Starte Minecraft einmal neu, dann läuft sie.", NamedTextColor.GRAY)));
            } catch (Exception ex) {
                say(gray("Das Update ließ sich nicht laden: " + ex.getMessage()));
            } finally {
                busy = false;
            }
        }, WORKER);
    }

    /**
     * Downloads the build, in parts if the server splits it.
     *
     * <p>The first request carries a Mojang proof if one can be made; the
     * further parts carry the ticket the server sent with the first.</p>
     */
    private static byte[] download(Offer offer) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("edition", edition());
        request.addProperty("part", 0);
        String account = class_310.method_1551().method_1548().method_1676();
        boolean proven = false;
        try {
            MojangProof.into(request);
            proven = true;
        } catch (Exception ignored) {
            // goes on without a proof
        }
        Answer first = post(request);
        if (!fine(first, account, proven)) return null;

        Optional<String> announced = first.headers().firstValue("X-Parts");
        // Without an X-Parts header the first answer is taken as the whole file.
        if (announced.isEmpty()) return first.body();
        int parts = Integer.parseInt(announced.get());
        long size = Long.parseLong(first.headers().firstValue("X-Size").orElse("-1"));
        // Refuses before allocating: at most 64 parts, a positive size no larger than MAX_SIZE,
        // and the size the check offered when it named one. A size of 0 in the offer means none
        // was given and is not compared.
        if (parts < 1 || parts > 64 || size <= 0 || size > MAX_SIZE
                || (offer.size() > 0 && size != offer.size())) {
            say(gray("Der Update-Server meldet eine unpassende Dateigröße – abgebrochen."));
            return null;
        }
        // The cast is sound only because size was just capped at MAX_SIZE, which fits in an int.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
        out.write(first.body());
        // The ticket from the first answer ties every further part to the same download; without
        // it the server can answer 403 with "ticket", which fine() reports as a file that changed
        // on the way.
        String ticket = first.headers().firstValue("X-Ticket").orElse(null);
        for (int index = 1; index < parts; index++) {
            JsonObject next = new JsonObject();
            next.addProperty("edition", edition());
            next.addProperty("part", index);
            if (ticket != null) next.addProperty("ticket", ticket);
            Answer part = post(next);
            if (!fine(part, account, true)) return null;
            out.write(part.body());
            // Stops as soon as more bytes arrived than announced, so a server that sends too much
            // cannot grow the buffer past the size check; the size comparison below then rejects
            // the result.
            if (out.size() > size) break;
        }
        if (out.size() != size) {
            say(gray("Das Update kam nicht vollständig an. Versuch es gleich nochmal."));
            return null;
        }
        return out.toByteArray();
    }

    private record Answer(int status, HttpHeaders headers, byte[] body) {
    }

    private static Answer post(JsonObject request) throws Exception {
        HttpResponse<InputStream> response = CLIENT.send(HttpRequest.newBuilder(URI.create(SERVER))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .header("User-Agent", "ChronoKit/" + current())
                .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8))
                .build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // Reading one byte more than allowed notices an oversized file
            // without first loading it as a whole into memory.
            return new Answer(response.statusCode(), response.headers(), body.readNBytes((int) MAX_SIZE + 1));
        }
    }

    /** Accepts a 200 answer of allowed size; turns any other answer into words a human can act on. */
    private static boolean fine(Answer answer, String account, boolean proven) {
        int status = answer.status();
        if (status == 200 && answer.body().length <= MAX_SIZE) return true;
        if (status == 403) {
            String body = new String(answer.body(), StandardCharsets.UTF_8);
            if (Sperre.says(status, body)) {
                Sperre.hit();
            } else if (body.contains("not allowed")) {
                say(gray("Diese Edition ist für dein Konto (" + account + ") nicht freigeschaltet."));
            } else if (body.contains("ticket")) {
                say(gray("Das Update hat sich unterwegs geändert. Versuch es gleich nochmal."));
            } else if (!proven) {
                say(gray("Deine Anmeldung bei Mojang ist abgelaufen. Starte Minecraft einmal neu und versuch das Update dann nochmal."));
            } else {
                say(gray("Mojang konnte dein Konto gerade nicht bestätigen. Versuch es gleich nochmal oder starte Minecraft einmal neu."));
            }
        } else if (status == 503) {
            say(gray("Mojang ist gerade nicht erreichbar. Versuch es in einer Minute nochmal."));
        } else if (status == 429) {
            say(gray("Gerade zu viele Versuche. Warte eine Minute und versuch es dann nochmal."));
        } else {
            say(gray("Der Update-Server antwortet gerade nicht (" + status + ")."));
        }
        return false;
    }

    /** A file counts only if both its hash and its signature match. */
    static boolean verified(byte[] jar, Offer offer) {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
            // The hash is checked first and is also part of the signed text, so the signature
            // covers the exact bytes.
            if (!hash.equalsIgnoreCase(offer.sha256())) return false;

            KeyFactory factory = KeyFactory.getInstance("Ed25519");
            PublicKey key = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(key);
            // The signed text binds edition, version and hash together, for example
            // "oeffentlich|2.1.0|<hex hash>". A signature for one version cannot be reused for
            // another, and a file from another edition fails even with a correct hash.
            signature.update((edition() + "|" + offer.version() + "|" + hash).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(offer.signature()));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The ChronoKit jars of the game now running, recognised by the id in
     * their fabric.mod.json, whatever the file is called.
     */
    static List<Path> ownJars() {
        String minecraft = FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("1.21.11");
        return pick(folders(loadedFrom(), FabricLoader.getInstance().getGameDir().toAbsolutePath(),
                minecraft, System.getProperty("net.labymod.fabric-dir")), current());
    }

    /** The paths this ChronoKit was loaded from. */
    private static List<Path> loadedFrom() {
        List<Path> paths = new ArrayList<>();
        try {
            FabricLoader.getInstance().getModContainer("chronokit")
                    .ifPresent(container -> paths.addAll(container.getOrigin().getPaths()));
        } catch (RuntimeException ignored) {
            // no origin known: the list stays empty
        }
        return paths;
    }

    /**
     * Where a ChronoKit jar may lie: beside the loaded code, in the game's
     * mods folder, and in the Fabric folders of LabyMod and the launcher.
     */
    static Set<Path> folders(List<Path> loadedFrom, Path gameDir, String minecraft, String labyDir) {
        // A LinkedHashSet keeps the order of insertion and drops duplicates, and pick() trusts
        // that order. So the loaded jar's parent folder, added again at the end, does not change
        // its earlier position.
        Set<Path> folders = new LinkedHashSet<>();
        // The folder of the running code comes first. A stale copy under the version tree
        // must not win merely because it was scanned first.
        for (Path path : loadedFrom) folders.addAll(sourceFolders(path));
        for (Path path : loadedFrom) {
            Path parent = path.toAbsolutePath().getParent();
            // Folders holding Fabric's remapped or processed copies are skipped here so that such
            // a copy is never taken for the real mods folder.
            if (path.toString().endsWith(".jar") && parent != null && !copies(parent)) folders.add(parent);
        }
        folders.add(gameDir.resolve("mods"));
        if (labyDir != null && !labyDir.isBlank()) {
            folders.add(Path.of(labyDir).resolve(minecraft).resolve("mods"));
        }
        // Launcher version tree.
        var parent = gameDir.getParent();
        if (parent != null) {
            folders.add(parent.resolve("loader").resolve("fabric").resolve(minecraft).resolve("mods"));
        }
        folders.add(gameDir.resolve("labymod-neo").resolve("fabric").resolve(minecraft).resolve("mods"));
        for (Path path : loadedFrom) {
            if (path.toString().endsWith(".jar") && path.toAbsolutePath().getParent() != null) {
                folders.add(path.toAbsolutePath().getParent());
            }
        }
        return folders;
    }

    /** Folders where Fabric keeps remapped or processed copies of mods. */
    private static boolean copies(Path folder) {
        String name = folder.getFileName() == null ? "" : folder.getFileName().toString().toLowerCase(Locale.ROOT);
        Path parent = folder.getParent();
        return name.equals("remapped") || name.equals("processedmods") || name.equals(".fabric")
                || parent != null && parent.getFileName() != null && parent.getFileName().toString().equals(".fabric");
    }

    /** The mods folder a jar was loaded from; for a jar in a "remapped" folder, the mods folder beside it. */
    static List<Path> sourceFolders(Path loadedFrom) {
        Path directory = loadedFrom.toAbsolutePath().getParent();
        // Only a jar counts; a loaded directory, such as a development build, yields no source
        // folder.
        if (!loadedFrom.toString().endsWith(".jar") || directory == null || directory.getFileName() == null) return List.of();
        String name = directory.getFileName().toString();
        if (name.equals("mods")) return List.of(directory);
        // For a jar in a "remapped" folder, the real jar is assumed to lie in the "mods" folder
        // next to it.
        if (name.equals("remapped") && directory.getParent() != null) return List.of(directory.getParent().resolve("mods"));
        return List.of();
    }

    /**
     * The ChronoKit jars of the first folder that holds the running version,
     * else of the first folder that holds any ChronoKit jar.
     */
    static List<Path> pick(Collection<Path> candidates, String current) {
        // A folder that holds the running version wins at once. Otherwise the first folder with
        // any ChronoKit jar is used, and unreadable folders are skipped.
        List<Path> fallback = null;
        for (Path folder : candidates) {
            if (!Files.isDirectory(folder)) continue;
            List<Path> jars = new ArrayList<>();
            boolean sameVersion = false;
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String version = file.toString().endsWith(".jar") ? chronoKitVersion(file) : null;
                    if (version == null) continue;
                    jars.add(file);
                    sameVersion |= version.equals(current);
                }
            } catch (Exception ignored) {
                continue;
            }
            if (sameVersion) return jars;
            // Otherwise the first folder with any ChronoKit jar is the fallback.
            if (fallback == null && !jars.isEmpty()) fallback = jars;
        }
        return fallback == null ? List.of() : fallback;
    }

    /** The version of a ChronoKit jar, or nothing if it is not one. */
    private static String chronoKitVersion(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                JsonObject manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Only jars with ChronoKit's own id count.
                if (!"chronokit".equals(manifest.get("id").getAsString())) return null;
                // A ChronoKit jar without a version field yields "" and counts as a ChronoKit jar
                // all the same. A missing id throws and counts as not one.
                return manifest.has("version") ? manifest.get("version").getAsString() : "";
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /** Asks the helper to take over the swap once Minecraft is closed. */
    public static void onExit() {
        startHelper();
    }

    private static synchronized void startHelper() {
        Path note = pending;
        Path destination = target;
        // Starts nothing unless an update is armed and putNow() left work for the helper. The
        // synchronized check of isAlive keeps a second helper from starting while one runs, for
        // example from both install() and onExit().
        if (note == null || destination == null || !helperNeeded) return;
        if (helper != null && helper.isAlive()) return;
        try {
            // The helper gets this process's pid, presumably so it can wait for Minecraft to exit;
            // the two numbers are passed through unchanged.
            helper = UpdateHelper.start(updatesFolder().resolve("helfer"),
                    ProcessHandle.current().pid(), note, destination,
                    beside,
                    updatesFolder().resolve("alt"), oldJars, 1500L, 600L);
        } catch (Exception ex) {
            log("der Helfer ließ sich nicht starten: " + ex);
            LoggerFactory.getLogger("ChronoKit").warn("Update-Helfer nicht gestartet", ex);
        }
    }

    /** Compares "2.0.3" against "2.0.11" numerically, not as text. */
    public static boolean newer(String candidate, String installed) {
        // Splits at ".", "+" and "-", and a missing part counts as 0, so "2.0" equals "2.0.0". For
        // example "2.0.11" against "2.0.3" compares 11 with 3 and is newer. Equal versions are
        // never newer.
        String[] offered = candidate.split("[.+-]");
        String[] present = installed.split("[.+-]");
        for (int index = 0; index < Math.max(offered.length, present.length); index++) {
            int a = index < offered.length ? number(offered[index]) : 0;
            int b = index < present.length ? number(present[index]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int number(String part) {
        try {
            // Drops all non-digits first, so "3beta" reads as 3. An empty part or one longer than
            // an int reads as 0.
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** A chat line that consistently starts with "ChronoKit". */
    private static Component gray(String text) {
        return Component.text("ChronoKit » ", TextColor.color(ACCENT)).append(Component.text(text, NamedTextColor.GRAY));
    }

    private static void say(Component message) {
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(message);
    }
}
