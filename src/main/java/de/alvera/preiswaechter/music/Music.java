package de.alvera.preiswaechter.music;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Follows what is playing, looks up its lyrics (from {@link LrcLib}), its mood and its tempo, and
 * for a video with an intro listens for where the music actually starts.
 */
public final class Music {

    /** How long a paused song stays shown. */
    public static final long PAUSED_SHOWN_MS = 60_000;

    /** How long a song has to play before its lyrics, mood and tempo are looked up. */
    static final long LOOK_UP_AFTER_MS = 1_200;

    /** A video whose file runs this much longer than its last sung line has an intro to wait out. */
    static final long LONGER_MS = 40_000;

    /** Slack after the last sung line; the end of a song does not count towards the usual level. */
    static final long ENDING_MS = 15_000;

    /** How far a version's length may be off to count as this song's. */
    static final long FITS_MS = 15_000;

    /** Levels from the first seconds after the music starts do not count towards the usual level. */
    static final long USUAL_FROM_MS = 20_000;

    /** Readings needed before the measured level replaces the saved one. */
    static final int USUAL_AFTER = 100;

    /** How many measured music starts are remembered. */
    private static final int STARTS_KEPT = 32;

    /** Players and loudness; only watched while wanted. */
    private final MediaWatcher watcher;
    private final LrcLib site = new LrcLib();
    private final BooleanSupplier switchedOn;
    /** Which players count, as a {@link MusicSource} name. */
    private final Supplier<String> source;
    /** Added to the player's position. */
    private final IntSupplier offsetMs;
    private final MoodLookup moodSite;
    private final BpmLookup tempoSite;
    private final BooleanSupplier tempoOn;

    /** The tempo looked up for the current song. */
    private volatile BpmLookup.Tempo tempo = BpmLookup.Tempo.NONE;
    private volatile boolean tempoLooking;
    /** The last tempo lookup did not get an answer. */
    private volatile boolean tempoUnreached;
    private CompletableFuture<BpmLookup.Tempo> tempoPending;
    private String tempoKey = "";
    private long tempoRetryAt;

    /** The grid laid over the current song's lyrics, kept while the lyrics and the tempo do not change. */
    private BeatGrid grid;
    private Lyrics gridLyrics;
    private float gridBpm;
    /** The mood looked up for the current artist. */
    private volatile Mood detected;
    private volatile List<String> genres = List.of();
    private volatile String moodSource = "";
    private volatile boolean moodLooking;
    private String moodArtist = "";
    private CompletableFuture<MoodLookup.Found> moodPending;

    private volatile NowPlaying song = NowPlaying.NONE;
    private volatile Lyrics lyrics = Lyrics.NONE;
    private volatile Words words = Words.NOTHING;

    private long songSince;
    private long pausedSince; // 0 while it plays
    private String asked = "";
    private SongQuery askedQuery; // the query behind asked
    private boolean fresh; // the next lyrics lookup bypasses the cache
    private CompletableFuture<LrcLib.Found> pending;

    /** Counts up on every change the screen should follow. */
    private int revision;

