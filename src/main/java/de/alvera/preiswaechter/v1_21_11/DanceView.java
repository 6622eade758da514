/*
 * Draws one frame of a four-lane arrow dance game from a DanceGame and its DanceRun, placing notes
 * by comparing their step times with the audio clock that render is given. render is the single
 * entry point: it lays out the lane area, draws the beat grid and receptors, then notes, then
 * effects and overlays. The instance keeps state across frames: key-press times, spark and burst
 * particles, how many run moments were already turned into effects, and the last announced combo
 * milestone. pressed should be called on input so the receptors light up, and render once per
 * frame so particle ages advance.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.games.DanceGame;
import de.alvera.preiswaechter.games.DanceRun;
import de.alvera.preiswaechter.games.DanceSteps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Draws the dance game each frame from the run's state: lanes, falling arrows, hold bars, hit effects
 * and the surrounding scoreboard. All of it is scaled to the panel.
 */
final class DanceView {

    /** The opponent in a duel, as the caller renders them. */
    record Opponent(String name, int score, int combo, boolean done, boolean legacy) {}

    /**
     * Opaque ARGB colour per lane, indexed 0 to 3 in the same order as lane(key) and the arrow
     * directions; callers mask off the alpha to build their own translucent shades.
     */
    static final int[] LANE = {0xFFFF6FB0, 0xFF6FD8FF, 0xFF8BFF7A, 0xFFFFD84F};

    private static final int TEXT = 0xFFE6E9EF;
    private static final int GRAY = 0xFF8A93A3;
    private static final int DIM = 0xFF5C6475;
    private static final int YELLOW = 0xFFFFC83D;
    private static final int GREEN = 0xFF3DDC84;
    private static final int ORANGE = 0xFFF26A1B;
    private static final int[] MILESTONES = {25, 50, 100, 150, 200, 300, 400, 500};

    /** The arrow on its 9x9 grid, as {@code [firstCell, lastCell]} per row. */
    private static final int[][] ARROW_RUNS = {{4, 4}, {3, 5}, {2, 6}, {1, 7}, {0, 8}, {3, 5}, {3, 5}, {3, 5}, {3, 5}};

    /** The star on the same grid; rows 7 and 8 each have two runs (entries 7-8 and 9-10). */
    private static final int GRID = 9;
    private static final int[][] STAR_RUNS = {
        {4, 4}, {4, 4}, {3, 5}, {0, 8}, {1, 7}, {2, 6}, {2, 6},
        {1, 3}, {5, 7}, {0, 2}, {6, 8}
    };

    /**
     * Each spark is {x, y, vx, vy, age in seconds, colour}, with velocities in pixels per second.
     */
    private final List<float[]> sparks = new ArrayList<>();
    /**
     * Each burst is {lane, age in seconds, colour}; a hit stores the lane colour and a miss stores
     * red.
     */
    private final List<float[]> bursts = new ArrayList<>();
    /**
     * Wall-clock time of the last press per lane; a lane counts as pressed for 120 ms after it.
     */
    private final long[] pressed = new long[4];
    private final Random random = new Random();

    /**
     * How many of run.moments() have already spawned effects, so each moment triggers its sparks
     * and sound once.
     */
    private int momentsSeen;
    private int lastMilestone;
    /**
     * Starts far in the past so the milestone banner stays hidden until a milestone is reached.
     */
    private long milestoneAt = -99999L;
    /**
     * Long.MIN_VALUE can never equal a count, so the first count-in number always plays its sound.
     */
    private long countSaid = Long.MIN_VALUE;
    /**
     * 0 marks the first frame, which then gets a time step of zero.
     */
    private long frameAt;

    /**
     * Out-of-range lanes are ignored, so lane(key) returning -1 can be passed straight in.
     */
    void pressed(int lane) {
        if (lane >= 0 && lane < 4) pressed[lane] = System.currentTimeMillis();
    }

    /** Maps a key code (arrow keys or WASD) to its lane, or -1. */
    static int lane(int key) {
        // Lane order is left, down, up, right, matching the arrow orientations in arrow() and the
        // hint in side().
        return switch (key) {
            case 263, 65 -> 0;
            case 264, 83 -> 1;
            case 265, 87 -> 2;
            case 262, 68 -> 3;
            default -> -1;
        };
    }

