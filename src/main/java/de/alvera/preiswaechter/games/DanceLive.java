package de.alvera.preiswaechter.games;

import de.alvera.preiswaechter.music.Lyrics;

import java.util.List;
import java.util.Locale;

/**
 * Builds steps for your own song while it plays: it follows the playing
 * song, looks a little ahead, and places a step per sung word, or steady
 * beats where there are no words.
 *
 * <p>Pure: {@link Heard} snapshots go in, steps go into the {@link DanceRun}.
 */
public final class DanceLive {

    /** How far ahead of the song position steps are placed, in ms. */
    public static final long LOOK_AHEAD = 2600;

    /** A silence at least this long before a word is filled with beats. */
    static final long QUIET = 1600;

    /** The tempo used for a song without lyrics and without a known tempo. */
    static final double STEADY_BPM = 100;

    /** One snapshot of the playing song. */
    public record Heard(String artist, String title, boolean playing, long position, List<Lyrics.Line> lines) {

        public boolean any() {
            return !title.isEmpty();
        }

        /** Whether the song comes with timed words. */
        public boolean sung() {
            for (var line : lines) {
                if (!line.words().isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    private final DanceLevel level;
    private final DanceRun run;
    private final long end;

    private String song = "";
    private long madeUntil = Long.MIN_VALUE;
    private long lastAt = Long.MIN_VALUE / 2;
    private long lastSung = Long.MIN_VALUE / 2;
    private int lane = 1;
    private final long[] busy = {Long.MIN_VALUE / 2, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2};
    private int lines;
    private long bpmAsked = Long.MIN_VALUE / 2;
    private double bpm = Double.NaN;
    private String status = "Warte auf dein Lied \u2026";

    public DanceLive(DanceLevel level, DanceRun run, long end) {
        this.level = level;
        this.run = run;
        this.end = end;
    }

    /** The status line shown while playing. */
    public String status() {
        return status;
    }

    /** The tempo of your song, or {@code NaN} while it is unknown. */
    public double bpm() {
        return bpm;
    }

    /**
     * Feed one snapshot at game time {@code now}: look up the tempo, place
     * steps for the words up to {@link #LOOK_AHEAD} ahead, or steady beats if
     * the song has no words.
     */
    public void feed(long now, Heard heard) {
        if (heard == null || !heard.any()) {
            status = "Kein Lied l\u00e4uft: starte Musik (Spotify, YouTube \u2026)";
            return;
        }
        // The song is identified by artist and title.
        String key = heard.artist() + "\u0000" + heard.title();
        if (!key.equals(song) || heard.position() < madeUntil - LOOK_AHEAD - 1500) {
            // A new song, or the same one jumped back: start over from here.
            song = key;
            madeUntil = heard.position();
            bpm = Double.NaN;
            bpmAsked = Long.MIN_VALUE / 2;
        }
        // Ask for the tempo at most every three seconds, until it is known.
        if (now - bpmAsked > 3000) {
            bpmAsked = now;
            if (Double.isNaN(bpm)) {
                bpm = DanceTempo.of(heard.artist(), heard.title());
            }
        }
        boolean sung = heard.sung();
        status = (heard.playing() ? "L\u00e4uft: " : "Pausiert: ") + heard.title()
                + (heard.artist().isEmpty() ? "" : " \u2013 " + heard.artist())
                + (sung ? "" : Double.isNaN(bpm) ? "  (ohne Liedtext: fester Takt)" : "  (ohne Liedtext: im Takt)");
        if (!heard.playing()) {
            return;
        }
        long from = Math.max(madeUntil, heard.position());
        long to = heard.position() + LOOK_AHEAD;
        if (to <= from) {
            return;
        }
        // Offset from song position to game time.
        long pin = now - heard.position();
        if (sung) {
            // A step per word in the window, with beats filling longer silences.
            for (var line : heard.lines()) {
                boolean first = true;
                for (var word : line.words()) {
                    if (word.start() > from && word.start() <= to) {
                        beatsBefore(word.start(), pin);
                        word(word, first, pin);
                        lastSung = word.start();
                    }
                    first = false;
                }
            }
            beatsBefore(to, pin);
        } else {
            beats(from, to, pin, Double.isNaN(bpm) ? STEADY_BPM : bpm);
        }
        madeUntil = to;
    }

    /** Fill a silence of at least {@link #QUIET} before {@code at} with beats, if the tempo is known. */
    private void beatsBefore(long at, long pin) {
        if (!Double.isNaN(bpm) && at - lastSung >= QUIET) {
            beats(Math.max(madeUntil - 500, lastSung + 600), at - 500, pin, bpm);
        }
    }

    /** Steps on the beat grid between {@code from} and {@code to}; easy levels use every other beat. */
    private void beats(long from, long to, long pin, double bpm) {
        double beat = 60000.0 / bpm * (level.ordinal() <= 1 ? 2 : 1);
        for (long n = (long) (Math.floor(from / beat) + 1); n * beat <= to; n++) {
            long t = Math.round(n * beat);
            // Move one lane on, and two lanes on every third beat.
            add(t + pin, Math.floorMod(lane + (n % 3 == 0 ? 2 : 1), DanceChart.LANES), t + pin, false);
        }
    }

    /** One step for a sung word, held if the word is long enough. */
    private void word(Lyrics.Word word, boolean first, long pin) {
        String text = word.text().toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
        int spot = Math.floorMod(text.hashCode(), DanceChart.LANES);
        if (spot == lane && level.ordinal() <= 1) {
            // Easy levels avoid the same lane twice in a row.
            spot = Math.floorMod(spot + 1, DanceChart.LANES);
        }
        long len = word.end() - word.start();
        long end = word.start() + pin;
        if (len >= level.hold() && level.hold() < Long.MAX_VALUE) {
            end = word.start() + pin + Math.max(320, len - Math.max(110, len / 7));
        }
        // The first word of some lines becomes a jump pair.
        boolean jump = first && level.jumps() > 0 && lines++ % Math.max(1, level.jumps() / 2) == 0;
        add(word.start() + pin, spot, end, jump);
    }

    /** Place one step if it keeps the level's gap and ends before the round; skip busy lanes. */
    private void add(long at, int start, long hold, boolean jump) {
        if (at - lastAt < level.gap() || at >= end - 1500) {
            return;
        }
        int spot = start;
        for (int tries = 0; tries < DanceChart.LANES && busy[spot] >= at - 60; tries++) {
            spot = Math.floorMod(spot + 1, DanceChart.LANES);
        }
        busy[spot] = hold;
        run.add(new DanceSteps.Step(at, spot, Math.min(hold, end - 1500)));
        if (jump && hold == at && busy[Math.floorMod(spot + 2, DanceChart.LANES)] < at - 60) {
            int right = Math.floorMod(spot + 2, DanceChart.LANES);
            run.add(new DanceSteps.Step(at, right, at));
            busy[right] = at;
        }
        lane = spot;
        lastAt = at;
    }
}
