package de.alvera.preiswaechter.logic;

import java.util.Optional;

/**
 * Ein Laden-Schild aus vier Zeilen: Besitzer, Stückzahl, Preiszeile, Gegenstand.
 */
public record ShopSign(String owner, int quantity, PriceLine priceLine, String item) {

	/**
	 * Liest ein Schild (vier Zeilen); {@link Optional#empty} heißt genau: das ist kein Laden.
	 */
	public static Optional<ShopSign> parse(String[] lines) {
		if (lines == null || lines.length < 4)
			return Optional.empty();
		// All four lines must be non-null before any is read; extra lines are ignored.
		for (var i = 0; i < 4; i++)
			if (lines[i] == null)
				return Optional.empty();
		var owner = lines[0].trim();
		if (owner.isEmpty())
			return Optional.empty();
		int quantity;
		try {
			quantity = Integer.parseInt(lines[1].trim());
		} catch (NumberFormatException ignored) {
			return Optional.empty();
		}
		// Zero or negative quantities are treated as no shop at all.
		if (quantity <= 0)
			return Optional.empty();
		var priceLine = PriceLine.parse(lines[2]);
		if (priceLine.isEmpty())
			return Optional.empty();
		// The item line may be empty; only owner, quantity and price line are checked.
		return Optional.of(new ShopSign(owner, quantity, priceLine.get(), lines[3].trim()));
	}

	/**
	 * Gehört das Schild diesem Spieler? Groß- und Kleinschreibung zählen nicht.
	 */
	public boolean isOwnedBy(String self) {
		// A null or blank name never matches, even against an odd owner line.
		return self != null && !self.isBlank() && owner.equalsIgnoreCase(self.trim());
	}

}