    void render(
            class_332 g,
            class_327 f,
            int l, int t, int w, int h,
            DanceGame game,
            long audioTime,
            Opponent opponent,
            String end,
            int endColor,
            int best,
            boolean newBest) {
        long now = System.currentTimeMillis();
        // The step is capped at 50 ms, so after a stall particles move at most one short step
        // instead of jumping.
        float dt = frameAt == 0L ? 0f : Math.min(0.05f, (now - frameAt) / 1000f);
        frameAt = now;

        DanceRun run = game.run();
        header(g, f, l, t, w, game, run);
        int cabinetTop = t + 24;
        if (opponent != null) {
            tugOfWar(g, f, l + 4, cabinetTop, w - 8, run, opponent);
            cabinetTop += 16;
        }

        int bottom = t + h - 6;
        // Four lanes share the width left after about 150 px of side panels, clamped to 28..46 px;
        // w = 330 gives (330 - 150) / 4 = 45, and w = 200 gives 12, raised to 28.
        int laneW = Math.max(28, Math.min(46, (w - 150) / 4));
        int left = l + (w - laneW * 4) / 2;
        int right = left + laneW * 4;
        int hitY = bottom - 24;

        float speed = game.level().speed();
        // Scroll speed scales with the track height over a 190 px reference, never below 0.7x; a
        // 380 px track doubles the level's speed.
        float pxPerMs = speed * Math.max(0.7f, (hitY - cabinetTop) / 190f);
        int arrowSize = Math.max(2, laneW / 13);
        float glow = beatGlow(game, audioTime);
        for (int i = 0; i < 4; i++) {
            int x = left + i * laneW;
            // Lane backgrounds pulse from alpha 22 to 42 as the beat glow goes from 0 to 1.
            g.method_25294(x + 1, cabinetTop, x + laneW - 1, bottom, (22 + Math.round(20 * glow)) << 24 | (LANE[i] & 0xFFFFFF));
            if (now - pressed[i] < 120L)
                g.method_25294(x + 1, hitY - 30, x + laneW - 1, hitY + 18, 0x40000000 | (LANE[i] & 0xFFFFFF));
        }
        g.method_25294(left - 1, cabinetTop, left, bottom, 0x30FFFFFF);
        g.method_25294(right, cabinetTop, right + 1, bottom, 0x30FFFFFF);

        // Every mapped beat is a gridline; negative values mark strong beats.
        for (Long raw : game.beats()) {
            boolean strong = raw < 0;
            // Strong beats are stored as -(beat + 1) so that a strong beat at 0 ms stays negative;
            // raw -1001 decodes to 1000.
            long beat = strong ? -raw - 1 : raw;
            // Future beats sit above the hit line by their distance in milliseconds times pxPerMs.
            int y = hitY - Math.round((beat - audioTime) * pxPerMs);
            if (y < cabinetTop || y > bottom) continue;
            g.method_25294(left, y, right, y + 1, strong ? 0x50FFFFFF : 0x1CFFFFFF);
        }

        // The big combo number only appears from a combo of 4 and once the song clock is no longer
        // negative.
        if (run.combo() >= 4 && audioTime >= 0) {
            big(g, f, String.valueOf(run.combo()), left + laneW * 2, cabinetTop + (hitY - cabinetTop) / 2 - 10, 3.2f, 0x50FFFFFF);
            g.method_25300(f, "Combo", left + laneW * 2, cabinetTop + (hitY - cabinetTop) / 2 + 8, 0x70FFFFFF);
        }

        long[] upcoming = nextIn(run, audioTime);
        for (int i = 0; i < 4; i++) {
            int cx = left + i * laneW + laneW / 2;
            boolean held = (now - pressed[i] < 120L) || run.holdingLane(i);
            // Brightness rises as the next note in the lane comes within 700 ms: a note 350 ms
            // away gives 0.5, and a lane with no upcoming note gives 0.
            float approach = upcoming[i] < 0 ? 0f : Math.max(0f, 1f - (upcoming[i] - audioTime) / 700f);
            int inner = held ? 0xFFFFFFFF : mix(0xFF6A7488, LANE[i], 0.25f + 0.75f * approach);
            int fill = held ? LANE[i] : mix(0xFF1C2330, LANE[i], 0.08f + 0.30f * approach);
            arrow(g, i, cx, hitY, arrowSize, fill, inner, false);
        }

        // Notes: only those in view, found by binary search.
        List<DanceSteps.Step> steps = run.steps();
        // The window reaches 2 s into the past so held or missed hold bars that already crossed
        // the line stay drawn; the future edge is the time that reaches 20 px above the track top.
        long firstMs = audioTime - 2000L;
        long lastMs = audioTime + Math.round((hitY - cabinetTop + 20) / pxPerMs);
        // firstFrom is a binary search, so steps must be sorted by their time.
        int base = firstFrom(steps, firstMs);
        // Hold bars first, so the arrows draw on top of them.
        for (int i = base; i < steps.size(); i++) {
            DanceSteps.Step s = steps.get(i);
            if (s.at() > lastMs) break;
            // Only holds are drawn here; finished holds vanish, but missed ones stay as grey bars.
            if (!s.hold() || (run.done(i) && !run.missed(i))) continue;
            boolean holding = run.holding(i);
            int x = left + s.lane() * laneW;
            // While a hold is held its bar is pinned to the hit line, so it shortens from the top
            // as the end time comes down.
            int y1 = holding ? hitY : hitY - Math.round((s.at() - audioTime) * pxPerMs);
            int y0 = hitY - Math.round((s.until() - audioTime) * pxPerMs);
            if (run.missed(i)) y1 = Math.min(y1, hitY); // a dropped hold stops at the hit line
            // y0 >= y1 means the whole bar lies at or below its bottom edge, leaving nothing to
            // draw.
            if (y1 < cabinetTop || y0 > bottom || y0 >= y1) continue;
            int bar = Math.max(3, laneW * 18 / 100);
            int cx = x + laneW / 2;
            int tone = run.missed(i)
                ? 0x60808080
                : holding
                    ? 0xE0000000 | (LANE[s.lane()] & 0xFFFFFF)
                    : 0x90000000 | (LANE[s.lane()] & 0xFFFFFF);
            g.method_25294(cx - bar, Math.max(cabinetTop, y0), cx + bar, y1, tone);
            g.method_25294(cx - bar, Math.max(cabinetTop, y0), cx + bar, Math.max(cabinetTop, y0) + 2, 0xFFFFFFFF);
            if (holding) {
                // A 6 px highlight runs down the bar one pixel per 4 ms, wrapping at the bar's
                // visible length.
                int flow = (int) ((now / 4) % Math.max(1, y1 - Math.max(cabinetTop, y0)));
                g.method_25294(cx - bar + 1, Math.max(cabinetTop, y0) + flow,
                    cx + bar - 1, Math.min(y1, Math.max(cabinetTop, y0) + flow + 6), 0x80FFFFFF);
            }
        }
        for (int i = base; i < steps.size(); i++) {
            DanceSteps.Step s = steps.get(i);
            if (s.at() > lastMs) break;
            // Notes already judged or being held are not drawn as falling arrows; a held hold
            // shows only its bar.
            if (run.done(i) || run.holding(i)) continue;
            int y = hitY - Math.round((s.at() - audioTime) * pxPerMs);
            // The margins keep arrow bodies inside the track edges.
            if (y < cabinetTop + 2 || y > bottom - 6) continue;
            int cx = left + s.lane() * laneW + laneW / 2;
            arrow(g, s.lane(), cx, y, arrowSize, LANE[s.lane()], 0xFF0B0E14, true);
        }

        // Moments must become effects before effects() runs, so a new hit shows its burst in the
        // same frame.
        moments(run, left, laneW, hitY);
        effects(g, dt, left, laneW, hitY);
        judgement(g, f, run, audioTime, left + laneW * 2, hitY - 30);

        if (now - milestoneAt < 1400L) {
            float k = (now - milestoneAt) / 1400f;
            // Alpha stays full until 60% of the 1.4 s banner, then fades; at k = 0.8 it is 255 *
            // 0.5, about 128, while the text drifts up 8 px.
            int alpha = Math.round(255 * Math.min(1f, (1f - k) * 2.5f));
            big(g, f, lastMilestone + " in Folge!", left + laneW * 2, cabinetTop + 18 - Math.round(k * 8), 1.4f,
                (alpha << 24) | 0xFFC83D);
        }

        boolean finished = game.finished(audioTime);
        // Side panels are drawn only when at least 70 px are free beside the lanes, and are hidden
        // on the end card.
        if (left - l >= 70 && !finished) counts(g, f, l + 8, cabinetTop + 4, run);
        if (l + w - right >= 70 && !finished) side(g, f, right + 10, cabinetTop + 4, l + w - right - 18, game, run, best);

        // Song progress rail.
        float frac = audioTime <= 0 ? 0f : Math.min(1f, (float) audioTime / game.length());
        g.method_25294(left, bottom + 2, right, bottom + 3, 0x30FFFFFF);
        g.method_25294(left, bottom + 2, left + Math.round((right - left) * frac), bottom + 3, 0xC0FFFFFF);

        // The count-in covers audio times below 3000 ms, including negative ones before the song
        // starts.
        if (audioTime < 3000L) countIn(g, f, game, audioTime, left + laneW * 2, cabinetTop + (hitY - cabinetTop) / 2 - 20, l, w);
        if (game.finished(audioTime)) {
            g.method_25294(left - 1, cabinetTop, right + 1, bottom + 3, 0xB00E121A);
            endCard(g, f, l, w, cabinetTop + 18, run, end, endColor, best, newBest);
        }
    }

