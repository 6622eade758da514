package de.alvera.preiswaechter.kart;

/**
 * Pure rules of a kart duel: when both drivers finish the faster time wins; otherwise a
 * driver who finished wins once the other has missed the grace time. Kept free of the
 * scheduler so the judging is testable offline.
 */
public final class KartDuel {
	/** After one driver finishes, the other has this long (ms) to finish too. */
	public static final long GRACE = 45_000L;

	/** Absolute ceiling on a duel (ms). After this with no result it is no contest. */
	public static final long LIMIT = 600_000L;

	public static final long LEAD = 8_000L;

	private KartDuel() {
	}

	/**
	 * Who took it: 0 undecided, 1 the challenger, 2 the called, 3 no contest (equal times,
	 * or nobody decided before {@link #LIMIT}). Negative times mean not finished yet.
	 */
	public static int winner(long challenger, long called, long now) {
		// Both finished decides on times alone, whatever now is.
		if (challenger >= 0 && called >= 0) {
			return challenger == called ? 3 : (challenger < called ? 1 : 2);
		}
		// The challenger is checked first, but both cannot pass here, since only one time is
		// non-negative at this point.
		if (challenger >= 0 && now > challenger + GRACE) {
			return 1;
		}
		if (called >= 0 && now > called + GRACE) {
			return 2;
		}
		// now is compared to LIMIT directly, so it has to be measured from the duel's start, like
		// the finish times.
		return now > LIMIT ? 3 : 0;
	}
}
