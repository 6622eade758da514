/*
 * Scores one play of a four-lane step chart against input times in milliseconds. press() takes the
 * nearest waiting step in the pressed lane within OK_MS and grades it by offset. release() ends a
 * hold, and update() closes holds that reached their end and marks steps more than OK_MS behind as
 * missed. Every outcome goes through judge(), which feeds the counts, accuracy sum, combo and
 * recent list. Steps must be added in time order, because the scans start at first and stop at the
 * first step out of reach; the old* fields keep a second scoring that score() uses when legacy is
 * set.
 */
package de.alvera.preiswaechter.games;

import java.util.ArrayList;
import java.util.List;

public final class DanceRun {
	public static final long PERFECT_MS = 45;
	public static final long GOOD_MS = 90;
	public static final long OK_MS = 140;
	public static final long HOLD_GRACE_MS = 130;
	public static final int MAX_SCORE = 1_000_000;

	public enum Judgement {
		PERFEKT("Perfekt", 1.0, 0xFF5CF0FF),
		GUT("Gut", 0.7, 0xFF3DDC84),
		OK("Ok", 0.4, 0xFFFFC83D),
		DANEBEN("Daneben", 0.0, 0xFFFF4D4D),
		GEHALTEN("Gehalten", 1.0, 0xFFB98CFF),
		LOSGELASSEN("Losgelassen", 0.0, 0xFFFF8A4D);

		private final String label;
		private final double value;
		private final int colour;

		Judgement(String label, double value, int colour) {
			this.label = label;
			this.value = value;
			this.colour = colour;
		}

		public String label() { return label; }
		public double value() { return value; }
		public int colour() { return colour; }
		public boolean hit() { return value > 0.0; }
	}

	public record Moment(int lane, Judgement judgement, long at) {}

	private static final int WAITING = 0, HOLDING = 1, DONE = 2, MISSED = 3;

	private final List<DanceSteps.Step> steps = new ArrayList<>();
	/**
	 * Parallel to steps: one of WAITING, HOLDING, DONE or MISSED per step index.
	 */
	private final List<Integer> state = new ArrayList<>();
	private final boolean legacy;
	/**
	 * Per lane, the index of the step being held, or -1.
	 */
	private final int[] holding = new int[]{-1, -1, -1, -1};
	private final int[] counts = new int[Judgement.values().length];
	private double sum;
	private int judged;
	private int holds;
	private int combo;
	private int best;
	/**
	 * Index of the earliest step not yet DONE or MISSED; both scans start here.
	 */
	private int first;
	private final List<Moment> recent = new ArrayList<>();
	private int moments;
	private int oldScore;
	private int oldStreak;
	private int oldBest;
	private int oldHits;
	private int oldPerfect;
	private int oldMissed;

	public DanceRun(List<DanceSteps.Step> initial, boolean legacy) {
		this.legacy = legacy;
		for (DanceSteps.Step step : initial) add(step);
	}

	public void add(DanceSteps.Step step) {
		steps.add(step);
		state.add(WAITING);
		if (step.hold()) holds++;
	}

	public void press(int lane, long time) {
		int match = -1;
		long nearest = Long.MAX_VALUE;
		for (int index = first; index < steps.size(); index++) {
			DanceSteps.Step step = steps.get(index);
			// Steps are in time order, so once one lies more than OK_MS ahead, no later step can
			// match.
			if (step.at() - time > OK_MS) break;
			if (state.get(index) != WAITING || step.lane() != lane) continue;
			long difference = time - step.at();
			// The closest offset wins and ties keep the earlier step; e.g. lane 0 steps at 1000
			// and 1100 with a press at 1060 give 60 and -40, so the 1100 step is taken with offset
			// 40, which is PERFEKT.
			if (Math.abs(difference) <= OK_MS && Math.abs(difference) < Math.abs(nearest)) {
				nearest = difference;
				match = index;
			}
		}
		// A stray press only breaks the legacy streak; combo is untouched.
		if (match < 0) { oldStreak = 0; return; }

		long offset = Math.abs(nearest);
		int points = offset <= 70 ? 3 : 1;
		// Legacy points are 3 within 70 ms, else 1, plus 0 for a streak under 5, 1 for 5 to 9 and
		// 2 from 10; offset 80 with streak 7 adds 2.
		oldScore += points + Math.min(oldStreak, 10) / 5;
		oldHits++;
		oldPerfect += points == 3 ? 1 : 0;
		oldStreak++;
		oldBest = Math.max(oldBest, oldStreak);

		Judgement judgement = offset <= PERFECT_MS ? Judgement.PERFEKT
				: offset <= GOOD_MS ? Judgement.GUT : Judgement.OK;
		judge(lane, judgement, time);

		// A hold stays open in its lane until release() or update() gives it a second judgement
		// for its end.
		if (steps.get(match).hold()) {
			state.set(match, HOLDING);
			holding[lane] = match;
		} else {
			state.set(match, DONE);
		}
	}