    /**
     * The title is followed by a level badge tinted with the level's colour; the second line shows
     * live status for the player's own music, otherwise the composer and years or a fixed
     * subtitle.
     */
    private void header(class_332 g, class_327 f, int l, int t, int w, DanceGame game, DanceRun run) {
        String name = game.title();
        g.method_25303(f, name, l + 4, t + 2, TEXT);
        int after = l + 4 + f.method_1727(name) + 6;
        if (!game.levelLabel().isEmpty()) {
            String label = game.levelLabel();
            g.method_25294(after - 2, t + 1, after + f.method_1727(label) + 3, t + 11, 0x40000000 | (game.level().colour() & 0xFFFFFF));
            g.method_25303(f, label, after + 1, t + 2, game.level().colour());
        }
        String sub = game.kind() == DanceGame.Kind.YOURS
            ? game.live().status()
            : game.song() == null ? "Das klassische Tanz-Battle"
                : game.song().composer() + (game.song().years().isEmpty() ? "" : "  \u00B7  " + game.song().years());
        g.method_25303(f, clip(f, sub, w - 120), l + 4, t + 13, GRAY);
        // Legacy runs show raw score only; others show grouped points and accuracy as a percent
        // with one decimal in German format.
        right(g, f, run.legacy() ? run.score() + " Punkte" : grouped(run.points()), l + w - 4, t + 2, TEXT, 1f);
        if (!run.legacy()) right(g, f, String.format(Locale.GERMANY, "%.1f %%", run.accuracy() * 100), l + w - 4, t + 13, GRAY, 1f);
    }

