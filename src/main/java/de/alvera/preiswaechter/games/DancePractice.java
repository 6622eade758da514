package de.alvera.preiswaechter.games;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.preiswaechter.PreiswaechterAddon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Solo dance practice: one round at a time, with the last choice and the
 * personal bests per song and level kept in a local file.
 */
public final class DancePractice {

    private static final Gson GSON = new Gson();

    private static Path file;
    private static JsonObject saved;

    private static DanceGame game;
    private static long start;

    private DancePractice() {
    }

    /** The data folder, handed over once the addon knows it. */
    public static void folder(Path directory) {
        file = directory == null ? null : directory.resolve("tanz.json");
    }

    // ------------------------------------------------------ the floor

    /** Begin a round; the clock starts 1.8 seconds from now. */
    public static void start(DanceSongs.Choice choice) {
        game = DanceGame.of(choice, false);
        // The clock starts 1.8 s from now, so time() counts up from -1800 and the listener sees
        // that negative time first.
        start = System.currentTimeMillis() + 1800;
        // Saves at once, so the choice is remembered even if the round is never finished.
        chosen(choice);
    }

    public static DanceGame game() {
        return game;
    }

    /** Game time: negative before the round's clock starts. */
    public static long time() {
        return System.currentTimeMillis() - start;
    }

    /** Leave the floor. A round played to the end is checked for a new best. */
    public static void stop() {
        // Checked before game is cleared: a round left early never updates the best.
        if (game != null && game.finished(time())) {
            remember(game);
        }
        game = null;
    }

    /** Advance one frame; the music is only polled for your own song. */
    public static void update() {
        if (game != null) {
            game.update(time(), game.live() == null ? null : DanceMusic.heard());
        }
    }

    // -------------------------------------------------------- the record

    /** The last chosen song and level, or a default. */
    public static DanceSongs.Choice last() {
        var o = saved();
        // A missing or unreadable entry makes Choice.of return null, and then the default below is
        // used.
        var choice = DanceSongs.Choice.of(o.has("zuletzt") ? o.get("zuletzt").getAsString() : null);
        return choice != null ? choice : new DanceSongs.Choice("elise", DanceLevel.MITTEL);
    }

    public static void chosen(DanceSongs.Choice choice) {
        saved().addProperty("zuletzt", choice.text());
        save();
    }

    public static int best(String song, DanceLevel level) {
        var o = saved().getAsJsonObject("bestwerte");
        // Bests are keyed by song id and level ordinal, so reordering DanceLevel would move the
        // saved bests.
        String key = song + ":" + level.ordinal();
        return o != null && o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** Keep the score if it beats the saved best; returns whether it did. */
    public static boolean remember(DanceGame game) {
        // Classic rounds and rounds without a single step are never recorded.
        if (game.kind() == DanceGame.Kind.CLASSIC || game.run().total() == 0) {
            return false;
        }
        // Every "your own song" round shares the one key "dein" per level.
        String key = game.kind() == DanceGame.Kind.YOURS ? "dein" : game.song().id();
        int score = game.run().points();
        // Only a strictly higher score replaces the best, and the first best must be above 0.
        if (score <= best(key, game.level())) {
            return false;
        }
        var o = saved();
        if (!o.has("bestwerte")) {
            o.add("bestwerte", new JsonObject());
        }
        o.getAsJsonObject("bestwerte").addProperty(key + ":" + game.level().ordinal(), score);
        save();
        return true;
    }

    private static Path file() {
        // The folder is fetched lazily from the addon if it was never handed over; without it
        // nothing is saved.
        if (file == null && de.alvera.preiswaechter.PreiswaechterAddon.get() != null
                && de.alvera.preiswaechter.PreiswaechterAddon.get().dataDirectory() != null) {
            folder(de.alvera.preiswaechter.PreiswaechterAddon.get().dataDirectory());
        }
        return file;
    }

    private static synchronized JsonObject saved() {
        if (saved == null) {
            var path = file();
            // Loaded at most once; after that the object in memory is what counts, and it is
            // written back as a whole.
            saved = new JsonObject();
            try {
                if (path != null && Files.isRegularFile(path)) {
                    saved = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception e) {
                // An unreadable file starts over empty.
                saved = new JsonObject();
            }
        }
        return saved;
    }

    private static synchronized void save() {
        var path = file();
        if (path == null) {
            return;
        }
        try {
            // The folder is created first, because writeString does not create missing parent
            // folders.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(saved()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A failed save is ignored.
        }
    }
}
