package de.alvera.preiswaechter.logic;

/**
 * Quelle der Durchschnittspreise, mit denen Gegenstände bewertet werden.
 */
@FunctionalInterface
public interface TradePrices {

	/**
	 * Durchschnittspreis eines Gegenstands; {@link Double#NaN}, wenn keiner bekannt ist.
	 */
	double averagePrice(String item);

	/**
	 * Kennt keinen Preis.
	 */
	TradePrices NONE = item -> Double.NaN;

}