    private void tugOfWar(class_332 g, class_327 f, int l, int y, int w, DanceRun run, Opponent rival) {
        int mine = run.score();
        int theirs = rival.score();
        // The split is my share of the combined score: 300 against 100 puts it at 0.75, and 0
        // against 0 centres it at 0.5.
        float lead = mine + theirs == 0 ? 0.5f : mine / (float) (mine + theirs);
        String left = "Du " + (run.legacy() ? String.valueOf(mine) : grouped(mine));
        String right = (rival.legacy() ? String.valueOf(theirs) : grouped(theirs)) + " " + rival.name();
        g.method_25303(f, left, l, y, GREEN);
        right(g, f, right, l + w, y, ORANGE, 1f);
        int barL = l + f.method_1727(left) + 8;
        int barR = l + w - f.method_1727(right) - 8;
        // If the names leave under 20 px for the bar, only the two labels are drawn.
        if (barR - barL < 20) return;
        int split = barL + Math.round((barR - barL) * lead);
        g.method_25294(barL, y + 3, split, y + 6, GREEN);
        g.method_25294(split, y + 3, barR, y + 6, ORANGE);
        g.method_25294(split - 1, y + 1, split + 1, y + 8, 0xFFFFFFFF);
        // The rival's streak warning shows only from a combo of 10 and while they are still
        // playing.
        if (rival.combo() >= 10 && !rival.done()) {
            String warn = rival.combo() + " in Folge";
            g.method_25303(f, warn, barR - f.method_1727(warn), y + 9, 0x80F26A1B);
        }
    }

