/*
 * Drives a one-shot result banner. update takes each new match result once per match id, sets the
 * start time with a per-game delay, and builds the title, the score line and, on a win, confetti.
 * render runs each frame: it plays the end sound once, moves and draws the confetti, then draws
 * the scaled-in, fading box with an icon for a win, draw or loss. showing uses since and SHOWN_MS
 * to decide whether anything is drawn.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.games.MimiGame;
import de.alvera.preiswaechter.games.MimiGames;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** Result banner shown after a mini game: icon, title and score line, confetti on a win
 *  and an end sound. */
final class GameWinner {

    /**
     * Total time on screen in milliseconds; the last 600 ms fade out.
     */
    private static final long SHOWN_MS = 6_500;
    private static final int GOLD = 0xFFFFD84F, GOLD_DARK = 0xFFC9982C, GREEN = 0xFF3DDC84,
            ORANGE = 0xFFF26A1B, YELLOW = 0xFFFFC83D;

    private static final int[] CONFETTI = {
            0xFFFF6FB0, 0xFF6FD8FF, 0xFF8BFF7A, GOLD, 0xFFFFFFFF, 0xFFB98CFF
    };

    /** Trophy cup as rows of start/end column pairs. */
    private static final int[][] CUP = {
            {1, 12}, {0, 13}, {0, 1, 3, 10, 12, 13}, {0, 1, 3, 10, 12, 13}, {1, 2, 3, 10, 11, 12},
            {3, 10}, {4, 9}, {5, 8}, {6, 7}, {6, 7}, {4, 9}, {3, 10},
    };

    /**
     * Loss icon, stored as start/end column pairs in the same format as CUP and drawn by runs.
     */
    private static final int[][] CLOUD = {
            {4, 7}, {2, 9}, {1, 11}, {0, 12}, {0, 12}, {1, 11},
    };

    /**
     * Id of the match whose result was last shown; the same id never restarts the banner.
     */
    private static String shownFor;
    /**
     * since already includes delay, so showing stays false until the delay has passed.
     */
    private static long since, delay;
    /**
     * 1 for a win, 0 for a draw, -1 for a loss.
     */
    private static int how;
    private static String title = "", line = "";

    /**
     * Each piece holds its x as a fraction of the width, its y as a fraction of the height, its
     * fall speed per second, its wobble phase and its colour.
     */
    private static final List<float[]> FALLING = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Time of the previous render frame, used to step the confetti.
     */
    private static long frameAt;
    private static boolean sounded;

    private static boolean playsSound;

    private GameWinner() {
    }

    /** Starts the banner once the current match has a result that has not been shown yet. */
    static void update(MimiGames games) {
        MimiGames.Match match = games == null ? null : games.match();
        // Kart matches and invited matches never show a banner.
        if (match == null || match.game() == MimiGame.KART || match.invited()) return;
        // fall back to the match's final result when no live result is set
        int result = games.result();
        if (result == 0) result = match.finalResult();
        if (result == 0 || match.id().equals(shownFor)) return;
        shownFor = match.id();
        since = System.currentTimeMillis()
                + (delay = switch (match.game()) {
            case FOUR -> 900;
            case DUEL -> 2_100;
            case SOCCER -> 1_600;
            default -> 0;
        });
        sounded = false;
        // A result of 3 is a draw; otherwise a result equal to the player's side is a win and
        // anything else is a loss.
        how = result == 3 ? 0 : result == match.mySide() ? 1 : -1;
        title = how == 1 ? "Gewonnen!" : how == 0 ? "Unentschieden" : match.opponentName() + " gewinnt";
        line = match.game() == MimiGame.FOUR
                ? match.game().label() + "  ·  nach " + games.score(match).replace(" Steine", " Steinen")
                + " gegen " + match.opponentName()
                : match.game().label() + "  ·  Du "
                + games.score(match).replace(" : ", ":").replace(":", " : ") + " " + match.opponentName();
        if (how == -1) line += "  ·  Revanche? /chronokit spiel";

        FALLING.clear();
        // Confetti only on a win: 90 pieces starting up to 0.6 screen heights above the top edge.
        if (how == 1) for (int i = 0; i < 90; i++)
            FALLING.add(new float[]{RANDOM.nextFloat(), -RANDOM.nextFloat() * 0.6f,
                    0.18f + RANDOM.nextFloat() * 0.25f, RANDOM.nextFloat() * 6.3f,
                    CONFETTI[RANDOM.nextInt(CONFETTI.length)]});
        // Dance games get no end sound.
        playsSound = match.game() != MimiGame.DANCE;
    }

    /** Whether the banner is on screen right now. */
    static boolean showing() {
        long elapsed = System.currentTimeMillis() - since;
        // The elapsed >= 0 check keeps the banner hidden during the start delay.
        return shownFor != null && elapsed >= 0 && elapsed < SHOWN_MS;
    }

