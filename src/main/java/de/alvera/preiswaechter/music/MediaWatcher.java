/*
 * Runs a platform helper script as a child process on a background thread and reads its output
 * line by line, turning each line into a loudness sample, a snapshot of the players or, on the
 * Mac, an error note. want() starts or stops that thread, and a generation counter together with
 * wanted lets an older thread see that it has been replaced. Before each start, the script is
 * copied from the bundled resources into the folder. When the script ends or fails, players are
 * cleared and the loop restarts after a wait that doubles from 3 s up to 60 s and goes back to 3 s
 * after each valid players line.
 */
package de.alvera.preiswaechter.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Liest über ein Hilfsskript (PowerShell unter Windows, JavaScript für Automation unter macOS), was gerade
 * läuft und wie laut es ist.
 * <p>
 * Auf dem Mac braucht die Abfrage eine Automation-Erlaubnis des Nutzers; verweigerte Programme werden
 * gesammelt und in einem Satz erklärt.
 * </p>
 */
public final class MediaWatcher {

    static final String SCRIPT = "/assets/preiswaechter/music/medien.ps1";

    static final String MAC_SCRIPT = "/assets/preiswaechter/music/medien-mac.js";

    /**
     * Counts the Mac error lines already logged; macError caps the log at five lines.
     */
    private int logged;

    private final Path folder;

    private volatile NowPlaying.Players players = NowPlaying.Players.NONE;

    private volatile String listenTo = "";

    private final Loudness loudness = new Loudness();

    private volatile boolean wanted;

    private volatile String problem = "";

    private Thread thread;

    /**
     * Raised on every change in want; each thread keeps its own value and stops once the two no
     * longer match.
     */
    private volatile int generation;

    /**
     * The running child process, shared with want and the shutdown hook so that other threads can
     * end it.
     */
    private volatile Process process;

    public MediaWatcher(Path folder) {
        this.folder = folder;
        // The hook reads process when the JVM exits, so a script that is still running is
        // destroyed along with the app.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> kill(process), "ChronoKit Musik beenden"));
    }

