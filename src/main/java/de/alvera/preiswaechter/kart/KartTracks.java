package de.alvera.preiswaechter.kart;

import de.alvera.preiswaechter.PreiswaechterAddon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Die Gokart-Bahnen, in einem eigenen Verzeichnis — je Bahn eine
 * {@code .bahn}-Datei und, sobald gefahren, eine {@code .geist}-Datei daneben.
 *
 * <p>Geschrieben wird immer in eine Schwesterdatei, die dann ans Ziel verschoben
 * wird. Entfernte Dateien wandern in den Unterordner {@code alt}.</p>
 */
public final class KartTracks {

    /**
     * Created on first access. The folder stays null when no addon is available, and then every
     * method returns empty, null or false and writes nothing.
     */
    private static KartTracks instance;

    private final Path folder;

    /** Zähler, der sich bei jeder Änderung erhöht. */
    private int revision;

    /** gelesene Bahnen mit Änderungszeit und Größe — so wird eine unverändert
     *  gebliebene Datei nicht neu gelesen. */
    private final Map<Path, Object[]> known = new ConcurrentHashMap<>();

    KartTracks(Path folder) {
        this.folder = folder;
    }

    public static synchronized KartTracks get() {
        if (instance == null) {
            PreiswaechterAddon addon = PreiswaechterAddon.get();
            instance = new KartTracks(addon == null ? null : addon.dataDirectory().resolve("gokart"));
        }
        return instance;
    }

    public int revision() {
        return revision;
    }

    /** Die Bahnnamen, alphabetisch. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        // A missing folder is not an error: there are simply no tracks yet.
        if (folder == null || !Files.isDirectory(folder)) return names;
        try (Stream<Path> entries = Files.list(folder)) {
            entries.forEach(path -> {
                // read() only accepts regular .bahn files, so ghost files, leftover .tmp files and
                // the alt folder are skipped here.
                Track track = read(path);
                if (track != null) names.add(track.name());
            });
        } catch (IOException e) {
            warn("Gokart-Bahnen nicht lesbar: " + folder, e);
        }
        // Sorting ignores case, so "bahn" and "Bahn 2" sort together.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public Track track(String name) {
        return folder == null ? null : read(file(name, ".bahn"));
    }

    public Ghost ghost(String track) {
        Path path = folder == null ? null : file(track, ".geist");
        if (path == null || !Files.isRegularFile(path)) return null;
        try {
            return Ghost.decode(track, Files.readString(path, StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            return null;
        }
    }

    public void save(Track track) {
        if (folder == null) return;
        write(file(track.name(), ".bahn"), track.encode());
        // eine neu gespeicherte Bahn entwertet den alten Geist
        retire(file(track.name(), ".geist"));
        revision++;
    }

    /** Nimmt den Geist nur an, wenn keiner schneller war. */
    public boolean offer(Ghost ghost) {
        // A ghost without samples is never stored.
        if (folder == null || ghost == null || ghost.size() == 0) return false;
        Ghost existing = ghost(ghost.track());
        // On a tie the stored ghost stays, so a ghost is only replaced by a strictly faster one.
        if (existing != null && existing.time() <= ghost.time()) return false;
        write(file(ghost.track(), ".geist"), ghost.encode());
        revision++;
        return true;
    }

    /** Benennt eine Bahn um — mitsamt ihrem Geist. Der neue Name wird bereinigt. */
    public boolean rename(String old, String candidate) {
        Track track = track(old);
        if (folder == null || track == null) return false;
        String name = clean(candidate);
        Path oldTrack = file(old, ".bahn");
        Path newTrack = file(name, ".bahn");
        // A new name can clean to the same file, for example when only case or dropped characters
        // change. Then the track is rewritten in place and nothing is retired.
        boolean sameFile = oldTrack.equals(newTrack);
        // Renaming onto a different existing track is refused rather than overwriting it.
        if (!sameFile && track(name) != null) return false; // widersteht, statt zu überschreiben
        Ghost ghost = ghost(old);
        // The new file is written before the old one is retired. If the write fails, the old track
        // still exists.
        write(newTrack, track.renamed(name).encode());
        if (!sameFile) {
            if (!Files.isRegularFile(newTrack)) return false;
            if (ghost != null) write(file(name, ".geist"), ghost.encode());
            retire(oldTrack);
            retire(file(old, ".geist"));
        }
        revision++;
        return true;
    }

