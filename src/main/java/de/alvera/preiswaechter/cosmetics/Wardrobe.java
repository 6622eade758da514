package de.alvera.preiswaechter.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Persists what the player wears, so the look survives relog and restart.
 *
 * <p>Stored as a small JSON file holding the format version, the worn outfit,
 * the visibility and sharing preferences, the cape motion, recorded colours,
 * kept colours, the last worn variant per cosmetic and the slots whose colours
 * still await migration from the pre-versioning format.
 */
public final class Wardrobe {

    /** File name within the preiswaechter config dir. */
    public static final String FILE = "cosmetics.json";

    /** How much the cape moves. */
    public enum Motion {
        /** The full motion. */
        FULL("Voll", 1.0F),
        /** The same motion, eased. */
        CALM("Ruhig", 0.35F),
        /** Hung still. */
        OFF("Aus", 0.0F);

        private final String label;
        private final float amount;

        Motion(String label, float amount) {
            this.label = label;
            this.amount = amount;
        }

        public String label() {
            return label;
        }

        /** The motion as a fraction of the full one. */
        public float amount() {
            return amount;
        }
    }

    private Outfit outfit = Outfit.NONE;
    private boolean showMine = true;
    private boolean showOthers = true;
    private boolean share = true;
    private Motion motion = Motion.FULL;
    /** The recorded recolouring per cosmetic. */
    private final java.util.Map<Cosmetic, int[]> colours = new java.util.EnumMap<>(Cosmetic.class);
    /**
     * The variant each cosmetic was last worn in, so re-opening the closet lands
     * where the player left it. Remembered whether the piece is worn or not.
     */
    private final java.util.Map<Cosmetic, String> last = new java.util.EnumMap<>(Cosmetic.class);
    /** Colours kept on purpose, most recent first, at most {@link #SAVED_MOST}. */
    private final java.util.List<Integer> saved = new java.util.ArrayList<>();
    /**
     * Cosmetics whose colours were stored by a pre-versioning file (format 1)
     * and are migrated on their first read. Never set by fresh input.
     */
    private final java.util.Set<Cosmetic> legacy = java.util.EnumSet.noneOf(Cosmetic.class);
    /** Version stamp of the stored colour layout. */
    private static final int FORMAT = 2;
    /** Bumps on every real change. */
    private int revision;
    /** How many kept colours are remembered. */
    public static final int SAVED_MOST = 12;

    private final Path file;
    private final java.util.function.BiConsumer<String, Exception> warn;

    public Wardrobe(Path file, java.util.function.BiConsumer<String, Exception> warn) {
        this.file = file;
        this.warn = warn;
    }

    public int revision() {
        return revision;
    }

    public Outfit outfit() {
        return outfit;
    }

    /**
     * The look as shared with others: the {@linkplain Outfit#shareable() shareable}
     * outfit, with each own recolouring replaced by the code of its colours
     * (or of the base colours when none were recorded).
     */
    public Outfit sharedOutfit() {
        Outfit shared = outfit.shareable();
        // Iterates a copy because the loop reassigns shared; each eigen piece is swapped for one
        // whose variant is the colour code, so other players never see the word eigen.
        for (Outfit.Piece piece : java.util.List.copyOf(shared.pieces())) {
            if ("eigen".equals(piece.variant())) {
                int[] codes = colours(piece.cosmetic());
                shared = shared.with(new Outfit.Piece(piece.cosmetic(),
                        Palette.code(piece.cosmetic(),
                                codes != null ? codes : Palette.base(piece.cosmetic()))));
            }
        }
        return shared;
    }

    /** Wears this variant and remembers it as the last one for the cosmetic. */
    public void wear(Cosmetic cosmetic, String variant) {
        last.put(cosmetic, variant);
        set(outfit.with(new Outfit.Piece(cosmetic, variant)));
    }

    /** The variant the next wear of this cosmetic will pick up. */
    public String lastVariant(Cosmetic cosmetic) {
        // Goes through cosmetic.variant, so a stored id that no longer matches, or none at all,
        // still resolves to a real variant id.
        return cosmetic.variant(last.get(cosmetic)).id();
    }

    /** Records a variant as the last one without wearing it. */
    public void remember(Cosmetic cosmetic, String variant) {
        // Saves only on a real change; a repeat of the current last variant writes nothing and
        // leaves the revision untouched.
        if (!variant.equals(last.get(cosmetic))) {
            last.put(cosmetic, variant);
            save();
        }
    }

    public void takeOff(Cosmetic.Slot slot) {
        set(outfit.without(slot));
    }

