package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.games.DanceGame;
import de.alvera.preiswaechter.games.DancePractice;
import de.alvera.preiswaechter.games.DanceRun;
import de.alvera.preiswaechter.games.DanceSteps;
import de.alvera.preiswaechter.games.MimiGames;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Automatic dancer for the dance battle and the solo practice: presses and releases the steps'
 * lanes itself, with a timing spread and miss rate that depend on the {@linkplain #skill skill}.
 */
public final class DanceAuto {

    /** Skill from 0 to 100, or -1 when off. */
    private static volatile int skill = -1;
    private static int pressedUpTo;
    private static DanceGame driven;

    private DanceAuto() {}

    /** Sets the skill (0-100), or -1 to turn it off. */
    public static void skill(int skill) { DanceAuto.skill = skill; }

    /** Plays the battle's dance while its match is running. */
    static void battle(MimiGames games) {
        if (skill < 0 || games == null || games.match() == null || games.dance() == null
            || !games.match().playing())
            return;
        drive(games.dance(), games.songTime(games.match()), games::danceHit, games::danceRelease);
    }

    /** Plays the solo practice game. */
    static void alone() {
        DanceGame game = DancePractice.game();
        if (skill < 0 || game == null)
            return;
        long time = DancePractice.time();
        drive(game, time, lane -> game.press(lane, time), lane -> game.release(lane, time));
    }

    private static void drive(DanceGame driven, long now, IntConsumer onPress, IntConsumer onRelease) {
        // A different game restarts the progress from the first step.
        if (driven != DanceAuto.driven) {
            DanceAuto.driven = driven;
            pressedUpTo = 0;
        }
        DanceRun run = driven.run();
        List<?> steps = run.steps();
        // rolls and timing offsets come from the step index, so a run plays the same each time
        int miss = Math.max(0, 100 - skill);
        int slop = miss * 2; // timing spread either way
        // Rescans up to 8 steps behind the progress mark, so holds that are still running get
        // their release.
        for (int i = Math.max(0, pressedUpTo - 8); i < steps.size(); i++) {
            DanceSteps.Step step = (DanceSteps.Step) steps.get(i);
            // Steps more than 200 ms ahead stop the scan, which relies on steps ordered by time.
            if (step.at() - now > 200)
                break;
            // Fixed multipliers give the same roll and slip for the same index on every run.
            int roll = Math.floorMod(i * 7919 + 13, 100);
            long slip = slop == 0 ? 0 : Math.floorMod(i * 104729L, 2 * slop + 1) - slop;
            if (run.holding(i)) {
                // a missed roll lets go of the hold early
                long offset = roll < 100 - skill ? 400 : 20;
                if (now >= step.until() - offset)
                    onRelease.accept(step.lane());
            } else if (i >= pressedUpTo && !run.done(i)) {
                // the step counts as handled once its time has come; some rolls skip the press
                if (now >= step.at() + slip) {
                    // Progress moves past the step even when the press is skipped, so a skipped
                    // step is never retried.
                    pressedUpTo = Math.max(pressedUpTo, i + 1);
                    // Presses when roll < skill + half the rest. Example: skill 60 presses 80 of
                    // 100 rolls.
                    if (roll < skill + (100 - skill) / 2)
                        onPress.accept(step.lane());
                }
            }
        }
    }

}
