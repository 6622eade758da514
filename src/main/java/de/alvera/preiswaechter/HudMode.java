/*
 * Three levels of HUD detail, from DETAILED through COMPACT to URGENT_ONLY.
 */
package de.alvera.preiswaechter;

public enum HudMode {
    DETAILED,
    COMPACT,
    URGENT_ONLY
}
