/*
 * Static-only holder for one SLF4J logger named for the BK part, two URL strings and an old mod id
 * string; the private constructor blocks instantiation.
 */
package de.alvera.preiswaechter.bk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gemeinsame Konstanten für den BK-Anteil von ChronoKit. */
public final class Bk {
	public static final Logger LOGGER = LoggerFactory.getLogger("ChronoKit BK");

	public static final String WEBSITE_URL = "https://cards.example";
	public static final String DISCORD_INVITE_URL = "https://discord.gg/example";
	public static final String OLD_MOD_ID = "bkmpcardbrowser";

	private Bk() {
	}
}
