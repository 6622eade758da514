/*
 * Turns the current non-kart Mimi match from MimiGames into a scene: one Mimi per player competes
 * and up to six more per side watch as fans. Each frame, update advances the timers, anchors the
 * stage centre and axis once per match and world, and picks the players and fans. It then compares
 * event counters from the game state with the *Seen fields so that only new rounds, stones, goals,
 * dance moments and results start cheers, confetti and animation timers. The per-Mimi calls move,
 * pose, jump and light, and the drawing call draw, read this shared static state, so they show
 * what the latest update set up. draw draws nothing until update has set matchId and anchored the
 * stage.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonObject;

import de.alvera.preiswaechter.friends.FriendKind;
import de.alvera.preiswaechter.games.DanceGame;
import de.alvera.preiswaechter.games.DanceRun;
import de.alvera.preiswaechter.games.DuelRules;
import de.alvera.preiswaechter.games.FourRules;
import de.alvera.preiswaechter.games.MimiGame;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.games.SoccerField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_3532;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_765;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Bühne für laufende Mimi-Spiele: je ein Mimi beider Spieler tritt an (Duell,
 * Vier, Tanzspiel, Fußball), weitere Mimis stehen als Zuschauer daneben. Der
 * Spielstand kommt aus {@link MimiGames}; hier wird er in Bewegung, Posen und
 * Bühnenbauten übersetzt.
 */
public final class MatchStage {

    /**
     * One unseeded generator for all chance decisions and random confetti and glint colours and
     * offsets, so effects differ from run to run.
     */
    private static final Random RANDOM = new Random();

    // --- Dauer der Spielzüge --------------------------------------------------

    private static final float ROUND_SHOW = 1.8F;

    // --- Farben des Spiels --------------------------------------------------

    private static final double BOARD_CELL = 0.17;

    private static final int BOARD = 0xFF1F4FA8;
    private static final int BOARD_RIM = 0xFF163A7E;
    private static final int HOLE = 0xFF0B1A33;
    /**
     * SIDE_A and SIDE_B mark sides A and B throughout: stone owner 1 or 2 on the board, goal
     * colour at field end -1 or +1, and soccer confetti for the scoring side.
     */
    private static final int SIDE_A = 0xFFE5484D;
    private static final int SIDE_B = 0xFFFFC83D;
    private static final int GOLD = 0xFFFFD84F;
    private static final int LINE = 0xD8F4F4F4;
    /**
     * Palette from which root, soccerEvents, endEvents and sparkle-free confetti pick one entry by
     * random index.
     */
    private static final int[] CONFETTI = {0xFFFF6FB0, 0xFF6FD8FF, 0xFF8BFF7A, 0xFFFFD84F, 0xFFFFFFFF, 0xFFB98CFF};

    /**
     * Cap per side enforced in fans(). It also bounds root's staggered delays: the sixth fan
     * starts 5 × 0.07 = 0.35 s after the first.
     */
    private static final int FANS = 6;

    /** Höhe des Siegersockels; Puppe und Sockel nutzen denselben Wert. */
    private static final float PODIUM = 0.30F;

    // --- Szene des laufenden Spiels ------------------------------------------

    private static FriendsWorld.Mimi mine;
    /**
     * mine and theirs are the single playing Mimi per side chosen by pick. move, pose and jump
     * recognise players only by identity comparison with these two fields.
     */
    private static FriendsWorld.Mimi theirs;
    /** Zuschauer beider Seiten, höchstens {@link #FANS} je Seite. */
    private static final List<FriendsWorld.Mimi> MY_FANS = new ArrayList<>();
    /**
     * Rebuilt on every update by fans(). A fan's index in its list is its slot in fanSpot and its
     * cheer order in root.
     */
    private static final List<FriendsWorld.Mimi> THEIR_FANS = new ArrayList<>();
    /**
     * A null value means no stage. A different id from the match triggers a full reset in update,
     * and release sets it back to null.
     */
    private static String matchId;
    /**
     * Copied from the match once per new match id. update, spot, facing, pose, jump and draw all
     * switch on it.
     */
    private static MimiGame game;
    /** Ob das eigene Mimi Seite A spielt. */
    private static boolean mineIsA;
    /** Feldmitte, Höhe, Achse der Bühne (Winkel, A→B). */
    private static double cx, cy, cz, axis;
    /** Blickrichtung vom Spieler zur Bühne (x, z), für die Aufstellung der Zuschauer. */
    private static double viewX = 0.0;
    /**
     * Unit vector from the player to the stage centre. The default (0, 1) applies only until
     * anchor finds a direction at least 0.3 blocks long.
     */
    private static double viewZ = 1.0;
    /**
     * While false, the next update calls anchor. It is cleared on a new match and when the world
     * object changes.
     */
    private static boolean anchored;
    /** Welt, in der die Bühne verankert wurde; wechselt sie, wird neu verankert. */
    private static class_638 anchoredIn;

    // Runden-/Zugzustand mit Zeitgebern ----------

    private static int roundsSeen;
    /**
     * The newest duel round seen. Only it is animated, even if several rounds arrived between
     * updates.
     */
    private static DuelRules.Round round;
    /**
     * Starts at 99 so that before the first round every "roundTime < ROUND_SHOW" window is closed.
     * update caps it at 99 so it never grows without bound.
     */
    private static float roundTime = 99;
    private static int stonesSeen;
    /**
     * -1 means no stone was set yet, so board()'s falling-stone check matches no column.
     */
    private static int stoneColumn = -1;
    private static int stoneRow;
    private static int stoneSide;
    /**
     * Seconds since the last stone. Like roundTime it starts and is capped at 99 so the drop and
     * hand animations are closed.
     */
    private static float stoneTime = 99;
    private static int goalsSeen;
    /**
     * Last score of side A. soccerEvents compares the new value against it to tell which side
     * scored.
     */
    private static int scoreASeen;
    /**
     * theirScoreSeen, myMomentsSeen and myComboShown hold the last values already reacted to. The
     * dance handlers fire only on increases or when a multiple of 10 or 150000 is crossed.
     * missesInRow counts consecutive misses in the own run.
     */
    private static int theirScoreSeen;
    private static int myMomentsSeen;
    private static int myComboShown;
    private static int missesInRow;
    /** Takt des Tanzspiels: letzter Schlag und Abstand zum nächsten (ms). */

    private static long beatAt = -1L;
    /**
     * Fallback beat interval when fewer than two beats frame the song time. While beatAt is -1,
     * beat() uses a fixed pulse instead.
     */
    private static long beatLength = 500L;
    /**
     * Seconds left of a combo spin. It is set to 0.6, and update lowers it by delta down to 0.
     */
    private static float spin;

    // --- Bild ---------------------------------------------------------------

    private static float time;
    /**
     * Seconds left of the soccer goal celebration (set to 1.8). celebrateA says whether side A
     * scored.
     */
    private static float celebrate;
    private static boolean celebrateA;
    /** Ergebnis des Spiels und Zeit seit dem Sieg; der Sockel wächst damit aus dem Boden. */
    private static int winner;
    private static float wonFor;

    /** Radius des Balls. */
    private static final float BALL = 0.24F;

    /**
     * All state is static, so instances are never needed.
     */
    private MatchStage() {
    }

    /** Läuft ein angenommenes Spiel, das auf der Bühne gezeigt wird (kein Kart)? */
    static boolean active() {
        // Requires a match that is not merely an invitation and is not KART. These are the same
        // conditions under which update keeps the stage.
        MimiGames games = MimiGames.get();
        return games != null && games.match() != null
                && !games.match().invited() && games.match().game() != MimiGame.KART;
    }

    /** Das Gegenüber, wenn es nicht innerhalb von 40 Blöcken ist oder nicht in
     *  {@code taken} steht; sonst {@code null}. */
    static UUID absentOpponent(class_638 world, class_1657 player, Collection<UUID> taken) {
        if (!active()) {
            return null;
        }
        // active() has just confirmed that MimiGames.get() and its match are non-null, so the
        // chain cannot hit null here.
        UUID opponent = MimiGames.get().match().opponent();
        class_1657 other = world.method_18470(opponent);
        // The opponent counts as present only if all three hold. Any missing lookup, a value above
        // 40, or absence from taken returns the opponent's id.
        boolean sichtbar = other != null && other.method_5739(player) <= 40.0F && taken.contains(opponent);
        return sichtbar ? null : opponent;
    }

    public static String debug() {
        // Locale.ROOT keeps the decimal point fixed regardless of the user's locale, so the output
        // reads the same everywhere.
        return String.format(Locale.ROOT,
                "Bühne %s Mitte %.1f %.1f %.1f Achse %.0f° du %s gegner %s fans %d/%d sieger %d",
                game, cx, cy, cz, Math.toDegrees(axis),
                where(mine), where(theirs), MY_FANS.size(), THEIR_FANS.size(), winner);
    }

    private static String where(FriendsWorld.Mimi mimi) {
        return mimi == null ? "-" : String.format(Locale.ROOT,
                "(%.2f %.2f %.2f %s placed=%b wait=%b shown=%.2f kind=%s)",
                mimi.x, mimi.y, mimi.z, mimi.match ? "spielt" : "-", mimi.placed, mimi.waiting, mimi.shown, mimi.kind);
    }

    /** Im Tanzspiel bekommen Spieler und Zuschauer mindestens Blocklicht 12. */
    static int light(FriendsWorld.Mimi mimi, int packed) {
        // Applies only while a DANCE match is staged (matchId set) and only to players or fans.
        // Every other Mimi gets packed back unchanged.
        if (game == MimiGame.DANCE && matchId != null
                && (mimi.match || mimi.fan)) {
            // The first value taken from packed is raised to at least 12, the second is kept, and
            // both are packed again. For example, a first value of 5 becomes 12, while 14 stays
            // 14.
            return class_765.method_23687(Math.max(class_765.method_24186(packed), 12),
                    class_765.method_24187(packed));
        }
        return packed;
    }

    /** Name des Gegenübers für die Stage-Schrift. */
    static String opponentName() {
        MimiGames games = MimiGames.get();
        // Returns an empty string rather than null when there is no match, so callers can draw it
        // directly.
        return games == null || games.match() == null ? "" : games.match().opponentName();
    }

    // --- Update -------------------------------------------------------------

