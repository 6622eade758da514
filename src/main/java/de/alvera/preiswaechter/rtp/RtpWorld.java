package de.alvera.preiswaechter.rtp;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Eine Random-teleport-Welt: ihre Art und ihre Nummer. */
public record RtpWorld(RtpWorldType type, int index) {

	/** Die Kennung, unter der die Art ihre Welten auflistet, also `farm-7`. */
	public String key() {
		return type.server() + "-" + index;
	}

	/** So bezeichnen wir sie gegenüber den Spielern, `Farmwelt 7`. */
	public String label() {
		return type.label() + " " + index;
	}

	/** Der Befehl, mit dem sie sich anfliegen lässt. */
	public String travelCommand() {
		return "nav " + key();
	}

	/**
	 * Liest aus der Verbindungsmeldung, auf welche Welt der Server uns befördert hat.
	 *
	 * @param message die Systemmeldung
	 * @return die Welt, oder {@code null}, ist es keine Verbindungsmeldung oder steht keine bekannte Welt darin
	 */
	public static RtpWorld fromConnect(String message) {
		// Returns null without a match, so callers can tell a connect message from other chat;
		// isConnect uses the same pattern.
		Matcher m = CONNECT.matcher(message);
		if (!m.find()) return null;
		// Upper-casing with the root locale keeps the match stable against the upper-case
		// announced names, whatever the default locale.
		String announced = m.group(1).trim().toUpperCase(Locale.ROOT);
		for (RtpWorldType type : RtpWorldType.values()) {
			// The trailing space keeps a name from matching only the front of a longer word.
			String prefix = type.announced() + " ";
			if (!announced.startsWith(prefix)) continue;
			try {
				// Only the rest after the prefix is parsed; "FARMWELT 3" gives 3, while "FARMWELT
				// x" ends the search with null rather than trying other types.
				int index = Integer.parseInt(announced.substring(prefix.length()).trim());
				// Numbers below 1 are no world; the loop moves on to the next type instead of
				// returning.
				if (index < 1) continue;
				return new RtpWorld(type, index);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Ob die Meldung eine Verbindung zu einer Welt ist. */
	public static boolean isConnect(String message) {
		return CONNECT.matcher(message).find();
	}

	/**
	 * Liest eine gespeicherte Kennung zurück.
	 *
	 * @param key die Kennung, wie sie {@link #key()} liefert
	 * @return die Welt, oder {@code null}, ist die Kennung nicht gültig
	 */
	public static RtpWorld fromKey(String key) {
		for (RtpWorldType type : RtpWorldType.values()) {
			String prefix = type.server() + "-";
			// Only the first type whose prefix fits is tried; a number that fails to parse gives
			// null at once.
			if (!key.startsWith(prefix)) continue;
			try {
				// Unlike fromConnect, zero or negative numbers pass here, so "farm-0" comes back
				// as a world.
				return new RtpWorld(type, Integer.parseInt(key.substring(prefix.length())));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Die Verbindungsmeldung des Servers, etwa „Verbinde zu FARMWELT 3 ...“; die Gruppe ist der Weltname. */
	private static final Pattern CONNECT = Pattern.compile("Verbinde zu ([^.]+?)\\s*\\.\\.\\.");
}
