package de.alvera.preiswaechter.games;

/**
 * Tempo pro Lied aus einer austauschbaren Quelle.
 */
public final class DanceTempo {
	@FunctionalInterface
	public interface Source { double bpm(String id, String text); }

	private static volatile Source source = (id, text) -> Double.NaN;

	private DanceTempo() {}

	/**
	 * Passing null restores the source that always yields NaN.
	 */
	public static void use(Source next) { source = next == null ? (id, text) -> Double.NaN : next; }

	/** Das Tempo zwischen 40 und 260 BPM oder NaN. */
	public static double of(String id, String text) {
		try {
			double bpm = source.bpm(id, text);
			// Values outside 40 to 260, NaN and any exception from the source all turn into NaN.
			return bpm >= 40 && bpm <= 260 ? bpm : Double.NaN;
		} catch (RuntimeException fehler) {
			return Double.NaN;
		}
	}
}