    /**
     * Zeit vorrücken, Bühne anlegen und auflösen, Spielereignisse in Animation
     * übersetzen.
     */
    static void update(class_638 world, class_1657 player,
            List<FriendsWorld.Mimi> myMimis,
            Map<UUID, List<FriendsWorld.Mimi>> mimisByPlayer, float delta) {
        // Timers count up to 99 or down to 0 every frame, even when no match runs, so stale
        // animations finish while the stage is torn down.
        time += delta;
        roundTime = Math.min(99, roundTime + delta);
        stoneTime = Math.min(99, stoneTime + delta);
        spin = Math.max(0, spin - delta);
        celebrate = Math.max(0, celebrate - delta);

        MimiGames games = MimiGames.get();
        MimiGames.Match match = games == null ? null : games.match();
        // No match, a pending invitation, a missing game or kart: drop all roles and stop, so
        // players and fans move normally again.
        if (match == null || match.invited() || match.game() == null
                || match.game() == MimiGame.KART) {
            release();
            return;
        }

        // After release, matchId is null, so any match found next is treated as new and gets fresh
        // state.
        if (!match.id().equals(matchId)) {
            // Neues Spiel: Bühne und Zustand neu, Puppen freigeben und neu wählen.
            release();
            matchId = match.id();
            game = match.game();
            mineIsA = match.mineIsA();
            // Every counter restarts at 0 so that the new match's first round, stone, goal or
            // moment counts as an increase.
            anchored = false;
            roundsSeen = 0;
            round = null;
            stonesSeen = 0;
            goalsSeen = 0;
            scoreASeen = 0;
            theirScoreSeen = 0; myMomentsSeen = 0; myComboShown = 0; missesInRow = 0;
            winner = 0;
            wonFor = 0;
        }
        // Compares by identity. A new world object forces re-anchoring, because the old centre and
        // height belong to the previous world.
        if (world != anchoredIn) {
            anchored = false;                 // andere Welt: neu verankern
        }

        // anchoredIn is set after anchor so a later world change is detected.
        if (!anchored) {
            anchor(world, player, match);
            anchoredIn = world;
        }
        // During soccer the field dictates the centre and axis every frame, overriding anchor's
        // values.
        if (game == MimiGame.SOCCER && games.soccer() != null) {
            // Beim Fußball gibt das Feld Mitte und Achse vor.
            SoccerField field = games.soccer();
            cx = field.centerX();
            cy = field.centerY();
            cz = field.centerZ();
            // For side B the axis is turned by π, so the along-axis placements and fan rows mirror
            // with the own side.
            axis = mineIsA ? field.axis() : field.axis() + Math.PI;
        }

        // The opponent may have no list, in which case this is null. pick then releases theirs and
        // fans clears THEIR_FANS.
        List<FriendsWorld.Mimi> theirMimis = mimisByPlayer.get(match.opponent());
        // Players are picked before fans, so fans() can exclude the chosen player, and pick's
        // fan=false is not undone.
        mine = pick(myMimis, mine);
        theirs = pick(theirMimis, theirs);
        fans(myMimis, MY_FANS, mine);
        fans(theirMimis, THEIR_FANS, theirs);

        switch (game) {
            case DUEL -> duelEvents(games);
            case FOUR -> fourEvents(games);
            case DANCE -> danceEvents(games);
            case SOCCER -> {
                soccerEvents(games);
                // Only soccer has a ball. rollBall runs after soccerEvents in the same frame.
                rollBall(games, delta);
            }
            default -> { }
        }
        // The result check runs for every game, after the game-specific events, so a final round
        // or goal is shown before the win celebration.
        endEvents(games, match, delta);
    }

    /** Legt Mitte und Achse der Bühne fest: zwischen Spieler und Gegenüber,
     *  sonst 3,2 Blöcke vor dem Spieler. */
    private static void anchor(class_638 world, class_1657 player,
            MimiGames.Match match) {
        // Uses the opponent only if the value compared is above 1.5 and below 24. Otherwise the
        // stage goes in front of the player.
        class_1657 agent = world.method_18470(match.opponent());
        if (agent != null && agent.method_5739(player) < 24.0F && agent.method_5739(player) > 1.5) {
            cx = (player.method_23317() + agent.method_23317()) / 2.0;
            cz = (player.method_23321() + agent.method_23321()) / 2.0;
            // The axis points from the player toward the opponent. Own side uses direction -1 in
            // spot and stands on the player's half, while the opponent's Mimi stands on theirs.
            axis = Math.atan2(agent.method_23321() - player.method_23321(),
                    agent.method_23317() - player.method_23317());
        } else {
            // (fx, fz) is the forward vector from the yaw. For FOUR the axis is forward, and the
            // players stand on the cross axis (-fz, fx). Otherwise the axis itself is (-fz, fx).
            // Either way both players end up left and right of the viewer, and the board faces the
            // player.
            float yaw = (float) Math.toRadians(player.method_36454());
            double fx = -Math.sin(yaw);
            double fz = Math.cos(yaw);
            cx = player.method_23317() + fx * 3.2;
            cz = player.method_23321() + fz * 3.2;
            // Beim Vierbrett liegt die Achse quer zum Blick, sonst entlang.
            axis = match.game() == MimiGame.FOUR ? Math.atan2(fz, fx) : Math.atan2(fx, -fz);
        }
        // Height comes from groundBelow, searched from one block above the player's y at the new
        // centre.
        cy = FriendsWorld.groundBelow(world, cx, cz, player.method_23318() + 1.0);

        // Blickrichtung vom Spieler zur Bühne, für die Zuschauer.
        double dx = cx - player.method_23317();
        // This direction is used even when the centre is the midpoint to the opponent, so fans
        // always line up relative to the player's view.
        double dz = cz - player.method_23321();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Near-zero distances give no usable direction, so the previous viewX/viewZ are kept.
        if (d > 0.3) {
            viewX = dx / d;
            viewZ = dz / d;
        }
        anchored = true;
    }

    /** Spielbereit: platziert, nicht wartend, am Boden lebend und kein Drache. */
    private static boolean walker(FriendsWorld.Mimi mimi) {
        // kind must be non-null before place() is called. This also rules out players and fans
        // that are still waiting or unplaced.
        return mimi.placed && !mimi.waiting && mimi.kind != null
                && mimi.kind.place() == FriendKind.Place.GROUND
                && mimi.kind != FriendKind.DRAGON;
    }

    /**
     * Rebuilds `into` from `walkers`, skipping the player `mine`. Fan flags are cleared for Mimis
     * that dropped out, so no stale fan=true remains.
     */
    private static void fans(List<FriendsWorld.Mimi> walkers, List<FriendsWorld.Mimi> into,
            FriendsWorld.Mimi mine) {
        // Wer nicht mehr in der Liste ist, ist kein Zuschauer mehr.
        for (FriendsWorld.Mimi mimi : into) {
            // This must run before into.clear(), because afterwards the old fans can no longer be
            // found to reset.
            if (walkers == null || !walkers.contains(mimi)) {
                mimi.fan = false;
            }
        }
        into.clear();
        if (walkers == null) {
            return;
        }
        for (FriendsWorld.Mimi mimi : walkers) {
            // The first FANS eligible Mimis in list order become fans. Mimis busy with a scene or
            // another game are skipped, and every later one gets fan=false.
            boolean because = mimi != mine && into.size() < FANS && walker(mimi)
                    && mimi.scene == null && mimi.game == null;
            mimi.fan = because;
            if (because) {
                into.add(mimi);
            }
        }
    }

    /**
     * Keeps the current player while it is still listed, placed and not waiting. Otherwise the
     * first walker() in the list takes over.
     */
    private static FriendsWorld.Mimi pick(List<FriendsWorld.Mimi> mine, FriendsWorld.Mimi current) {
        if (mine == null) {
            return release(current);
        }
        // Wer spielt, bleibt.
        if (current != null && mine.contains(current) && current.placed && !current.waiting) {
            current.match = true;
            current.fan = false; // wer spielt, schaut nicht zu
            return current;
        }
        release(current);
        for (FriendsWorld.Mimi candidate : mine) {
            if (walker(candidate)) {
                candidate.match = true;
                candidate.fan = false;
                return candidate;
            }
        }
        // No eligible Mimi: the side has no player. move, pose and jump then ignore all Mimis of
        // that side.
        return null;
    }

    /**
     * Always returns null so callers can release and clear a field in one assignment.
     */
    private static FriendsWorld.Mimi release(FriendsWorld.Mimi mimi) {
        if (mimi != null) {
            mimi.match = false;
            mimi.idle = 1;
        }
        return null;
    }

    /**
     * Frees both players and all fans, then nulls matchId. The next update with a match rebuilds
     * everything.
     */
    private static void release() {
        mine = release(mine);
        theirs = release(theirs);
        for (FriendsWorld.Mimi mimi : MY_FANS) {
            mimi.fan = false;
        }
        for (FriendsWorld.Mimi mimi : THEIR_FANS) {
            mimi.fan = false;
        }
        MY_FANS.clear();
        THEIR_FANS.clear();
        matchId = null;
    }

    /** Lässt die Zuschauer einer Seite jubeln; bei großer Freude trauert die
     *  andere Seite. */
    private static void root(boolean mine, float delay, float joy) {
        // Fans of the cheering side get staggered cheers and confetti. Fans of the other side are
        // only made sad if joy is at least 0.5.
        List<FriendsWorld.Mimi> stand = mine ? MY_FANS : THEIR_FANS;
        List<FriendsWorld.Mimi> mourned = mine ? THEIR_FANS : MY_FANS;
        for (int i = 0; i < stand.size(); i++) {
            FriendsWorld.Mimi fan = stand.get(i);
            // Example: with delay 0.4 the third fan (i = 2) starts at 0.54 s.
            fan.cheerDelay = delay + i * 0.07F;   // reihum, einer nach dem andern
            // Cheer strength grows with joy: 0.95 for joy 0.15, 1.76 for 0.6 and 2.4 for 1.
            fan.cheer = 0.8F + 1.6F * joy;
            fan.sad = 0;
            // Konfetti in zufälligen Farben, mehr bei größerer Freude.
            for (int c = 0; c < 2 + Math.round(joy * 3); c++) {
                // Pieces per fan are 2 + round(joy × 3): 2 for joy 0.15, 4 for 0.6 and 5 for 1.
                FriendsWorld.confetti(fan.x, fan.y + 0.55, fan.z,
                        CONFETTI[RANDOM.nextInt(CONFETTI.length)], 0.3F + 0.2F * joy);
            }
        }
        if (joy >= 0.5F) {
            for (FriendsWorld.Mimi fan : mourned) {
                // Sadness lasts longer for bigger joy and includes the cheer delay. For example,
                // delay 0.2 and joy 1 give 2.4.
                fan.sad = delay + 1.2F + joy;
            }
        }
    }

    private static void duelEvents(MimiGames games) {
        DuelRules.State state = games.duelState();
        // Jumping roundsSeen to the full size means that if several rounds arrived at once, only
        // the newest one is animated.
        if (state.rounds().size() > roundsSeen) {
            roundsSeen = state.rounds().size();
            round = state.rounds().get(roundsSeen - 1);
            roundTime = 0;
            if (round.winner() != 0) {
                // Winner 1 is side A, so the round is ours when that matches mineIsA. Winner 0
                // gets no cheer or burst.
                boolean mine = round.winner() == 1 == mineIsA;
                root(mine, 0.9F, 0.6F);
                burst(mine ? MatchStage.mine : theirs, GOLD, 10, 1, 0.9F);
            }
        }
    }

    private static void fourEvents(MimiGames games) {
        FourRules.State state = games.fourState();
        // moves() counts stones. Any increase records the newest stone, restarts stoneTime and
        // lets its side's fans cheer lightly.
        if (state.moves() > stonesSeen) {
            stonesSeen = state.moves();
            stoneColumn = state.last();
            // Reihe des zuletzt gesetzten Steins; volle Spalte heißt oberste Reihe.
            stoneRow = state.landing(stoneColumn) < 0 ? 5 : state.landing(stoneColumn) - 1;
            // Clamped at 0 so the array index stays valid even if stoneRow came out as -1.
            stoneSide = state.cells()[stoneColumn][Math.max(0, stoneRow)];
            stoneTime = 0;
            // Joy 0.15 is below the 0.5 threshold in root, so a stone never saddens the other
            // side's fans.
            root(stoneSide == 1 == mineIsA, 0.4F, 0.15F);
        }
    }

