package de.alvera.preiswaechter.bk.server;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Server-Allowlist als reine String-Prüfung.
 */
public final class ServerAllowlist {

	/** Freigegebene Hauptdomain; Subdomains davon sind ebenfalls erlaubt. */
	private static final String ALLOWED_DOMAIN = "opsucht.net";

	private ServerAllowlist() {
	}

	/** Hängender ganzzahliger Doppelpunkt-Port am Ende eines Hosts. */
	private static final Pattern TRAILING_PORT = Pattern.compile(":\\d+$");

	/**
	 * @param host die Zieladresse oder null.
	 * @return true genau dann, wenn der Host die freigegebene Domain selbst oder eine ihrer
	 *         Subdomains ist (case-insensitive, ein hängender Port wird ignoriert).
	 */
	public static boolean isAllowed(String host) {
		if (host == null) {
			return false;
		}
		String normalized = normalizeHost(host);
		if (normalized.isEmpty()) {
			return false;
		}
		// The dot in the suffix check requires a whole label, so a host that only ends with the
		// domain text without a dot before it is rejected.
		return normalized.equals(ALLOWED_DOMAIN) || normalized.endsWith("." + ALLOWED_DOMAIN);
	}

	/** Trimmt Whitespace, lowercased und entfernt einen hängenden ganzzahligen Doppelpunkt-Port. */
	private static String normalizeHost(String host) {
		// Trim comes first so that a port followed by whitespace still matches the end anchor of
		// the port pattern.
		String trimmed = host.trim();
		// IPv6-Literale in eckigen Klammern werden nicht per Port-Regex zerlegt, sondern nur
		// lowercased; sie können der Domain nie entsprechen.
		if (trimmed.startsWith("[")) {
			return trimmed.toLowerCase(Locale.ROOT);
		}
		// Only digits after the last colon are removed; a host like "name:" keeps its colon and
		// then fails the domain check.
		return TRAILING_PORT.matcher(trimmed).replaceFirst("").toLowerCase(Locale.ROOT);
	}

}
