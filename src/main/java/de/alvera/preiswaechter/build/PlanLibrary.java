package de.alvera.preiswaechter.build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Alle Baupläne unter einem Ordner, samt ihrer Analysen im Cache.
 *
 * <p>Diese Klasse kennt <b>keine</b> Minecraft-Klassen — Farben kommen per
 * Funktion, Meldungen per Konsumer.</p>
 */
public final class PlanLibrary {

    /** Wie oft der Ordnerbaum neu gelesen wird (ms). */
    private static final long LIST_MS = 5_000;
    /** Format der Vorschaubilder im Cache. Beim Erhöhen werden alle neu gelesen. */
    private static final int CACHE_FORMAT = 1;
    /** Maximale Ordnertiefe beim Durchsuchen. */
    private static final int MAX_DEPTH = 8;
    /**
     * Dateiendungen, die gelistet werden. Analysiert werden davon nur
     * <i>litematic</i> und <i>nbt</i> (siehe {@link Entry#readable()}).
     */
    public static final List<String> FORMATS =
            List.of("litematic", "schem", "schematic", "nbt");

    private final Path root;
    private final Path cache;
    private final ToIntFunction<String> colors;
    private final BiConsumer<String, Exception> warn;

    /** Ein Bauplan mit allem, was die Liste braucht — ohne Analyse. */
    public record Entry(Path file, String relative, String folder, String name, long size,
                        long modified, long added, String format) {
        /**
         * Identifiziert diesen Bauplan für den Cache. Pfad alleine reicht nicht:
         * ändert sich die Datei, ändern sich Größe und Zeitstempel — und die alte
         * Analyse gilt nicht mehr.
         */
        public String key() {
            // The key changes whenever the file's size or modification time changes, so an edited
            // plan never reuses a stale cached analysis; the relative path keeps two identical
            // files in different folders apart.
            return hash(relative + "|" + size + "|" + modified);
        }

        /** Ob dieses Format analysiert werden kann. */
        public boolean readable() {
            return "litematic".equals(format) || "nbt".equals(format);
        }
    }

    /** Ein Ordner mit seinen Plänen; <i>children</i> enthält die Unterordner. */
    public record Folder(String name, List<Entry> entries, long newest,
                         List<Folder> children) {
        /** Ohne Unterordner. */
        public Folder(String name, List<Entry> entries, long newest) {
            this(name, entries, newest, List.of());
        }

        /** Nur der letzte Ordnername — <i>A/B</i> zeigt <i>B</i>. */
        public String label() {
            int cut = name.lastIndexOf('/');
            return cut < 0 ? name : name.substring(cut + 1);
        }

        /** Alle Pläne dieses Ordners, Unterordner eingerechnet. */
        public int total() {
            int sum = entries.size();
            for (Folder child : children) sum += child.total();
            return sum;
        }

        /** Der Ordner selbst und alles darunter, flach. */
        public java.util.List<Folder> all() {
            java.util.List<Folder> out = new java.util.ArrayList<>();
            out.add(this);
            for (Folder child : children) out.addAll(child.all());
            return out;
        }
    }