    private static void soccerEvents(MimiGames games) {
        SoccerField field = games.soccer();
        if (field != null && field.goals() > goalsSeen) {
            // If side A's score rose, A scored. Otherwise the goal is credited to B.
            boolean home = field.scoreA() > scoreASeen;
            goalsSeen = field.goals();
            scoreASeen = field.scoreA();
            boolean mine = home == mineIsA;
            // Full joy 1 with no delay: the scoring side's fans cheer at once, and the others get
            // sad for 2.2 s.
            root(mine, 0.0F, 1);
            celebrate = 1.8F;
            celebrateA = home;

            // Konfetti am Feldende der treffenden Seite, in ihrer Farbe.
            double[] place = field.world(home ? 6.5 : -6.5, 0);
            // Confetti goes at field coordinate +6.5 for a goal by A and -6.5 for B, which are the
            // goal lines that pitch() draws.
            int color = home ? SIDE_A : SIDE_B;
            // 46 pieces: those with i % 3 == 0 use one fixed colour, those with i % 3 == 1 the
            // scorer's side colour, and the rest a random palette entry.
            for (int i = 0; i < 46; i++) {
                FriendsWorld.confetti(place[0], field.centerY() + 0.6, place[1],
                        i % 3 == 0 ? 0xFFFFFFFF : (i % 3 == 1 ? color : CONFETTI[RANDOM.nextInt(CONFETTI.length)]),
                        0.9F);
            }
            burst(mine ? MatchStage.mine : theirs, GOLD, 8, 1, 0);
        }
    }

    /** Takt und Ereignisse des Tanzspiels: eigene Treffer und Serien aus dem
        eigenen Lauf, das Gegenüber nur aus Punkten und Kombo. */
    private static void danceEvents(MimiGames games) {
        DanceGame dance = games.dance();
        if (dance == null) {
            return;
        }
        // Song time of the match, in the same units as the beat marks (ms per beatLength's
        // fallback).
        long songTime = games.songTime(games.match());
        // Letzten und nächsten Schlag zur Liedzeit suchen; negative Marken stehen
        // für -(Zeit + 1).
        long last = -1;
        long next = -1;
        for (long mark : dance.beats()) {
            // With marks in ascending order, the loop ends with last as the latest beat at or
            // before songTime and next as the first beat after it. A negative mark m is read as -m
            // - 1, so -501 becomes 500.
            long clean = mark < 0 ? -mark - 1 : mark;
            if (clean > songTime) { next = clean; break; }
            last = clean;
        }
        beatAt = last;
        // Example: beats 0, 500, 1000 at songTime 700 give beatAt 500 and beatLength 500. If no
        // later beat exists, beatLength falls back to 500.
        beatLength = last >= 0 && next > last ? next - last : 500L;

        DanceRun run = dance.run();
        if (run.moments() > myMomentsSeen) {
            // Nur die seit dem letzten Mal neuen Momente auswerten.
            List<DanceRun.Moment> recent = run.recent();
            // Only moments still held in recent() can be replayed. If more arrived than recent
            // holds, the oldest are skipped.
            int fresh = Math.min(run.moments() - myMomentsSeen, recent.size());
            myMomentsSeen = run.moments();
            // Walks the last `fresh` entries in order, so the miss streak is counted in the order
            // the moments happened.
            for (int i = recent.size() - fresh; i < recent.size(); i++) {
                DanceRun.Moment moment = recent.get(i);
                // A hit resets the miss streak. A PERFEKT hit sprays the lane's colour from our
                // player in about 40 % of cases.
                if (moment.judgement().hit()) {
                    missesInRow = 0;
                    if (moment.judgement() == DanceRun.Judgement.PERFEKT
                            && RANDOM.nextFloat() < 0.4F) {
                        burst(mine, DanceView.LANE[moment.lane()], 2, 0.4F, 0.6F);
                    }
                } else if (++missesInRow == 3) {
                    // Drei Fehler in Folge: die eigenen Zuschauer lassen den Kopf hängen.
                    for (FriendsWorld.Mimi fan : MY_FANS) {
                        // Fires only when the streak reaches exactly 3. A fourth or fifth miss
                        // does not repeat it until a hit resets the count.
                        fan.sad = 1.4F;
                    }
                }
            }
            int combo = run.combo();
            // Fires when the combo crosses into a new multiple of 10. For example, 19 to 21 gives
            // 2 > 1. A dropped combo lowers myComboShown, so climbing again fires again.
            if (combo >= 10 && combo / 10 > myComboShown / 10) {
                // Serie: alle hoch, dazu goldenes Konfetti.
                root(true, 0, combo >= 50 ? 1 : 0.35F);
                burst(mine, GOLD, 6, 0.8F, 0.6F);
                // Spins only when the combo's remainder mod 25 is below 10. For example, 30
                // (remainder 5) and 50 (0) spin, while 20 (20) does not.
                if (combo % 25 < 10) {
                    spin = 0.6F; // eine Drehung um die eigene Achse
                }
            }
            myComboShown = combo;
        }
        // Das fremde Brett: nur Punkte und Kombo sind bekannt.
        JsonObject theirDance = games.theirDance();
        // Only the score "s" and the combo "cb" of the opponent are read. A missing key counts as
        // 0.
        int theirScore = theirDance.has("s") ? theirDance.get("s").getAsInt() : 0;
        if (theirScore > theirScoreSeen) {
            if (RANDOM.nextFloat() < 0.35F) {
                burst(theirs, 0xFFFFF4C0, 2, 0.4F, 0.6F);
            }
            // Bei laufender Serie jubeln die fremden Zuschauer alle 150 000 Punkte.
            if (theirDance.has("cb") && theirDance.get("cb").getAsInt() >= 10
                    && theirScore / 150000 > theirScoreSeen / 150000) {
                // Their fans cheer when the score crosses a multiple of 150000 while "cb" is at
                // least 10. For example, 149000 to 151000 crosses it.
                root(false, 0, 0.35F);
            }
            theirScoreSeen = theirScore;
        }
    }

    /** Spielende: der Sieger feiert, seine Zuschauer jubeln. */
    private static void endEvents(MimiGames games, MimiGames.Match match, float delta) {
        // games.result() takes precedence. The match's final result is used only when it returns
        // 0.
        int result = games.result();
        if (result == 0) {
            result = match.finalResult();
        }
        // winner latches on the first non-zero result, so this celebration runs once per match.
        if (result != 0 && winner == 0) {
            winner = result;
            wonFor = 0;
            if (result != 3) {
                boolean mine = result == 1 == mineIsA;
                root(mine, 0.2F, 1);
                for (FriendsWorld.Mimi fan : mine ? MY_FANS : THEIR_FANS) {
                    // Winner fans' cheer is raised to 4.5 after root, replacing root's value of at
                    // most 2.4.
                    fan.cheer = 4.5F;
                }
            }
        }
        // For results other than 3, wonFor grows every frame. It drives the podium's growth and
        // limits confetti to the first 4.5 s.
        if (winner != 0 && winner != 3) {
            wonFor += delta;
            // In den ersten Sekunden nach dem Sieg ab und zu Konfetti über dem Sieger.
            FriendsWorld.Mimi champ = winner == 1 == mineIsA ? mine : theirs;
            // The chance per frame is delta × 22. At delta 0.016 that is about 35 %, about 22
            // pieces per second. From delta 1/22 on, a piece is spawned every frame.
            if (champ != null && wonFor < 4.5F && RANDOM.nextFloat() < delta * 22.0F) {
                FriendsWorld.confetti(champ.x, champ.y + 1.2, champ.z,
                        CONFETTI[RANDOM.nextInt(CONFETTI.length)], 0.55F);
            }
        }
    }

    /**
     * A null Mimi (a side without a player) gives no burst.
     */
    private static void burst(FriendsWorld.Mimi mimi, int color, int count, float scale, float joy) {
        if (mimi == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Pieces start higher for larger joy (0.45 plus up to 0.3 above the feet). The effect
            // size is scale × 0.6.
            FriendsWorld.confetti(mimi.x, mimi.y + 0.45 + joy * 0.3, mimi.z, color, scale * 0.6F);
        }
    }

    // --- Bewegung der Puppen ------------------------------------------------

    /** Bewegt ein Mimi seiner Spielrolle entsprechend; {@code false} für alle,
     *  die nicht mitspielen. */
    static boolean move(FriendsWorld.Mimi mimi, class_638 heightSource, float delta) {
        // Fans are handled by fanMove, but only while still listed. A fan flag without list
        // membership falls through to the player check.
        if (mimi.fan && !mimi.match
                && (MY_FANS.contains(mimi) || THEIR_FANS.contains(mimi))) {
            return fanMove(mimi, heightSource, delta);
        }
        // Returning false leaves the Mimi to the caller's normal movement.
        if (!mimi.match || (mimi != mine && mimi != theirs)) {
            return false;
        }
        // Here side means own player, not side A, because spot and facing expect that. pose and
        // jump use a side-A flag instead.
        boolean side = mimi == mine;
        double[] target = spot(side);
        double tx = target[0] - mimi.x;
        double tz = target[1] - mimi.z;
        double distance = Math.sqrt(tx * tx + tz * tz);
        // A target more than 9 blocks away is reached by teleporting. Setting distance to 0 stops
        // the step and zeroes the velocity below.
        if (distance > 9.0) {
            // Zu weit weg: direkt hinsetzen, mit kurzem Funkeln.
            mimi.x = target[0];
            mimi.z = target[1];
            distance = 0;
            sparkle(mimi, 3);
        }
        float speed = game == MimiGame.SOCCER ? 3.2F : 2.2F;
        // The step is capped at the remaining distance, so the Mimi never overshoots the target.
        double step = Math.min(distance, speed * delta);
        if (distance > 1.0E-4) {
            mimi.x += tx / distance * step;
            mimi.z += tz / distance * step;
        }
        // Walking speed ramps down within the last 0.30 blocks. For example, at 0.15 blocks with
        // speed 2.2, travel is 1.1. Below 0.03 blocks it is 0, so the Mimi stands still.
        float travel = distance > 0.03 ? speed * (float) Math.min(1, distance / 0.30) : 0;
        mimi.vx = distance > 1.0E-4 ? (float) (tx / distance) * travel : 0;
        mimi.vz = distance > 1.0E-4 ? (float) (tz / distance) * travel : 0;
        mimi.speed = travel;

        // The ground search starts half a block above the higher of the Mimi's y and the stage
        // height, so raised ground is found.
        double ground = FriendsWorld.groundBelow(heightSource, mimi.x, mimi.z, Math.max(mimi.y, cy) + 0.5);
        if (onPodium(mimi)) {
            // Der Sieger steht auf dem wachsenden Sockel.
            ground += PODIUM * Math.min(1, wonFor / 0.4F);
        }
        // Height eases toward the ground instead of snapping. At delta 0.05, 1 - e^-0.7 ≈ 0.50 of
        // the gap is closed per frame. The podium offset reaches its full 0.30 after 0.4 s of
        // wonFor.
        mimi.y += (ground - mimi.y) * (1 - Math.exp(-14 * delta));

        // Ausrichtung zum Ziel des Blicks; beim Fußball im Lauf in Laufrichtung.
        double[] look = facing(side, mimi);
        // Only in soccer and above 0.4 speed does the Mimi face its running direction. Otherwise
        // it faces the point given by facing().
        float fromRun = travel > 0.4F && game == MimiGame.SOCCER
                ? (float) Math.toDegrees(Math.atan2(-mimi.vx, mimi.vz))
                : (float) Math.toDegrees(Math.atan2(-(look[0] - mimi.x), look[1] - mimi.z));
        float aimed = fromRun;
        if (game == MimiGame.DANCE) {
            // Im Takt hin und her wiegen.
            aimed += 25 * (float) Math.sin(beat() * Math.PI + (side ? 0 : 1));
            // While spin counts from 0.6 to 0, the extra angle goes from 0 to 360°. The yaw is set
            // directly so the turn is not slowed by the 360°/s limit below.
            if (side && spin > 0) {
                aimed += (1 - spin / 0.6F) * 360;  // bei einer Serie eine volle Drehung
                mimi.yaw = aimed;
            }
        }
        // The yaw limit is 360 × delta per frame. The head is brought back to yaw 0 and pitch -5
        // at 200 × delta.
        mimi.yaw = class_3532.method_15388(mimi.yaw, aimed, 360 * delta);
        mimi.headYaw = class_3532.method_15388(mimi.headYaw, 0, 200 * delta);
        mimi.headPitch = class_3532.method_15348(mimi.headPitch, -5, 200 * delta);
        mimi.going = false;
        return true;
    }