    /** Takes this exact piece off. */
    public void takeOff(Cosmetic cosmetic) {
        set(outfit.without(cosmetic));
    }

    public void takeOffAll() {
        set(Outfit.NONE);
    }

    private void set(Outfit next) {
        if (!next.equals(outfit)) {
            outfit = next;
            changed();
        }
    }

    /** Returns the recorded colours for a cosmetic, or null when it was never coloured. */
    public int[] colours(Cosmetic cosmetic) {
        int[] stored = colours.get(cosmetic);
        // A legacy mark is cleared only when Palette.migrated returns colours; when it returns
        // null the old colours come back as stored and the mark stays for a later read.
        if (stored != null && legacy.contains(cosmetic)) {
            int[] assigned = Palette.migrated(cosmetic, stored);
            if (assigned != null) {
                // Migrated once; from then on stored in the current format.
                legacy.remove(cosmetic);
                colours.put(cosmetic, assigned);
                // Counts as a change so consumers keyed on the revision pick up the migrated
                // colours, although this call is only a read.
                revision++;
                save();
                return assigned;
            }
        }
        return stored;
    }

    public void colours(Cosmetic cosmetic, int[] colours) {
        // Clears the mark even when the fitted colours equal the stored ones, so the next read
        // never migrates fresh input a second time.
        legacy.remove(cosmetic); // fresh input is already in the current format
        // Fit before comparing, so an unchanged choice is not counted as a change.
        int[] fitted = Palette.fit(cosmetic, colours);
        if (!java.util.Arrays.equals(fitted, this.colours.get(cosmetic))) {
            this.colours.put(cosmetic, fitted);
            changed();
        }
    }

    /** The kept colours, most recent first. */
    public java.util.List<Integer> savedColours() {
        return java.util.Collections.unmodifiableList(saved);
    }

    /** Keeps a colour, brought to the front; the oldest beyond the bound drop out. */
    public void saveColour(int colour) {
        // Only the low 24 bits are kept, so a colour with alpha and the same colour without it
        // count as one entry.
        Integer kept = colour & 0xFFFFFF;
        // Removes by value, not by index, because kept is boxed; a repeat moves to the front
        // instead of appearing twice.
        saved.remove(kept);
        saved.add(0, kept);
        // Trims from the end, the oldest, so the list never holds more than SAVED_MOST entries.
        while (saved.size() > SAVED_MOST) {
            saved.remove(saved.size() - 1);
        }
        save();
    }

    public void forgetColour(int colour) {
        // Masked the same way as saveColour, so a colour passed with alpha still finds its entry.
        if (saved.remove(Integer.valueOf(colour & 0xFFFFFF))) {
            save();
        }
    }

    public boolean showMine() {
        return showMine;
    }

    /**
     * Saves and bumps the revision even when the value is unchanged, unlike the outfit and colour
     * setters.
     */
    public void showMine(boolean showMine) {
        this.showMine = showMine;
        changed();
    }

    /** Whether the cosmetics of other players are shown. */
    public boolean showOthers() {
        return showOthers;
    }

    public void showOthers(boolean showOthers) {
        this.showOthers = showOthers;
        changed();
    }

    public boolean share() {
        return share;
    }

    public void share(boolean share) {
        this.share = share;
        changed();
    }

    public Motion motion() {
        return motion;
    }

    public void motion(Motion motion) {
        this.motion = motion;
        changed();
    }

    private void changed() {
        revision++;
        save();
    }

