package de.alvera.preiswaechter.bk.teleport;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reine Validierung für "Zum Shop teleportieren": nur CB1–CB6 als Nav-Ziel und
 * Shop-Warps nach {@code ^[A-Za-z0-9_]{1,32}$}.
 */
public final class ShopTeleportValidator {

	private ShopTeleportValidator() {
	}

	private static final Set<String> ALLOWED_CITYBUILDS = Set.of("CB1", "CB2", "CB3", "CB4", "CB5", "CB6");
	private static final Pattern SHOP_WARP_PATTERN = Pattern.compile("^[A-Za-z0-9_]{1,32}$");
	/**
	 * Accepts "sw X" and "/sw X" in any case with any spacing; the name part may still contain
	 * spaces and is then checked by the warp pattern.
	 */
	private static final Pattern SW_PREFIX = Pattern.compile("^/?\\s*sw\\s+(.+)$", Pattern.CASE_INSENSITIVE);

	/** Entfernt ein optionales "/sw "-Prefix und trimmt Whitespace. */
	public static String extractShopWarpName(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		Matcher matcher = SW_PREFIX.matcher(trimmed);
		if (matcher.matches()) {
			return matcher.group(1).trim();
		}
		return trimmed;
	}

	/**
	 * Anzeigeform "/sw X": bestehendes Prefix bleibt, nacktes "X" wird ergänzt,
	 * leere/null Eingabe wird als blank behandelt.
	 */
	public static String formatShopWarpForDisplay(String value) {
		String name = extractShopWarpName(value);
		if (name == null || name.isEmpty()) {
			// For blank input the trimmed original is returned, so "/sw " alone displays as "/sw"
			// rather than getting a prefix.
			return value == null ? "" : value.trim();
		}
		return "/sw " + name;
	}

	/** Normalisiert einen Citybuild-Tag auf die kanonische Großschreibung ("cb3" → "CB3"). */
	public static String normalizeCitybuild(String value) {
		if (value == null) {
			return "";
		}
		// Führende Nullen verwerfen: "CB03" → "CB3", "CB0" bleibt "CB0" (ungültig).
		// Unparsbarer Inhalt wird nur trim+upper zurückgegeben.
		java.util.regex.Matcher matcher = CB_LEADING_ZERO_PATTERN.matcher(value.trim().toUpperCase(java.util.Locale.ROOT));
		// Anything not matching the pattern, such as "CB0" or "CBX", is returned only uppercased
		// and then fails the allowlist.
		if (!matcher.matches()) {
			return value.trim().toUpperCase(java.util.Locale.ROOT);
		}
		return "CB" + matcher.group(1);
	}

	/** "CB", beliebig viele führende Nullen, dann eine Zahl ohne führende Null, und nichts sonst. */
	private static final Pattern CB_LEADING_ZERO_PATTERN = Pattern.compile("^CB0*([1-9][0-9]*)$");

	public static boolean isAllowedCitybuild(String citybuild) {
		return citybuild != null && ALLOWED_CITYBUILDS.contains(citybuild);
	}

	/** Shop-Warp muss nach optionalem "/sw "-Prefix dem Shop-Warp-Muster entsprechen. */
	public static boolean isValidShopWarp(String value) {
		String name = extractShopWarpName(value);
		return name != null && SHOP_WARP_PATTERN.matcher(name).matches();
	}

	/** Konkreter Grund, warum ein Citybuild + Shop-Paar keinen Shop-Teleport erlaubt. */
	public enum Reason {
		NO_CITYBUILD("Kein Citybuild hinterlegt."),
		NO_SHOP_WARP("Kein Shop-Warp hinterlegt."),
		BOTH_MISSING("Für diese Karte ist kein vollständiger Shop hinterlegt.");

		public final String message;

		Reason(String message) {
			this.message = message;
		}
	}

	/**
	 * Welches konkrete Feld macht das Paar ungültig? Nutzt dieselben
	 * Normalisierungs-/Gültigkeitsregeln wie {@link #validate}.
	 *
	 * @return der Verwerfungsgrund, oder {@code null}, wenn Citybuild und Shop-Warp gemeinsam gültig sind
	 */
	public static Reason invalidReason(String citybuild, String shopWarp) {
		// Both flags are computed first so that the case where both fields fail reports
		// BOTH_MISSING rather than the first failure found.
		boolean cbOk = isAllowedCitybuild(normalizeCitybuild(citybuild));
		boolean swOk = isValidShopWarp(shopWarp);
		if (!cbOk && !swOk) {
			return Reason.BOTH_MISSING;
		}
		if (!cbOk) {
			return Reason.NO_CITYBUILD;
		}
		if (!swOk) {
			return Reason.NO_SHOP_WARP;
		}
		return null;
	}

	/** Validierter Ausführungsplan: nackter Citybuild-Tag und nackter Shop-Warp-Name. */
	public record ValidatedTarget(String citybuild, String shopWarp) {

		/** {@code nav CBn}, ohne führenden "/". */
		public String navCommand() {
			return "nav " + citybuild;
		}

		/** {@code sw Name}, ohne führenden "/". */
		public String swCommand() {
			return "sw " + shopWarp;
		}

	}

	/**
	 * @return der validierte Plan, oder null bei ungültigem Citybuild oder Shop-Warp.
	 */
	public static ValidatedTarget validate(String citybuild, String shopWarp) {
		// The warp name is stored without its prefix, so swCommand does not double the "sw".
		String normalizedCb = normalizeCitybuild(citybuild);
		if (!isAllowedCitybuild(normalizedCb)) {
			return null;
		}
		String name = extractShopWarpName(shopWarp);
		if (name == null || !SHOP_WARP_PATTERN.matcher(name).matches()) {
			return null;
		}
		return new ValidatedTarget(normalizedCb, name);
	}

}