    /** Bewegt einen Zuschauer an seinen Platz ({@link #fanSpot}); ist er zu
     *  weit weg, übernimmt die normale Bewegung. */
    private static boolean fanMove(FriendsWorld.Mimi mimi, class_638 heightSource, float delta) {
        // Fan side and slot come from list membership and index, which update rebuilds each frame.
        boolean side = MY_FANS.contains(mimi);
        List<FriendsWorld.Mimi> troop = side ? MY_FANS : THEIR_FANS;
        double[] ziel = fanSpot(side, troop.indexOf(mimi), troop.size());
        double tx = ziel[0] - mimi.x;
        double tz = ziel[1] - mimi.z;
        double distance = Math.sqrt(tx * tx + tz * tz);
        // More than 16 blocks from the spot: returning false gives the Mimi back to normal
        // movement so it can approach on its own.
        if (distance > 16) {
            return false;
        }
        float speed = 2.0F;
        double step = Math.min(distance, speed * delta);
        if (distance > 1.0E-4) {
            mimi.x += tx / distance * step;
            mimi.z += tz / distance * step;
        }
        // Same ramp as players, with speed 2.0 and a 0.04 dead zone. The height eases a little
        // slower (rate 12).
        float travel = distance > 0.04 ? speed * (float) Math.min(1, distance / 0.30) : 0;
        mimi.vx = distance > 1.0E-4 ? (float) (tx / distance) * travel : 0;
        mimi.vz = distance > 1.0E-4 ? (float) (tz / distance) * travel : 0;
        mimi.speed = travel;
        double ground = FriendsWorld.groundBelow(heightSource, mimi.x, mimi.z, Math.max(mimi.y, cy) + 0.5);
        mimi.y += (ground - mimi.y) * (1 - Math.exp(-12 * delta));
        double[] look = watched();
        float fromRun = travel > 0.4F
                ? (float) Math.toDegrees(Math.atan2(-mimi.vx, mimi.vz))
                : (float) Math.toDegrees(Math.atan2(-(look[0] - mimi.x), look[1] - mimi.z));
        // Fans turn at up to 300 × delta toward their running direction, or else toward what
        // watched() returns.
        mimi.yaw = class_3532.method_15388(mimi.yaw, fromRun, 300 * delta);
        mimi.headYaw = class_3532.method_15388(mimi.headYaw, 0, 200 * delta);
        // A sad fan's head pitches toward 25, otherwise toward -8, at 120 × delta.
        mimi.headPitch = class_3532.method_15348(mimi.headPitch,
                mimi.sad > 0 ? 25 : -8, 120 * delta);
        mimi.going = false;
        return true;
    }

    /** Wohin die Zuschauer schauen: beim Fußball zum Ball, sonst zur Mitte. */
    private static double[] watched() {
        MimiGames games = MimiGames.get();
        if (game == MimiGame.SOCCER && games != null && games.soccer() != null) {
            // Fans track the ball position that SoccerField.ahead returns for the current age, the
            // same point that players and rollBall use.
            double[] ahead = games.soccer().ahead(games.soccerAge());
            return games.soccer().world(ahead[0], ahead[1]);
        }
        return new double[]{cx, cz};
    }

    /** Platz eines Zuschauers: beim Fußball hintereinander an der Seitenlinie,
     *  sonst im Bogen um die Mitte, ausgerichtet an der Blickrichtung des Spielers. */
    private static double[] fanSpot(boolean side, int slot, int count) {
        // (ux, uz) is the stage axis and (sx, sz) the cross axis. direction -1 means own fans,
        // matching spot's sign for the own player.
        double ux = Math.cos(axis), uz = Math.sin(axis);
        double sx = -uz, sz = ux; // Seitenachse
        double direction = side ? -1 : 1;

        if (game == MimiGame.SOCCER) {
            // Einer hinter dem anderen an der Seitenlinie, je ein Stück weiter außen.
            double depth = direction * (1 + slot * 0.8);
            // Fans stand in a row along the axis: slot 0 at 1 block from centre and slot 2 at 2.6,
            // on the own or the opposing half. Both rows stand 4.9 to the same side, 0.9 beyond
            // the 4.0 half-width line.
            double outside = 4.9; // hinter der Seitenlinie
            return new double[]{cx + ux * depth + sx * outside, cz + uz * depth + sz * outside};
        }

        // Richtung der eigenen Seite auf der Bühne
        double rx = game == MimiGame.FOUR ? sx * direction : ux * direction;
        double rz = game == MimiGame.FOUR ? sz * direction : uz * direction;
        // Auf welcher Seite der Blickrichtung diese Seite liegt.
        double crossing = viewX * rz - viewZ * rx;
        // The sign of the 2D cross product says whether that side lies left or right of the
        // player's line of view. The fans go to the same side.
        double lane = Math.signum(crossing);
        // An exact zero (side lies on the line of view) falls back to a fixed side per team so the
        // two groups still split.
        if (lane == 0) {
            lane = side ? -1 : 1;
        }
        // base points from the player through the centre, so the arc lies beyond the stage as seen
        // from the player.
        double base = Math.atan2(viewZ, viewX);
        double weite = game == MimiGame.FOUR ? 0.7 : 0.18;
        double radius = game == MimiGame.DANCE ? 2.60 : game == MimiGame.FOUR ? 2.20 : 2.30;
        // Example outside FOUR: slot 0 sits 0.18 rad from base and slot 1 sits 0.47 rad, on radius
        // 2.30, or 2.60 in DANCE. FOUR starts wider, at 0.7 rad on radius 2.20.
        double angle = base + lane * (weite + slot * 0.29);
        return new double[]{cx + Math.cos(angle) * radius, cz + Math.sin(angle) * radius};
    }

    /** Wohin die Puppe strebt, je nach Spiel. */
    private static double[] spot(boolean side) {
        double ux = Math.cos(axis), uz = Math.sin(axis);
        double sx = -uz, sz = ux;   // Seitenachse
        double direction = side ? -1 : 1;

        return switch (game) {
            // Duell: dicht voreinander; wer die Runde verliert, tritt etwas zurück.
            case DUEL -> {
                // Players face each other 0.55 blocks from the centre, so 1.1 apart.
                double reach = 0.55;
                if (round != null && roundTime < ROUND_SHOW) {
                    // outcome is 1 if this Mimi won the round, -1 if it lost and 0 on a tie.
                    // Comparing (side == mineIsA) with the winner turns the own flag into a side-A
                    // flag.
                    int outcome = round.winner() == 0 ? 0
                            : (round.winner() == 1) == (side == mineIsA) ? 1 : -1;
                    float p = roundTime / ROUND_SHOW;
                    if (outcome < 0 && p > 0.7F) {
                        // The loser backs off once progress passes 0.7, reaching the full 0.30
                        // extra at 0.9. For example, at p 0.8 it has backed off 0.15.
                        reach += 0.30 * Math.min(1, (p - 0.7F) * 5);
                    }
                }
                yield new double[]{cx + ux * reach * direction, cz + uz * reach * direction};
            }
            // Vier: je eine Seite des Brettes, etwas zurückgesetzt.
            case FOUR -> {
                // 0.95 on the cross axis puts each player just outside the board's 0.645
                // half-width plus its 0.05 rim. The -0.15 moves both slightly along the axis.
                double reach = 0.95;
                double across = -0.15;
                yield new double[]{cx + sx * reach * direction + ux * across,
                        cz + sz * reach * direction + uz * across};
            }
            // Tanz: im Takt seitlich wiegen; der Sieger tritt weiter nach außen.
            case DANCE -> {
                // Only a real winner (not 0 or 3) steps out to 1.45. The loser keeps dancing at
                // 0.45.
                if (winner != 0 && winner != 3 && (winner == 1) == (side == mineIsA)) {
                    yield new double[]{cx + ux * 1.45 * direction, cz + uz * 1.45 * direction};
                }
                double along = 0.45;
                // The sideways sway runs half a cycle per beat, with the two players in opposite
                // phase.
                double across = 0.18 * Math.sin(beat() * Math.PI + (side ? 0 : Math.PI));
                yield new double[]{cx + ux * along * direction + sx * across,
                        cz + uz * along * direction + sz * across};
            }
            // Fußball: beim Ball.
            case SOCCER -> soccerSpot(side);
            // Only there so the switch covers every value. update and active never stage KART.
            case KART -> new double[]{cx, cz};
        };
    }

    /** Beim Ball, je nach Seite leicht versetzt, damit die beiden nicht
     *  aufeinander stehen. */
    private static double[] soccerSpot(boolean side) {
        MimiGames games = MimiGames.get();
        SoccerField field = games == null ? null : games.soccer();
        if (field == null) {
            return new double[]{cx, cz};
        }
        double[] ahead = field.ahead(games.soccerAge());
        // The offsets are chosen by side A versus B: A stands 0.45 behind and 0.25 to one side of
        // the ball in field coordinates, and B in front and to the other side, so the two never
        // overlap.
        boolean sideA = side == mineIsA;
        double gap = sideA ? -0.45 : 0.45;
        double bite = sideA ? 0.25 : -0.25;
        return field.world(ahead[0] + gap, ahead[1] + bite);
    }

