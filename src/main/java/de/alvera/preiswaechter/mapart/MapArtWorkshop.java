/*
 * Keeps the map-art converter's settings and working state, stores the settings as pretty-printed
 * JSON, and turns a chosen picture into a block plan on one daemon worker thread. open reads and
 * downscales the image, then convertNow builds the converted picture and its height columns; each
 * setter that affects the result calls changed, which saves, bumps revision and queues a new
 * conversion. Every queued job carries a generation number and drops its result when a newer job
 * has started since. The screen polls revision, state and message to redraw, and materials,
 * colorUse and savePlan all work from the last finished picture. Block lists per map colour are
 * built lazily from game.blocks and re-sorted by price on each call.
 */
package de.alvera.preiswaechter.mapart;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.logic.MarketSnapshot;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

/**
 * The map art converter: pick a picture, set the size, and watch the map
 * redraw as you tune the dithering, the contrast and the colours.
 *
 * <p>Conversion (resampling, dithering) is the slow part and runs off the
 * render thread; a generation counter drops stale results when the
 * player keeps clicking, and large pictures are downscaled before reading.
 */
public final class MapArtWorkshop {

    /**
     * Pixel budget for the loaded source: open raises its integer downscale factor until
     * width/scale times height/scale is at or below this.
     */
    private static final long MAX_PIXELS = 4_000_000L;
    /** Highest a plan may be, in blocks. */
    public static final int MAX_HEIGHT = 129;

    /**
     * LOADING while open reads the file, WORKING while a conversion runs, READY once a picture is
     * stored, ERROR after a failed read or conversion, EMPTY until the first picture arrives.
     */
    public enum State { EMPTY, LOADING, WORKING, READY, ERROR }

    /**
     * WOOL is never stored as a setting: material and load both replace it with CARPET, and
     * builtOf only derives it for carpet with a stair style.
     */
    public enum Material {
        ALL("Alle Blöcke"), CARPET("Teppich"), WOOL("Wolle");

        private final String label;

        Material(String label) { this.label = label; }

        public String label() { return label; }

        /** Whether a block counts as this material; moss carpet is never
         *  used as carpet. */
        public boolean has(MapArtPlan.Block block) {
            // ALL excludes every carpet, so ALL and CARPET lists never overlap; for example
            // "white_carpet" is CARPET only, and "white_wool" is both ALL and WOOL.
            return switch (this) {
                case ALL -> !block.item().endsWith("_carpet");
                case CARPET -> block.item().endsWith("_carpet") && !block.item().contains("moss");
                case WOOL -> block.item().endsWith("_wool");
            };
        }
    }

    /** Settings worth remembering between sessions. */
    private static final class Saved {
        /**
         * Map counts across and down, each held in 1..MAX_MAPS by size.
         */
        int mapsX = 1;
        int mapsY = 1;
        MapArtConverter.Fit fit = MapArtConverter.Fit.FILL;
        MapArtHeights.Style style = MapArtHeights.Style.CLASSIC;
        MapArtConverter.Dither dither = MapArtConverter.Dither.FLOYD;
        /**
         * Brightness, contrast and saturation are held in -100..100 by clamp; zero is the default.
         */
        int brightness;
        int contrast;
        int saturation;
        MapArtPlan.Support support = MapArtPlan.Support.NEEDED;
        String supportBlock = "minecraft:cobblestone";
        /**
         * Asks savePlan for one file per map, and only takes effect when the size is more than one
         * map in either direction.
         */
        boolean pieces;
        Material material = Material.ALL;
        /**
         * Only counts for flat carpet plans, as sprays checks.
         */
        boolean spray;
        /** Where plans are saved, relative to the schematics directory. */
        String folder = MapArtWorkshop.FOLDER;
        /** Manual colour → block choices by map colour. */
        Map<Integer, String> chosen = new TreeMap<>();
        /** Colours switched off for this plan. */
        Set<Integer> off = new HashSet<>();
    }

