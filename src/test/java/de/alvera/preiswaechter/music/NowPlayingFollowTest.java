package de.alvera.preiswaechter.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * What Windows says is playing (the media sessions' stand-in on PATH): the song on the Musik page and its lyric line on
 * the HUD, its mood and tempo looked up and kept; then the player pauses; then a song lrclib does not know. From the
 * players' levels: a song's usual level kept, then a video's lyrics timed from where its music sets in.
 */
class NowPlayingFollowTest {

    /**
     * The sleeps in the scripts below are laid out against the "for" values here, so that each
     * page check falls while the playing, the paused or the lyric-less entry is current.
     */
    private static final String DATA = """
            {
              "session": [
                {"for": 8, "players": [{"app": "Spotify.exe", "status": "Playing", "artist": "Die Probe",
                  "title": "Stadtlicht", "album": "Nachtbus", "length": 200, "at": 20}]},
                {"for": 6, "players": [{"app": "Spotify.exe", "status": "Paused", "artist": "Die Probe",
                  "title": "Stadtlicht", "album": "Nachtbus", "length": 200}]},
                {"players": [{"app": "Spotify.exe", "status": "Playing", "artist": "Ohne Text",
                  "title": "Niemandslied", "album": "Stille", "length": 180}]}
              ],
              "songs": [
                {"artist": "Die Probe", "title": "Stadtlicht", "album": "Nachtbus", "duration": 200, "bpm": 64,
                 "syncedLyrics": "[00:18.00]Lichter über der Stadt\\n[00:40.00]Der Nachtbus fährt leer\\n[01:00.00]\\n"},
                {"artist": "Ohne Text", "title": "Niemandslied", "album": "Stille", "duration": 180, "genre": "Hip-Hop/Rap"}
              ],
              "artists": [
                {"name": "Die Probe", "tags": [{"name": "indie rock", "count": 3}, {"name": "rock", "count": 7}]}
              ]
            }""";

    @Test
    void followsWhatPlaysWithItsLyricsMoodAndTempoThroughAPauseToAnUnknownSong(@TempDir Path dir) throws Exception {
        String page = """
                say /chronokit
                click Musik
                tick 2
                click Allgemein
                tick 2
                screen
                key escape
                """;
        // Nine half-second ticks put the first hud check about 4.5 s after joining, inside the
        // first entry.
        Run run = play(dir, DATA, "sleep 500\ntick\n".repeat(9) + "hud\n" + page + """
                say /chronokit
                click Musik
                tick 2
                click Stimmung
                tick 2
                screen
                key escape
                """ + "sleep 1000\ntick\n".repeat(6) + page + "sleep 1000\ntick\n".repeat(8) + page);
        Path game = run.game;

        // Playing: the page, the lyric line word by word with the next line, mood (MusicBrainz) and tempo (Deezer, folded).
        assertTrue(run.lines.contains("[draw] LÄUFT GERADE"), run.printed);
        assertTrue(run.lines.contains("[draw] Die Probe · Spotify"), run.printed);
        assertTrue(run.lines.contains("[draw] Liedtext mit Zeiten"), run.printed);
        // About 4.5 s in and starting at 20, the song is near 24.5 s: past the 0:18 line, before
        // the 0:40 one, which is shown as the next line.
        assertTrue(run.lines.contains("[hud] Lichter") && run.lines.contains("[hud] Stadt"), run.printed);
        assertTrue(run.has("[hud] ", "Der Nachtbus"), run.printed);
        // The tag counted 7 comes before the one counted 3, so tags are listed by count, highest
        // first.
        assertTrue(run.lines.contains("[draw] rock, indie rock · MusicBrainz"), run.printed);
        // The song data gives 64 bpm; 128 is shown and stored, so the slow value is doubled.
        assertTrue(run.lines.contains("[draw] Tempo: 128 BPM · von Deezer"), run.printed);
        // Paused, then a song without lyrics, its mood from iTunes.
        assertTrue(run.lines.contains("[draw] Die Probe · Spotify · pausiert"), run.printed);
        assertTrue(run.lines.contains("[draw] Ohne Text · Spotify"), run.printed);
        assertTrue(run.lines.contains("[draw] Kein Liedtext gefunden"), run.printed);
        // The genre from the song data is shown lowercased.
        assertTrue(run.lines.contains("[draw] hip-hop/rap · iTunes"), run.printed);

        String moods = Files.readString(game.resolve("config/chronokit/musik-richtungen.txt"));
        // Fields are tab-separated and keyed by the artist lowercased without spaces; the trailing
        // tab leaves the later fields unchecked.
        assertTrue(moods.contains("dieprobe\tROCK\trock, indie rock\tMusicBrainz\t"), moods);
        assertTrue(moods.contains("ohnetext\tHIPHOP\thip-hop/rap\tiTunes\t"), moods);
        String tempi = Files.readString(game.resolve("config/chronokit/musik-takt.txt"));
        // The tempo key joins artist and title in that same form with "|".
        assertTrue(tempi.contains("dieprobe|stadtlicht\t128.0\t"), tempi);
    }

    private static final String LEVELS = """
            {
              "session": [
                {"for": 13, "players": [{"app": "Spotify.exe", "status": "Playing", "artist": "Die Probe",
                  "title": "Stadtlicht", "album": "Nachtbus", "length": 200, "at": 30, "level": 0.42}]},
                {"for": 5, "players": [{"app": "Chrome", "status": "Playing", "artist": "Die Probe",
                  "title": "Morgenlied", "length": 150, "at": 0, "level": 0}]},
                {"players": [{"app": "Chrome", "status": "Playing", "artist": "Die Probe",
                  "title": "Morgenlied", "length": 150, "level": 0.42}]}
              ],
              "songs": [
                {"artist": "Die Probe", "title": "Morgenlied", "duration": 90,
                 "syncedLyrics": "[00:01.00]Morgengrauen kommt\\n[00:09.00]Der Tag beginnt\\n[00:40.00]Abendrot\\n"}
              ]
            }""";

    @Test
    void keepsTheUsualLevelAndTimesAVideosLyricsFromItsHeardStart(@TempDir Path dir) throws Exception {
        // 48 half-second ticks are 24 s: 13 with the song, 5 with the video silent, then 6 with
        // its music, about 11 s into the video.
        Run run = play(dir, LEVELS, "sleep 500\ntick\n".repeat(48) + """
                hud
                say /chronokit
                click Musik
                tick 2
                screen
                """);

        // The song's level, heard in its middle, kept as the usual one.
        assertEquals("0.4200", Files.readString(run.game.resolve("config/chronokit/musik-lautstaerke.txt")).trim());
        // The video's music sets in 5 s into it; about 11 s in, its first line is sung, not its second (at 0:09).
        assertTrue(run.lines.contains("[hud] Morgengrauen"), run.printed);
        // 11 s into the video is 6 s after its music sets in: past the line at 0:01, before the
        // one at 0:09.
        assertTrue(run.lines.contains("[draw] ab dem Musikeinsatz bei 0:05"), run.printed);
    }

    /** Plays the script after joining, music on, the data file serving both the media sessions and the look-ups. */
    private static Run play(Path dir, String json, String script) throws Exception {
        Path data = Files.writeString(dir.resolve("musik.json"), json);
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/chronokit"));
        // Music is on in the settings, so the feature runs from the start.
        Files.writeString(game.resolve("config/chronokit/settings.json"), "{\"music\": true}");
        // The Windows os.name and the stubs directory first on PATH send the media session queries
        // to the tool there, which reads MEDIA_SESSION.
        Run run = Run.play(game, "join play.opsucht.net\n" + script, "-Dos.name=Windows", "--music", data.toString(),
                "MEDIA_SESSION=" + data, "PATH=" + Path.of("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        // A nonzero exit fails here, before any output is checked.
        assertEquals(0, run.exit, run.printed);
        return run;
    }
}