    private void counts(class_332 g, class_327 f, int l, int y, DanceRun run) {
        for (DanceRun.Judgement j : new DanceRun.Judgement[] {
            DanceRun.Judgement.PERFEKT, DanceRun.Judgement.GUT, DanceRun.Judgement.OK, DanceRun.Judgement.DANEBEN
        }) {
            g.method_25303(f, j.label(), l, y, j.colour());
            // The miss row uses run.misses() rather than the judgement count.
            g.method_25303(f, String.valueOf(j == DanceRun.Judgement.DANEBEN ? run.misses() : run.count(j)), l + 52, y, TEXT);
            y += 11;
        }
        // The held-notes row appears only once at least one hold has been completed.
        if (run.count(DanceRun.Judgement.GEHALTEN) > 0) {
            g.method_25303(f, "Gehalten", l, y, DanceRun.Judgement.GEHALTEN.colour());
            g.method_25303(f, String.valueOf(run.count(DanceRun.Judgement.GEHALTEN)), l + 52, y, TEXT);
            y += 11;
        }
        y += 4;
        g.method_25303(f, "Beste Serie", l, y, GRAY);
        g.method_25303(f, String.valueOf(run.best()), l + 52, y + 10, TEXT);
    }

    /**
     * Shows the arrow count, the stored best with its stars when there is one, and the key hint
     * clipped to the panel width.
     */
    private void side(class_332 g, class_327 f, int l, int y, int w, DanceGame game, DanceRun run, int best) {
        g.method_25303(f, "Pfeile", l, y, GRAY);
        g.method_25303(f, String.valueOf(run.steps().size()), l, y + 10, TEXT);
        if (best > 0) {
            g.method_25303(f, "Bestwert", l, y + 26, GRAY);
            g.method_25303(f, grouped(best), l, y + 36, TEXT);
            stars(g, l, y + 48, DanceRun.stars(best), 1, 0xFFFFD84F);
        }
        g.method_25303(f, "Tasten", l, y + 66, DIM);
        g.method_25303(f, clip(f, "\u2190 \u2193 \u2191 \u2192", w), l, y + 76, DIM);
        g.method_25303(f, clip(f, "oder A S W D", w), l, y + 86, DIM);
    }

    private void countIn(class_332 g, class_327 f, DanceGame game, long audioTime, int cx, int cy, int l, int w) {
        long ms = 3000L - audioTime;
        // More than 3000 ms left means the audio clock is still negative, so an intro card
        // replaces the number.
        if (ms > 3000L) {
            g.method_25294(l + 20, cy - 18, l + w - 20, cy + 30, 0xC0101418);
            g.method_25300(f, game.title() + (game.levelLabel().isEmpty() ? "" : "  \u00B7  " + game.levelLabel()), cx, cy - 10, TEXT);
            g.method_25300(f, game.song() != null ? game.song().composer()
                : (game.kind() == DanceGame.Kind.YOURS ? "Pfeile aus deiner Musik" : ""), cx, cy + 2, GRAY);
            g.method_25300(f, "Gleich geht es los \u2026", cx, cy + 16, YELLOW);
            return;
        }
        // Rounds up to whole seconds: 2500 ms left shows 3 and 1 ms shows 1.
        long count = (ms + 999) / 1000;
        // The tick sound fires once each time the shown number changes.
        if (count != countSaid) {
            countSaid = count;
            DanceSound.count(false);
        }
        // Each number starts about 1.9 times larger and shrinks towards its base 2.2 scale as its
        // second runs out.
        float bump = 1f + 0.9f * ((ms % 1000) / 1000f);
        big(g, f, String.valueOf(count), cx, cy, bump * 2.2f, YELLOW);
    }

    private void endCard(class_332 g, class_327 f, int l, int w, int y, DanceRun run, String end, int endColor, int best, boolean newBest) {
        int cx = l + w / 2;
        // The card grows to make room for the result line when one is given.
        int cardH = end != null ? 104 : 80;
        g.method_25294(l + 13, y - 1, l + w - 13, y + cardH + 1, 0xFF2A9DB5);
        g.method_25294(l + 14, y, l + w - 14, y + cardH, 0xFF0E121A);
        int stars = run.legacy() ? -1 : run.stars();
        // Five stars with 2 px cells span 4 * 22 + 9 * 2 = 106 px, so this centres them; legacy
        // runs get none.
        if (stars >= 0) stars(g, cx - 106 / 2, y + 8, stars, 2, 0xFFFFD84F);
        big(g, f, run.legacy() ? run.score() + " Punkte" : grouped(run.points()), cx, y + 38, 1.6f, TEXT);
        g.method_25300(f, clip(f,
                run.count(DanceRun.Judgement.PERFEKT) + " Perfekt  \u00B7  " + run.count(DanceRun.Judgement.GUT)
                    + " Gut  \u00B7  " + run.count(DanceRun.Judgement.OK) + " Ok  \u00B7  " + run.misses() + " Daneben",
                w - 40),
            cx, y + 52, GRAY);
        g.method_25300(f, "Beste Serie " + run.best()
            + (newBest ? "   \u00B7   Neuer Bestwert!" : best > 0 ? "   \u00B7   Bestwert " + grouped(best) : ""),
            cx, y + 64, newBest ? YELLOW : GRAY);
        if (end != null) big(g, f, end, cx, y + 86, 1.5f, endColor);
    }

