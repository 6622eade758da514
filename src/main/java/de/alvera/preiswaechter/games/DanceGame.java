package de.alvera.preiswaechter.games;

import java.util.ArrayList;
import java.util.List;

/**
 * One dance round: the classic battle, a charted song, or your own song.
 * All three share a clock, a run and a kind.
 */
public final class DanceGame {

    /**
     * CLASSIC has no song and no listener, SONG has a song, and YOURS has a listener but no song.
     */
    public enum Kind { CLASSIC, SONG, YOURS }

    /** How long a round on your own song lasts, in a battle and alone. */
    public static final long YOURS_BATTLE_MS = 90_000;
    public static final long YOURS_ALONE_MS = 360_000;

    /** A sound noticed later than this after its time is skipped, not played. */
    private static final long LATE_MS = 160;

    private final Kind kind;
    private final DanceSong song;
    private final DanceLevel level;
    private final DanceRun run;
    private final DanceLive live;
    private final long length;
    private final double tempo;

    private int played;

    private DanceGame(Kind kind, DanceSong song, DanceLevel level, DanceRun run, DanceLive live, long length) {
        this.kind = kind;
        this.song = song;
        this.level = level;
        this.run = run;
        this.live = live;
        this.length = length;
        this.tempo = level.tempo();
    }

    /** The classic battle: generated steps from a seed. */
    public static DanceGame classic(long seed) {
        var steps = DanceSteps.classic(seed);
        // The level is always MITTEL here, and the length comes from DanceChart even though the
        // steps come from DanceSteps.
        return new DanceGame(Kind.CLASSIC, null, DanceLevel.MITTEL,
                new DanceRun(steps, true), null,
                DanceChart.length(DanceChart.of(seed)));
    }

    /** A chosen round: a charted song, or the one that is playing. */
    public static DanceGame of(DanceSongs.Choice choice, boolean live) {
        if (choice.yours()) {
            // No chart to measure: the round runs a fixed time after the lead-in.
            long budget = 3000 + (live ? YOURS_BATTLE_MS : YOURS_ALONE_MS);
            // Starts with no steps; the DanceLive listener adds them to this run while the song
            // plays.
            var run = new DanceRun(java.util.List.of(), false);
            return new DanceGame(Kind.YOURS, null, choice.level(), run,
                    new DanceLive(choice.level(), run, budget), budget);
        }
        var song = DanceSongs.of(choice.song());
        var steps = DanceSteps.of(song, choice.level());
        // Song time shrinks by the level's tempo; for example, 120000 ms at tempo 1.25 ends at
        // 3000 + 96000 = 99000 ms.
        long musicEnd = 3000 + Math.round(song.length() / choice.level().tempo());
        return new DanceGame(Kind.SONG, song, choice.level(), new DanceRun(steps, false),
                null, DanceSteps.length(steps, musicEnd + 600));
    }

    public Kind kind() {
        return kind;
    }

    public DanceSong song() {
        return song;
    }

    public DanceLevel level() {
        return level;
    }

    public DanceRun run() {
        return run;
    }

    /** The listener behind your own song, or {@code null} for a fixed chart. */
    public DanceLive live() {
        return live;
    }

    public long length() {
        return length;
    }

    public String title() {
        return switch (kind) {
            case CLASSIC -> "Tanz-Battle";
            case SONG -> song.title();
            case YOURS -> "Dein Lied";
        };
    }

    public String levelLabel() {
        return kind == Kind.CLASSIC ? "" : level.label();
    }

    public boolean finished(long now) {
        return now >= length;
    }

    /**
     * Advance time. The listener (your own song only) is fed before the run
     * judges, starting one look-ahead before the first note is due.
     */
    public void update(long now, DanceLive.Heard heard) {
        // The listener starts LOOK_AHEAD before zero, so steps for the first seconds exist in
        // time.
        if (live != null && now > -DanceLive.LOOK_AHEAD) {
            live.feed(now, heard);
        }
        // No misses are judged during the countdown, while the clock is still negative.
        if (now >= 0) {
            run.update(now);
        }
    }

    public void press(int lane, long now) {
        // Presses before zero or after the end are dropped; releases always pass through.
        if (now >= 0 && !finished(now)) {
            run.press(lane, now);
        }
    }

    public void release(int lane, long now) {
        run.release(lane, now);
    }

    /**
     * The song's sounds that are due now and were not yet played - each one
     * exactly once, and only if it is at most {@link #LATE_MS} late.
     */
    public List<DanceSong.Sound> soundsDue(long now) {
        var due = new ArrayList<DanceSong.Sound>();
        if (song == null) {
            return due;
        }
        var sounds = song.sounds();
        while (played < sounds.size()) {
            var sound = sounds.get(played);
            long when = at(sound.at());
            // The sounds are taken as ordered by time: the first one not yet due stops the scan.
            if (when > now) {
                break;
            }
            played++;
            // A sound that is too late is still counted as played, so it is skipped for good and
            // never comes late.
            if (now - when <= LATE_MS) {
                due.add(sound);
            }
        }
        return due;
    }

    /** Music time to game clock: the lead-in, then the song at its tempo. */
    public long at(long position) {
        return 3000 + Math.round(position / tempo);
    }

    /**
     * The beat grid in game time; a negative entry {@code -1-t} marks a
     * stressed beat at {@code t}.
     */
    public List<Long> beats() {
        var out = new ArrayList<Long>();
        if (song != null) {
            for (long at : song.beats()) {
                // A stressed entry is kept as -1-t, so t = 0 is -1 and stays distinct from an
                // unstressed 0.
                out.add(at < 0 ? -at(-at - 1) - 1 : at(at));
            }
        } else if (kind == Kind.CLASSIC) {
            int bar = 0;
            for (long t = DanceChart.LEAD_MS; t <= length; t += DanceChart.BEAT_MS, bar++) {
                // Every fourth beat, starting at the first one, is stressed.
                out.add(bar % 4 == 0 ? -t - 1 : t);
            }
        }
        return out;
    }
}