    /** Wohin der Blick geht: zum Brett, zum Gegenüber oder zum Ball. */
    private static double[] facing(boolean side, FriendsWorld.Mimi mine) {
        // side is the own flag here, so `other` is always the opposing player, possibly null.
        FriendsWorld.Mimi other = side ? theirs : MatchStage.mine;
        return switch (game) {
            case FOUR -> new double[]{cx, cz};       // auf das Brett, nicht den Gegenspieler
            case DANCE -> other != null ? new double[]{other.x, other.z} : new double[]{cx, cz};
            case SOCCER -> {
                // Auf den Ball.
                MimiGames games = MimiGames.get();
                SoccerField field = games == null ? null : games.soccer();
                if (field == null) {
                    yield new double[]{cx, cz};
                }
                double[] ahead = field.ahead(games.soccerAge());
                yield field.world(ahead[0], ahead[1]);
            }
            // DUEL faces the opponent. Without one, it faces a point one block along the axis
            // toward the opposing half.
            default -> other != null ? new double[]{other.x, other.z}
                    : new double[]{cx + Math.cos(axis) * (side ? 1 : -1), cz + Math.sin(axis) * (side ? 1 : -1)};
        };
    }

    /** Fortschritt im aktuellen Takt (0 bis 1): im Tanzspiel nach der Liedzeit,
     *  sonst ein fester Puls. */
    private static float beat() {
        if (game != MimiGame.DANCE || beatAt < 0) {
            // Fixed pulse of two beats per second. For example, time 1.3 gives 2.6 % 1 = 0.6.
            return time * 2 % 1;
        }
        MimiGames games = MimiGames.get();
        long now = games == null || games.match() == null ? 0 : games.songTime(games.match());
        // Progress since the last beat, clamped at 1. Math.max(1, …) avoids division by zero, and
        // 1 also covers song time running past the next beat.
        return Math.min(1, (float) (now - beatAt) / Math.max(1, beatLength));
    }

    // --- Pose ---------------------------------------------------------------

    /** Spielpose des Mimis; {@code true} wenn die Pose übernommen wurde. */
    static boolean pose(FriendFigure.Pose body, FriendsWorld.Mimi mimi) {
        // Fans go to fanPose. Returning false leaves the usual pose for Mimis without a role here.
        if (mimi.fan && !mimi.match) {
            return fanPose(body, mimi);
        }
        if (!mimi.match || (mimi != mine && mimi != theirs)) {
            return false;
        }
        // Here side means "plays A", unlike move's own flag, because winner, round.a() and
        // stoneSide are stated per side A/B.
        boolean side = (mimi == mine) == mineIsA;

        // Nach dem Spiel: der Sieger jubelt, der Verlierer sitzt mit gesenktem Kopf.
        if (winner != 0 && winner != 3) {
            // The winner raises both arms, waving in opposite phase. The loser of a match with a
            // real winner sits with its head down.
            if ((winner == 1) == side) {
                float wave = (float) Math.sin(time * 12);
                body.rightArmX = -2.9F + 0.25F * wave;
                body.leftArmX = -2.9F - 0.25F * wave;
                body.rightArmZ = 0.4F;
                body.leftArmZ = -0.4F;
                body.headPitch = -0.3F;
            } else {
                body.sit();
                body.headPitch = 0.5F;
                body.rightArmZ = 0.3F;
                body.leftArmZ = -0.3F;
            }
            return true;
        }

        return switch (game) {
            case DUEL -> {
                if (round != null && roundTime < ROUND_SHOW) {
                    float p = roundTime / ROUND_SHOW;
                    // Aufziehen (Faust schütteln), dann der gewählte Zug, dann das Ergebnis.
                    if (p < 0.45F) {
                        // Three fist shakes during the first 0.45 of the round, which is 0.81 s.
                        body.rightArmX = -1.4F - 0.5F * (float) Math.abs(Math.sin(p / 0.45F * 3 * Math.PI));
                        body.rightArmZ = -0.1F;
                    } else {
                        // From progress 0.45 on, the player shows its own move: A takes round.a()
                        // and B round.b().
                        DuelRules.Move move = side ? round.a() : round.b();
                        switch (move) {
                            case ROCK -> { body.rightArmX = -1.55F; body.rightArmZ = -0.05F; }
                            case PAPER -> { body.leftArmX = -1.5F; body.rightArmX = -1.5F; body.rightArmZ = -0.35F; body.leftArmZ = 0.35F; }
                            case SCISSORS -> {
                                float snip = 0.25F * (float) Math.sin(p * 30);
                                body.leftArmX = -1.5F; body.rightArmX = -1.5F;
                                body.rightArmZ = -0.15F - snip; body.leftArmZ = 0.15F + snip;
                            }
                        }
                        // The result is shown only after progress 0.62: the loser lowers its head,
                        // the winner raises its left arm, and a tie changes nothing.
                        int mineRound = round.winner() == 0 ? 0 : (round.winner() == 1) == side ? 1 : -1;
                        if (p > 0.62F && mineRound < 0) {
                            body.headPitch = 0.45F;   // geschlagen: Kopf senken
                        } else if (p > 0.62F && mineRound > 0) {
                            body.leftArmX = -2.7F; body.leftArmZ = 0.3F;  // Sieg: Arm hoch
                        }
                    }
                } else {
                    // Abwarten bis zur nächsten Runde.
                    body.rightArmX = body.leftArmX = -1.1F + 0.12F * (float) Math.sin(time * 6 + (side ? 0 : 1.5));
                    // The idle arm sway is offset by 1.5 rad between the sides so the two don't
                    // move in sync.
                    body.rightArmZ = -0.15F;
                    body.leftArmZ = 0.15F;
                    body.rightLegX = 0.2F;
                    body.leftLegX = -0.2F;
                }
                yield true;
            }
            case FOUR -> {
                // Wer gerade gesetzt hat, lässt den Stein aus der Hand fallen.
                boolean setting = stoneTime < 0.6F && stoneSide == (side ? 1 : 2);
                // Only the side that owns the latest stone (A is 1, B is 2) shows the drop, and
                // only for 0.6 s.
                if (setting) {
                    // The arm lowers from -2.6 by 3 per second, reaching -0.8 at 0.6 s when the
                    // thinking pose takes over.
                    body.rightArmX = -2.6F + stoneTime * 3.0F;
                    body.rightArmZ = -0.1F;
                } else {
                    // Nachdenken: Hand am Kopf, Kopf leicht geneigt.
                    body.rightArmX = -1.9F;
                    body.rightArmZ = 0.45F;
                    body.leftArmX = -0.3F;
                    body.headPitch = -0.25F;
                    body.headRoll = 0.15F * (float) Math.sin(time * 1.3 + (side ? 0 : 2));
                }
                yield true;
            }
            case DANCE -> {
                // Side A sways in phase with the beat, and B half a cycle later, see dance().
                dance(body, beat(), side);
                yield true;
            }
            case SOCCER -> {
                // During the 1.8 s after a goal the scoring side cheers and the other side hangs
                // its head. Running only applies once celebrate reaches 0.
                if (celebrate > 0 && celebrateA == side) {
                    float cheer = (float) Math.sin(time * 14);
                    body.rightArmX = -2.9F + 0.3F * cheer;
                    body.leftArmX = -2.9F - 0.3F * cheer;
                    body.rightArmZ = 0.45F;
                    body.leftArmZ = -0.45F;
                    body.headPitch = -0.35F;   // Torjubel
                    yield true;
                }
                if (celebrate > 0) {
                    body.headPitch = 0.45F;    // Gegentor
                    yield true;
                }
                // Laufen: Arme und Beine im Gegentakt, je nach Tempo.
                float run = (float) Math.sin(time * 12) * Math.min(1, mimi.speed / 2);
                // The swing scales with speed, reaching full size at speed 2 or more. A standing
                // player has zero swing.
                body.rightArmX = run;
                body.leftArmX = -run;
                body.rightLegX = -run * 1.2F;
                body.leftLegX = run * 1.2F;
                yield true;
            }
            default -> false;
        };
    }

    private static boolean fanPose(FriendFigure.Pose body, FriendsWorld.Mimi mimi) {
        // Once a fan's cheer delay has run out and it still has cheer, the caller's usual cheering
        // pose applies.
        if (mimi.cheer > 0 && mimi.cheerDelay <= 0) {
            return false; // beim Jubeln gilt die übliche Pose
        }
        // Sadness takes precedence over the dance and watching poses.
        if (mimi.sad > 0) {
            body.headPitch = 0.55F;          // Kopf hängen lassen
            body.rightArmX = 0.15F;
            body.leftArmX = 0.15F;
            body.rightArmZ = 0.2F;
            body.leftArmZ = -0.2F;
            return true;
        }
        if (game == MimiGame.DANCE) {
            // Arme im Takt schwingen
            float kick = (float) Math.abs(Math.sin(beat() * Math.PI));
            // Arms spread and close once per beat in the dance.
            body.leftArmX = -1.3F;
            body.rightArmX = -1.3F;
            body.rightArmZ = -0.1F - 0.35F * kick;
            body.leftArmZ = 0.1F + 0.35F * kick;
            return true;
        }
        // Sonst leicht mitfiebern.
        body.rightArmX = body.leftArmX = -0.6F + 0.1F * (float) Math.sin(time * 4 + mimi.seed);
        // Each fan's seed offsets the sine so the watching sway is not in sync.
        body.rightArmZ = -0.1F;
        body.leftArmZ = 0.1F;
        return true;
    }

    private static void dance(FriendFigure.Pose body, float beat, boolean side) {
        // Im Takt wiegen; die beiden Seiten gegenphasig, sodass das Paar sich spiegelt.
        float sway = (float) Math.sin(beat * Math.PI * 2 + (side ? 0 : Math.PI));
        // One full sway cycle per beat. Side B's phase is shifted by π, so the pair mirror each
        // other.
        body.rightArmX = -2.4F + 0.8F * sway;
        body.leftArmX = -2.4F - 0.8F * sway;
        body.rightArmZ = 0.5F;
        body.leftArmZ = -0.5F;
        body.headRoll = 0.25F * sway;
        body.rightLegX = 0.4F * sway;
        body.leftLegX = -0.4F * sway;
    }

    /** Sprunghöhe des spielenden Mimis. */
    static float jump(FriendsWorld.Mimi mimi) {
        // Only the two players hop. Everyone else returns 0.
        if (!mimi.match || (mimi != mine && mimi != theirs)) {
            return 0;
        }
        boolean side = (mimi == mine) == mineIsA;
        // Der Sieger hüpft leicht.
        if (winner != 0 && winner != 3 && (winner == 1) == side) {
            // A match winner other than 3 hops up to 0.07 blocks and takes precedence over game
            // hops.
            return Math.abs((float) Math.sin(time * 7)) * 0.07F;
        }
        return switch (game) {
            case SOCCER -> {
                if (celebrate > 0 && celebrateA == side) {
                    // A goal celebration hops up to 0.16 blocks. Otherwise running adds a small
                    // bounce that scales with speed, up to 0.03.
                    yield Math.abs((float) Math.sin(time * 9)) * 0.16F;
                }
                yield Math.abs((float) Math.sin(time * 12)) * 0.03F * Math.min(1, mimi.speed);
            }
            case DUEL -> {
                // The duel round winner hops up to 0.12 blocks after progress 0.55.
                if (round != null && roundTime < ROUND_SHOW && round.winner() != 0
                        && (round.winner() == 1) == side && roundTime / ROUND_SHOW > 0.55F) {
                    float p = roundTime / ROUND_SHOW;
                    yield Math.abs((float) Math.sin((p - 0.55F) * 14)) * 0.12F;
                }
                yield 0;
            }
            // The hop peaks at each beat and falls off fast: 0.12 at beat 0, 0.015 at 0.5.
            case DANCE -> (float) Math.pow(1 - beat(), 3) * 0.12F;  // hüpft auf den Schlag
            default -> 0;
        };
    }