    /**
     * Upper bound for mapsX and mapsY alike, applied in size.
     */
    public static final int MAX_MAPS = 16;
    /**
     * A single-file plan whose bytes() exceed this is refused in savePlan with a hint to split
     * into maps.
     */
    private static final long MAX_FILE_BYTES = 150_000_000L;
    /**
     * Default plan folder, and the fallback plan name when neither the typed name nor a source
     * name gives one.
     */
    public static final String FOLDER = "Map-Art";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One thread runs loads, conversions and plan writes in the order they are queued; as a daemon
     * it does not keep the JVM alive on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "ChronoKit Map-Art");
        thread.setDaemon(true);
        return thread;
    });
    private final PreiswaechterAddon addon;
    private final MapArtGame game;
    private final Path file;

    /**
     * Replaced wholesale by load; setters change it in place and then write it out through save.
     */
    private Saved saved = new Saved();
    private MapPalette palette;
    /**
     * byColor and byId are built together, once, by blocks under this object's lock; byColor holds
     * only colours the palette knows, while byId holds every block the game lists.
     */
    private Map<Integer, List<MapArtPlan.Block>> byColor;
    private Map<String, MapArtPlan.Block> byId;

    /**
     * Volatile because the worker writes these and the render thread reads them; revision is
     * bumped after every visible change so the screen knows to redraw.
     */
    private volatile State state = State.EMPTY;
    private volatile String message = "";
    private volatile int revision;
    /**
     * Incremented by open and convert on the calling thread; each worker job compares its captured
     * value under the lock and gives up when the two differ.
     */
    private int generation;

    // the loaded picture (source pixels, kept so it can be redone at any size)
    private String sourceName;
    /**
     * Packed ARGB from BufferedImage.getRGB, row-major with sourceWidth pixels per row, kept so
     * any later setting can resample it.
     */
    private int[] source;
    private int sourceWidth;
    private int sourceHeight;

    // the converted picture
    private volatile MapArtConverter.Picture picture;
    /**
     * Height columns that MapArtHeights.of derived from picture; height is the plan's total block
     * height, including the support layer when there is one.
     */
    private volatile int[][] heights;
    private volatile int height;
    /** Name of the last saved single-file plan, or null. */
    private volatile String lastSaved;
    /**
     * When true the preview shows the resampled source instead of the map colours; it never
     * triggers a conversion.
     */
    private boolean showOriginal;

    public MapArtWorkshop(PreiswaechterAddon addon, MapArtGame game, Path file) {
        this.addon = addon;
        this.game = game;
        this.file = file;
        // Settings come from disk before any getter runs; no conversion starts until a picture is
        // opened.
        load();
    }

    public int revision() { return revision; }

    public State state() { return state; }

    public String message() { return message; }

    public String sourceName() { return sourceName; }

    public MapArtConverter.Picture picture() { return picture; }

    public int height() { return height; }

    public String lastSaved() { return lastSaved; }

    public boolean showOriginal() { return showOriginal; }

    /**
     * Calls blocks first so the palette exists even before any conversion has needed it.
     */
    public MapPalette palette() { blocks(); return palette; }

    public int mapsX() { return saved.mapsX; }

    public int mapsY() { return saved.mapsY; }

    public MapArtConverter.Fit fit() { return saved.fit; }

    public MapArtHeights.Style style() { return saved.style; }

    public MapArtConverter.Dither dither() { return saved.dither; }

    public int brightness() { return saved.brightness; }

    public int contrast() { return saved.contrast; }

    public int saturation() { return saved.saturation; }

    public MapArtPlan.Support support() { return saved.support; }

    public boolean pieces() { return saved.pieces; }

    public Material material() { return saved.material; }

    /** The material the blocks are actually picked from: carpet with a stair
     *  style is built of wool. */
    public Material builtOf() { return builtOf(saved.material, saved.style); }

    static Material builtOf(Material material, MapArtHeights.Style style) {
        // Example: CARPET with a style whose stairs() is true yields WOOL, so candidates offer
        // wool blocks; every other pair comes back unchanged.
        return material == Material.CARPET && style.stairs() ? Material.WOOL : material;
    }

    public boolean spray() { return saved.spray; }

    /**
     * Spraying is not a conversion input, so this saves and redraws without converting again;
     * pieces and folder work the same way.
     */
    public void spray(boolean spray) {
        saved.spray = spray;
        save();
        revision++;
    }

    /** Spraying applies only to flat carpet plans. */
    public boolean spraying() {
        return sprays(saved.spray, saved.material, saved.style);
    }

    /** Whether a plan with these settings is sprayed: only flat carpet plans are. */
    public static boolean sprays(boolean spray, Material material, MapArtHeights.Style style) {
        return spray && material == Material.CARPET && style == MapArtHeights.Style.FLAT;
    }

    public String folder() { return saved.folder; }

    /** Where plans are saved, relative to the schematics directory. */
    public void folder(String folder) {
        saved.folder = cleanFolder(folder);
        save();
        revision++;
    }

    /** A folder the player typed or scrolled to, made into a relative path the
     * save can join. Separators survive, everything a filesystem refuses does
     * not, and an empty field means the schematics directory itself. */
    static String cleanFolder(String raw) {
        // Null gives the default folder, but an empty or wholly invalid string gives "", which
        // savePlan reads as the schematics root itself.
        if (raw == null) return FOLDER;

        StringBuilder folder = new StringBuilder();
        // Example: "..\My:Art/ ./x" becomes "../My:Art/ ./x", splits into "..", "My:Art", " .",
        // "x", and yields "MyArt/x"; dropping "." and ".." keeps the path from climbing out of the
        // root.
        for (String part : raw.replace('\\', '/').split("/")) {
            String clean = part.replaceAll("[:*?\"<>|]", "").trim();
            if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) continue;
            if (!folder.isEmpty()) folder.append('/');
            folder.append(clean);
        }
        return folder.toString();
    }

    /** The plan folders already in the schematics tree, shallow and sorted. */
    public List<String> folders() {
        List<String> folders = new ArrayList<>();
        // Without an addon or plan store the chooser simply shows no folders.
        if (addon == null || addon.plans() == null) return folders;

        Path root = addon.plans().root();
        // Depth 2 lists top-level folders and their direct subfolders; because sorted gathers
        // every entry before forEach adds any, a failure during the walk leaves the list empty.
        try (Stream<Path> walk = Files.walk(root, 2)) {
            // Paths get forward slashes to match cleanFolder's form, and any relative path whose
            // first part starts with a dot is hidden.
            walk.filter(Files::isDirectory)
                    .filter(folder -> !folder.equals(root))
                    .map(folder -> root.relativize(folder).toString().replace('\\', '/'))
                    .filter(folder -> !folder.startsWith("."))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(folders::add);
        } catch (IOException | RuntimeException ignored) {
        }
        return folders;
    }

    /** Let the player point at an existing folder. It opens inside the
     * schematics tree, because a plan anywhere else is a plan Litematica
     * never lists. */
    public void chooseFolder(Consumer<String> done) {
        if (addon == null || addon.plans() == null) return;

        // An absolute, normalized root makes the startsWith test below compare like with like;
        // creating it gives the chooser something to open, and a failure there is ignored because
        // the chooser still runs.
        Path root = addon.plans().root().toAbsolutePath().normalize();
        try {
            Files.createDirectories(root);
        } catch (IOException ignored) {
        }

        // Null means the player cancelled; a folder outside the root only reports a message
        // through done, otherwise folder cleans, saves and redraws, and done receives "" to signal
        // success.
        game.chooseFolder(root, chosen -> {
            if (chosen == null) return;

            Path folder = chosen.toAbsolutePath().normalize();
            if (!folder.startsWith(root)) {
                done.accept("Bitte einen Ordner in schematics wählen, sonst sieht Litematica den Plan nicht.");
                return;
            }

            folder(root.relativize(folder).toString());
            done.accept("");
        });
    }

    public MapArtPlan.Block supportBlock() {
        blocks();
        // Falls back to a fresh cobblestone block when the remembered id is not among the game's
        // blocks, for example after a settings file names a block the game lacks.
        MapArtPlan.Block block = byId.get(saved.supportBlock);
        return block != null ? block
                : new MapArtPlan.Block("minecraft:cobblestone", "cobblestone", 0, false, Map.of());
    }

    // ---- settings ----

    public void size(int mapsX, int mapsY) {
        // Example: size(0, 20) stores 1 and 16.
        saved.mapsX = Math.max(1, Math.min(MAX_MAPS, mapsX));
        saved.mapsY = Math.max(1, Math.min(MAX_MAPS, mapsY));
        changed();
    }

    public void fit(MapArtConverter.Fit fit) {
        saved.fit = fit;
        changed();
    }

    public void style(MapArtHeights.Style style) {
        saved.style = style;
        changed();
    }

    public void dither(MapArtConverter.Dither dither) {
        saved.dither = dither;
        changed();
    }

    public void adjust(int brightness, int contrast, int saturation) {
        saved.brightness = clamp(brightness);
        saved.contrast = clamp(contrast);
        saved.saturation = clamp(saturation);
        changed();
    }

    /**
     * WOOL is mapped first so the carpet check below also applies to it; support is reset only on
     * a real switch to carpet, so picking carpet again keeps a support the player turned back on.
     */
    public void material(Material material) {
        // wool is chosen as carpet with the classic style
        if (material == Material.WOOL) {
            material = Material.CARPET;
            saved.style = MapArtHeights.Style.CLASSIC;
        }
        // switching to carpet turns the support off
        if (material == Material.CARPET && saved.material != Material.CARPET) {
            saved.support = MapArtPlan.Support.NONE;
        }
        saved.material = material;
        changed();
    }

    public void support(MapArtPlan.Support support) {
        saved.support = support;
        changed();
    }

    public void supportBlock(String item) {
        saved.supportBlock = item;
        changed();
    }

    public void pieces(boolean pieces) {
        saved.pieces = pieces;
        save();
        revision++;
    }

    public void showOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        showPreview();
        revision++;
    }

    /** Choose the buildable block for one exact map colour shade. */
    public void choose(int mapColor, String item) {
        // Picking a block also switches that shade back on, so the choice is visible at once.
        saved.chosen.put(mapColor, item);
        saved.off.remove(mapColor);
        changed();
    }

    /** Switch one map-colour shade on or off for this plan. */
    public void colorOn(int mapColor, boolean on) {
        if (on) {
            saved.off.remove(mapColor);
        } else {
            saved.off.add(mapColor);
        }
        changed();
    }

    /** Drop every manual choice and colour setting back to the cheapest blocks. */
    public void cheapest() {
        // candidates are cheapest first, so element 0 is the cheapest block in the current
        // material; colors returns only shades with candidates, so get(0) always finds one.
        saved.off.clear();
        saved.chosen.clear();

        for (Integer color : colors()) {
            saved.chosen.put(color, candidates(color).get(0).id());
        }
        changed();
    }

    /** Turn every map-colour shade on or off at once. */
    public void allColors(boolean on) {
        saved.off.clear();
        if (!on) {
            // Switches off every shade the palette knows, including ones with no candidate in the
            // current material.
            saved.off.addAll(blocks().keySet());
        }
        changed();
    }

    private static int clamp(int value) {
        return Math.max(-100, Math.min(100, value));
    }

    /**
     * Redo the conversion: the settings are safe in the file straight away, the
     * preview follows off the render thread.
     */
    private void changed() {
        // Saving comes first so the settings survive even if the conversion fails, and revision is
        // bumped before convert so the new setting shows at once.
        save();
        revision++;
        convert();
    }

    // ---- the colours ----

    /** Exactly placeable blocks by map-colour shade, cheapest block first. */
    public synchronized Map<Integer, List<MapArtPlan.Block>> blocks() {
        // Built once; blocks whose colour the palette lacks stay out of byColor but can still be
        // found by id, for example as support blocks.
        if (byColor == null) {
            palette = new MapPalette(game.mapColors());
            Map<Integer, List<MapArtPlan.Block>> colors = new TreeMap<>();
            Map<String, MapArtPlan.Block> ids = new HashMap<>();

            for (MapArtPlan.Block block : game.blocks()) {
                if (palette.exists(block.color())) {
                    colors.computeIfAbsent(block.color(), ignored -> new ArrayList<>()).add(block);
                }
                ids.put(block.id(), block);
            }

            byColor = colors;
            byId = ids;
        }

        // known price first, then the cheaper one, then blocks needing no
        // support, then the more ordinary block, then by name
        Comparator<MapArtPlan.Block> order = Comparator
                .comparing((MapArtPlan.Block block) -> price(block.item()) == null)
                .thenComparing(block -> {
                    // Unknown prices already sort last by the first key, so this 0.0 only makes
                    // unknown-price blocks tie here and fall through to needsSupport; example: 2.0
                    // comes before 5.0, and both come before null.
                    Double value = price(block.item());
                    return value == null ? 0.0 : value;
                })
                .thenComparing(MapArtPlan.Block::needsSupport)
                .thenComparing(block -> usual(block.item()))
                .thenComparing(MapArtPlan.Block::item);

        // Sorted again on every call because market prices can change between calls; the lists are
        // sorted in place, so callers holding one of them see the new order too.
        for (List<MapArtPlan.Block> list : byColor.values()) {
            list.sort(order);
        }
        return byColor;
    }

    /** How ordinary a block is for building, lower is better. */
    static int usual(String item) {
        if (item.endsWith("_concrete") || item.endsWith("_wool")) return 0;
        if (item.endsWith("terracotta") && !item.contains("glazed")) return 1;
        if (item.endsWith("_planks") || item.equals("stone") || item.equals("cobblestone")
                || item.equals("dirt") || item.equals("sand") || item.equals("snow_block")
                || item.equals("clay") || item.equals("netherrack") || item.endsWith("_log")) return 2;
        if (item.contains("leaves") || item.contains("nylium") || item.contains("ore")
                || item.equals("grass_block") || item.contains("mushroom")
                || item.contains("glazed")
                || (item.endsWith("_block") && (item.startsWith("diamond") || item.startsWith("emerald")
                || item.startsWith("gold") || item.startsWith("lapis") || item.startsWith("netherite")))) {
            return 4;
        }
        return 3;
    }

    /** The blocks a foundation can be made of: those needing no support
     *  themselves, the cheapest 24 first, plus the remembered choice. */
    public synchronized List<MapArtPlan.Block> supportBlocks() {
        // Same key order as blocks without the needsSupport step, since every block collected here
        // needs no support.
        List<MapArtPlan.Block> unique = new ArrayList<>();
        for (List<MapArtPlan.Block> list : blocks().values()) {
            for (MapArtPlan.Block block : list) {
                if (!block.needsSupport()) unique.add(block);
            }
        }
        unique.sort(Comparator.comparing((MapArtPlan.Block block) -> price(block.item()) == null)
                .thenComparing(block -> {
                    Double value = price(block.item());
                    return value == null ? 0.0 : value;
                })
                .thenComparing(block -> usual(block.item()))
                .thenComparing(MapArtPlan.Block::item));

        // The top 24 after sorting; the remembered block is put in front only when it is a
        // support-free game block outside them, so the cobblestone fallback from supportBlock is
        // never added.
        List<MapArtPlan.Block> result = new ArrayList<>(unique.subList(0, Math.min(24, unique.size())));
        MapArtPlan.Block remembered = supportBlock();
        if (!result.contains(remembered) && unique.contains(remembered)) {
            result.add(0, remembered);
        }
        return result;
    }

    /** Cheapest-first choices for one map colour, limited to the chosen material. */
    public synchronized List<MapArtPlan.Block> candidates(int mapColor) {
        // A shade the palette does not know gives an empty list.
        List<MapArtPlan.Block> colorBlocks = blocks().get(mapColor);
        if (colorBlocks == null) return List.of();

        // builtOf makes carpet plans with a stair style list wool here.
        Material material = builtOf();
        List<MapArtPlan.Block> result = new ArrayList<>();

        for (MapArtPlan.Block block : colorBlocks) {
            if (material.has(block)) {
                result.add(block);
            }
        }
        return result;
    }

    /** The map-colour shades that still have a buildable choice in this material. */
    public List<Integer> colors() {
        List<Integer> result = new ArrayList<>();

        for (Integer color : blocks().keySet()) {
            if (!candidates(color).isEmpty()) {
                result.add(color);
            }
        }
        return result;
    }

    /** The block used for one map-colour shade, or null when it is switched off
     *  or has no candidates. */
    public MapArtPlan.Block chosen(int mapColor) {
        // Off beats a manual choice, and a manual choice not among the current candidates, such as
        // a wool block while building carpet, falls back to the cheapest candidate.
        if (saved.off.contains(mapColor)) return null;

        List<MapArtPlan.Block> colorBlocks = candidates(mapColor);
        if (colorBlocks.isEmpty()) return null;

        String selected = saved.chosen.get(mapColor);
        for (MapArtPlan.Block block : colorBlocks) {
            if (block.id().equals(selected)) return block;
        }
        return colorBlocks.get(0);
    }

    /** @return the buy price of an item, else its craft cost, or null when unknown. */
    public Double price(String item) {
        // Without market data every price is null, which the block orders sort last.
        if (addon == null || addon.marketData() == null) return null;

        // Market ids are upper case, so "white_wool" is looked up as "WHITE_WOOL"; a snapshot
        // price without a buy side falls back to the craft cost, which may itself be null.
        String id = item.toUpperCase(Locale.ROOT);
        Double buy = addon.marketData().market().snapshot().price(id)
                .filter(MarketSnapshot.Price::hasBuy)
                .map(MarketSnapshot.Price::buy)
                .orElse(null);

        return buy != null ? buy : addon.marketData().craftCost(id);
    }

    // ---- the picture ----

    private static final Set<String> IMAGES = Set.of("png", "jpg", "jpeg", "gif", "bmp");

    /** Whether the file name has a supported image extension. */
    public static boolean isImage(Path path) {
        // dot > 0 rejects a name such as ".png" that has nothing before the dot; "Photo.JPG" is
        // lower-cased to "jpg" and accepted.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot > 0 && IMAGES.contains(name.substring(dot + 1));
    }

    public void choose() {
        game.chooseImage(path -> {
            if (path != null) open(path);
        });
    }

    public void open(Path path) {
        // Set on the calling thread so the screen shows loading before the worker begins; gen ties
        // this job to this request.
        state = State.LOADING;
        message = "Bild wird geladen …";
        revision++;
        int gen = ++generation;

        worker.execute(() -> {
            try {
                BufferedImage image = ImageIO.read(path.toFile());
                if (image == null) throw new IOException("Kein Bild");

                int width = image.getWidth();
                int height = image.getHeight();

                // downscale before reading pixels: a 12000px photo must never be a 144M int array
                int scale = 1;
                while ((long) (width / scale) * (height / scale) > MAX_PIXELS) scale++;

                int scaledWidth = width / scale;
                int scaledHeight = height / scale;
                int[] pixels = new int[scaledWidth * scaledHeight];

                // At scale 1 one bulk getRGB fills the array; otherwise every scale-th pixel from
                // the top left is sampled, and leftover rows and columns at the edge are dropped.
                if (scale == 1) {
                    image.getRGB(0, 0, width, height, pixels, 0, width);
                } else {
                    for (int y = 0; y < scaledHeight; y++) {
                        for (int x = 0; x < scaledWidth; x++) {
                            pixels[y * scaledWidth + x] = image.getRGB(x * scale, y * scale);
                        }
                    }
                }

                // Checked under the lock so a newer open or setting change wins; lastSaved is
                // reset because the new picture has no saved plan yet.
                synchronized (this) {
                    if (gen != generation) return;
                    source = pixels;
                    sourceWidth = scaledWidth;
                    sourceHeight = scaledHeight;
                    sourceName = path.getFileName().toString();
                    lastSaved = null;
                }

                // Converts at once on this worker thread under the same generation; if a setting
                // changed meanwhile, generation has moved on, so this call returns early and the
                // queued conversion runs instead.
                convertNow(gen);
            } catch (IOException | RuntimeException ex) {
                // A read failure reports one fixed message whatever the cause was.
                state = State.ERROR;
                message = "Das Bild ließ sich nicht lesen (PNG, JPG, GIF oder BMP).";
                revision++;
            }
        });
    }

    private void convert() {
        // Before any picture is loaded, setting changes are only saved and shown.
        if (source == null) return;
        state = State.WORKING;
        int gen = ++generation;
        worker.execute(() -> convertNow(gen));
    }

    private void convertNow(int gen) {
        try {
            int[] source;
            int width;
            int height;
            MapArtConverter.Options options;

            // The inputs are copied under the lock so one conversion works on a consistent set
            // even while the player keeps changing settings.
            synchronized (this) {
                if (gen != generation) return;
                source = this.source;
                width = this.sourceWidth;
                height = this.sourceHeight;
                options = new MapArtConverter.Options(
                        saved.mapsX, saved.mapsY, saved.fit, saved.style.stairs(),
                        saved.dither, saved.brightness, saved.contrast, saved.saturation, 127);
            }

            state = State.WORKING;

            // Shades switched off, or without a candidate in the current material, are left out,
            // so the converter never picks a colour no block can build.
            Set<Integer> usable = new HashSet<>();
            for (Integer color : blocks().keySet()) {
                if (chosen(color) != null) usable.add(color);
            }

            if (usable.isEmpty()) {
                state = State.ERROR;
                message = "Keine Farbe an: Schalte unten Farben ein.";
                revision++;
                return;
            }

            MapArtConverter.Picture result = MapArtConverter.convert(source, width, height, options, palette, usable);
            int[][] shape = MapArtHeights.of(result, saved.style);
            // top is the highest entry over all height columns; adding 1 turns that index into a
            // block count, and one more layer is added when support is on, e.g. top 40 with NEEDED
            // gives 42.
            int top = 0;
            for (int[] column : shape) {
                for (int row : column) top = Math.max(top, row);
            }

            // The result is stored only if no newer request has started; otherwise this work is
            // discarded.
            synchronized (this) {
                if (gen != generation) return;
                picture = result;
                heights = shape;
                this.height = top + 1 + (saved.support == MapArtPlan.Support.NONE ? 0 : 1);
            }

            // READY and the revision bump come last, so a redraw triggered by revision finds the
            // finished picture and preview.
            showPreview();
            state = State.READY;
            message = "";
            revision++;
        } catch (RuntimeException ex) {
            state = State.ERROR;
            message = "Umwandeln ging schief: " + ex.getMessage();
            revision++;
        }
    }

    private void showPreview() {
        // Reads the volatile field once so a conversion finishing meanwhile cannot swap it halfway
        // through.
        MapArtConverter.Picture result = picture;
        if (result == null) return;
        int[] argb;

        if (showOriginal && source != null) {
            // reference holds four floats per pixel in R, G, B, A order at the picture's size,
            // resampled with the same fit; alpha below 128 becomes the transparent value 0,
            // anything else is drawn opaque.
            float[] reference = MapArtConverter.resample(source, sourceWidth, sourceHeight,
                    result.width(), result.height(), saved.fit);
            argb = new int[result.width() * result.height()];
            for (int p = 0; p < argb.length; p++) {
                int alpha = Math.round(reference[p * 4 + 3]);
                argb[p] = alpha < 128 ? 0 : 0xFF000000
                        | Math.round(reference[p * 4]) << 16
                        | Math.round(reference[p * 4 + 1]) << 8
                        | Math.round(reference[p * 4 + 2]);
            }
        } else {
            argb = result.argb(palette);
        }

        game.show("mapart/preview", result.width(), result.height(), argb);
    }

    // ---- the bill ----

    public List<MapArtPlan.Material> materials() {
        // A bill of materials: cells per shade, with 0 meaning an empty cell, then the chosen
        // block for each shade plus the support blocks.
        MapArtConverter.Picture result = picture;
        if (result == null) return List.of();

        Map<Integer, Long> perColor = new HashMap<>();
        for (int color : result.colors()) {
            if (color != 0) perColor.merge(color, 1L, Long::sum);
        }

        MapArtPlan.Block support = supportBlock();
        Map<String, Long> counts = new LinkedHashMap<>();
        boolean split = saved.pieces && (saved.mapsX > 1 || saved.mapsY > 1);
        // Support counted as width blocks per plate; example: a 2×3 split plan is 256 wide and 384
        // high, so plates is 3 and this adds 768 support blocks.
        long plates = split ? Math.max(1, result.height() / 128) : 1;
        counts.merge(support.item(), result.width() * plates, Long::sum);

        for (Map.Entry<Integer, Long> entry : perColor.entrySet()) {
            MapArtPlan.Block block = chosen(entry.getKey());
            if (block == null) continue;
            counts.merge(block.item(), entry.getValue(), Long::sum);

            // ALL puts support under every artwork block, NEEDED only under blocks needing it;
            // NONE adds nothing beyond the plate rows counted above.
            boolean underEveryArtworkBlock = saved.support == MapArtPlan.Support.ALL
                    || saved.support == MapArtPlan.Support.NEEDED && block.needsSupport();
            if (underEveryArtworkBlock) counts.merge(support.item(), entry.getValue(), Long::sum);
        }

        List<MapArtPlan.Material> materials = new ArrayList<>();
        counts.forEach((item, count) -> materials.add(new MapArtPlan.Material(item, count)));
        // Most used first; List.sort is stable, so equal counts keep insertion order with the
        // support item first.
        materials.sort((first, second) -> Long.compare(second.count(), first.count()));
        return materials;
    }

    /** How many cells use each map-colour shade. */
    public Map<Integer, Long> colorUse() {
        // The same per-shade counts as materials, without mapping them to blocks.
        MapArtConverter.Picture result = picture;
        Map<Integer, Long> uses = new HashMap<>();
        if (result == null) return uses;

        for (int color : result.colors()) {
            if (color != 0) uses.merge(color, 1L, Long::sum);
        }
        return uses;
    }

    // ---- saving ----

    /**
     * Write the plan file(s) on the worker thread.
     *
     * <p>Without "split into maps" the whole plan goes into one file; single
     * files above the size limit are refused with a hint to split.
     */
    public void savePlan(String rawName, Consumer<String> done) {
        // Picture and heights are taken once on the calling thread, so a conversion finishing
        // during the save does not change what gets written.
        MapArtConverter.Picture result = picture;
        int[][] shape = heights;
        if (result == null || shape == null || addon == null || addon.plans() == null) {
            done.accept("Erst ein Bild wählen.");
            return;
        }

        // Strips characters that file systems refuse, slashes included, so a name cannot create
        // subfolders; an empty name falls back to the source name without its extension, e.g.
        // "sunset.png" gives "sunset".
        String name = rawName.replaceAll("[\\\\/:*?\"<>|]", "").trim();
        if (name.isEmpty()) {
            name = sourceName == null ? FOLDER : sourceName.replaceAll("\\.[^.]*$", "");
        }

        String base = name;
        Map<Integer, MapArtPlan.Block> choices = new HashMap<>();
        for (Integer color : blocks().keySet()) {
            MapArtPlan.Block block = chosen(color);
            if (block != null) choices.put(color, block);
        }

        MapArtPlan.Block support = supportBlock();
        MapArtPlan.Support supportMode = saved.support;
        boolean split = saved.pieces && (saved.mapsX > 1 || saved.mapsY > 1);
        String targetFolder = saved.folder;
        // An empty folder setting means the schematics root itself, shown to the player as
        // "schematics".
        Path directory = targetFolder.isEmpty() ? addon.plans().root() : addon.plans().root().resolve(targetFolder);
        String shownFolder = targetFolder.isEmpty() ? "schematics" : targetFolder;
        // Author and data version are read here, before the job is queued onto the worker.
        String author = class_310.method_1551().method_1548().method_1676();
        int version = game.dataVersion();

        worker.execute(() -> {
            try {
                if (!split) {
                    MapArtPlan plan = MapArtPlan.whole(result, shape, choices, support, supportMode);
                    // Size is checked before height, and both refusals return without writing
                    // anything.
                    if (plan.bytes() > MAX_FILE_BYTES) {
                        done.accept("Zu groß für eine Datei: schalte „In Karten teilen“ ein.");
                        return;
                    }
                    if (plan.sizeY() > MAX_HEIGHT) {
                        done.accept("Zu hoch (" + plan.sizeY() + " Blöcke, höchstens 129).");
                        return;
                    }

                    // free picks an unused name, so an existing plan is never overwritten.
                    Path file = free(directory, base, ".litematic");
                    plan.write(file, base, author, "Map-Art aus ChronoKit", version);
                    lastSaved = (targetFolder.isEmpty() ? "" : targetFolder + "/") + file.getFileName();
                    revision++;
                    done.accept("Gespeichert: " + shownFolder + "/" + file.getFileName());
                    return;
                }

                // A fresh folder named after the plan, made unique the same way, holds one file
                // per map.
                Path directoryOfMaps = free(directory, base, "");
                int count = 0;

                // Pieces run row by row, one per 128 cells, named "base x-y" counted from 1; for
                // base "Sunset", the second column of the first row is "Sunset 2-1".
                for (int y = 0; y < result.height() / 128; y++) {
                    for (int x = 0; x < result.width() / 128; x++) {
                        MapArtPlan plan = MapArtPlan.piece(result, shape, choices, support, supportMode, x, y);
                        // A piece that is too tall stops the loop, and pieces already written stay
                        // on disk.
                        if (plan.sizeY() > MAX_HEIGHT) {
                            done.accept("Stück " + (x + 1) + "," + (y + 1) + " ist zu hoch ("
                                    + plan.sizeY() + " Blöcke, höchstens 129).");
                            return;
                        }

                        String label = base + " " + (x + 1) + "-" + (y + 1);
                        plan.write(directoryOfMaps.resolve(label + ".litematic"), label, author,
                                "Map-Art aus ChronoKit, Karte " + (x + 1) + "-" + (y + 1), version);
                        count++;
                    }
                }

                // lastSaved only names single files, so it is cleared after a split save.
                lastSaved = null;
                revision++;
                done.accept(count + " Karten gespeichert in " + shownFolder + "/" + directoryOfMaps.getFileName());
            } catch (IOException | RuntimeException ex) {
                done.accept("Speichern ging schief: " + ex.getMessage());
            }
        });
    }

    /**
     * Example: if "Art.litematic" exists, tries "Art (2).litematic", then "Art (3).litematic", and
     * so on; checking and writing are separate steps.
     */
    private static Path free(Path directory, String base, String suffix) {
        Path file = directory.resolve(base + suffix);
        for (int n = 2; Files.exists(file); n++) {
            file = directory.resolve(base + " (" + n + ")" + suffix);
        }
        return file;
    }

    // ---- settings on disk ----

    private void load() {
        try {
            // A missing file keeps the defaults from the field initialisers.
            if (file == null || !Files.exists(file)) return;
            Saved restored = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), Saved.class);
            if (restored == null) return;

            // A field written as null in the file comes back null, so each one is reset to its
            // default here.
            if (restored.chosen == null) restored.chosen = new TreeMap<>();
            if (restored.off == null) restored.off = new HashSet<>();
            if (restored.fit == null) restored.fit = MapArtConverter.Fit.FILL;
            if (restored.style == null) restored.style = MapArtHeights.Style.CLASSIC;
            if (restored.dither == null) restored.dither = MapArtConverter.Dither.FLOYD;
            if (restored.support == null) restored.support = MapArtPlan.Support.NEEDED;
            if (restored.supportBlock == null) restored.supportBlock = "minecraft:cobblestone";
            if (restored.material == null) restored.material = Material.ALL;
            // The same normalisation as the material setter: a stored WOOL becomes CARPET with the
            // classic style.
            if (restored.material == Material.WOOL) {
                restored.material = Material.CARPET;
                restored.style = MapArtHeights.Style.CLASSIC;
            }
            if (restored.folder == null) restored.folder = FOLDER;
            restored.folder = cleanFolder(restored.folder);

            saved = restored;
        } catch (IOException | RuntimeException ignored) {
            // Any read or parse failure resets every setting to its default.
            saved = new Saved();
        }
    }

    private void save() {
        if (file == null) return;
        try {
            // Writes a sibling .tmp file and then moves it over the old one atomically, so a crash
            // mid-write leaves the previous file intact.
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, gson.toJson(saved), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // the settings stay in memory when the file cannot be written
        }
    }
}
