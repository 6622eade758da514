package de.alvera.preiswaechter.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks up the tempo of a song through the public Deezer API, in the background. Results are
 * kept in memory and in a file; negative answers expire after {@link #FORGET_AFTER_DAYS}.
 */
public final class BpmLookup {

    static final String DEEZER = System.getProperty("chronokit.deezer", "https://api.deezer.com") + "/";

    static final String USER_AGENT = "ChronoKit/2.0 ( https://addon-site.example/chronokit )";

    /** Tempi below this are doubled. */
    static final float SLOWEST = 70;

    /** Tempi above this are halved. */
    static final float FASTEST = 180;

    /** How many days a saved negative answer counts. */
    static final int FORGET_AFTER_DAYS = 14;

    private static final int KEPT = 256;
    private static final int SAVED = 1000;

    /** How many search results are checked for a tempo. */
    static final int HITS = 3;

    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * There is a single worker thread, so lookups, file reads and writes run one after another. As
     * a daemon thread it does not keep the JVM alive.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ChronoKit Takt");
                thread.setDaemon(true);
                return thread;
            });

    private final Fetcher fetcher;
    private final Path file;

    /** Tempi in memory; only answers for which Deezer was reached. */
    private final Map<String, Tempo> kept = new LinkedHashMap<>(16, 0.75F, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Tempo> eldest) {
            return size() > KEPT;
        }
    };

    /** key → "bpm\tepoch day", as saved in the file. */
    private final Map<String, String> saved = new LinkedHashMap<>();
    private boolean loaded;

    /**
     * A tempo.
     *
     * @param bpm     the tempo; 0.0 when none was found
     * @param reached whether Deezer was reached at all. A saved negative answer
     *                stands only for {@link #FORGET_AFTER_DAYS}; one that was not
     *                reached is asked again.
     */
    public record Tempo(float bpm, boolean reached) {

        public static final Tempo NONE = new Tempo(0, true);

        static final Tempo FAILED = new Tempo(0, false);

        public boolean known() {
            return bpm > 0;
        }
    }

    interface Fetcher {
        JsonObject get(String url) throws IOException;
    }

    public BpmLookup(Path file) {
        this(file, null);
    }

    BpmLookup(Path file, Fetcher fetcher) {
        this.file = file;
        this.fetcher = fetcher != null ? fetcher : this::fetch;
    }

    // ------------------------------------------------------------------

    /** Looks up a song. Returns immediately; nothing ever blocks here. */
    public CompletableFuture<Tempo> find(SongQuery song) {
        // A blank title answers NONE without any request, and nothing is cached.
        if (song == null || song.title().isBlank()) {
            return CompletableFuture.completedFuture(Tempo.NONE);
        }

        String key = key(song);
        // The memory check runs on the caller's thread; everything else runs on the worker.
        synchronized (kept) {
            Tempo known = kept.get(key);
            if (known != null) {
                return CompletableFuture.completedFuture(known);
            }
        }

        return CompletableFuture.supplyAsync(
                () -> {
                    // The file is read lazily, on the first lookup that misses memory, on the
                    // worker thread.
                    load();
                    Tempo tempo = fromDisk(key);

                    // A hit from the file is not written back.
                    if (tempo == null) {
                        tempo = ask(song);
                        // FAILED is neither saved nor kept, so the same song is asked again on the
                        // next call.
                        if (tempo.reached()) {
                            save(key, tempo);
                        }
                    }

                    // only answers from a reached Deezer are kept in memory
                    if (tempo.reached()) {
                        synchronized (kept) {
                            kept.put(key, tempo);
                        }
                    }
                    return tempo;
                },
                executor);
    }

    /**
     * Looks up a song by artist, title and length.
     */
    public CompletableFuture<Tempo> find(String artist, String title, long durationMs) {
        return find(new SongQuery(artist == null ? "" : artist, title == null ? "" : title, "", durationMs));
    }

    /** The key under which a song is kept: first artist and bare title, normalized. */
    static String key(SongQuery song) {
        return SongQuery.plain(song.firstArtist()) + "|" + SongQuery.plain(song.bareTitle());
    }

    // ------------------------------------------------------------------
    // Deezer
    // ------------------------------------------------------------------

    private Tempo ask(SongQuery song) {
        boolean answered = false;

        for (String[] pair : song.tries()) {
            String artistPlain = pair[0];
            String titlePlain = pair[1];

            for (String query : new String[]{
                    "artist:\"" + artistPlain + "\" track:\"" + titlePlain + "\"",
                    artistPlain + " " + titlePlain
            }) {
                // The fielded query needs an artist; with none only the plain query is sent.
                if (artistPlain.isBlank() && query.startsWith("artist:")) {
                    continue;
                }

                JsonObject found;
                try {
                    found = fetcher.get(DEEZER + "search?limit=" + 8 + "&q=" + encode(query));
                } catch (IOException e) {
                    // Deezer unreachable or throttled; stop asking
                    return answered ? Tempo.NONE : Tempo.FAILED;
                }
                // null means nothing found, a 400 or 404, or an error body. It does not count as
                // an answer.
                if (found == null) {
                    continue;
                }
                answered = true;

                for (long id : hits(found, song)) {
                    JsonObject track;
                    try {
                        track = fetcher.get(DEEZER + "track/" + id);
                    } catch (IOException e) {
                        // A failed track fetch after an answered search yields NONE, which is
                        // saved.
                        return Tempo.NONE;
                    }

                    float reading = track == null ? 0 : bpmOf(track);
                    if (reading > 0) {
                        // bpmOf only yields 0 or 30..300, so fold always gets a positive value
                        // here.
                        return new Tempo(fold(reading), true);
                    }
                }
            }
        }
        return answered ? Tempo.NONE : Tempo.FAILED;
    }

    /**
     * The ids of at most {@link #HITS} best-matching search results, best first. A result
     * must match the title, exactly or as a prefix, and the artist when one is known.
     */
    static List<Long> hits(JsonObject found, SongQuery song) {
        // A missing or malformed "data" is treated as an empty result list.
        JsonArray data = found.has("data") && found.get("data").isJsonArray() ? found.getAsJsonArray("data") : new JsonArray();

        String titlePlain = SongQuery.plain(song.bareTitle());
        List<String> artistPlains = new ArrayList<>();
        for (String artist : song.artists()) {
            artistPlains.add(SongQuery.plain(artist));
        }
        for (String group : song.artistGroups()) {
            artistPlains.add(SongQuery.plain(group));
        }

        record Hit(long id, int rank) {
        }

        List<Hit> good = new ArrayList<>();

        for (JsonElement node : data) {
            if (!node.isJsonObject()) {
                continue;
            }
            JsonObject hit = node.getAsJsonObject();
            if (!hit.has("id")) {
                continue;
            }

            String hitTitle = SongQuery.plain(text(hit, "title"));
            String hitShort = SongQuery.plain(text(hit, "title_short"));
            JsonObject artist = hit.has("artist") && hit.get("artist").isJsonObject() ? hit.getAsJsonObject("artist") : new JsonObject();
            String artistTitle = SongQuery.plain(text(artist, "name"));

            int rank;
            // Ranks: exact title 4, prefix 2, +3 for the artist, +0..2 for length, so at most 9.
            if (!titlePlain.isEmpty() && (hitTitle.equals(titlePlain) || hitShort.equals(titlePlain))) {
                rank = 4;
            } else if (!titlePlain.isEmpty() && (hitTitle.startsWith(titlePlain) || hitShort.startsWith(titlePlain))) {
                rank = 2;
            } else {
                // title does not match
                continue;
            }

            // The artist matches when either name contains the other; with no artist on
            // either side it is not checked.
            boolean artistFits = artistPlains.isEmpty() || artistTitle.isEmpty();
            for (String known : artistPlains) {
                if (!known.isEmpty() && (artistTitle.equals(known) || artistTitle.contains(known) || known.contains(artistTitle))) {
                    artistFits = true;
                }
            }
            if (!artistFits) {
                continue;
            }

            rank += 3;

            // A close length adds to the rank but is not required.
            if (song.durationMs() > 0 && hit.has("duration")) {
                // Deezer gives the duration in seconds. Example: 200 s against 203 500 ms is a 3
                // 500 ms gap, worth +2.
                long gap = Math.abs(hit.get("duration").getAsLong() * 1_000L - song.durationMs());
                rank += gap <= 4_000 ? 2 : gap <= 12_000 ? 1 : 0;
            }

            good.add(new Hit(hit.get("id").getAsLong(), rank));
        }

        // List.sort is stable, so hits of equal rank keep Deezer's order.
        good.sort((a, b) -> Integer.compare(b.rank(), a.rank()));

        List<Long> ids = new ArrayList<>();
        for (Hit hit : good) {
            if (ids.size() < HITS) {
                ids.add(hit.id());
            }
        }
        return ids;
    }

    /** The track's tempo; 0.0 when missing or outside 30..300. */
    static float bpmOf(JsonObject track) {
        if (!track.has("bpm") || !track.get("bpm").isJsonPrimitive()) {
            return 0;
        }
        try {
            float bpm = track.get("bpm").getAsFloat();
            return bpm >= 30 && bpm <= 300 ? bpm : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Folds the tempo by doubling or halving into {@link #SLOWEST}..{@link #FASTEST},
     * rounded to one decimal.
     */
    public static float fold(float bpm) {
        // Example: 60 becomes 120, 200 becomes 100, and 95 stays. The band is wider than a factor
        // of two, so any positive value lands inside.
        while (bpm < SLOWEST) {
            bpm *= 2;
        }
        while (bpm > FASTEST) {
            bpm /= 2;
        }
        // Rounds to one decimal; for example 121.84 becomes 121.8.
        return Math.round(bpm * 10) / 10F;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Asks Deezer. Returns null when nothing was found; throws {@link IOException} when the
     * web service was never reached, so that the question is asked again later.
     */
    private JsonObject fetch(String address) throws IOException {
        try {
            HttpRequest request =
                    HttpRequest.newBuilder(URI.create(address))
                            .timeout(Duration.ofSeconds(8))
                            .header("User-Agent", USER_AGENT)
                            .header("Accept", "application/json")
                            .GET()
                            .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            if (response.statusCode() == 200) {
                JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                if (body.has("error")) {
                    JsonElement error = body.get("error");
                    // Throttling is treated like an unreachable service, so the asking stops.
                    if (error.isJsonObject() && error.getAsJsonObject().has("code") && error.getAsJsonObject().get("code").getAsInt() == 4 /* quota_exceeded */) {
                        throw new IOException("Deezer: zu viele Fragen");
                    }
                    // Any other error body counts as "nothing found".
                    return null;
                }
                return body;
            }
            if (response.statusCode() == 404 || response.statusCode() == 400) {
                return null;
            }
            // Any other status counts as not reached.
            throw new IOException("Deezer: " + response.statusCode());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("unterbrochen", e);
        } catch (IOException e) {
            // Passes IOException through unchanged instead of rewrapping it below.
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("Deezer: unlesbare Antwort", e);
        }
    }

    // ------------------------------------------------------------------
    // Memory
    // ------------------------------------------------------------------

    private synchronized void load() {
        // Marks the file as loaded even with no file or a read failure, so it is read at most
        // once.
        if (loaded || file == null) {
            loaded = true;
            return;
        }
        loaded = true;

        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] parts = line.split("\t");
                // Lines without exactly three fields are skipped.
                if (parts.length == 3) {
                    saved.put(parts[0], parts[1] + '\t' + parts[2]);
                }
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable cache file is ignored
        }
    }

    private synchronized Tempo fromDisk(String key) {
        String stored = saved.get(key);
        if (stored == null) {
            return null;
        }

        try {
            String[] parts = stored.split("\t");
            float bpm = Float.parseFloat(parts[0]);
            long day = Long.parseLong(parts[1]);

            if (bpm > 0) {
                return new Tempo(bpm, true);
            }
            // negative answers expire after FORGET_AFTER_DAYS
            return LocalDate.now().toEpochDay() - day <= FORGET_AFTER_DAYS ? Tempo.NONE : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private synchronized void save(String key, Tempo tempo) {
        if (file == null) {
            return;
        }

        saved.remove(key);
        // Locale.ROOT writes a decimal point, which parseFloat reads back. A NONE answer is stored
        // as 0.0.
        saved.put(key, String.format(Locale.ROOT, "%.1f", tempo.bpm()) + '\t' + LocalDate.now().toEpochDay());

        // Drops the oldest-written entries beyond 1000.
        while (saved.size() > SAVED) {
            saved.remove(saved.keySet().iterator().next());
        }

        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> entry : saved.entrySet()) {
            lines.append(entry.getKey()).append('\t').append(entry.getValue()).append('\n');
        }

        try {
            Files.createDirectories(file.getParent());
            // The whole file is rewritten on every save.
            Files.writeString(file, lines.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // a failed write only loses the cache
        }
    }
}