    /** Steht dieses Mimi als Sieger auf dem Sockel? */
    private static boolean onPodium(FriendsWorld.Mimi mimi) {
        return winner != 0 && winner != 3 && mimi == (winner == 1 == mineIsA ? mine : theirs);
    }

    // --- Die Bühne ----------------------------------------------------------

    static void draw(ArsenalStage out) {
        // Without an anchored, current match there is nothing to place. This covers frames before
        // the first update.
        MimiGames games = MimiGames.get();
        if (games == null || games.match() == null || matchId == null || !anchored) {
            return;
        }
        switch (game) {
            case DUEL -> signs(out);
            case FOUR -> board(out, games.fourState());
            case DANCE -> floor(out);
            case SOCCER -> pitch(out, games);
            default -> { }
        }
        // The podium is drawn for every game on top of the game's own props.
        podium(out);
    }

    /** Zeigt über den Duellanten ihren Zug als Schild mit Gegenstand; der
     *  Rahmen zeigt Sieg, Niederlage oder Gleichstand. */
    private static void signs(ArsenalStage out) {
        // The signs appear together with the move pose at 0.45 of the round (0.81 s) and stay 0.4
        // s after the round's 1.8 s.
        if (round == null || roundTime < 0.45F * ROUND_SHOW || roundTime > ROUND_SHOW + 0.4F) {
            return;
        }
        // Die Schilder wachsen kurz auf.
        float alpha = Math.min(1, (roundTime - 0.45F * ROUND_SHOW) / 0.2F);

        // Loops over sides 1 = A and 2 = B and maps each to the own or opposing player, so the
        // sign shows that side's move.
        for (int side = 1; side <= 2; side++) {
            FriendsWorld.Mimi mimi = side == 1 == mineIsA ? mine : theirs;
            if (mimi == null) {
                continue;
            }
            DuelRules.Move move = side == 1 ? round.a() : round.b();
            // A tie leaves won false for both sides. The frame then takes SIDE_B's colour, a win a
            // separate colour and a loss SIDE_A's.
            boolean won = round.winner() == side;

            float x = (float) (mimi.x - out.camX);
            // Positions are camera-relative. The sign floats 0.95 above the Mimi and bobs by 0.05.
            float y = (float) (mimi.y - out.camY) + 0.95F + 0.05F * (float) Math.sin(time * 5);
            float z = (float) (mimi.z - out.camZ);

            float size = 0.22F * alpha;
            {
                ViewQuads bill = out.solid(ShowEffects.FLAT);
                int face = round.winner() == 0 ? SIDE_B : (won ? 0xFF3DDC84 : SIDE_A);
                WorldQuads.billboard(bill, x, y, z, size + 0.03F, 0, out.right, out.up, face);
                // Dunkle Platte, etwas näher zur Kamera.
                x *= 0.995F; y *= 0.995F; z *= 0.995F;
                // Scaling a camera-relative position by slightly less than 1 moves it toward the
                // camera along the line of sight. So the plate and then the item sit in front of
                // the frame without changing their place on screen.
                WorldQuads.billboard(bill, x, y, z, size, 0, out.right, out.up, 0xFF1D2430);
                x *= 0.985F; y *= 0.985F; z *= 0.985F; // Gegenstand noch ein Stück davor
            }
            String itemName = switch (move) {
                case ROCK -> "minecraft:stone";
                case PAPER -> "minecraft:paper";
                case SCISSORS -> "minecraft:shears";
            };
            // Turns the item around y to face the camera, from its camera-relative position.
            float angle = (float) Math.toDegrees(Math.atan2(-x, -z));
            out.item(900 + side, ArsenalStage.item(itemName), x, y, z,
                    size * 1.6F, angle, 0, 0, class_4608.field_21444);
        }
    }

    /** Der Sockel unter dem Sieger: zwei Stufen, die aus dem Boden wachsen. */
    private static void podium(ArsenalStage out) {
        // No champion for 0 (running) or 3. Otherwise the podium goes under the own or opposing
        // player.
        FriendsWorld.Mimi champ = winner == 0 || winner == 3 ? null
                : winner == 1 == mineIsA ? mine : theirs;
        if (champ == null) {
            return;
        }
        // The same growth as move's ground offset: full PODIUM height after 0.4 s. Below 0.01
        // nothing is drawn.
        float height = Math.min(1, wonFor / 0.4F) * PODIUM;
        if (height < 0.01F) {
            return;
        }
        float x = (float) (champ.x - out.camX);
        float z = (float) (champ.z - out.camZ);
        // The top is at the Mimi's feet and the podium grows downward. ledge splits it into a
        // lower 45 % and an upper 55 %.
        float top = (float) (champ.y - out.camY) + 0.01F;
        float floor = top - height;
        float ledge = floor + height * 0.45F;

        ViewQuads quads = out.solid(ShowEffects.FLAT);
        // zwei Stufen, die obere schmaler
        box(quads, x, z, floor, ledge, 0.36F, 0xFFB97A22, 0xFFD6A733);
        // The upper step (half size 0.25) is narrower than the lower one (0.36).
        box(quads, x, z, ledge, top, 0.25F, 0xFFE0B23A, GOLD);
        int full = 15728880;
        // Platte oben
        quads.plane(x, top + 0.002F, z, 0.25F, 0, 0, 0, 0, -0.25F, 0xFFFFF1A8, full);
        // Two stacked plates at 0.002 and 0.004 above the top, so each lies above the one below
        // instead of in the same plane.
        quads.plane(x, top + 0.004F, z, 0.21F, 0, 0, 0, 0, -0.21F, GOLD, full);
        // Verzierung an den Flanken der oberen Stufe
        float flank = (ledge + top) / 2;
        float step = (top - ledge) / 2 * 0.75F;
        // Each entry is an offset from the centre and an outward direction for one flank. 0.252
        // lies just outside the upper step's 0.25 half size, so the decoration sits on the
        // surface.
        for (float[] side : new float[][]{{ 0, 0.252F, 1, 0 }, { 0.252F, 0, 0, -1 }, { 0, -0.252F, -1, 0 }, { -0.252F, 0, 0, 1 }}) {
            quads.plane(x + side[0], flank, z + side[1], side[2] * 0.016F, 0, side[3] * 0.016F,
                    0, step, 0, 0xFF7A5612, full);
            quads.plane(x + side[0], flank - step + 0.012F, z + side[1], side[2] * 0.045F, 0, side[3] * 0.045F,
                    0, 0.012F, 0, 0xFF7A5612, full);
            for (int t = 1; t <= 3; t++) {
                quads.plane(x + side[0] + side[2] * 0.014F * t, flank + step - 0.014F * t,
                        z + side[1] + side[3] * 0.014F * t, side[2] * 0.012F, 0, side[3] * 0.012F,
                        0, 0.011F, 0, 0xFF7A5612, full);
            }
        }
        // ab und zu ein Funkeln
        if (RANDOM.nextFloat() < 0.3F) {
            // Glints appear in about 30 % of frames, at random within ±0.3 blocks of the champion.
            FriendsWorld.glint(champ.x + (RANDOM.nextFloat() - 0.5) * 0.6, champ.y + 0.2,
                    champ.z + (RANDOM.nextFloat() - 0.5) * 0.6, 0xFFFFF4C0, 0.03F, -0.25F);
        }
    }

    /**
     * Draws an open box as a top plane plus four side planes around (x, z) between y0 and y1.
     */
    private static void box(ViewQuads quads, float x, float z, float y0, float y1, float half, int side, int top) {
        int full = 15728880;
        quads.plane(x, y1, z, half, 0, 0, 0, 0, -half, top, full);
        // cy and hy are the middle and the half height of the sides. These locals hide the stage's
        // cy field.
        float cy = (y1 + y0) / 2, hy = (y1 - y0) / 2;
        float[][] faces = {{0, half, 1, 0}, {half, 0, 0, -1}, {0, -half, -1, 0}, {-half, 0, 0, 1}};
        for (int i = 0; i < faces.length; i++) {
            float[] f = faces[i];
            // Faces 1 and 3 get a different tone via DanceView.mix, so neighbouring faces differ.
            int c = i % 2 == 0 ? side : DanceView.mix(side, 0xFF000000, 0.15F);
            quads.plane(x + f[0], cy, z + f[1], f[2] * half, 0, f[3] * half, 0, hy, 0, c, full);
        }
    }

