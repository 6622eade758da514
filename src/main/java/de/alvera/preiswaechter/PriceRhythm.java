/*
 * Enumerates two rhythm values, DAILY and LIVE, with no behaviour attached.
 */
package de.alvera.preiswaechter;

public enum PriceRhythm {
    DAILY,
    LIVE
}
