package de.alvera.preiswaechter.rtp;

/** Die Arten der Random-teleport-Welten, die der Server je als eigene Reihe führt. */
public enum RtpWorldType {
	
	/** Die Farmwelt. */
	FARM("Farmwelt", "farm", "FARMWELT", 12),

	/** Die Netherwelt. */
	NETHER("Netherwelt", "nether", "NETHER", 2);

	private final String label;
	private final String server;
	private final String announced;
	private final int count;

	/**
	 * The parameter order is label, server key, announced name, count; swapping the strings would
	 * break both key parsing and connect parsing.
	 */
	RtpWorldType(String label, String server, String announced, int count) {
		this.label = label;
		this.server = server;
		// Must be upper case, since fromConnect compares it against the upper-cased message text.
		this.announced = announced;
		this.count = count;
	}

	/** Die Art, wie wir sie gegenüber den Spielern bezeichnen, also {@code Farmwelt}. */
	public String label() { return label; }

	/** Die Kennung, unter der der Server ihre Welten auflistet, also {@code farm-7}. */
	public String server() { return server; }

	/** Wie der Server sie in seiner Verbindungsmeldung nennt, also {@code FARMWELT 12}. */
	public String announced() { return announced; }

	/** Wie viele Welten die Reihe führt. */
	public int count() { return count; }
}
