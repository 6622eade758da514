/*
 * Two constants, INSTANT and SLOW, carrying no data or behavior.
 */
package de.alvera.preiswaechter;

public enum TradeSpeed {
	INSTANT,
	SLOW
}
