package de.alvera.preiswaechter.music;

import java.util.List;
import java.util.Locale;

/**
 * Which players' music counts.
 */
public enum MusicSource {
    SPOTIFY("Nur Spotify"),
    MUSIC("Spotify & YouTube"),
    ALL("Alles");

    /** Between these, something counts as a song. */
    static final long SONG_MIN_MS = 30_000, SONG_MAX_MS = 900_000;

    private final String label;

    MusicSource(String label) {
        this.label = label;
    }

    public String label() {
        return this == MUSIC && MediaWatcher.mac()
                ? "Spotify & Apple Music" : label;
    }

    public static MusicSource of(String name) {
        for (var v : values())
            if (v.name().equalsIgnoreCase(name))
                return v;
        // Unknown names, including null, fall back to MUSIC.
        return MUSIC;
    }

    /** Whether this song may be chosen at all. */
    public boolean allows(NowPlaying song) {
        return switch (this) {
            // Besides Spotify, only something with an album and a song's length, and not from Apple Music.
            case SPOTIFY -> song.spotify() || !song.album().isEmpty() && songLength(song) && !song.player().equals("Apple Music");
            case MUSIC -> song.spotify() || songLength(song);
            case ALL -> true;
        };
    }

    static boolean songLength(NowPlaying s) {
        // Both bounds are inclusive: exactly 30 s or 15 min counts.
        return s.durationMs() >= SONG_MIN_MS && s.durationMs() <= SONG_MAX_MS;
    }

    /**
     * The best of the allowed candidates: playing first, then the previous song, then Spotify,
     * then one with an album, then the preferred app. On a tie the earlier candidate stays.
     */
    public NowPlaying choose(List<NowPlaying> candidates, String preference, NowPlaying previous) {
        NowPlaying best = NowPlaying.NONE;
        // Starting below zero lets the first allowed candidate win even though its fit is at least
        // 0.
        int score = -1;
        for (var p : candidates) {
            if (!p.any() || !allows(p))
                continue;
            // Playing is worth more than all other bonuses together (30+20+10+5 = 65). A playing
            // song with no extras (100) therefore beats a paused Spotify song that was the
            // previous one and has an album and the preferred app (65).
            int fit = (p.playing() ? 100 : 0)
                    + (p.sameSong(previous) ? 30 : 0)
                    + (p.spotify() ? 20 : 0)
                    + (p.album().isEmpty() ? 0 : 10)
                    + (p.app().toLowerCase(Locale.ROOT).equals(preference.toLowerCase(Locale.ROOT)) ? 5 : 0);
            // The comparison is strict, so on equal fit the earlier candidate stays.
            if (fit > score) {
                best = p;
                score = fit;
            }
        }
        // NONE when no candidate is allowed.
        return best;
    }
}
