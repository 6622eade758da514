/*
 * Derives a four-lane step chart from a song's melody for one level. Each tone is delayed by
 * LEAD_MS and scaled by the level tempo, filtered by the level's grid and minimum gap, given a
 * lane from its pitch movement, moved off long same-lane runs and busy lanes, and made a hold if
 * long enough. Selected bar starts get a second jump step, and the result is sorted by time, then
 * lane.
 */
package de.alvera.preiswaechter.games;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class DanceSteps {
	public static final long LEAD_MS = 3000;
	public static final long TAIL_MS = 1500;

	/** Gehaltene Schritte enden etwas vor dem Notenende und dauern mindestens HOLD_LEAST. */
	private static final long HOLD_BREATH = 110;
	private static final long HOLD_LEAST = 320;

	/**
	 * until equals at for a tap.
	 */
	public record Step(long at, int lane, long until) {
		public boolean hold() { return until > at; }
	}

	private DanceSteps() {}

	public static List<Step> of(DanceSong song, DanceLevel level) {
		// Times are divided by level.tempo(); with 2.0, a tone at 4000 ms lands at 3000 + 2000 =
		// 5000 ms.
		double scale = 1.0 / level.tempo();
		List<Step> result = new ArrayList<>();
		long last = Long.MIN_VALUE / 2;
		// End time of the last step placed in each lane, read by free().
		long[] tracks = new long[4];
		int lastLane = -1;
		int lastMidi = -1;
		int run = 0;
		int lastJump = Integer.MIN_VALUE;
		for (DanceSong.Tone tone : song.melody()) {
			long at = LEAD_MS + Math.round(tone.at() * scale);
			// Raster: jede Position zwischen den Zaehlzeiten entfaellt.
			if (level.grid() > 0) {
				// With beat 0.25 and grid 2 the unit is 0.125; inBar 0.375 is kept (3 units),
				// 0.3125 is dropped.
				double unit = song.beat() / level.grid();
				double position = tone.inBar() / unit;
				if (Math.abs(position - Math.round(position)) > 1e-6) continue;
			}
			// Tones closer than level.gap() to the last placed step are skipped.
			if (at - last < level.gap()) continue;
			int lane;
			if (lastMidi < 0) lane = Math.floorMod(tone.midi(), 4);
			else {
				int step = tone.midi() - lastMidi;
				// Rising pitch moves one lane on, or two for a leap over 4 semitones; falling
				// moves one back (+3) or two; the same pitch keeps the lane. From lane 1, up 7
				// gives 3 and down 2 gives 0.
				step = step > 0 ? lastLane + (step > 4 ? 2 : 1)
						: step < 0 ? lastLane + (step < -4 ? 2 : 3) : lastLane;
				lane = Math.floorMod(step, 4);
			}
			// Zu viele gleiche Spuren hintereinander: eine weiter.
			run = lane == lastLane ? run + 1 : 0;
			// run counts repeats after the first, so the third step in a row in one lane moves on,
			// the fifth on EXPERTE.
			if (run >= (level == DanceLevel.EXPERTE ? 4 : 2)) {
				lane = Math.floorMod(lane + 1, 4);
				run = 0;
			}
			lane = free(tracks, lane, at);
			long end = Math.round(tone.length() * scale);
			// With end 1400 the hold ends 200 ms early at at + 1200; with end 400 it would end at
			// + 290, so it is raised to at + 320.
			long until = end >= level.hold()
					? Math.max(at + HOLD_LEAST, at + end - Math.max(HOLD_BREATH, end / 7)) : at;
			result.add(new Step(at, lane, until));
			tracks[lane] = until;
			// Sprung: zum Taktanfang eine zweite Spur gegenueber.
			boolean onBeat = tone.inBar() == 0;
			if (level.jumps() > 0 && onBeat && Math.floorMod(tone.bar(), level.jumps()) == 0
					&& tone.bar() != lastJump && tone.bar() > 0) {
				int twin = Math.floorMod(lane + 2, 4);
				twin = free(tracks, twin, at);
				// If free() found no lane other than the step's own, no jump is added.
				if (twin != lane) {
					result.add(new Step(at, twin, at));
					tracks[twin] = at;
					// At most one jump per bar.
					lastJump = tone.bar();
				}
			}
			lastLane = lane;
			lastMidi = tone.midi();
			last = at;
		}
		result.sort(Comparator.comparingLong(Step::at).thenComparingInt(Step::lane));
		return List.copyOf(result);
	}

	/** Schritte aus der alten Tanzkarte, ohne Halten. */
	public static List<Step> classic(long offset) {
		List<Step> result = new ArrayList<>();
		for (DanceChart.Note note : DanceChart.of(offset))
			result.add(new Step(note.at(), note.lane(), note.at()));
		return List.copyOf(result);
	}

	/** Laenge: vorgegebenes Ende oder letztes Schrittende plus TAIL_MS, mindestens LEAD_MS + TAIL_MS. */
	public static long length(List<Step> steps, long end) {
		long last = end;
		// A last step ending at 60000 gives 61500 when end is smaller.
		for (Step step : steps) last = Math.max(last, step.until() + TAIL_MS);
		return Math.max(last, LEAD_MS + TAIL_MS);
	}

	/** Naechste freie Spur ab der gewuenschten. */
	private static int free(long[] tracks, int first, long at) {
		for (int turn = 0; turn < 4; turn++) {
			int lane = Math.floorMod(first + turn, 4);
			// A lane is free once its last step ended more than 60 ms before at; if none is, the
			// wanted lane is used anyway.
			if (tracks[lane] < at - 60) return lane;
		}
		return first;
	}
}