    private void judgement(class_332 g, class_327 f, DanceRun run, long audioTime, int cx, int y) {
        // Only the latest moment is shown, timed by the audio clock so it fits the note timing.
        List<DanceRun.Moment> moments = run.recent();
        if (moments.isEmpty()) return;
        DanceRun.Moment m = moments.get(moments.size() - 1);
        long age = audioTime - m.at();
        if (age < 0 || age > 520L) return;
        // The label pops from scale 1.9 down to 1.2 over its first 120 ms.
        float pop = 1.2f + 0.7f * Math.max(0f, 1f - age / 120f);
        // Fully opaque up to 340 ms, then fading linearly to 0 at 520 ms.
        int alpha = age < 340L ? 255 : Math.max(0, Math.round(255 * (1f - (age - 340L) / 180f)));
        int plate = Math.round(f.method_1727(m.judgement().label()) * 0.65f) + 6;
        // The backing plate uses 60% of the label's alpha.
        g.method_25294(cx - plate, y - 9, cx + plate, y + 7, ((alpha * 3 / 5) << 24) | 0x000E121A);
        big(g, f, m.judgement().label(), cx, y, pop, (alpha << 24) | (m.judgement().colour() & 0xFFFFFF));
    }

    private void moments(DanceRun run, int left, int laneW, int hitY) {
        // Counts moments added since the last frame; at most the last four of the recent list get
        // effects, so a burst of judgements doesn't flood the screen.
        int fresh = run.moments() - momentsSeen;
        if (fresh <= 0) return;
        momentsSeen = run.moments();
        List<DanceRun.Moment> recent = run.recent();
        int from = Math.max(0, recent.size() - Math.min(fresh, 4));
        for (int i = from; i < recent.size(); i++) {
            DanceRun.Moment m = recent.get(i);
            DanceRun.Judgement j = m.judgement();
            float cx = left + m.lane() * laneW + laneW / 2f;
            if (j.hit()) {
                bursts.add(new float[] {m.lane(), 0f, LANE[m.lane()]});
                // Perfect hits throw 10 sparks and other hits 5, each at 40 to 120 px/s with an
                // extra 40 px/s upward kick.
                int burst = j == DanceRun.Judgement.PERFEKT ? 10 : 5;
                for (int p = 0; p < burst; p++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    float v = 40 + random.nextFloat() * 80;
                    sparks.add(new float[] {cx, hitY, (float) Math.cos(a) * v, (float) Math.sin(a) * v - 40, 0f, LANE[m.lane()]});
                }
                // Tap sound tier 0 is for perfect, 1 for good or held, 2 for other hits.
                DanceSound.tap(j == DanceRun.Judgement.PERFEKT ? 0
                    : j == DanceRun.Judgement.GUT || j == DanceRun.Judgement.GEHALTEN ? 1 : 2);
            } else {
                // A miss flashes the lane's arrow red.
                bursts.add(new float[] {m.lane(), 0f, 0xFFFF3B3B});
                DanceSound.miss();
            }
        }
        // Milestones are checked in ascending order, so if the combo jumps past several in one
        // frame each is announced and the highest ends up stored.
        for (int milestone : MILESTONES) {
            if (run.combo() >= milestone && lastMilestone < milestone) {
                lastMilestone = milestone;
                milestoneAt = System.currentTimeMillis();
                DanceSound.combo(milestone);
            }
        }
        // Once the combo falls below 25 the milestones reset; a drop to 30 after reaching 100
        // keeps 100, so lower milestones are not repeated.
        if (run.combo() < lastMilestone) lastMilestone = run.combo() < 25 ? 0 : lastMilestone;
    }