    static void render(class_332 graphics, class_327 font, int width, int height, boolean rainOnly) {
        if (!showing()) return;
        // The sound plays on the first frame drawn after the delay, not in update.
        if (!sounded) {
            sounded = true;
            if (playsSound) DanceSound.end(how);
        }
        long now = System.currentTimeMillis();
        // The step is 0 on the very first frame and capped at 50 ms, so a stall does not make the
        // confetti jump.
        float dt = frameAt == 0 ? 0 : Math.min(0.05f, (now - frameAt) / 1_000f);
        frameAt = now;
        long age = now - since;

        for (float[] piece : FALLING) {
            piece[1] += piece[2] * dt;
            piece[3] += dt * 5f;
            float drawX = (piece[0] + 0.02f * (float) Math.sin(piece[3])) * width, drawY = piece[1] * height;
            // Pieces above or below the screen are not drawn but keep moving.
            if (drawY < -4 || drawY > height) continue;
            // A piece is drawn 3 px wide when the absolute sine of its phase exceeds 0.5 and 1 px
            // otherwise, which makes it flutter.
            int flutter = Math.abs(Math.sin(piece[3])) > 0.5 ? 3 : 1;
            graphics.method_25294(Math.round(drawX), Math.round(drawY), Math.round(drawX) + flutter,
                    Math.round(drawY) + 3, (int) piece[4]);
        }
        // With rainOnly, only the confetti is drawn.
        if (rainOnly) return;

        // Scales in with an overshoot over the first 260 ms; at 130 ms, easeBack(0.5) is 1.0875.
        float scale = age < 260 ? easeBack(age / 260f) : 1;
        float fade = age > SHOWN_MS - 600 ? (SHOWN_MS - age) / 600f : 1;
        int alpha = Math.round(255 * Math.max(0, Math.min(1, fade)));
        // Drawing stops once the fade brings alpha below 8.
        if (alpha < 8) return;

        // Fits the wider of the line and the title at its 1.4 scale, plus 54 px for the icon and
        // margins.
        int textWidth = Math.max(font.method_1727(line), Math.round(font.method_1727(title) * 1.4f)) + 54;
        int boxHeight = 42, centre = width / 2, topY = 34;

        // Scales around the box centre by moving there, scaling, then moving back.
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(centre, topY + boxHeight / 2f);
        graphics.method_51448().scale(scale, scale);
        graphics.method_51448().translate(-centre, -(topY + boxHeight / 2f));

        int left = centre - textWidth / 2;
        // One-pixel border in the result colour, drawn behind the dark box.
        graphics.method_25294(left - 1, topY - 1, left + textWidth + 1, topY + boxHeight + 1,
                fadeOut(how == 1 ? GOLD : how == 0 ? YELLOW : ORANGE, alpha));
        graphics.method_25294(left, topY, left + textWidth, topY + boxHeight, fadeOut(0xF00E121A, alpha));

        int inkX = left + 8, inkY = topY + 9;
        if (how == 1) {
            runs(graphics, CUP, inkX, inkY, 2, fadeOut(GOLD, alpha));
            graphics.method_25294(inkX + 6, inkY + 2, inkX + 8, inkY + 10, fadeOut(0xFFFFF4C0, alpha));
            graphics.method_25294(inkX + 18, inkY + 6, inkX + 20, inkY + 12, fadeOut(GOLD_DARK, alpha));
        } else if (how == 0) {
            graphics.method_25294(inkX + 2, inkY + 6, inkX + 26, inkY + 9, fadeOut(YELLOW, alpha));
            graphics.method_25294(inkX + 2, inkY + 14, inkX + 26, inkY + 17, fadeOut(YELLOW, alpha));
        } else {
            runs(graphics, CLOUD, inkX + 1, inkY, 2, fadeOut(0xFF9AA3B5, alpha));
            for (int k = 0; k < 3; k++) {
                // Each drop cycles through 9 px every 54 ms, offset from the previous drop by 7
                // steps.
                int dropY = inkY + 13 + (int) ((age / 6 + k * 7) % 9);
                graphics.method_25294(inkX + 6 + k * 7, dropY, inkX + 7 + k * 7, dropY + 3, fadeOut(0xFF6FD8FF, alpha));
            }
        }

        int textX = left + 44;
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(textX, topY + 7);
        graphics.method_51448().scale(1.4f, 1.4f);
        graphics.method_25303(font, title, 0, 0, fadeOut(how == 1 ? GREEN : how == 0 ? YELLOW : ORANGE, alpha));
        graphics.method_51448().popMatrix();
        graphics.method_25303(font, line, textX, topY + 26, fadeOut(0xFFB0B8C6, alpha));

        graphics.method_51448().popMatrix();
    }

    /**
     * Fills each row's start/end column pairs as rectangles of cell size, with the end column
     * included; an odd trailing value is ignored.
     */
    private static void runs(class_332 graphics, int[][] rows, int x, int y, int cell, int color) {
        for (int row = 0; row < rows.length; row++)
            for (int i = 0; i + 1 < rows[row].length; i += 2)
                graphics.method_25294(x + rows[row][i] * cell, y + row * cell,
                        x + (rows[row][i + 1] + 1) * cell, y + (row + 1) * cell, color);
    }

    private static int fadeOut(int color, int alpha) {
        // Scales the colour's own alpha by alpha/255 and keeps its RGB; for example, 0xF0 at alpha
        // 128 gives 0x78.
        return (((color >>> 24) * alpha / 255) << 24) | (color & 0xFFFFFF);
    }
    /**
     * Back-ease curve: 0 at x = 0 and 1 at x = 1, overshooting above 1 in between.
     */
    private static float easeBack(float x) {
        float c = 1.7f, value = x - 1;
        return 1 + (c + 1) * value * value * value + c * value * value;
    }
}