    public static boolean supported() {
        return windows() || mac();
    }

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean mac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /**
     * Die gesammelten Abweisungen als Satz für den Nutzer. Ohne eine einzige ist es leer.
     */
    static String refused(String verdict) {
        try {
            JsonElement denied = JsonParser.parseString(verdict).getAsJsonObject().get("denied");
            // A missing, non-array or empty "denied" gives an empty string, which run stores as
            // problem and so clears any earlier message.
            if (denied == null || !denied.isJsonArray() || denied.getAsJsonArray().isEmpty()) return "";
            List<String> names = new ArrayList<>();
            for (JsonElement each : denied.getAsJsonArray()) {
                var name = each.getAsString();
                names.add(name.equals("Music") ? "„Musik“" : "„" + name + "“");
            }
            return "Dein Mac fragt erst nach Erlaubnis: Systemeinstellungen › Datenschutz & Sicherheit › Automation, "
                    + "dort bei deinem Launcher " + String.join(" und ", names) + " einschalten.";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    public NowPlaying.Players players() {
        return wanted ? players : NowPlaying.Players.NONE;
    }

    /**
     * Programm, dessen Pegel gemessen werden soll.
     */
    public void listenTo(String app) {
        listenTo = app == null ? "" : app.toLowerCase(Locale.ROOT);
    }

    /**
     * Der Pegel des Gehörten aus der Übersicht der Pegel, sonst der höchste.
     */
    static float pick(Map<String, Float> levels, String app) {
        // -1 means nothing found, so an empty map yields -1.
        float best = -1, any = -1;
        for (var level : levels.entrySet()) {
            any = Math.max(any, level.getValue());
            // Matching is by substring: with {spotify:0.4, chrome:0.9}, app "spotify.exe" gives
            // 0.4, while app "" gives the highest, 0.9.
            if (!app.isEmpty() && app.contains(level.getKey())) best = Math.max(best, level.getValue());
        }
        return best >= 0 ? best : any;
    }

    public Loudness loudness() {
        return loudness;
    }

    /**
     * Was an der Abfrage gerade nicht stimmt, sonst leer.
     */
    public String problem() {
        return supported() ? problem : "Nur unter Windows und macOS";
    }

    public synchronized void want(boolean yes) {
        // Start is requested only on a supported system; if nothing changes, no thread is touched.
        boolean start = yes & supported();
        if (start == wanted) return;
        wanted = start;
        // Every change raises the generation, so after a quick stop and restart the old thread
        // also ends.
        int mine = ++generation;
        if (start) {
            thread = new Thread(() -> run(mine), "ChronoKit Musik");
            thread.setDaemon(true);
            thread.start();
        } else {
            // Killing the process ends its stream, which releases a thread blocked in readLine.
            kill(process);
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
            players = NowPlaying.Players.NONE;
        }
    }

    private boolean mine(int mine) {
        return wanted && generation == mine;
    }

    private void run(int mine) {
        long backoff = 3_000;
        while (mine(mine)) {
            Process spawned = null;
            try {
                boolean mac = mac();
                if (mac) {
                    spawned = new ProcessBuilder("/usr/bin/osascript", "-l", "JavaScript",
                            script(MAC_SCRIPT, "medien-mac.js").toString()).redirectErrorStream(true).start();
                } else {
                    Path script = script(SCRIPT, "medien.ps1");
                    // Dem Skript die eigene Prozess-ID als Elternprozess mitgeben
                    spawned = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                            "-ExecutionPolicy", "Bypass", "-File", script.toString(), "-Parent",
                            String.valueOf(ProcessHandle.current().pid())).redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start();
                }
                process = spawned;
                // Checked again after spawning: if want(false) ran during the start, kill(process)
                // missed this process, and the finally block ends it.
                if (!mine(mine)) break;
                var stream = new BufferedReader(new InputStreamReader(spawned.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while (mine(mine) && (line = stream.readLine()) != null) {
                    // Removes a byte order mark that may appear at the start of the output.
                    line = line.replace("\ufeff", "").trim();
                    // Pegelzeilen: je Programm ein Wert oder ein einzelner Wert
                    if (line.startsWith("{\"lvl\":")) try {
                        JsonElement lvl = JsonParser.parseString(line).getAsJsonObject().get("lvl");
                        Map<String, Float> levels = new HashMap<>();
                        if (lvl.isJsonObject()) for (var level : lvl.getAsJsonObject().entrySet())
                            levels.put(level.getKey(), level.getValue().getAsFloat());
                        else levels.put("", lvl.getAsFloat());
                        loudness.add(pick(levels, listenTo), System.currentTimeMillis());
                    } catch (RuntimeException ignored) {
                    }
                    else if (line.startsWith("{")) try {
                        players = NowPlaying.parsePlayers(line, System.currentTimeMillis());
                        // On Windows, a valid players line clears any earlier problem.
                        problem = mac ? refused(line) : "";
                        backoff = 3_000;
                    } catch (RuntimeException ignored) {
                    }     // zeilenweise json
                    else if (mac && !line.isEmpty()) macError(line);
                }
                if (!mine(mine)) break;
                // The stream ended while the thread is still wanted, so the script has exited and
                // gets restarted.
                problem = (mac ? "Mac" : "Windows") + "-Abfrage beendet, startet neu";
            } catch (InterruptedException ignored) {
                break;
            } catch (Exception error) {
                problem = (mac() ? "Mac" : "Windows") + "-Abfrage geht nicht: " + error.getClass().getSimpleName();
            } finally {
                kill(spawned);
            }
            if (!mine(mine)) break;
            // Clears the players so that no stale state is shown during the wait.
            players = NowPlaying.Players.NONE;
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException ignored) {
                break;
            }
            // Waits run 3 s, 6 s, 12 s, 24 s, 48 s, then 60 s each.
            backoff = Math.min(60_000, backoff * 2);
        }
    }

    /**
     * Fehlerausgabe des Mac-Skripts: verweigerter Zugriff wird gemeldet, die ersten Zeilen geloggt.
     */
    private void macError(String line) {
        // These osascript codes are read as refused Automation for Music.
        if (line.contains("-1743") || line.contains("-1744"))
            problem = refused("{\"denied\":[\"Music\"]}");
        if (logged < 5) {
            logged++;
            LoggerFactory.getLogger("ChronoKit").info("Musik (Mac): " + line);
        }
    }

    private Path script(String from, String name) throws Exception {
        byte[] bundled;
        try (InputStream in = MediaWatcher.class.getResourceAsStream(from)) {
            if (in == null) throw new IllegalStateException(name + " fehlt");
            bundled = in.readAllBytes();
        }
        Path output = folder.resolve("musik").resolve(name);
        // The file is written only when missing or different, so unchanged scripts are not
        // rewritten on each restart.
        if (!Files.exists(output) || !Arrays.equals(Files.readAllBytes(output), bundled)) {
            Files.createDirectories(output.getParent());
            Files.write(output, bundled);
        }
        return output;
    }

    private void kill(Process victim) {
        // The shared field is cleared only if it still points to this process, so a newer process
        // is not lost.
        if (victim != null && process == victim) process = null;
        if (victim != null) {
            try {
                // Closes the script's input before destroying it; a failure there does not stop
                // destroy.
                victim.getOutputStream().close();
            } catch (Exception ignored) {
            }
            victim.destroy();
        }
    }
}