    /**
     * Advances every particle by dt, drops expired ones while iterating, and draws the rest.
     */
    private void effects(class_332 g, float dt, int left, int laneW, int hitY) {
        for (Iterator<float[]> it = bursts.iterator(); it.hasNext(); ) {
            float[] b = it.next();
            b[1] += dt;
            // Bursts live 0.28 s.
            if (b[1] > 0.28f) {
                it.remove();
                continue;
            }
            float k = b[1] / 0.28f;
            int cx = left + (int) b[0] * laneW + laneW / 2;
            int size = Math.max(2, laneW / 13);
            int alpha = Math.round(130 * (1f - k));
            int flare = (alpha << 24) | ((int) b[2] & 0xFFFFFF);
            // a flash of the receptor arrow, growing as it fades
            int base = Math.max(size, (laneW - 2) / GRID);
            // With fill 0 only the outline pass is drawn, so the flash is a coloured arrow
            // starting at the normal size and up to two cells larger, capped by the lane width.
            arrow(g, (int) b[0], cx, hitY, Math.min(base, size + Math.round(k * 1.5f)), 0, flare, false);
        }
        for (Iterator<float[]> it = sparks.iterator(); it.hasNext(); ) {
            float[] s = it.next();
            s[4] += dt;
            // Sparks live 0.45 s and fade linearly.
            if (s[4] > 0.45f) {
                it.remove();
                continue;
            }
            s[0] += s[2] * dt;
            s[1] += s[3] * dt;
            // 260 px/s² of downward gravity bends the sparks' paths.
            s[3] += 260f * dt;
            int alpha = Math.round(255 * (1f - s[4] / 0.45f));
            int px = Math.round(s[0]);
            int py = Math.round(s[1]);
            g.method_25294(px - 1, py - 1, px + 1, py + 1, (alpha << 24) | ((int) s[5] & 0xFFFFFF));
        }
    }

    /** 0..1, peaking on a beat and falling away over 400 ms — 0 when the song has no map. */
    private float beatGlow(DanceGame game, long audioTime) {
        long nearest = Long.MAX_VALUE;
        for (Long raw : game.beats()) {
            long beat = raw < 0 ? -raw - 1 : raw;
            if (beat > audioTime) break;
            nearest = audioTime - beat;
        }
        return nearest > 400L ? 0f : 1f - (float) nearest / 400f;
    }

    /**
     * Returns per lane the time of the first pending note from 200 ms ago to 800 ms ahead, or -1
     * when none.
     */
    private long[] nextIn(DanceRun run, long audioTime) {
        long[] next = {-1, -1, -1, -1};
        List<DanceSteps.Step> steps = run.steps();
        for (int i = firstFrom(steps, audioTime - 200L); i < steps.size(); i++) {
            DanceSteps.Step s = steps.get(i);
            if (s.at() - audioTime > 800L) break;
            if (!run.done(i) && !run.holding(i) && next[s.lane()] < 0) next[s.lane()] = s.at();
        }
        return next;
    }