	public void release(int lane, long time) {
		// Lanes outside 0 to 3, and lanes with no open hold, are ignored.
		int index = lane >= 0 && lane < 4 ? holding[lane] : -1;
		if (index < 0) return;
		holding[lane] = -1;

		DanceSteps.Step step = steps.get(index);
		state.set(index, DONE);
		// Letting go up to HOLD_GRACE_MS early still counts; with until 5000, a release at 4880 is
		// GEHALTEN and at 4860 LOSGELASSEN.
		judge(lane, time >= step.until() - HOLD_GRACE_MS ? Judgement.GEHALTEN : Judgement.LOSGELASSEN, time);
	}

	public void update(long time) {
		for (int lane = 0; lane < 4; lane++) {
			int index = holding[lane];
			// A hold still pressed at its end is judged GEHALTEN, stamped with until rather than
			// the current time.
			if (index < 0 || time < steps.get(index).until()) continue;
			holding[lane] = -1;
			state.set(index, DONE);
			judge(lane, Judgement.GEHALTEN, steps.get(index).until());
		}
		for (int index = first; index < steps.size(); index++) {
			DanceSteps.Step step = steps.get(index);
			// Stop at the first step whose OK_MS window is still open.
			if (time - step.at() <= OK_MS) break;
			if (state.get(index) != WAITING) continue;
			state.set(index, MISSED);
			oldMissed++;
			oldStreak = 0;
			judge(step.lane(), Judgement.DANEBEN, step.at() + OK_MS);
			// A missed hold also books its hold part as LOSGELASSEN without touching sum or combo,
			// so both judgements that total() counts for it occur.
			if (step.hold()) {
				judged++;
				counts[Judgement.LOSGELASSEN.ordinal()]++;
			}
		}
		while (first < steps.size() && state.get(first) != WAITING && state.get(first) != HOLDING) first++;
	}

	private void judge(int lane, Judgement judgement, long time) {
		counts[judgement.ordinal()]++;
		sum += judgement.value();
		judged++;
		// PERFEKT, GUT, OK and GEHALTEN extend the combo; DANEBEN and LOSGELASSEN reset it.
		if (judgement.hit()) { combo++; best = Math.max(best, combo); }
		else combo = 0;
		recent.add(new Moment(lane, judgement, time));
		// Only the last 24 moments are kept, while moments keeps counting, so a caller can tell
		// how many are new.
		if (recent.size() > 24) recent.remove(0);
		moments++;
	}

	/**
	 * Taps count once, holds twice (press and end).
	 */
	public int total() { return steps.size() + holds; }

	public int score() { return legacy ? oldScore : points(); }

	public int points() {
		int max = Math.max(1, total());
		// 900,000 scaled by judgement values over all possible judgements plus 100,000 for the
		// longest combo; 10 perfect taps give 900,000 + 100,000 = 1,000,000. The floor of 1 keeps
		// an empty chart from dividing by zero.
		return (int) Math.round(900000.0 * sum / max + 100000.0 * best / max);
	}

	/**
	 * 1.0 before any judgement.
	 */
	public double accuracy() { return judged == 0 ? 1.0 : sum / judged; }

	public int stars() { return stars(points()); }

	public static int stars(int points) {
		return points >= 970000 ? 5 : points >= 900000 ? 4 : points >= 820000 ? 3
				: points >= 700000 ? 2 : points >= 500000 ? 1 : 0;
	}

	public boolean legacy() { return legacy; }
	public int count(Judgement judgement) { return counts[judgement.ordinal()]; }
	public int hits() { return count(Judgement.PERFEKT) + count(Judgement.GUT) + count(Judgement.OK); }
	public int misses() { return count(Judgement.DANEBEN) + count(Judgement.LOSGELASSEN); }
	public int combo() { return combo; }
	public int best() { return best; }
	public List<DanceSteps.Step> steps() { return steps; }

	public boolean done(int index) {
		// A HOLDING step does not count as done.
		int value = state.get(index);
		return value == DONE || value == MISSED;
	}

	public boolean holding(int index) { return state.get(index) == HOLDING; }
	public boolean missed(int index) { return state.get(index) == MISSED; }
	public boolean holdingLane(int lane) { return holding[lane] >= 0; }
	public List<Moment> recent() { return recent; }
	public int moments() { return moments; }
	public int oldHits() { return oldHits; }
	public int oldPerfect() { return oldPerfect; }
	public int oldMissed() { return oldMissed; }
	public int oldBest() { return oldBest; }
}