    public void load() {
        // A null file or no file at all keeps the defaults set in the fields.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            // Any parse or type error below falls into the catch after the earlier fields are
            // already assigned, so a partly bad file leaves a mix of loaded and previous state.
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonElement outfitJson = json.get("outfit");
            // A missing or undecodable outfit degrades to wearing nothing and
            // keeps every other preference.
            Outfit parsed = outfitJson == null ? null : Outfit.decode(outfitJson);
            outfit = parsed != null ? parsed : Outfit.NONE;
            // A missing flag reads as true, matching the field defaults.
            showMine = !json.has("showMine") || json.get("showMine").getAsBoolean();
            showOthers = !json.has("showOthers") || json.get("showOthers").getAsBoolean();
            share = !json.has("share") || json.get("share").getAsBoolean();
            try {
                motion = json.has("motion")
                        ? Motion.valueOf(json.get("motion").getAsString())
                        : Motion.FULL;
            } catch (IllegalArgumentException unknown) {
                motion = Motion.FULL; // an unknown step is not a reason to lose the rest
            }
            // Cleared before filling so a reload never keeps entries from an earlier state;
            // unknown cosmetic ids are skipped.
            last.clear();
            if (json.has("last")) {
                for (java.util.Map.Entry<String, JsonElement> entry
                        : json.getAsJsonObject("last").entrySet()) {
                    Cosmetic cosmetic = Cosmetic.of(entry.getKey());
                    if (cosmetic != null) {
                        last.put(cosmetic, entry.getValue().getAsString());
                    }
                }
            }
            // What is worn now always wins over a stored `last`.
            for (Outfit.Piece piece : outfit.pieces()) {
                last.put(piece.cosmetic(), piece.variant());
            }
            saved.clear();
            if (json.has("saved") && json.get("saved").isJsonPrimitive()) {
                for (String hex : json.get("saved").getAsString().split(",")) {
                    int colour = Palette.parse(hex);
                    // Invalid codes (negative from Palette.parse), repeats and anything beyond
                    // SAVED_MOST are dropped, in stored order.
                    if (colour >= 0 && !saved.contains(colour) && saved.size() < SAVED_MOST) {
                        saved.add(colour);
                    }
                }
            }
            // Read before colours so the loop below can tell whether the stored colours predate
            // format 2.
            int format = json.has("format") && json.get("format").isJsonPrimitive()
                    ? json.get("format").getAsInt() : 1; // absent == written before versioning
            legacy.clear();
            if (json.has("legacy") && json.get("legacy").isJsonArray()) {
                for (JsonElement id : json.getAsJsonArray("legacy")) {
                    Cosmetic cosmetic = id.isJsonPrimitive() ? Cosmetic.of(id.getAsString()) : null;
                    if (cosmetic != null) {
                        legacy.add(cosmetic);
                    }
                }
            }
            colours.clear();
            if (json.has("colours")) {
                for (java.util.Map.Entry<String, JsonElement> entry
                        : json.getAsJsonObject("colours").entrySet()) {
                    Cosmetic cosmetic = Cosmetic.of(entry.getKey());
                    int[] recorded = cosmetic == null ? null
                            : Palette.decode(cosmetic, entry.getValue().getAsString());
                    if (cosmetic != null && recorded != null) {
                        colours.put(cosmetic, recorded);
                        // A file already at FORMAT adds no marks here; it relies on the legacy
                        // array written by save for colours still waiting to migrate.
                        if (format < FORMAT && Palette.designed(cosmetic)) {
                            // Only designed cosmetics need their old colours migrated.
                            legacy.add(cosmetic);
                        }
                    }
                }
            }
            // A legacy mark only matters for a cosmetic with recorded colours.
            legacy.retainAll(colours.keySet());
        } catch (IOException | RuntimeException e) {
            warn.accept("Cosmetics konnten nicht gelesen werden: " + file, e);
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("format", FORMAT);
        // Pending migrations are written out explicitly, because the file is stamped with the
        // current format and the format check alone would no longer mark them.
        if (!legacy.isEmpty()) {
            JsonArray grouped = new JsonArray();
            legacy.forEach(cosmetic -> grouped.add(cosmetic.id()));
            json.add("legacy", grouped);
        }
        json.add("outfit", outfit.encode());
        json.addProperty("showMine", showMine);
        json.addProperty("showOthers", showOthers);
        json.addProperty("share", share);
        json.addProperty("motion", motion.name());
        if (!colours.isEmpty()) {
            JsonObject recorded = new JsonObject();
            // The codes of one cosmetic travel as one string.
            colours.forEach(
                    (cosmetic, codes) -> recorded.addProperty(cosmetic.id(), Palette.encode(codes)));
            json.add("colours", recorded);
        }
        if (!saved.isEmpty()) {
            json.addProperty("saved", Palette.encode(saved.stream().mapToInt(Integer::intValue).toArray()));
        }
        if (!last.isEmpty()) {
            JsonObject remembered = new JsonObject();
            last.forEach((cosmetic, variant) -> remembered.addProperty(cosmetic.id(), variant));
            json.add("last", remembered);
        }
        try {
            Files.createDirectories(file.getParent());
            // Written to a sibling temp file and then moved atomically, so a crash mid-write
            // leaves the previous file whole.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, json.toString(), StandardCharsets.UTF_8);
            // ATOMIC_MOVE throws if the file system cannot rename atomically; that ends in the
            // warning and the old file stays.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn.accept("Cosmetics konnten nicht gespeichert werden: " + file, e);
        }
    }
}