    /** First index whose time is at least {@code at}. */
    private static int firstFrom(List<DanceSteps.Step> steps, long at) {
        int lo = 0;
        int hi = steps.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (steps.get(mid).at() < at) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * A pixel arrow pointing the lane's way: the outline first, then the fill where {@code fill} has alpha.
     * {@code hollow} darkens the arrow's shaft.
     */
    static void arrow(class_332 g, int lane, int cx, int cy, int cell, int fill, int outline, boolean hollow) {
        // Each ARROW_RUNS row is one slice across the arrow, row 0 being the tip and rows 5 to 8
        // the shaft.
        int size = GRID * cell;
        int half = size / 2;
        int fillCol = hollow ? (mix(fill, 0xFF000000, 0.22f) | 0xFF000000) : fill;
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < GRID; row++) {
                int start = ARROW_RUNS[row][0];
                int end = ARROW_RUNS[row][1];
                int a0 = row * cell;
                int a1 = (row + 1) * cell;
                int b0 = start * cell;
                int b1 = (end + 1) * cell;
                int colour = pass == 0
                    ? outline
                    : (row >= 5 ? fillCol : fill);
                // When a fill is drawn, the outline pass is grown 1 px each side so the fill pass
                // leaves a 1 px border; with a transparent fill the outline colour is the whole
                // arrow.
                int inset = pass == 0 && (fill >>> 24) != 0 ? 1 : 0;
                if (pass == 1 && (fill >>> 24) == 0) continue;
                int x0;
                int x1;
                int y0;
                int y1;
                // The lane picks the orientation: lane 0 lays rows along x with the tip left, 1
                // flips them along y for the tip down, 2 keeps the tip up, and others flip along x
                // for the tip right.
                switch (lane) {
                    case 0 -> { x0 = a0; x1 = a1; y0 = b0; y1 = b1; }
                    case 1 -> { x0 = b0; x1 = b1; y0 = size - a1; y1 = size - a0; }
                    case 2 -> { x0 = b0; x1 = b1; y0 = a0; y1 = a1; }
                    default -> { x0 = size - a1; x1 = size - a0; y0 = b0; y1 = b1; }
                }
                g.method_25294(cx - half + x0 - inset, cy - half + y0 - inset, cx - half + x1 + inset, cy - half + y1 + inset, colour);
            }
        }
    }

    /** Five stars in a row, 11 cells apart, the first {@code count} of them filled. */
    static void stars(class_332 g, int x, int y, int count, int cell, int colour) {
        // Each star is 9 cells wide on an 11-cell pitch, leaving a 2-cell gap; unfilled stars are
        // faint white.
        for (int s = 0; s < 5; s++) {
            int fill = s < count ? colour : 0x40FFFFFF;
            for (int row = 0; row < GRID; row++) {
                // Rows 7 and 8 are drawn from their own two runs below, so the clamp only keeps
                // this index in range.
                int[] run = STAR_RUNS[Math.min(row, 6)];
                int a0 = y + row * cell;
                if (row == 7) {
                    g.method_25294(x + s * 11 * cell + STAR_RUNS[7][0] * cell, a0, x + s * 11 * cell + (STAR_RUNS[7][1] + 1) * cell, a0 + cell, fill);
                    g.method_25294(x + s * 11 * cell + STAR_RUNS[8][0] * cell, a0, x + s * 11 * cell + (STAR_RUNS[8][1] + 1) * cell, a0 + cell, fill);
                    continue;
                }
                if (row == 8) {
                    g.method_25294(x + s * 11 * cell + STAR_RUNS[9][0] * cell, a0, x + s * 11 * cell + (STAR_RUNS[9][1] + 1) * cell, a0 + cell, fill);
                    g.method_25294(x + s * 11 * cell + STAR_RUNS[10][0] * cell, a0, x + s * 11 * cell + (STAR_RUNS[10][1] + 1) * cell, a0 + cell, fill);
                    continue;
                }
                int b0 = x + s * 11 * cell + run[0] * cell;
                int b1 = x + s * 11 * cell + (run[1] + 1) * cell;
                g.method_25294(b0, a0, b1, a0 + cell, fill);
            }
        }
    }

    /**
     * The text is centred on (cx, cy) and scaled about that point; the push and pop keep the
     * transform from reaching later drawing.
     */
    private void big(class_332 g, class_327 f, String text, int cx, int cy, float scale, int colour) {
        g.method_51448().pushMatrix();
        g.method_51448().translate(cx, cy);
        g.method_51448().scale(scale, scale);
        g.method_25300(f, text, 0, -4, colour);
        g.method_51448().popMatrix();
    }

    private void right(class_332 g, class_327 f, String text, int rightEdge, int y, int colour, float scale) {
        g.method_25303(f, text, rightEdge - f.method_1727(text), y, colour);
    }

    /** A thin space between thousands. */
    static String grouped(int value) {
        // 1234567 becomes 1 234 567, with a thin space inserted before each group of three digits
        // counted from the right.
        String raw = String.valueOf(value);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && (raw.length() - i) % 3 == 0) out.append('\u2009');
            out.append(raw.charAt(i));
        }
        return out.toString();
    }

    /** Trims a line to a width, with an ellipsis. */
    static String clip(class_327 f, String text, int width) {
        if (f.method_1727(text) <= width) return text;
        String s = text;
        while (!s.isEmpty() && f.method_1727(s + "\u2026") > width) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    /**
     * Blends each colour channel linearly with t clamped to 0..1 and always returns an opaque
     * colour; mixing black and white at 0.5 gives 0xFF808080.
     */
    static int mix(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        return 0xFF000000
            | (Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k) << 16)
            | (Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k) << 8)
            | Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
    }
}
