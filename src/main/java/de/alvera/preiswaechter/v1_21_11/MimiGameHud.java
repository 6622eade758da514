/*
 * Draws a small two-line panel for the current mini-game, centred a little left of the screen's
 * middle and just below the boss bars. render first passes the games object to DanceSound,
 * DanceAuto and GameWinner, then checks whether anything should be drawn. With no match it shows
 * the first open invitation. With a match it builds a title and a status line for that game. For
 * football it also draws a large tally and a timed "TOR!" flash. The goal fields keep that flash's
 * state between frames and reset whenever the match id changes.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.gui.hud.VanillaZones;
import de.alvera.preiswaechter.games.DuelRules;
import de.alvera.preiswaechter.games.FourRules;
import de.alvera.preiswaechter.games.MimiGame;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.games.SoccerField;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;

/**
 * A match's mark on the HUD: who plays, and whose turn it is. Outside a match it
 * shows the first open invitation.
 */
public final class MimiGameHud {
    /**
     * Colours are 0xAARRGGBB with full alpha, and each one is used as the status line colour.
     */
    private static final int TEXT = 0xFFE6E9EF, GRAY = 0xFFB0B8C6, YELLOW = 0xFFFFC83D,
            GREEN = 0xFF3DDC84;

    private MimiGameHud() {}

    public static void render(class_332 graphics) {
        MimiGames games = MimiGames.get();
        class_310 mc = class_310.method_1551();

        // Runs before any of the hiding checks below, so the song keeps going.
        if (games != null && games.match() != null && games.dance() != null
                && games.match().playing()) {
            DanceSound.pump(games.dance(), games.songTime(games.match()));
        }
        // These run before the null check below, so DanceAuto.battle and GameWinner.update also
        // receive a null games object and are still called when F1 hides the HUD or the game
        // screen is open.
        DanceAuto.battle(games);
        GameWinner.update(games);
        if (games == null) return;
        // F1 hides the HUD, and this with it.
        if (mc.field_1690.field_1842) return;
        // No overlay on top of the game's own screen.
        if (mc.field_1755 instanceof MimiGameScreen) return;
        // Drawn before the match checks, so the winner display appears even when no match is
        // running.
        GameWinner.render(graphics, mc.field_1772, graphics.method_51421(), graphics.method_51443(), false);

        MimiGames.Match match = games.match();

        if (match == null) {
            // No match: show the first open invitation, if any.
            MimiGames.Invite turn = games.invites().isEmpty() ? null : games.invites().get(0);
            if (turn != null) {
                box(graphics, mc.field_1772, turn.fromName() + " lädt dich ein: "
                        + turn.label(), "Annehmen: Knöpfe im Chat", YELLOW);
            }
            return;
        }

        // A match that is still an invitation gets only a waiting box, and the return skips the
        // per-game status.
        if (match.invited()) {
            box(graphics, mc.field_1772, match.game().label() + " mit " + match.opponentName(),
                    "Warte auf Antwort …", GRAY);
            return;
        }

        // The kart race shows nothing here.
        if (match.game() == MimiGame.KART) return;

        // The two replaces normalise the score's spacing: "2:1" and "2 : 1" both become "2 : 1",
        // so the title reads like "Name  ·  Du 2 : 1 Opponent".
        String title = match.game().label() + "  ·  Du "
                + games.score(match).replace(" : ", ":").replace(":", " : ")
                + " " + match.opponentName();
        String status;
        int colour = GRAY;
        switch (match.game()) {
            case DUEL -> {
                DuelRules.State s = games.duelState();
                status = s.over() ? "Vorbei"
                        : games.duelWaiting() ? "Warte auf " + match.opponentName() + " …"
                                : "Dein Zug: /chronokit spiel";
                // Yellow marks only the case where it is your move; a finished duel or a wait for
                // the opponent stays gray.
                if (s.over() || games.duelWaiting()) colour = GRAY; else colour = YELLOW;
            }
            case FOUR -> {
                // Names the opponent instead of a score.
                FourRules.State s = games.fourState();
                title = match.game().label() + "  ·  mit " + match.opponentName();
                status = s.over() ? "Vorbei"
                        : s.next() == match.mySide() ? "Du bist dran: /chronokit spiel"
                                : match.opponentName() + " ist dran …";
                colour = s.over() || s.next() != match.mySide() ? GRAY : YELLOW;
            }
            case DANCE -> {
                // The dance counts as over once games.result() is non-zero or the match itself has
                // ended.
                boolean ended = games.result() != 0 || match.ended();
                status = ended ? "Vorbei" : "Zum Tanzen: /chronokit spiel";
                colour = ended ? GRAY : YELLOW;
            }
            // Catches SOCCER and any game not named above; a null field means there is no football
            // field yet, and GREEN shows only while the field is resting after a goal.
            default -> {
                SoccerField f = games.soccer();
                status = f == null ? "Das Feld kommt gleich …"
                        : f.resting() ? "Tor! Gleich geht es weiter" : "Lauf in den Ball!";
                colour = f != null && f.resting() ? GREEN : YELLOW;
            }
        }
        // The tally and goal flash are drawn before the box.
        if (match.game() == MimiGame.SOCCER) soccerScore(graphics, mc.field_1772, match, games);
        box(graphics, mc.field_1772, title, status, colour);
    }