    /** Gruppiert flach nach Ordner, ohne Unterordner. */
    public static List<Folder> folders(List<Entry> entries, boolean newestFirst) {
        // Case-insensitive keys merge folders that differ only in case into one group.
        Map<String, List<Entry>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry entry : entries) {
            groups.computeIfAbsent(entry.folder(), k -> new ArrayList<>()).add(entry);
        }
        // Sorts by name case-insensitively; newest first puts the latest added first and breaks
        // ties by name.
        Comparator<Entry> within = Comparator.comparing((Entry e) -> e.name().toLowerCase());
        if (newestFirst) {
            within = Comparator.comparingLong(Entry::added).reversed().thenComparing(within);
        }
        List<Folder> folders = new ArrayList<>();
        for (var group : groups.entrySet()) {
            List<Entry> items = group.getValue();
            items.sort(within);
            long newest = items.stream().mapToLong(Entry::added).max().orElse(0L);
            folders.add(new Folder(group.getKey(), List.copyOf(items), newest));
        }
        if (newestFirst) folders.sort(Comparator.comparingLong(Folder::newest).reversed());
        return folders;
    }

    /**
     * Baut den ganzen Baum mit allen Unterordnern. Ein Ordner ganz <i>ohne</i>
     * Pläne bekommt trotzdem eine Zeile: sonst fehlt der Weg dorthin.
     */
    public static List<Folder> tree(List<Entry> entries, boolean newestFirst) {
        Map<String, List<Entry>> byPath = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry entry : entries) {
            byPath.computeIfAbsent(entry.folder(), k -> new ArrayList<>()).add(entry);
            // Auch die Elternordner anlegen
            String parent = entry.folder();
            // Starts at the first slash and registers every prefix ("A", "A/B" for "A/B/C"), so
            // intermediate folders without plans still appear in the tree.
            int cut = parent.indexOf('/');
            while (cut > 0) {
                byPath.computeIfAbsent(parent.substring(0, cut), k -> new ArrayList<>());
                cut = parent.indexOf('/', cut + 1);
            }
        }
        return branch("", byPath, newestFirst, true);
    }

    private static List<Folder> branch(String parent, Map<String, List<Entry>> byPath,
                                       boolean newestFirst, boolean root) {
        Comparator<Entry> within = Comparator.comparing((Entry e) -> e.name().toLowerCase());
        if (newestFirst) within = Comparator.comparingLong(Entry::added).reversed().thenComparing(within);
        List<Folder> out = new ArrayList<>();
        for (var group : byPath.entrySet()) {
            String path = group.getKey();
            // At the root only paths without a slash are direct children; below, a path must start
            // with parent plus "/" and contain no further slash, so "A/B" belongs under "A" but
            // "A/B/C" does not.
            boolean direct = root ? !path.contains("/")
                    : path.startsWith(parent + "/") && path.indexOf('/', parent.length() + 1) < 0;
            if (!direct) continue;
            List<Entry> items = new ArrayList<>(group.getValue());
            items.sort(within);
            // Die leere Wurzel bekommt keine Kinder — ihre Unterordner stehen
            // schon auf oberster Ebene.
            List<Folder> below = path.isEmpty() ? List.of() : branch(path, byPath, newestFirst, false);
            long newest = items.stream().mapToLong(Entry::added).max().orElse(0L);
            // A folder's newest time includes its subfolders, so sorting newest first lifts a
            // parent whose only new plan sits deep below.
            for (Folder child : below) newest = Math.max(newest, child.newest());
            out.add(new Folder(path, List.copyOf(items), newest, below));
        }
        if (newestFirst) out.sort(Comparator.comparingLong(Folder::newest).reversed());
        return out;
    }

    /** Findet einen Ordner im Baum, irgendwo darunter. */
    public static Folder find(List<Folder> tree, String path) {
        for (Folder folder : tree) {
            if (folder.name().equals(path)) return folder;
            // Only descends into the one branch whose name is a prefix plus "/"; the empty root
            // name is skipped because every path would match it.
            if (!folder.name().isEmpty() && path.startsWith(folder.name() + "/")) {
                return find(folder.children(), path);
            }
        }
        return null;
    }

    /** Die neuesten N Pläne über alle Ordner — nur aus der Liste, ohne NBT. */
    public static List<Entry> newest(List<Entry> entries, int count) {
        return entries.stream()
                .sorted(Comparator.comparingLong(Entry::added).reversed())
                .limit(count).toList();
    }

    // ---- Analysen -------------------------------------------------------

    public enum Phase { NEW, RUNNING, DONE, FAILED }

    /**
     * Stand einer Analyse. Wird zwischen Threads geteilt — deshalb sind alle
     * Felder volatile.
     */
    public static final class State {
        private volatile Phase phase = Phase.NEW;
        private volatile double progress;
        private volatile String error;
        private volatile PlanAnalysis analysis;

        public Phase phase()       { return phase; }
        public double progress()   { return progress; }
        public String error()      { return error; }
        public PlanAnalysis analysis() { return analysis; }
    }

    /** Eine Analyse auf einmal, im Hintergrund. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChronoKit Baupläne");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private final Map<String, State> states = new ConcurrentHashMap<>();
    private List<Entry> listed = List.of();
    /**
     * Half of Long.MIN_VALUE so that now - listedAt cannot overflow; the first call to entries()
     * always lists from disk.
     */
    private long listedAt = Long.MIN_VALUE / 2;
    private volatile int revision;

    public PlanLibrary(Path root, Path cache, ToIntFunction<String> colors,
                       BiConsumer<String, Exception> warn) {
        this.root = root;
        this.cache = cache;
        this.colors = colors;
        this.warn = warn;
    }

    public Path root() { return root; }

    /** Steigt bei jeder Änderung an Liste oder Analysen. */
    public int revision() { return revision; }

    /** Listet neu — höchstens ein Datei-Lesen pro {@link #LIST_MS}. */
    public List<Entry> entries() {
        long now = System.currentTimeMillis();
        // Within five seconds of the last listing the previous list is returned unchanged, even if
        // files were added meanwhile; refresh() forces a new read.
        if (now - listedAt < LIST_MS) return listed;
        listedAt = now;

        List<Entry> found = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try {
                Files.walkFileTree(root, Set.of(), MAX_DEPTH, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        Entry entry = entryOf(file, attrs);
                        if (entry != null) found.add(entry);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException e) {
                        // A file that cannot be read is skipped instead of aborting the whole
                        // walk.
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException | RuntimeException e) {
                warn.accept("Baupläne konnten nicht gelesen werden: " + root, e);
            }
        }
        // Sorted by folder and then name, so the list order does not depend on the file system's
        // walk order.
        found.sort(Comparator.comparing((Entry e) -> e.folder().toLowerCase())
                .thenComparing(e -> e.name().toLowerCase()));
        listed = List.copyOf(found);
        return listed;
    }

    private Entry entryOf(Path file, BasicFileAttributes attrs) {
        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // A file without a dot gets an empty format and is rejected in the next line, so the
        // substring on dot below never sees -1.
        String format = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        if (!attrs.isRegularFile() || !FORMATS.contains(format)) return null;

        // Backslashes become slashes so relative paths, folders and cache keys are the same on
        // every system.
        String relative = root.relativize(file).toString().replace('\\', '/');
        int slash = relative.lastIndexOf('/');
        long modified = attrs.lastModifiedTime().toMillis();
        long created = attrs.creationTime() == null ? 0 : attrs.creationTime().toMillis();
        // Als "hinzugefügt" gilt das spätere von Erstell- und Änderungsdatum.
        return new Entry(file, relative, slash < 0 ? "" : relative.substring(0, slash),
                fileName.substring(0, dot), attrs.size(), modified, Math.max(modified, created), format);
    }

    /** Sucht einen Bauplan wieder — per relativem Pfad. */
    public Entry entry(String relative) {
        for (Entry entry : entries()) {
            if (entry.relative().equals(relative)) return entry;
        }
        return null;
    }

    public State state(Entry entry) {
        // computeIfAbsent creates one State per key, so concurrent callers share it; a cached
        // analysis from disk starts the state as DONE and analyze() then does nothing.
        return states.computeIfAbsent(entry.key(), key -> {
            State state = new State();
            PlanAnalysis cached = load(key);
            if (cached != null) {
                state.analysis = cached;
                state.phase = Phase.DONE;
            }
            return state;
        });
    }

    /** Liest die Liste beim nächsten Aufruf neu vom Datenträger. */
    public void refresh() {
        listedAt = Long.MIN_VALUE / 2;
        revision++;
    }

    /** Verwirft den Cache eines Plans und analysiert ihn neu, sofern er nicht gerade läuft. */
    public void reread(Entry entry) {
        State started = states.get(entry.key());
        // A running analysis is left alone; removing its state would let a second run start on the
        // single worker and the first would write into an orphaned State.
        if (started != null && started.phase == Phase.RUNNING) return;
        states.remove(entry.key());
        try {
            Files.deleteIfExists(file(entry.key()));
        } catch (IOException ignored) {
            // Die Analyse läuft trotzdem neu
        }
        // Frischer Zustand, damit analyze keinen alten Stand aus dem Cache vorfindet
        State fresh = new State();
        states.put(entry.key(), fresh);
        analyze(entry);
    }

    /** Stößt die Analyse an — läuft sie schon oder liegt sie vor, passiert nichts. */
    public void analyze(Entry entry) {
        if (!entry.readable()) return;
        State state = state(entry);
        // Phase is checked and set without a lock, so this relies on analyze being called from one
        // thread; FAILED and NEW states are retried.
        if (state.phase == Phase.RUNNING || state.phase == Phase.DONE) return;
        state.phase = Phase.RUNNING;
        state.progress = 0;
        state.error = null;
        revision++;

        worker.execute(() -> {
            try {
                double[] reported = {0};
                // The progress callback runs on the worker thread; reported is an array so the
                // lambda can update it.
                PlanAnalysis analysis = PlanAnalysis.of(entry.file(), colors, progress -> {
                    state.progress = progress;
                    // Nur bei merklichem Sprung (2 %) die Revision erhöhen
                    if (progress - reported[0] >= 0.02) {
                        reported[0] = progress;
                        revision++;
                    }
                }, () -> false);
                // Saved before the phase becomes DONE, so a plan already shown as done has its
                // cache file written.
                save(entry.key(), analysis);
                state.analysis = analysis;
                state.phase = Phase.DONE;
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // Auch OutOfMemoryError: ein zu großer Plan gilt dann als fehlerhaft
                state.error = e instanceof OutOfMemoryError ? "zu groß für den Arbeitsspeicher"
                        : e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                state.phase = Phase.FAILED;
                warn.accept("Bauplan konnte nicht gelesen werden: " + entry.relative(),
                        e instanceof Exception x ? x : null);
            }
            revision++;
        });
    }

    // ---- Cache ----------------------------------------------------------

    private Path file(String key) {
        return cache.resolve(key + ".plan");
    }

    private void save(String key, PlanAnalysis analysis) {
        try {
            Files.createDirectories(cache);
            Path target = file(key);
            // Writes into a temporary file first and moves it over the target afterwards, so an
            // interrupted write never leaves a half-written .plan file for load to read.
            Path tmp = cache.resolve(key + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp);
                 DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out, 65536))) {
                Litematic.Info info = analysis.info();
                // The field order here must match load exactly; any change needs CACHE_FORMAT
                // raised so old files are rejected.
                data.writeInt(CACHE_FORMAT);
                data.writeUTF(info.name());
                data.writeUTF(info.author());
                data.writeUTF(info.description());
                data.writeInt(info.sizeX());
                data.writeInt(info.sizeY());
                data.writeInt(info.sizeZ());
                data.writeLong(info.blocks());
                data.writeLong(info.volume());
                data.writeInt(info.regions());
                data.writeLong(info.modified());

                data.writeInt(analysis.materials().size());
                for (var entry : analysis.materials().entrySet()) {
                    data.writeUTF(entry.getKey());
                    data.writeLong(entry.getValue());
                }

                IsoPreview.Image image = analysis.preview();
                data.writeInt(image.width());
                data.writeInt(image.height());
                for (int argb : image.pixels()) data.writeInt(argb);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Der Cache ist nur Komfort — ein Fehler wird bloß gemeldet.
            warn.accept("Bauplan-Vorschau konnte nicht gespeichert werden", e);
        }
    }

    private PlanAnalysis load(String key) {
        Path file = file(key);
        if (!Files.isRegularFile(file)) return null;
        try (InputStream in = Files.newInputStream(file);
             DataInputStream data = new DataInputStream(new GZIPInputStream(in, 65536))) {
            // A different format number yields null, which makes state() treat the plan as not yet
            // analysed.
            if (data.readInt() != CACHE_FORMAT) return null;   // alter Zuschnitt → neu
            Litematic.Info info = new Litematic.Info(
                    data.readUTF(), data.readUTF(), data.readUTF(),
                    data.readInt(), data.readInt(), data.readInt(),
                    data.readLong(), data.readLong(), data.readInt(), data.readLong());

            Map<String, Long> materials = new TreeMap<>();
            int count = data.readInt();
            for (int i = 0; i < count; i++) materials.put(data.readUTF(), data.readLong());

            int width = data.readInt();
            int height = data.readInt();
            // Width and height come from the file; a damaged file can make this allocation fail or
            // read past the end, both caught below as a recompute.
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) pixels[i] = data.readInt();

            return new PlanAnalysis(info, materials, new IsoPreview.Image(width, height, pixels));
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // Defekter Cache ist kein Grund zum Abbruch — neu rechnen
            return null;
        }
    }

    /** Kurzhash für Dateinamen — 20 Zeichen SHA-1 genügen für die Identität. */
    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Only the first 10 bytes of the digest are used, giving 20 hex characters.
            return HexFormat.of().formatHex(digest, 0, 10);
        } catch (NoSuchAlgorithmException e) {
            // Fallback when SHA-1 is unavailable: a shorter hash with more collisions, but still
            // usable as a file name.
            return Integer.toHexString(text.hashCode());
        }
    }
}