    /** Das Vierbrett auf Ständern, beidseitig gezeichnet, mit fallendem Stein
     *  und aufleuchtender Siegesreihe. */
    private static void board(ArsenalStage out, FourRules.State state) {
        // emit is the cross axis (board width) and plank is the stage axis (board thickness), so
        // the board faces along the axis.
        float emitX = (float) -Math.sin(axis);      // Breite des Brettes
        float emitZ = (float) Math.cos(axis);
        float plankX = (float) Math.cos(axis);      // Dicke des Brettes
        float plankZ = (float) Math.sin(axis);
        float cxRel = (float) (cx - out.camX);
        // The board centre is 0.95 above the stage floor. floorY is the floor height, for the
        // stands.
        float cyRel = (float) (cy + 0.95 - out.camY); // Brettmitte über dem Boden
        float czRel = (float) (cz - out.camZ);
        float floorY = (float) (cy - out.camY);

        // 7 columns of 0.17 span ±0.51 and 6 rows span ±0.425, which fits inside these half sizes.
        float halfWidth = 0.645F;
        float halfHeight = 0.560F;

        int full = 15728880;
        ViewQuads flat = out.solid(ShowEffects.FLAT);
        ViewQuads gems = out.solid(FriendShapes.STONE);
        float gleam = 0.5F + 0.5F * (float) Math.sin(time * 6);
        // Winning cells arrive as (column, row) pairs in one flat array.
        int[] won = state.line();

        // Beide Seiten des Brettes.
        for (int side = -1; side <= 1; side += 2) {
            // Every part is drawn twice. side flips the width vector and depth moves the face to
            // the other side of the board, so it shows from both sides.
            float depth = side * 0.012F;
            // Rahmen
            flat.plane(cxRel + plankX * depth * 0.2F, cyRel, czRel + plankZ * depth * 0.2F,
                    emitX * (halfWidth + 0.05F) * side, 0, emitZ * (halfWidth + 0.05F) * side, 0,
                    halfHeight + 0.05F, 0, BOARD_RIM, full);
            // Ständer bis auf den Boden, mit Fuß.
            for (int post = -1; post <= 1; post += 2) {
                // Two stands just inside the board's edges, reaching from the board's lower edge
                // down to the floor, each with a flat foot along the axis.
                float px = cxRel + emitX * (halfWidth - 0.02F) * post;
                float pz = czRel + emitZ * (halfWidth - 0.02F) * post;
                flat.plane(px + plankX * depth * 0.2F, (cyRel - halfHeight + floorY) / 2, pz + plankZ * depth * 0.2F,
                        emitX * 0.04F * side, 0, emitZ * 0.04F * side, 0, (cyRel - halfHeight - floorY) / 2 + 0.02F,
                        0, BOARD_RIM, full);
                flat.plane(px, floorY + 0.03F, pz, plankX * 0.22F * side, 0, plankZ * 0.22F * side, 0,
                        0.03F, 0, BOARD_RIM, full);
            }
            // Brettkörper
            flat.plane(cxRel + plankX * depth * 0.5F, cyRel, czRel + plankZ * depth * 0.5F,
                    emitX * halfWidth * side, 0, emitZ * halfWidth * side, 0, halfHeight, 0, BOARD, full);
            // Löcher und Steine
            for (int column = 0; column < 7; column++) {
                for (int row = 0; row < 6; row++) {
                    int owner = state.cells()[column][row];
                    // Cell offsets are centred: column 3 and rows 2 and 3 sit around the middle.
                    double sideways = (column - 3.0) * BOARD_CELL;
                    double up = (row - 2.5) * BOARD_CELL;
                    // Der zuletzt gesetzte Stein fällt von oben in sein Fach.
                    if (column == stoneColumn && row == stoneRow && stoneTime < 0.35F) {
                        float p = stoneTime / 0.35F;
                        // The newest stone starts one row above the top (row 6) and falls with p²
                        // easing over 0.35 s. For example, row 0 starts 6 cells high.
                        up += (1 - p * p) * (6 - row) * BOARD_CELL;
                    }
                    int cell = owner == 0 ? HOLE : (owner == 1 ? SIDE_A : SIDE_B);
                    boolean winning = false;
                    // Linear search over the winning pairs. The loop bound ignores a trailing odd
                    // entry.
                    for (int line = 0; line + 1 < won.length; line += 2) {
                        if (won[line] == column && won[line + 1] == row) {
                            winning = true;
                        }
                    }
                    if (winning) {
                        cell = DanceView.mix(cell, 0xFFFFFFFF, 0.35F * gleam);
                    }
                    float depth2 = 0.0714F;
                    float mx = cxRel + emitX * (float) sideways + plankX * depth;
                    float my = cyRel + (float) up;
                    float mz = czRel + emitZ * (float) sideways + plankZ * depth;
                    // A set stone gets a darker ring and then a smaller disc (0.8 size), nudged
                    // toward the viewer side. An empty hole is a single disc.
                    if (owner != 0) {
                        // dunkler Rand um den Stein
                        gems.plane(mx, my, mz,
                                emitX * depth2 * side, 0, emitZ * depth2 * side, 0, depth2, 0,
                                DanceView.mix(cell, 0xFF000000, 0.35F), full);
                        depth2 *= 0.8F;
                        mx += plankX * depth * 0.15F;
                        mz += plankZ * depth * 0.15F;
                    }
                    gems.plane(mx, my, mz,
                            emitX * depth2 * side, 0, emitZ * depth2 * side, 0, depth2, 0, cell, full);
                }
            }
        }
        // Funkeln an den Steinen der Siegesreihe.
        for (int line = 0; line + 1 < won.length; line += 2) {
            // Each winning cell glints in about 15 % of frames, at the same board position as its
            // stone.
            double lx = (won[line] - 3.0) * BOARD_CELL, ly = (won[line + 1] - 2.5) * BOARD_CELL;
            if (RANDOM.nextFloat() < 0.15F) {
                FriendsWorld.glint(cx + emitX * lx, cy + 0.95 + ly, cz + emitZ * lx,
                        0xFFFFF4C0, 0.035F, 0.1F);
            }
        }
    }

    /** Das Spielfeld auf dem Grund: Linien, Mittelkreis, Strafräume, Tore mit
     *  Netz und Eckfähnchen in den Farben der Seiten. */
    private static void pitch(ArsenalStage out, MimiGames games) {
        SoccerField field = games.soccer();
        if (field == null) {
            return;
        }
        ViewQuads quads = out.solid(ShowEffects.FLAT);
        float y = (float) (field.centerY() - out.camY);
        // Field coordinates run ±6.5 along and ±4.0 across. soccerEvents' confetti and fanSpot's
        // 4.9 refer to the same sizes.
        double halfLength = 6.5;
        double halfWidth = 4.0;
        line(out, quads, field, -halfLength, -halfWidth, halfLength, -halfWidth, y, LINE);
        line(out, quads, field, -halfLength, halfWidth, halfLength, halfWidth, y, LINE);
        line(out, quads, field, 0.0, -halfWidth, 0.0, halfWidth, y, LINE);
        // Mittelkreis aus 20 Stücken
        for (int i = 0; i < 20; i++) {
            // The centre circle of radius 1.3 is made of 20 straight segments.
            double a0 = 2 * Math.PI * i / 20.0;
            double a1 = 2 * Math.PI * (i + 1) / 20.0;
            line(out, quads, field, Math.cos(a0) * 1.3, Math.sin(a0) * 1.3, Math.cos(a1) * 1.3, Math.sin(a1) * 1.3, y,
                    LINE);
        }
        for (int end = -1; end <= 1; end += 2) {
            double goalLine = end * halfLength;
            // Each penalty box reaches 1.3 into the field and spans ±2.2 across.
            double boxLine = goalLine - end * 1.3;
            // End -1 gets SIDE_A's colour and +1 SIDE_B's, for the goal line and the corner flags.
            int color = end < 0 ? SIDE_A : SIDE_B;
            line(out, quads, field, goalLine, -halfWidth, goalLine, halfWidth, y, LINE);
            line(out, quads, field, goalLine, -2.2, boxLine, -2.2, y, LINE);
            line(out, quads, field, goalLine, 2.2, boxLine, 2.2, y, LINE);
            line(out, quads, field, boxLine, -2.2, boxLine, 2.2, y, LINE);
            goal(out, quads, field, goalLine, end, y, color);
            // Eckfahnen
            for (int corner = -1; corner <= 1; corner += 2) {
                // 0.6 high flags at the four corners, with a coloured top.
                double[] post = field.world(goalLine, corner * halfWidth);
                float px = (float) (post[0] - out.camX);
                float pz = (float) (post[1] - out.camZ);
                WorldQuads.ribbon(quads, px, y, pz, px, y + 0.6F, pz, 0.04F, 0xFFFFFFFF);
                WorldQuads.ground(quads, px, y + 0.62F, pz, 0.08F, color);
            }
        }
        // The centre spot is drawn slightly above the lines.
        WorldQuads.ground(quads, (float) (field.centerX() - out.camX), y + 0.025F,
                (float) (field.centerZ() - out.camZ), 0.12F, 0xFFFFFFFF);
        ball(out, field);
    }

    /** Ein Tor: Pfosten, Latte, Torlinie in der Farbe der Seite und ein Netz nach hinten. */
    private static void goal(ArsenalStage out, ViewQuads quads, SoccerField field, double goalLine, int end, float y,
            int color) {
        // Each goal is 0.55 deep behind the line, 2.8 wide and 1.1 high.
        double back = goalLine + end * 0.55;
        double halfWidth = 1.4;
        float height = 1.1F;
        float[] postLeft = at(out, field, goalLine, -halfWidth);
        float[] postRight = at(out, field, goalLine, halfWidth);
        float[] backLeft = at(out, field, back, -halfWidth);
        float[] backRight = at(out, field, back, halfWidth);
        WorldQuads.ribbon(quads, postLeft[0], y, postLeft[1], postLeft[0], y + height, postLeft[1], 0.07F, 0xFFFFFFFF);
        WorldQuads.ribbon(quads, postRight[0], y, postRight[1], postRight[0], y + height, postRight[1], 0.07F,
                0xFFFFFFFF);
        WorldQuads.ribbon(quads, postLeft[0], y + height, postLeft[1], postRight[0], y + height, postRight[1], 0.07F,
                0xFFFFFFFF);
        line(out, quads, field, goalLine, -halfWidth, goalLine, halfWidth, y + 0.005F, color);
        int net = 0x90E8E8E8;
        // Netz: schräge Bahnen von der Latte nach hinten unten
        for (int i = 0; i <= 8; i++) {
            // 9 diagonal strands from the crossbar, 0.12 behind the line, down to the back edge.
            double across = -halfWidth + 2.0 * halfWidth * i / 8.0;
            float[] top = at(out, field, goalLine + end * 0.12, across);
            float[] bottom = at(out, field, back, across);
            WorldQuads.ribbon(quads, top[0], y + height, top[1], bottom[0], y, bottom[1], 0.012F, net);
        }
        // Netz: Querbahnen
        for (int i = 0; i <= 5; i++) {
            float t = i / 5.0F;
            // 6 cross bands that step from crossbar height at 0.12 depth down to the ground at
            // 0.55.
            double depth = goalLine + end * (0.12 + 0.43 * t);
            float[] left = at(out, field, depth, -halfWidth);
            float[] right = at(out, field, depth, halfWidth);
            WorldQuads.ribbon(quads, left[0], y + height * (1.0F - t), left[1], right[0], y + height * (1.0F - t),
                    right[1], 0.012F, net);
        }
        // Seitenteile des Netzes
        for (int s = -1; s <= 1; s += 2) {
            float[] front = s < 0 ? postLeft : postRight;
            float[] rear = s < 0 ? backLeft : backRight;
            WorldQuads.ribbon(quads, front[0], y + height, front[1], rear[0], y, rear[1], 0.014F, net);
            WorldQuads.ribbon(quads, front[0], y + 0.02F, front[1], rear[0], y + 0.02F, rear[1], 0.014F, net);
        }
    }

    /** Feldkoordinaten in kamerabezogene Weltkoordinaten (x, z). */
    private static float[] at(ArsenalStage out, SoccerField field, double along, double across) {
        // Goes through field.world, so the field's own axis and centre place the point.
        double[] world = field.world(along, across);
        return new float[]{(float) (world[0] - out.camX), (float) (world[1] - out.camZ)};
    }

    /** Markierungslinie: eine dünne Bahn auf dem Boden. */
    private static void line(ArsenalStage out, ViewQuads quads, SoccerField field, double ax, double az, double bx, double bz, float y, int color) {
        // Both ends go through field.world, so the line follows the field's orientation.
        double[] a = field.world(ax, az);
        double[] b = field.world(bx, bz);
        float x0 = (float) (a[0] - out.camX), z0 = (float) (a[1] - out.camZ);
        float x1 = (float) (b[0] - out.camX), z1 = (float) (b[1] - out.camZ);
        float ox = (x1 - x0) / 2, oz = (z1 - z0) / 2;
        float length = (float) Math.sqrt(ox * ox + oz * oz);
        if (length < 1.0E-5F) {
            return;
        }
        // (ox, oz) is half the segment. Scaling its perpendicular (-oz, ox) by 0.04 / length gives
        // a half width of 0.04, so every line is 0.08 wide. Zero-length segments return early to
        // avoid dividing by zero.
        float w = 0.04F / length;
        quads.plane((x0 + x1) / 2, y + 0.02F, (z0 + z1) / 2, ox, 0, oz, -oz * w, 0, ox * w, color, 15728880);
    }

