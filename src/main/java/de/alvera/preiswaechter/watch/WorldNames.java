package de.alvera.preiswaechter.watch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.alvera.labyshim.util.logging.Logging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die Namen der Welten, wie der Server sie beim Verbinden im Chat meldet.
 *
 * <p>Nach einer Verbindungsmeldung erhält die nächste betretene Welt den
 * gemeldeten Namen; die Zuordnungen werden als JSON gespeichert.</p>
 */
public final class WorldNames {

    /** Die Chatmeldung beim Verbinden mit einem Ziel. */
    private static final Pattern CONNECT = Pattern.compile("Verbinde zu ([^.]+?)\\s*\\.\\.\\.");

    /** Wie lange nach der Meldung ein Weltwechsel noch als Ankunft gilt. */
    private static final long ARRIVE_MS = 60_000;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;

    private final Logging logger;

    /**
     * Maps a world key from Worlds.key to a display name; it lives only in memory until save()
     * writes it.
     */
    private final Map<String, String> names = new HashMap<>();

    /** Der zuletzt gemeldete Zielname, bis eine Welt ihn übernimmt. */
    private String connecting;

    private long connectingAt;

    public WorldNames(Path file, Logging logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * Der Zielname aus einer Verbindungsmeldung, oder {@code null} bei jeder
     * anderen Meldung.
     *
     * <p>Die Meldung muss {@code OPSUCHT} enthalten, ohne dass davor ein
     * {@code |} steht.</p>
     */
    static String connectName(String message) {
        // A "|" before the marker points to a line that was relayed, for example by a player,
        // rather than sent by the server, so the line is ignored.
        int recode = message.indexOf("OPSUCHT");
        if (recode < 0 || message.substring(0, recode).contains("|")) {
            return null;
        }
        Matcher found = CONNECT.matcher(message);
        if (!found.find()) {
            return null;
        }
        String name = found.group(1).trim();
        if (name.isEmpty()) {
            return null;
        }
        // CB-Namen ohne führende Nullen, sonst nur der erste Buchstabe groß.
        if (name.matches("(?i)CB\\s*0*\\d+")) {
            return "CB" + name.replaceAll("\\D", "").replaceFirst("^0+(?=\\d)", "");
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Example: "FREEBUILD" becomes "Freebuild". This cannot throw, because the name was
        // checked as non-empty above.
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /** Merkt sich den Zielnamen einer Verbindungsmeldung. */
    public void onChat(String message, long now) {
        String name = connectName(message);
        if (name != null) {
            connecting = name;
            connectingAt = now;
        }
    }

    /**
     * Ordnet der betretenen Welt den zuletzt gemeldeten Namen zu —
     * {@code true}, wenn sich die gespeicherten Namen dadurch geändert haben.
     */
    public boolean arrived(String key, long now) {
        String name = connecting;
        // A report older than 60 s is kept, but it can never match again until a new report
        // replaces it.
        if (name == null || now - connectingAt > ARRIVE_MS) {
            return false;
        }
        // Eine Meldung gilt nur für eine Ankunft.
        connecting = null;
        // put returns the previous name; the file is saved only when the stored name actually
        // changes.
        if (!name.equals(names.put(key, name))) {
            save();
            return true;
        }
        return false;
    }

    public String name(String key) {
        return key == null ? null : names.get(key);
    }

    public void set(String key, String name) {
        // Manual names are saved right away, so they survive a restart.
        names.put(key, name);
        save();
    }

    public void load() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            Map<String, String> stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>(){}.getType());
            if (stored != null) {
                // Entries are merged over the current map, so existing keys are overwritten and
                // other entries are kept.
                names.putAll(stored);
            }
        } catch (IOException | JsonParseException e) {
            logger.warn("Weltnamen konnten nicht gelesen werden: " + file, e);
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            // The parent folder must exist before the temp file is written; a file with no parent
            // path would make this throw.
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(names), StandardCharsets.UTF_8);
            // The temp file and the move make sure readers see either the old file or the complete
            // new one, never a half-written file.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.warn("Weltnamen konnten nicht gespeichert werden: " + file, e);
        }
    }

}