    private static void box(class_332 g, class_327 font, String title, String status, int statusColour) {
        // The width is the wider text plus 16 px, capped at the screen width minus 4. For a 400 px
        // screen and w = 100, the centred x is 150 and the 42% x is round(168) - 50 = 118, so min
        // picks 118, and max keeps it at least 2.
        int w = Math.min(g.method_51421() - 4,
                Math.max(font.method_1727(title), font.method_1727(status)) + 16);
        int x = Math.max(2, Math.min((g.method_51421() - w) / 2,
                Math.round(g.method_51421() * 0.42f) - w / 2));
        int y = top(g);
        // The 24 px dark panel has a 1 px accent line under it, and both texts are centred on x +
        // w / 2.
        g.method_25294(x, y, x + w, y + 24, 0xB0101418);
        g.method_25294(x, y + 24, x + w, y + 25, 0xFF2A9DB5);
        g.method_25300(font, title, x + w / 2, y + 3, TEXT);
        g.method_25300(font, status, x + w / 2, y + 14, statusColour);
    }

    /** Just below the boss bars. */
    private static int top(class_332 g) {
        // Never closer than 4 px to the top, even with no boss bars.
        return Math.max(4, VanillaZones.bossBarsBottom(
                g.method_51421(), g.method_51443()) + 2);
    }

    // Goal tracking for the football score.
    private static int goalsSeen = -1;
    /**
     * The match id that goalsSeen belongs to; when the current match id differs, the goal baseline
     * is rebuilt.
     */
    private static String goalsFor = "";
    /**
     * Starts far in the past, so passed is well over 1600 ms and no flash shows until a real goal.
     */
    private static long goalAt = -99999L;
    private static boolean goalMine;

    private static void soccerScore(class_332 g, class_327 font, MimiGames.Match match,
                                    MimiGames games) {
        SoccerField field = games.soccer();
        long now = System.currentTimeMillis();

        // On a new match, take the current goal count as the baseline so goals scored earlier do
        // not trigger a flash.
        if (!match.id().equals(goalsFor)) {
            goalsFor = match.id();
            goalsSeen = field == null ? 0 : field.goals();
        }
        if (field != null && field.goals() > goalsSeen) {
            // Read who scored from the change in side A's score.
            goalMine = field.scoreA() > lastScore[0] == match.mineIsA();
            goalsSeen = field.goals();
            goalAt = now;
            var sound = class_310.method_1551().method_1483();
            // Two sounds play per goal: a common one at 1.0, then one chosen by scorer at 1.4 for
            // you or 0.7 for the opponent.
            sound.method_4873(class_1109.method_4757(class_3417.field_14800, 1.0f, 0.6f));
            sound.method_4873(class_1109.method_4757(goalMine
                    ? class_3417.field_14709
                    : class_3417.field_14624.comp_349(), goalMine ? 1.4f : 0.7f, 0.5f));
        }
        // Stored after the goal check, so the next frame's check compares against this frame's
        // scores.
        if (field != null) { lastScore[0] = field.scoreA(); lastScore[1] = field.scoreB(); }

        // The tally, large, under the bars.
        String score = games.score(match).replace(" : ", ":").replace(":", " : ");
        // Drawn at twice the size, centred horizontally and 30 px below the panel's top; push and
        // pop keep the scale from reaching later drawing.
        g.method_51448().pushMatrix();
        g.method_51448().translate(g.method_51421() / 2f, top(g) + 30);
        g.method_51448().scale(2, 2);
        g.method_25300(font, score, 0, 0, TEXT);
        g.method_51448().popMatrix();

        // The flash lasts 1600 ms after goalAt.
        long passed = now - goalAt;
        if (passed < 1600) {
            // Big at first, shrinking into place, then fading out.
            float scale = passed < 180 ? 1f + 2.2f * (1f - passed / 180f) : 1f;
            // Alpha stays full until 1100 ms, then falls linearly to 0 at 1600 ms; at 1350 ms it
            // is round(127.5) = 128.
            int alpha = passed < 1100 ? 255 : Math.round(255f * (1f - (passed - 1100) / 500f));
            // & binds tighter than |, so only the colour's RGB is kept and alpha replaces its top
            // byte.
            int colour = (alpha << 24) | (goalMine ? GREEN : 0xF26A1B) & 0xFFFFFF;
            g.method_51448().pushMatrix();
            g.method_51448().translate(g.method_51421() / 2f, g.method_51443() / 3f);
            g.method_51448().scale(3.2f * scale, 3.2f * scale);
            g.method_25300(font, "TOR!", 0, -4, colour);
            g.method_51448().popMatrix();
            // The subtitle is drawn unscaled, 18 px below the flash's centre, and fades with the
            // same alpha.
            g.method_25300(font, goalMine ? "Für dich!"
                    : "Für " + match.opponentName(),
                    g.method_51421() / 2, g.method_51443() / 3 + 18,
                    (alpha << 24) | 0xFFFFFF);
        }
    }

    /**
     * Side A's and side B's scores from the last frame that had a field; only index 0 is read.
     */
    private static final int[] lastScore = new int[2];
}