    private static void floor(ArsenalStage out) {
        // Tanzfläche aus 4 × 4 Fliesen, deren Farben mit dem Takt wechseln und pulsen.
        ViewQuads quads = out.solid(ShowEffects.FLAT);
        // All floor coordinates are camera-relative and sit 0.02 above the stage ground.
        float x = (float) (cx - out.camX);
        float y = (float) (cy - out.camY) + 0.02F;
        float z = (float) (cz - out.camZ);
        float ux = (float) Math.cos(axis), uz = (float) Math.sin(axis); // Bühnenachse
        float vx = -uz, vz = ux;                                        // quer dazu
        // 4 × 4 tiles of 0.42 each, centred on the stage. Each tile is drawn at 0.46 half size,
        // leaving a small gap.
        float tile = 0.42F;
        // b counts the beats since song start. Each beat shifts the colour index of every tile and
        // the rim.
        long b = beatAt < 0 ? 0 : beatAt / Math.max(1, beatLength);
        // The glow is strongest on the beat and fades quadratically: 1 at beat 0, 0.25 at 0.5.
        float glow = (float) Math.pow(1 - beat(), 2);
        int full = 15728880;
        // Rand, dessen Farbe mit jedem Schlag wechselt.
        quads.plane(x, y - 0.006F, z, ux * tile * 2.2F, 0, uz * tile * 2.2F,
                vx * tile * 2.2F, 0, vz * tile * 2.2F, DanceView.mix(0xFF1A1E28,
                        DanceView.LANE[Math.floorMod(b, 4)], 0.35F + 0.5F * glow), full);
        // dunkler Grund unter den Fliesen
        quads.plane(x, y - 0.004F, z, ux * tile * 2.08F, 0, uz * tile * 2.08F,
                vx * tile * 2.08F, 0, vz * tile * 2.08F, 0xFF1A1E28, full);
        // The rim (half size 0.924) and the dark base (0.874) lie under the tiles, at slightly
        // lower heights.
        for (int a = 0; a < 4; a++) {
            for (int c = 0; c < 4; c++) {
                float ou = (a - 1.5F) * tile, ov = (c - 1.5F) * tile;
                // Schachbrettartig: jede zweite Fliese leuchtet im Takt auf.
                int lane = Math.floorMod(a + c + b, 4);
                // When b goes up by one, the lit and dark tiles swap, so the checker pattern
                // alternates every beat.
                boolean lit = (a + c + b) % 2 == 0;
                quads.plane(x + ux * ou + vx * ov, y, z + uz * ou + vz * ov,
                        ux * tile * 0.46F, 0, uz * tile * 0.46F,
                        vx * tile * 0.46F, 0, vz * tile * 0.46F,
                        lit ? DanceView.mix(0xFF2E3648, DanceView.LANE[lane], 0.5F + 0.5F * glow)
                                : DanceView.mix(0xFF2E3648, DanceView.LANE[lane], 0.22F), full);
            }
        }
    }

    /** Fußball: rollt der Ballposition des Feldes nach und dreht sich dabei. */

    private static final int[] SLICES = {0xFFE8403A, 0xFFF4F4F4, 0xFF3A7BE8, 0xFFF4F4F4,
            0xFFF2C53A, 0xFFF4F4F4};
    /**
     * Fixed light direction for the ball shading, normalised once.
     */
    private static final Vector3f LIGHT = new Vector3f(0.35F, 1.0F, 0.25F).normalize();

    /**
     * The ball's drawn position, which rollBall eases toward the field's ahead position.
     */
    private static double ballX, ballZ;
    /**
     * Height above ground and vertical speed of the current bounce.
     */
    private static float hop, hopSpeed;
    private static boolean ballSeen;
    private static int kicksSeen;
    /**
     * Accumulated rotation of the ball, changed only by rollBall and read when ball() builds the
     * sphere.
     */
    private static final Matrix3f SPIN = new Matrix3f();

    /** Rollt den Ball zur vorausberechneten Position; bei großen Sprüngen wird
     *  er direkt versetzt. Ein Schuss lässt ihn hüpfen. */
    private static void rollBall(MimiGames games, float delta) {
        // Without a field the ball is forgotten, so the next field starts with a snap.
        SoccerField field = games.soccer();
        if (field == null) {
            ballSeen = false;
            return;
        }
        double[] ahead = field.ahead(games.soccerAge());
        double[] next = field.world(ahead[0], ahead[1]);
        // Neu oder mehr als 3 Blöcke entfernt: direkt hinsetzen statt rollen.
        if (!ballSeen || Math.hypot(next[0] - ballX, next[1] - ballZ) > 3.0) {
            // First sight or a jump of more than 3 blocks snaps the ball. kicksSeen is synced too,
            // so a snap does not also start a hop.
            ballX = next[0];
            ballZ = next[1];
            ballSeen = true;
            kicksSeen = field.kicks();
            return;
        }

        // Covers the same share of the gap per second as the players' height easing (rate 14).
        double ease = 1 - Math.exp(-14 * delta);
        double dx = (next[0] - ballX) * ease;
        double dz = (next[1] - ballZ) * ease;
        ballX += dx;
        ballZ += dz;

        // Die Drehung folgt dem gerollten Weg, damit der Ball nicht rutscht.
        double roll = Math.hypot(dx, dz);
        // The rotation axis (dz, 0, -dx) is horizontal and perpendicular to the path. The angle is
        // the path length divided by the radius, so the ball rolls without sliding.
        if (roll > 1.0E-5) {
            Vector3f axis2 = new Vector3f(
                    (float) dz, 0, (float) -dx).normalize();
            // JOML's mul(right, dest) stores rotation × SPIN back into SPIN, so each new roll is
            // applied on top of the earlier ones.
            new Matrix3f().rotation(
                    (float) (roll / BALL), axis2).mul(SPIN, SPIN);
        }

        // Neuer Schuss: der Ball springt hoch.
        if (field.kicks() > kicksSeen) {
            // A new kick starts a hop at 2.6 up. Under gravity 13 that peaks at 2.6² / 26 ≈ 0.26
            // blocks.
            kicksSeen = field.kicks();
            hopSpeed = 2.6F;
            for (int i = 0; i < 3; i++) {
                FriendsWorld.glint(ballX, field.centerY() + 0.1, ballZ, 0xFFFFFFFF, 0.03F, -0.4F);
            }
        }
        // Der Flug: ein Bogen unter Schwerkraft.
        if (hop > 0 || hopSpeed > 0) {
            // Integrates while airborne or launched. On landing, speeds faster than -1.5 bounce
            // back at 35 %: -2.6 gives 0.91, which lands at about -0.91 and then stops.
            hop += hopSpeed * delta;
            hopSpeed -= 13 * delta;
            if (hop <= 0) {
                hop = 0;
                // Aufprall: abgeschwächt zurück, bis der Ball liegen bleibt
                hopSpeed = hopSpeed < -1.5F ? -hopSpeed * 0.35F : 0;
            }
        }
    }

    /**
     * Nothing to draw until rollBall has placed the ball.
     */
    private static void ball(ArsenalStage out, SoccerField field) {
        if (!ballSeen) {
            return;
        }
        float ground = (float) (field.centerY() - out.camY);
        float x = (float) (ballX - out.camX);
        float z = (float) (ballZ - out.camZ);
        // The ball's centre sits one radius above ground, plus the hop.
        float y = ground + BALL + hop;
        // Schatten: wird kleiner, je höher der Ball fliegt.
        float shade = BALL * (1.1F - Math.min(0.5F, hop));
        // The shadow shrinks with height: radius 0.264 on the ground, 0.2016 at the peak hop of
        // 0.26.
        WorldQuads.ground(out.shaded(FriendShapes.STONE), x, ground + 0.03F,
                z, shade, 0x58000000);

        // Einheitskugel aus 8 Ringen und 12 Spalten, mit SPIN gedreht.
        float[][][] shellPoint = new float[9][13][];
        // 9 × 13 points cover latitude 0 to π and longitude 0 to 2π. The end points repeat the
        // start, so the quads close the sphere.
        Vector3f at = new Vector3f();
        for (int ring = 0; ring <= 8; ring++) {
            double lat = Math.PI * ring / 8.0;
            for (int col = 0; col <= 12; col++) {
                double lon = 2.0 * Math.PI * col / 12.0;
                at.set((float) (Math.sin(lat) * Math.cos(lon)), (float) Math.cos(lat),
                        (float) (Math.sin(lat) * Math.sin(lon)));
                SPIN.transform(at);
                shellPoint[ring][col] = new float[]{at.x, at.y, at.z};
            }
        }
        ViewQuads shell = out.solid(ShowEffects.FLAT);
        for (int ring = 0; ring < 8; ring++) {
            for (int col = 0; col < 12; col++) {
                float[] p00 = shellPoint[ring][col], p01 = shellPoint[ring][col + 1];
                float[] p10 = shellPoint[ring + 1][col + 1], p11 = shellPoint[ring + 1][col];
                // The pole rings 0 and 7 get one fixed tone. The others get six slices, each two
                // columns (60°) wide.
                int tone = ring == 0 || ring == 7 ? 0xFFF4F4F4 : SLICES[col / 2 % SLICES.length];
                // Einfaches Licht von schräg oben, nach der Flächennormale.
                float cx0 = p00[0] + p01[0] + p10[0] + p11[0];
                // The sum of the four corner vectors points out of the patch, so its direction
                // serves as the face normal.
                float cy0 = p00[1] + p01[1] + p10[1] + p11[1];
                float cz0 = p00[2] + p01[2] + p10[2] + p11[2];
                float glow = (float) Math.sqrt(cx0 * cx0 + cy0 * cy0 + cz0 * cz0);
                // Faces toward LIGHT get up to 1.0 brightness, and faces turned away stay at 0.55.
                float lit2 = 0.55F + 0.45F * Math.max(0, glow < 1.0E-6F ? 0
                        : (cx0 * LIGHT.x + cy0 * LIGHT.y + cz0 * LIGHT.z) / glow);
                // Scales each colour channel by the brightness and forces full alpha.
                int alpha = 0xFF000000
                        | (Math.round(((tone >> 16) & 0xFF) * lit2) << 16)
                        | (Math.round(((tone >> 8) & 0xFF) * lit2) << 8)
                        | Math.round((tone & 0xFF) * lit2);
                // Each unit-sphere corner is scaled by BALL and moved to the ball's
                // camera-relative centre.
                shell.corners(x + p00[0] * BALL, y + p00[1] * BALL, z + p00[2] * BALL,
                        x + p01[0] * BALL, y + p01[1] * BALL, z + p01[2] * BALL,
                        x + p10[0] * BALL, y + p10[1] * BALL, z + p10[2] * BALL,
                        x + p11[0] * BALL, y + p11[1] * BALL, z + p11[2] * BALL,
                        0, 0, 1, 1, alpha, 15728880);
            }
        }
    }

    /**
     * Spawns count glints within ±0.2 horizontally and 0.3 to 0.7 above the Mimi. A null Mimi does
     * nothing.
     */
    private static void sparkle(FriendsWorld.Mimi mimi, int count) {
        if (mimi == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            FriendsWorld.glint(mimi.x + (RANDOM.nextFloat() - 0.5) * 0.4,
                    mimi.y + 0.3 + RANDOM.nextFloat() * 0.4, mimi.z + (RANDOM.nextFloat() - 0.5) * 0.4,
                    0xFFFFF4C0, 0.03F, 0.1F);
        }
    }

}
