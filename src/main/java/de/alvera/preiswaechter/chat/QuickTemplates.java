package de.alvera.preiswaechter.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player's own quick messages, stored as JSON in their own file and
 * reloaded when that file changes.
 */
public final class QuickTemplates {

    /** Where the message has to go. */
    public enum Mode {
        /** On the public channel. */
        PUBLIC("Öffentlich"),
        /** Privately to the conversation partner. */
        PRIVATE("Privat");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** One entry. */
    @SuppressWarnings("FieldCanBeFinal")
    public static final class Template {
        /**
         * Fields are not final so Gson can fill them. The accessors below turn missing JSON values
         * into defaults.
         */
        private String name;
        private String message;
        private Mode mode;

        public Template(String name, String message, Mode mode) {
            this.name = name;
            this.message = message;
            this.mode = mode;
        }

        public String name() {
            return name == null ? "" : name;
        }

        public String message() {
            return message == null ? "" : message;
        }

        public Mode mode() {
            // An entry stored without a mode is treated as private.
            return mode == null ? Mode.PRIVATE : mode;
        }

        /** Fills the {@code {player}} and {@code {me}} placeholders. */
        public String resolve(String player, String me) {
            // Missing placeholder values become "". The result is trimmed, so an empty {player} at
            // an edge leaves no stray space.
            return message()
                    .replace("{player}", player == null ? "" : player)
                    .replace("{me}", me == null ? "" : me)
                    .trim();
        }

        /** Whether the entry only makes sense with a conversation partner. */
        public boolean needsPlayer() {
            return message().contains("{player}");
        }
    }

    /** Bare on-disk shape. */
    @SuppressWarnings("FieldCanBeFinal")
    private static final class Stored {
        String privateCommand;
        List<Template> templates;
    }

    /**
     * Without HTML escaping, characters like < and & stay readable in the hand-editable file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** A warp command inside a message. */
    private static final Pattern WARP = Pattern.compile("(?i)/(?:sw|p\\s+h|warp|pw)\\s+[\\w.-]+");

    private final Path file;
    private final BiConsumer<String, Exception> warn;
    private final List<Template> templates = new ArrayList<>();

    /** The private message command read from the file and written back on save. */
    private String privateCommand = "msg";

    /** Modification time the in-memory state was read at — Long.MIN_VALUE = never. */
    private long readModified = Long.MIN_VALUE;

    /** Counts every reload and every save. */
    private int revision;

    public QuickTemplates(Path file, BiConsumer<String, Exception> warn) {
        this.file = file;
        this.warn = warn;
    }

    public List<Template> all() {
        refresh();
        // Only the list is copied; the entries are the same Template objects.
        return List.copyOf(templates);
    }

    /** The private message command; always {@code msg}. */
    public String privateCommand() {
        return "msg";
    }

    /** On-disk revision, advanced on every reload and save. */
    public int revision() {
        refresh();
        return revision;
    }

    /** Replaces the entry at {@code index}, or appends when the index is out of range. */
    public void put(int index, Template template) {
        refresh();
        // Any index outside the list, including negative ones, appends.
        if (index >= 0 && index < templates.size()) templates.set(index, template);
        else templates.add(template);
        save();
    }

    public void remove(int index) {
        refresh();
        if (index >= 0 && index < templates.size()) {
            templates.remove(index);
            save();
        }
    }

    public void moveUp(int index) {
        refresh();
        if (index > 0 && index < templates.size()) {
            // remove returns the entry, which is reinserted one slot earlier, swapping it with its
            // predecessor.
            templates.add(index - 1, templates.remove(index));
            save();
        }
    }

    /** The first warp command found in any template, or null. */
    public String advertisedWarp() {
        for (Template template : all()) {
            Matcher match = WARP.matcher(template.message());
            if (match.find()) return match.group();
        }
        return null;
    }

    /** Reloads when the file's modification time changed. */
    private void refresh() {
        long modified;
        try {
            // A missing file gets MIN_VALUE + 1, distinct from "never read". The first call after
            // the file disappears therefore clears the list once, and later calls return early.
            modified = file != null && Files.isRegularFile(file)
                    ? Files.getLastModifiedTime(file).toMillis() : Long.MIN_VALUE + 1;
        } catch (IOException e) {
            // If the modification time cannot be read, the current list and revision stay
            // unchanged.
            return; // Keep what we have.
        }
        if (modified == readModified) return;
        readModified = modified;
        revision++;

        // The list is cleared before parsing, so an unreadable or invalid file leaves no entries,
        // not the old ones.
        templates.clear();
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored == null) return;
            // A blank or missing command keeps the previous value.
            if (stored.privateCommand != null && !stored.privateCommand.isBlank())
                privateCommand = stored.privateCommand.trim();
            if (stored.templates == null) return;
            for (Template template : stored.templates) {
                // Null entries and entries without message text are dropped on load.
                if (template == null || template.message().isBlank()) continue;
                templates.add(template);
            }
        } catch (IOException | JsonParseException e) {
            warn.accept("Schnellnachrichten konnten nicht gelesen werden: " + file, e);
        }
    }

    private void save() {
        if (file == null) return;
        Stored stored = new Stored();
        stored.privateCommand = privateCommand;
        stored.templates = new ArrayList<>(templates);
        try {
            Files.createDirectories(file.getParent());
            // The data is written to a sibling temp file and then moved atomically, so a
            // concurrent reader never sees a half-written file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(stored), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // This is our own change, not one from outside — do not reload it.
            readModified = Files.getLastModifiedTime(file).toMillis();
            revision++;
        } catch (IOException e) {
            warn.accept("Schnellnachrichten konnten nicht gespeichert werden: " + file, e);
        }
    }
}
