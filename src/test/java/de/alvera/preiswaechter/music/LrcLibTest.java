/*
 * Builds lrclib.net-style hits as Gson objects and feeds them to LrcLib.choose with a SongQuery.
 * The synced hit nearest the wanted length wins, and its line and word times are shifted by the
 * offset tag. Plain, instrumental and empty answers each report their own kind, and the video flag
 * keeps every synced length for Music.fitting.
 */
package de.alvera.preiswaechter.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** What lrclib.net answers becomes the lyrics with their times. */
class LrcLibTest {

    private static JsonObject hit(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static final JsonObject LONG = hit("""
            {"trackName": "Stadtlicht", "artistName": "Die Probe", "duration": 261.0,
             "syncedLyrics": "[00:41.00]Intro vorbei\\n[00:45.00]Stadtlicht\\n"}""");
    private static final JsonObject SONG = hit("""
            {"trackName": "Stadtlicht", "artistName": "Die Probe", "duration": 199.6,
             "syncedLyrics": "[offset:+500]\\n[00:02.00]Erste &amp; Zeile\\n[00:04.50]<00:04.50>Zwei <00:05.30>Worte\\n[00:08.00]\\n"}""");
    private static final JsonObject PLAIN = hit("""
            {"trackName": "Stadtlicht", "artistName": "Die Probe", "duration": 200, "plainLyrics": "nur Text"}""");

    @Test
    void takesTheSyncedVersionClosestInLengthWithItsLineAndWordTimes() {
        // The wanted length is 200 s, so SONG (199.6 s) beats LONG (261 s).
        SongQuery song = new SongQuery("Die Probe", "Stadtlicht", "", 200_000);
        LrcLib.Found found = LrcLib.choose(List.of(LONG, PLAIN, SONG), song, false);
        assertEquals(LrcLib.Kind.SYNCED, found.kind());
        assertEquals(199_600, found.lengthMs());
        // Without the video flag, no other versions are kept.
        assertTrue(found.versions().isEmpty());

        List<Lyrics.Line> lines = found.lyrics().lines();
        // The offset tag is no line, and the empty [00:08.00] entry counts as a blank line, so
        // there are three lines.
        assertEquals(3, lines.size());
        // The offset moves every time 0.5 s earlier; the HTML sign is read.
        assertEquals(1_500, lines.get(0).start());
        assertEquals("Erste & Zeile", lines.get(0).text());
        assertEquals("Zwei Worte", lines.get(1).text());
        // <00:04.50> minus the 500 ms offset gives 4000, and <00:05.30> gives 4800.
        assertEquals(4_000, lines.get(1).words().get(0).start());
        assertEquals(4_800, lines.get(1).words().get(1).start());
        assertTrue(lines.get(2).blank());

        // For a video every synced length is kept, and a longer file finds the version that fits it.
        LrcLib.Found video = LrcLib.choose(List.of(LONG, PLAIN, SONG), song, true);
        // Only the two synced hits become versions, because PLAIN has no syncedLyrics.
        assertEquals(2, video.versions().size());
        // A 255 s file lies nearer 261 s than 199.6 s, so fitting must return the very lyrics
        // object of version 0.
        assertSame(video.versions().get(0).lyrics(), Music.fitting(video.versions(), 255_000));

        // When only an unsynced hit is offered, the kind falls back to PLAIN.
        assertEquals(LrcLib.Kind.PLAIN, LrcLib.choose(List.of(PLAIN), song, false).kind());
        assertEquals(LrcLib.Kind.INSTRUMENTAL,
                LrcLib.choose(List.of(hit("{\"instrumental\": true, \"duration\": 200}")), song, false).kind());
        // An empty hit list gives NONE.
        assertEquals(LrcLib.Kind.NONE, LrcLib.choose(List.of(), song, false).kind());
    }
}