    public void remove(String name) {
        if (folder == null) return;
        retire(file(name, ".bahn"));
        retire(file(name, ".geist"));
        revision++;
    }

    /** Ein Name, der noch nicht vergeben ist. */
    public String freeName(String base) {
        String name = clean(base);
        if (track(name) == null) return name;
        // Numbering starts at 2, so the names run "Bahn", "Bahn 2", "Bahn 3".
        for (int n = 2; ; n++) {
            String suffix = " " + n;
            String candidate = name.substring(0, Math.min(name.length(), 24 - suffix.length())).trim() + suffix;
            if (track(candidate) == null) return candidate;
        }
    }

    // --- Namen -----------------------------------------------------------------

    /**
     * Bereinigt einen vom Anwender gewählten Bahnnamen. Zahlen und Buchstaben —
     * mitsamt Umlauten — bleiben, andere Zeichen fallen weg, Leerraum wird
     * zusammengezogen, und die Länge ist auf 24 Zeichen begrenzt.
     */
    public static String clean(String candidate) {
        // Only letters, digits, space, underscore and hyphen survive, then whitespace runs
        // collapse. Example: "  Mein!!  Kurs " becomes "Mein Kurs".
        String name = candidate == null ? "" : candidate.replaceAll("[^\\p{L}\\p{N} _\\-]", "")
            .trim().replaceAll("\\s+", " ");
        // The text is trimmed again after cutting so it never ends in a space. Null, or input with
        // nothing left, becomes "Bahn".
        if (name.length() > 24) name = name.substring(0, 24).trim();
        return name.isEmpty() ? "Bahn" : name;
    }

    private Path file(String name, String extension) {
        // The stem is lowercased with spaces turned into underscores, so "Mein Kurs" maps to
        // mein_kurs.bahn. Names that differ only in case share one file.
        String stem = clean(name).toLowerCase(Locale.ROOT).replace(' ', '_');
        return folder.resolve(stem + extension);
    }

    /** Liest eine Bahn. Bei unveränderter Datei kommt die bereits gelesene. */
    private Track read(Path path) {
        if (!path.getFileName().toString().endsWith(".bahn") || !Files.isRegularFile(path)) return null;
        try {
            long stamp = Files.getLastModifiedTime(path).toMillis();
            long length = Files.size(path);
            Object[] seen = known.get(path);
            // A cached track is reused only while both modification time and size are unchanged.
            // Any difference forces a reread.
            if (seen != null && (long) seen[0] == stamp && (long) seen[1] == length) return (Track) seen[2];
            Track track = Track.decode(Files.readString(path, StandardCharsets.UTF_8).trim());
            known.put(path, new Object[]{stamp, length, track});
            return track;
        } catch (IOException e) {
            warn("Gokart-Bahn nicht lesbar: " + path, e);
            return null;
        }
    }

    private void write(Path path, String text) {
        try {
            Files.createDirectories(path.getParent());
            // The temp file sits in the same directory, so the atomic replace happens on the same
            // file store. Readers never see a half-written file.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn("Gokart-Datei nicht gespeichert: " + path, e);
        }
    }

    /** Verschiebt eine Datei beiseite, statt sie zu löschen. */
    private void retire(Path path) {
        if (!Files.isRegularFile(path)) return;
        try {
            Path archive = folder.resolve("alt");
            Files.createDirectories(archive);
            // The millisecond prefix keeps repeated retirements of the same name apart inside alt.
            Files.move(path, archive.resolve(System.currentTimeMillis() + "-" + path.getFileName()),
                StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            warn("Gokart-Datei nicht verschoben: " + path, e);
        }
    }

    private static void warn(String message, Exception e) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Without an addon there is no logger, and the warning is dropped.
        if (addon != null) addon.logger().warn(message, e);
    }
}