    /** Listens for the music to start — see {@link #waitForMusic}. */
    private volatile MusicStart musicStart;
    /** How far into the song the lyrics' clock begins. */
    private volatile long introMs;
    /** Up to where the loudness samples have been walked. */
    private long levelsTaken;
    private long songBegan;
    /** No usual level is known yet, so the music start is not listened for. */
    private volatile boolean unmeasured;
    /** The usual level as last saved to, or read from, {@link #usualFile}. */
    private float savedUsual;
    /** Music starts measured per song. */
    private final Map<String, Long> starts = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > STARTS_KEPT;
        }
    };

    private long demoFrom = -1;
    private volatile NowPlaying devSong;

    public Music(Path dir, BooleanSupplier switchedOn, Supplier<String> source, IntSupplier offsetMs,
                 Supplier<String> mood) {
        this(dir, switchedOn, source, offsetMs, mood, () -> true);
    }

    public Music(Path dir, BooleanSupplier switchedOn, Supplier<String> source, IntSupplier offsetMs,
                 Supplier<String> mood, BooleanSupplier tempoOn) {
        watcher = new MediaWatcher(dir);
        tempoSite = new BpmLookup(dir.resolve("musik-takt.txt"));
        this.tempoOn = tempoOn;
        this.usualFile = dir.resolve(USUAL_FILE);
        moodSite = new MoodLookup(dir.resolve("musik-richtungen.txt"));

        // savedUsual stays 0 without a file, and with a value outside (0, 1].
        try {
            float used = Float.parseFloat(Files.readString(usualFile).trim());
            savedUsual = used > 0 && used <= 1f ? used : 0f;
        } catch (IOException | RuntimeException missing) {
            // no or unreadable file: nothing saved yet
        }
        this.switchedOn = switchedOn;
        this.source = source;
        this.offsetMs = offsetMs;
        this.moodChoice = mood;
    }

    /** The chosen mood's name; one {@link Mood#of} does not know falls back to the looked-up mood. */
    private final Supplier<String> moodChoice;

    /**
     * Called regularly: follows the player, looks up lyrics, mood and tempo, and listens for the
     * music start.
     */
    public void tick(long now) {
        boolean demo = demoFrom >= 0;
        boolean live = switchedOn.getAsBoolean();

        // The players are only watched while switched on and no demo runs.
        watcher.want(live && !demo);

        NowPlaying live_;
        if (demo)
            live_ = Demo.song(now - demoFrom, demoFrom);
        else if (devSong != null)
            live_ = devSong;
        else {
            var players = live ? watcher.players() : NowPlaying.Players.NONE;
            live_ = MusicSource.of(source.get()).choose(players.all(), players.current(), song);
            // The loudness follows the app of the chosen song.
            watcher.listenTo(live_.app());
        }

        if (!live_.sameSong(song)) {
            songSince = now;
            asked = "";
            if (pending != null) {
                pending.cancel(false);
                pending = null;
            }
            lyrics = Lyrics.NONE;
            words = live_.any() ? Words.LOOKING : Words.NOTHING;
            musicStart = null;
            introMs = 0;
            unmeasured = false;
            versions = List.of();
            songBegan = now;
            forgetTempo();
            revision++;
        }

        if (live_.any() && !live_.playing()) {
            if (pausedSince == 0) {
                pausedSince = now;
                revision++;
            }
        } else if (pausedSince != 0) {
            pausedSince = 0;
            revision++;
        }

        song = live_;

        if (demo) {
            if (words != Words.SYNCED) {
                lyrics = Demo.lyrics();
                words = Words.SYNCED;
                revision++;
            }
            if (!tempo.known())
                tempo = new BpmLookup.Tempo(133.3f, true);
            var proof = Demo.mood(now - demoFrom);
            if (proof != detected) {
                detected = proof;
                genres = List.of("Probe");
                revision++;
            }
            return;
        }

        lookUpMood(live_, now);
        lookUpTempo(live_, now);

        // Without synced lyrics, ask again once the song's details have changed.
        if (live_.any() && !asked.isEmpty() && pending == null
                && (words == Words.NONE || words == Words.PLAIN)) {
            SongQuery q = SongQuery.of(live_);
            if (q != null && askedQuery != null && !q.sameDetails(askedQuery))
                asked = "";
        }

        if (live_.any() && asked.isEmpty() && now - songSince >= LOOK_UP_AFTER_MS) {
            SongQuery q = SongQuery.of(live_);
            asked = q == null ? "-" : q.key();
            askedQuery = q;
            if (q == null) {
                words = Words.NONE;
                revision++;
            } else {
                pending = site.find(q, fresh, live_.video());
                fresh = false;
            }
        }
        if (pending != null && pending.isDone()) {
            LrcLib.Found found;
            try {
                found = pending.getNow(null);
            } catch (RuntimeException ignored) {
                found = null;
            }
            pending = null;
            if (found != null) {
                lyrics = found.lyrics();
                words = switch (found.kind()) {
                    case SYNCED -> Words.SYNCED;
                    case PLAIN -> Words.PLAIN;
                    case INSTRUMENTAL -> Words.INSTRUMENTAL;
                    case NONE -> Words.NONE;
                    case FAILED -> Words.FAILED;
                };
                if (found.kind() == LrcLib.Kind.FAILED) {
                    // ask again in about half a minute
                    asked = "";
                    songSince = now + 30_000;
                }
                versions = found.versions();
                waitForMusic(live_, found.lengthMs());
                revision++;
            }
        }
        listen(live_);
    }

    /**
     * Starts listening for the music when the lyrics do not fit the video ({@link #misfit}) — or
     * uses a start measured before for this song.
     *
     * @param lyricsLengthMs the length the lyrics were found for, or 0
     */
    private void waitForMusic(NowPlaying p, long lyricsLengthMs) {
        musicStart = null;
        introMs = 0;
        unmeasured = false;
        if (!misfit(p, lyrics, lyricsLengthMs))
            return;
        Long known;
        synchronized (starts) {
            known = starts.get(key(p));
        }
        if (known != null) {
            begin(p, known);
            return;
        }
        // The song part lasts at most until shortly after the last sung line, or the shortest version.
        long estimate = lastSung(lyrics) + ENDING_MS;
        for (var version : versions)
            estimate = Math.min(estimate, version.lengthMs());
        long intro = p.durationMs() - estimate;
        float usual = usualMusic();
        if (usual <= 0) {
            // no level known yet to compare against
            unmeasured = true;
            return;
        }
        MusicStart m = new MusicStart(Math.max(USUAL_FROM_MS, intro + 10_000), usual);
        // Feed in the levels already heard since the song began.
        for (var sample : watcher.loudness().since(songBegan - 1000)) {
            long songMs = p.positionMs() + sample.at() - p.at();
            if (songMs >= 0 && sample.at() <= levelsTaken)
                m.add(songMs, sample.peak());
        }
        musicStart = m;
    }

    private void begin(NowPlaying p, long introMs) {
        this.introMs = introMs;
        // The start also picks the version whose length fits the rest of the file.
        if (introMs > 0) {
            Lyrics fit = fitting(versions, p.durationMs() - introMs);
            if (fit != null)
                lyrics = fit;
        }
        revision++;
    }

    private List<LrcLib.Version> versions = List.of();

    /** The lyrics of the version closest in length, if within {@link #FITS_MS} — or null. */
    static Lyrics fitting(List<LrcLib.Version> versions, long songMs) {
        LrcLib.Version best = null;
        for (var candidate : versions)
            if (best == null || Math.abs(candidate.lengthMs() - songMs) < Math.abs(best.lengthMs() - songMs))
                best = candidate;
        return best == null || Math.abs(best.lengthMs() - songMs) > FITS_MS
                ? null : best.lyrics();
    }

    /**
     * Walks the loudness samples since the last tick: into the music start while waiting for it,
     * otherwise into the usual level.
     */
    private void listen(NowPlaying p) {
        MusicStart watch = musicStart;
        boolean waiting = watch != null && watch.start() < 0 && !watch.lost();
        for (var sample : watcher.loudness().since(levelsTaken)) {
            levelsTaken = sample.at();
            if (!p.playing() || !p.any())
                continue;
            long songMs = p.positionMs() + sample.at() - p.at();
            if (songMs < 0)
                continue;
            if (waiting) {
                watch.add(songMs, sample.peak());
                continue;
            }
            // Only the middle of a song counts towards the usual level.
            if (songMs - introMs <= USUAL_FROM_MS || p.durationMs() > 0 && songMs >= p.durationMs() - ENDING_MS)
                continue;
            heardMusic[heardNext] = sample.peak();
            heardNext = (heardNext + 1) % heardMusic.length;
            heardCount = Math.min(heardCount + 1, heardMusic.length);
            // saved at most once a minute
            if (heardCount >= USUAL_AFTER && sample.at() - usualSavedAt > 60_000) {
                usualSavedAt = sample.at();
                saveUsual(usualMusic());
            }
        }
        // A heard start is remembered for the song.
        if (waiting && watch.start() >= 0) {
            synchronized (starts) {
                starts.put(key(p), watch.start());
            }
            begin(p, watch.start());
        } else if (waiting && watch.lost())
            revision++;
    }

    private final float[] heardMusic = new float[600];
    private int heardNext;
    private int heardCount;
    private long usualSavedAt;
    private final Path usualFile;

    /** The measured level once it counts, the saved one until it does. */
    private float usualMusic() {
        if (heardCount < USUAL_AFTER)
            return savedUsual;
        // the median of the heard levels
        float[] copy = Arrays.copyOf(heardMusic, heardCount);
        Arrays.sort(copy);
        return copy[copy.length / 2];
    }

    private void saveUsual(float usual) {
        if (usual <= 0 || Math.abs(usual - savedUsual) < savedUsual * 0.05f)
            return; // not worth a write
        savedUsual = usual;
        try {
            Files.writeString(usualFile, String.format(Locale.ROOT, "%.4f%n", usual));
        } catch (IOException impossible) {
            // not saved; the level in memory still counts
        }
    }

    /** Where the usual level is kept. */
    private static final String USUAL_FILE = "musik-lautstaerke.txt";

    /**
     * Whether a video's file may run longer than the song the lyrics belong to: the lyrics were
     * found for a clearly different length, or end long before the file does.
     */
    static boolean misfit(NowPlaying p, Lyrics lyrics, long lyricsLengthMs) {
        if (!p.video() || p.durationMs() <= 0 || !lyrics.any())
            return false;
        if (lyricsLengthMs > 0 && Math.abs(lyricsLengthMs - p.durationMs()) > 8_000)
            return true;
        return p.durationMs() - lastSung(lyrics) > LONGER_MS;
    }

    /** When the last non-blank line starts. */
    static long lastSung(Lyrics lyrics) {
        long end = 0;
        for (var line : lyrics.lines())
            if (!line.blank())
                end = Math.max(end, line.start());
        return end;
    }

    private static String key(NowPlaying p) {
        return p.title() + "\u0000" + p.artist() + "\u0000" + p.durationMs() / 1000;
    }

    /** What is known about the music start, for display — or "" when there is nothing to say. */
    public String intro() {
        if (devIntro != null)
            return devIntro;
        MusicStart watch = musicStart;
        if (introMs > 0)
            return "ab dem Musikeinsatz bei " + clock(introMs);
        if (unmeasured)
            return "Musikeinsatz ab dem 2. Lied messbar";
        if (watch == null || watch.start() == 0) // a found zero needs no telling
            return "";
        return watch.lost() ? "Musikeinsatz nicht gehört" : "Video-Intro, wartet auf Musik";
    }

    /** Overrides {@link #intro()} for testing. */
    private volatile String devIntro;

    public void devWords(Words words) { this.words = words; revision++; }

    public void devDemoLines(String lines) {
        Demo.devLines(lines);
        // The next demo tick puts the new lines in.
        if (demoFrom >= 0) {
            words = Words.NOTHING;
            revision++;
        }
    }

    /** Looks the current song's lyrics up again, bypassing the cache. */
    public void searchAgain() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        fresh = true;
        asked = "";
        askedQuery = null;
        // Asks right away instead of waiting another LOOK_UP_AFTER_MS.
        songSince = Math.min(songSince, System.currentTimeMillis() - LOOK_UP_AFTER_MS);
        lyrics = Lyrics.NONE;
        words = song.any() ? Words.LOOKING : Words.NOTHING;
        // The mood is looked up again too, unless a lookup is still running.
        if (moodPending == null)
            moodArtist = "";
        revision++;
    }

    /** Looks up the mood once per artist; the previous answer holds until the new one comes. */
    private void lookUpMood(NowPlaying p, long now) {
        if (p.any() && now - songSince >= LOOK_UP_AFTER_MS && moodPending == null) {
            SongQuery q = SongQuery.of(p);
            String who = q == null || q.artists().isEmpty() ? "" : MoodLookup.key(q);
            if (!who.equals(moodArtist)) {
                moodArtist = who;
                detected = null;
                genres = List.of();
                moodSource = "";
                moodLooking = !who.isEmpty();
                moodPending = who.isEmpty() ? null : moodSite.find(q);
                revision++;
            }
        }
        if (moodPending != null && moodPending.isDone()) {
            MoodLookup.Found found;
            try {
                found = moodPending.getNow(null);
            } catch (RuntimeException ignored) {
                found = null;
            }
            moodPending = null;
            moodLooking = false;
            // Unreached: forget the artist so the next tick asks again.
            if (found != null && found.reached()) {
                detected = found.mood();
                genres = found.genres();
                moodSource = found.source();
            } else
                moodArtist = "";
            revision++;
        }
    }

    /** Drops the tempo, its lookup and its grid. */
    private void forgetTempo() {
        if (tempoPending != null) {
            tempoPending.cancel(false);
            tempoPending = null;
        }
        tempoKey = "";
        tempo = BpmLookup.Tempo.NONE;
        tempoLooking = false;
        tempoUnreached = false;
        grid = null;
        gridLyrics = null;
    }

    /** Looks up the tempo once per song; an unreached lookup is retried after half a minute. */
    private void lookUpTempo(NowPlaying p, long now) {
        if (!tempoOn.getAsBoolean()) {
            if (tempo.known() || tempoPending != null)
                forgetTempo();
            return;
        }
        if (p.any() && now - songSince >= LOOK_UP_AFTER_MS && tempoPending == null && now >= tempoRetryAt) {
            SongQuery q = SongQuery.of(p);
            String who = q == null ? "" : BpmLookup.key(q);
            if (!who.isEmpty() && !who.equals(tempoKey)) {
                tempoKey = who;
                tempo = BpmLookup.Tempo.NONE;
                grid = null;
                tempoLooking = true;
                tempoPending = tempoSite.find(q);
                revision++;
            }
        }
        if (tempoPending != null && tempoPending.isDone()) {
            BpmLookup.Tempo found;
            try {
                found = tempoPending.getNow(null);
            } catch (RuntimeException ignored) {
                found = null;
            }
            tempoPending = null;
            tempoLooking = false;
            if (found != null && found.reached()) {
                tempo = found;
                tempoUnreached = false;
            } else {
                tempoKey = "";
                tempoRetryAt = now + 30_000;
                tempoUnreached = true;
            }
            revision++;
        }
    }

    public BpmLookup.Tempo tempo() {
        return tempo;
    }

    public boolean tempoUnreached() {
        return tempoUnreached;
    }

    public boolean tempoLooking() {
        return tempoLooking;
    }

    /**
     * The beat at this moment — or {@code null} without a known tempo or a playing song. The grid
     * is fitted again only when the lyrics or the tempo change.
     */
    public Beat beat(Moment moment) {
        BpmLookup.Tempo known = tempo;
        if (!known.known() || !moment.song().playing() || !moment.song().any())
            return null;
        Lyrics lines = moment.lyrics();
        if (grid == null || gridLyrics != lines || gridBpm != known.bpm()) {
            grid = BeatGrid.fit(known.bpm(), lines.starts());
            gridLyrics = lines;
            gridBpm = known.bpm();
        }
        return new Beat(grid.at(moment.position()), chorusAt(moment), grid.bpm(), grid.tied());
    }

    /** Pulls the grid towards a beat felt at this moment. */
    public void nudgeBeat(Moment moment) {
        BeatGrid current = grid;
        if (current != null)
            current.nudge(moment.position() - 50, 0.12f);
    }

    /** The chosen mood, or the looked-up one when none is chosen. */
    public Mood mood() {
        Mood shown = Mood.of(moodChoice.get());
        return shown != null ? shown : detected;
    }

    /** The looked-up mood, whatever is chosen. */
    public Mood detectedMood() {
        return detected;
    }

    public List<String> genres() {
        return genres;
    }

    public String moodSource() {
        return moodSource;
    }

    public boolean moodLooking() {
        return moodLooking;
    }

    /**
     * Plays a made-up song for testing, given as "artist|title|album|seconds" — or stops it on
     * {@code null}.
     */
    public void devSong(String x) {
        if (x == null) {
            devSong = null;
            return;
        }
        String[] f = x.split("[|]", -1);
        long length = f.length > 3 && !f[3].isBlank() ? Long.parseLong(f[3].strip()) * 1000 : 200_000;
        devSong = new NowPlaying("Spotify.exe", f.length > 1 ? f[1] : x, f[0],
                f.length > 2 ? f[2] : "", true, 0, length, System.currentTimeMillis());
    }

    /** Starts or stops the demo song. */
    public void demo(boolean on) {
        demoFrom = on ? System.currentTimeMillis() : -1;
        if (!on) {
            detected = null; // the demo's mood is not the next song's
            genres = List.of();
            moodArtist = "";
            forgetTempo();
        }
    }

    public boolean demoRunning() {
        return demoFrom >= 0;
    }

    public NowPlaying song() {
        return song;
    }

    public Words words() {
        return words;
    }

    public Loudness loudness() {
        return watcher.loudness();
    }

    public NowPlaying.Players players() {
        return watcher.players();
    }

    /** The watcher's problem — or "" during the demo. */
    public String problem() {
        return demoFrom >= 0 ? "" : watcher.problem();
    }

    /** Whether the song is shown now: playing, or paused for less than {@link #PAUSED_SHOWN_MS}. */
    public boolean shown(long now) {
        NowPlaying p = song;
        if (!p.any())
            return false;
        return p.playing() || pausedSince == 0 || now - pausedSince < PAUSED_SHOWN_MS;
    }

    /** How long it has been paused — or 0 while it plays. */
    public long pausedFor(long now) {
        return pausedSince == 0 ? 0 : now - pausedSince;
    }

    public int revision() {
        return revision;
    }

    /** Where the song and its lyrics are right now, counted from the end of the intro. */
    public Moment moment(long now) {
        NowPlaying p = song;
        Lyrics show = lyrics;
        long rawMs = p.position(now) + offsetMs.getAsInt();
        long songMs;
        MusicStart watch = musicStart;
        if (watch != null && watch.start() < 0 && !watch.lost()) {
            // still waiting for the music: no line yet
            return new Moment(p, rawMs, show, -1, -1, 0, -1);
        }
        songMs = rawMs - introMs;
        int line = show.lineAt(songMs);
        int word = -1;
        float into = 0;
        if (line >= 0) {
            var l = show.lines().get(line);
            if (l.blank())
                line = -1;
            else {
                word = l.wordAt(songMs);
                into = word < 0 ? 0 : l.words().get(word).progress(songMs);
            }
        }
        int next = show.next(line >= 0 ? line : show.lineAt(songMs) >= 0 ? show.lineAt(songMs) : before(show, songMs));
        return new Moment(p, songMs, show, line, word, into, next);
    }

    /** The last line that starts at or before this moment, or -1. */
    private static int before(Lyrics lyrics, long songMs) {
        int found = -1;
        for (int i = 0; i < lyrics.lines().size(); i++)
            if (lyrics.lines().get(i).start() <= songMs)
                found = i;
        return found;
    }

    /** A position as m:ss. */
    public static String clock(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s / 60 + ":" + "%02d".formatted(s % 60);
    }

    /** What is known about the current song's lyrics, with a label for the screen. */
    public enum Words {
        NOTHING(""),
        LOOKING("Liedtext wird gesucht …"),
        SYNCED("Liedtext mit Zeiten"),
        PLAIN("Liedtext nur ohne Zeiten – nichts zum Mitlesen"),
        INSTRUMENTAL("Instrumental – ohne Text"),
        NONE("Kein Liedtext gefunden"),
        FAILED("lrclib.net nicht erreichbar – später noch mal");

        private final String label;

        Words(String s) {
            label = s;
        }

        public String label() {
            return label;
        }
    }

    /**
     * A moment of the song: the position, the current line and word (-1 for none), how far into
     * the word, and the next line (-1 for none).
     */
    public record Moment(NowPlaying song, long position, Lyrics lyrics, int line, int word, float progress, int next) {
        public Lyrics.Line current() {
            return line < 0 ? null : lyrics.lines().get(line);
        }

        public Lyrics.Line upcoming() {
            return next < 0 ? null : lyrics.lines().get(next);
        }
    }

    /**
     * The beat at a moment.
     *
     * @param tick where in the grid.
     * @param chorus whether a chorus line is sung — see {@link #chorusAt}.
     * @param bpm the grid's tempo.
     * @param tied whether the grid follows the lyrics.
     */
    public record Beat(BeatGrid.Tick tick, boolean chorus, float bpm, boolean tied) {}

    public static boolean chorusAt(Moment moment) {
        var lines = moment.lyrics();
        if (!lines.any())
            return false;
        // Between lines, the last one counts until five seconds after its end.
        int line = moment.line() >= 0 ? moment.line() : before(lines, moment.position());
        if (line < 0)
            return false;
        if (moment.line() < 0 && moment.position() - lines.lines().get(line).end() > 5_000)
            return false;
        return lines.chorus(line);
    }
}
