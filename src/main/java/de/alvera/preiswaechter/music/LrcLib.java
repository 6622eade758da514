package de.alvera.preiswaechter.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static de.alvera.preiswaechter.music.JsonFetch.text;

/**
 * Looks up the lyrics of a song on lrclib.net, in the background, and hands the synced text to
 * {@link Lyrics#parse}. Answers are kept in memory; an unreached site is asked again next time.
 * <p>
 * A video may run longer than the song (an intro, a scene without music), so for videos every
 * synced version of a different length is handed back as well.
 * </p>
 */
final class LrcLib {

    /** The site's address; a setting, so a stand-in can answer. */
    static final String SITE = System.getProperty("chronokit.lrclib", "https://lrclib.net");

    /** How many lookups are kept in memory. */
    private static final int KEPT = 64;

    /** A version's length counts as this song's when it is this close, in ms. */
    static final long CLOSE_MS = 3_000;

    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).followRedirects(HttpClient.Redirect.NORMAL).build();

    /** One daemon worker, so lookups run one after another and never keep the JVM alive. */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ChronoKit Liedtext");
                thread.setDaemon(true);
                return thread;
            });

    private final Map<String, Found> kept = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Found> eldest) {
            return size() > KEPT;
        }
    };

    public enum Kind { SYNCED, PLAIN, INSTRUMENTAL, NONE, FAILED }

    /** A synced version of the song and its length. */
    public record Version(long lengthMs, Lyrics lyrics) {}

    /**
     * What was found.
     *
     * @param lyrics   the synced lyrics, {@link Lyrics#NONE} without them
     * @param versions for a video, every synced version of a different length; otherwise empty
     * @param lengthMs the length the lyrics were written for, or 0
     */
    public record Found(Kind kind, Lyrics lyrics, List<Version> versions, long lengthMs) {
        static final Found NONE = new Found(Kind.NONE, Lyrics.NONE, List.of(), 0);
        static final Found FAILED = new Found(Kind.FAILED, Lyrics.NONE, List.of(), 0);
    }

    /** Looks a song up; returns at once. {@code fresh} skips what is kept from before. */
    CompletableFuture<Found> find(SongQuery song, boolean fresh, boolean video) {
        if (song == null || song.title().isBlank()) return CompletableFuture.completedFuture(Found.NONE);
        String key = song.searchKey() + (video ? "|video" : "");
        if (!fresh) {
            synchronized (kept) {
                Found known = kept.get(key);
                if (known != null) return CompletableFuture.completedFuture(known);
            }
        }
        return CompletableFuture.supplyAsync(() -> {
            Found found = ask(song, video);
            // An unreached site is not kept, so the next lookup asks again.
            if (found.kind() != Kind.FAILED) {
                synchronized (kept) {
                    kept.put(key, found);
                }
            }
            return found;
        }, executor);
    }

    private Found ask(SongQuery song, boolean video) {
        List<JsonObject> hits = new ArrayList<>();
        boolean answered = false;
        try {
            // The exact lookup needs artist, title and length; the album may be left empty.
            if (!song.artist().isBlank() && song.durationMs() > 0) {
                JsonElement exact = fetch(SITE + "/api/get?artist_name=" + encode(song.artist())
                        + "&track_name=" + encode(song.title())
                        + "&album_name=" + encode(song.album())
                        + "&duration=" + Math.round(song.durationMs() / 1000.0));
                answered = true;
                if (exact != null && exact.isJsonObject()) hits.add(exact.getAsJsonObject());
            }
            // Without a synced exact hit, and always for videos, the search adds its candidates.
            if (video || hits.isEmpty() || text(hits.get(0), "syncedLyrics").isBlank()) {
                for (String[] attempt : song.tries()) {
                    String url = SITE + "/api/search?track_name=" + encode(attempt[1])
                            + (attempt[0].isBlank() ? "" : "&artist_name=" + encode(attempt[0]));
                    JsonElement list = fetch(url);
                    answered = true;
                    if (list != null && list.isJsonArray()) {
                        for (JsonElement each : list.getAsJsonArray())
                            if (each.isJsonObject() && fits(each.getAsJsonObject(), song)) hits.add(each.getAsJsonObject());
                    }
                    if (!hits.isEmpty()) break;
                }
            }
        } catch (IOException unreached) {
            if (!answered || hits.isEmpty()) return Found.FAILED;
        }
        return choose(hits, song, video);
    }

    /** Picks the answer: synced lyrics of the closest length first, then plain, then instrumental. */
    static Found choose(List<JsonObject> hits, SongQuery song, boolean video) {
        JsonObject synced = null;
        JsonObject plain = null;
        boolean instrumental = false;
        for (JsonObject hit : hits) {
            if (!text(hit, "syncedLyrics").isBlank()) {
                if (synced == null || closer(hit, synced, song.durationMs())) synced = hit;
            } else if (!text(hit, "plainLyrics").isBlank()) {
                if (plain == null) plain = hit;
            } else if (hit.has("instrumental") && hit.get("instrumental").isJsonPrimitive()
                    && hit.get("instrumental").getAsBoolean()) {
                instrumental = true;
            }
        }
        if (synced == null) {
            if (plain != null) return new Found(Kind.PLAIN, Lyrics.NONE, List.of(), lengthMs(plain));
            return instrumental ? new Found(Kind.INSTRUMENTAL, Lyrics.NONE, List.of(), 0) : Found.NONE;
        }
        long length = lengthMs(synced);
        Lyrics lyrics = Lyrics.parse(text(synced, "syncedLyrics"), length);
        List<Version> versions = new ArrayList<>();
        if (video) {
            for (JsonObject hit : hits) {
                String lrc = text(hit, "syncedLyrics");
                long each = lengthMs(hit);
                if (lrc.isBlank() || each <= 0) continue;
                boolean known = false;
                for (Version version : versions) known |= Math.abs(version.lengthMs() - each) < CLOSE_MS;
                if (!known) versions.add(new Version(each, hit == synced ? lyrics : Lyrics.parse(lrc, each)));
            }
        }
        return new Found(Kind.SYNCED, lyrics, List.copyOf(versions), length);
    }

    /** Whether a search hit is this song: the same title, and the artist where one is known. */
    private static boolean fits(JsonObject hit, SongQuery song) {
        String title = SongQuery.plain(text(hit, "trackName"));
        String wanted = SongQuery.plain(song.bareTitle());
        if (wanted.isEmpty() || !(title.equals(wanted) || title.startsWith(wanted) || wanted.startsWith(title) && !title.isEmpty()))
            return false;
        String artist = SongQuery.plain(text(hit, "artistName"));
        if (song.artists().isEmpty() || artist.isEmpty()) return true;
        for (String name : song.artists()) {
            String plain = SongQuery.plain(name);
            if (!plain.isEmpty() && (artist.contains(plain) || plain.contains(artist))) return true;
        }
        return false;
    }

    private static boolean closer(JsonObject a, JsonObject b, long durationMs) {
        if (durationMs <= 0) return false;
        return Math.abs(lengthMs(a) - durationMs) < Math.abs(lengthMs(b) - durationMs);
    }

    /** lrclib gives the length in seconds. */
    private static long lengthMs(JsonObject hit) {
        try {
            return hit.has("duration") && hit.get("duration").isJsonPrimitive()
                    ? Math.round(hit.get("duration").getAsDouble() * 1000) : 0;
        } catch (RuntimeException notANumber) {
            return 0;
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Asks the site. Null means nothing found (404); {@link IOException} means it was not reached
     * or answered with something else.
     */
    private JsonElement fetch(String address) throws IOException {
        return JsonFetch.get(http, address, 10, "lrclib", 404);
    }
}
