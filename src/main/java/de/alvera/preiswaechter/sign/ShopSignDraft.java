package de.alvera.preiswaechter.sign;

import de.alvera.preiswaechter.logic.PriceLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Der Inhalt des Schildes, das die einzelnen Schritte des Assistenten zusammentragen. */
public final class ShopSignDraft {

	/** Was für einen Laden das Schild eröffnen soll. */
	public static enum Kind {
		/** Kunden kaufen bei uns: wir verkaufen zum Kaufpreis. */
		SELL("Verkauf", "Kunden kaufen bei dir (B)"),
		/** Kunden verkaufen an uns: wir kaufen zum Ankaufspreis. */
		BUY("Ankauf", "du kaufst von Kunden an (S)"),
		/** Beide Richtungen auf derselben Kiste. */
		BOTH("Beides", "Verkauf und Ankauf auf einer Kiste (B:S)");

		private final String label;
		private final String hint;

		private Kind(String label, String hint) {
			this.label = label;
			this.hint = hint;
		}

		/** Die Bezeichnung, mit der der Assistent die Art nennt. */
		public String label() { return label; }

		/** Ein Satz, der beim jeweiligen Wert erklärt, was das heißt. */
		public String hint() { return hint; }

		/**
		 * BOTH counts as selling and as buying, so both price checks apply to it.
		 */
		public boolean sells() { return this != BUY; }
		public boolean buys() { return this != SELL; }

		/**
		 * floorMod wraps any number, negatives too, into the range: with three kinds, -1 gives
		 * BOTH and 3 gives SELL.
		 */
		public static Kind of(int ordinal) {
			Kind[] kinds = Kind.values();
			return kinds[Math.floorMod(ordinal, kinds.length)];
		}
	}

	/** Wie schwer ein Fund wiegt: eines blockiert die Eröffnung, das andere warnt nur. */
	public enum Level { ERROR, WARNING }

	/** Eine Stelle, an der das Schild noch nicht stimmt. */
	public record Problem(Level level, String text) {}

	/** Die Mengen, auf die sich mit einem Griff tippen lässt. */
	public static final int[] QUICK_AMOUNTS = { 1, 8, 16, 32, 64 };

	/** Eine Doppelkiste voll. */
	public static final int MAX_AMOUNT = 27 * 64 * 2;

	/** Die Breite der Preiszeile auf dem Schild, bemessen mit {@link PriceLine#textWidth}. */
	public static final int LINE_WIDTH = 90;

	public static final int LINES = 4;

	private Kind kind = Kind.SELL;
	private int amount = 32;
	/**
	 * NaN marks a price that has not been entered; isPrice and checkPrice both treat it as
	 * missing.
	 */
	private double buy = Double.NaN;
	private double sell = Double.NaN;

	public Kind kind() { return kind; }
	public ShopSignDraft kind(Kind kind) { this.kind = kind; return this; }

	public int amount() { return amount; }
	public ShopSignDraft amount(int amount) { this.amount = amount; return this; }

	public double buy() { return buy; }
	public ShopSignDraft buy(double buy) { this.buy = buy; return this; }

	public double sell() { return sell; }
	public ShopSignDraft sell(double sell) { this.sell = sell; return this; }

	/** Die Preiszeile so, wie sie auf dem Schild steht, z. B. {@code B4.50:S3.20}. */
	public String priceLine() {
		StringBuilder line = new StringBuilder();
		// The B part holds our selling price, stored in buy; the S part holds the purchase price,
		// stored in sell.
		if (kind.sells() && isPrice(buy)) line.append('B').append(PriceLine.formatSignNumber(buy));
		if (kind.buys() && isPrice(sell)) {
			// The colon is added only between two parts, so a line with only S has no leading
			// colon.
			if (!line.isEmpty()) line.append(':');
			line.append('S').append(PriceLine.formatSignNumber(sell));
		}
		return line.toString();
	}

	/** Die vier Zeilen, wie sie ins Schild geschrieben werden. */
	public String[] lines() {
		// The first line stays empty and the last is "?"; parse reads only lines 1 and 2 back.
		return new String[] { "", Integer.toString(amount), priceLine(), "?" };
	}

	/**
	 * Alles, was dem Schild noch im Weg steht.
	 *
	 * @param sellMarket der übliche Verkaufspreis am Markt, {@code NaN}, wenn keiner bekannt ist
	 * @param buyMarket der übliche Ankaufspreis am Markt, {@code NaN}, wenn keiner bekannt ist
	 * @param fee der Anteil, den die Gebühr vom Verkaufserlös abzieht
	 */
	public List<Problem> problems(double sellMarket, double buyMarket, double fee) {
		List<Problem> problems = new ArrayList<>();
		if (amount < 1) {
			problems.add(new Problem(Level.ERROR, "Die Menge muss mindestens 1 sein."));
		} else if (amount > MAX_AMOUNT) {
			problems.add(new Problem(Level.ERROR, "Die Menge ist größer als eine Doppelkiste (" + MAX_AMOUNT + ")."));
		}

		// Short-circuits: a side the kind does not use is not checked and counts as valid.
		boolean sellOk = !kind.sells() || checkPrice(problems, "Verkaufspreis (B)", buy);
		boolean buyOk = !kind.buys() || checkPrice(problems, "Ankaufspreis (S)", sell);

		// Die Breite der Zeile prüfen wir erst, wenn beide Preise gültig sind.
		if (sellOk && buyOk && !priceLine().isEmpty() && PriceLine.textWidth(priceLine()) > LINE_WIDTH) {
			problems.add(new Problem(Level.ERROR, "Die Preiszeile ist zu lang für das Schild."));
		}

		if (sellOk && buyOk && kind == Kind.BOTH) {
			// Here sell is what we pay and buy what customers pay us, so sell >= buy means a loss
			// on each item.
			if (sell >= buy) {
				problems.add(new Problem(Level.WARNING, "Der Ankauf ist nicht billiger als der Verkauf: du machst Verlust."));
			} else if (buy * (1 - fee) <= sell) {
				problems.add(new Problem(Level.WARNING, "Nach der Gebühr bleibt kein Gewinn übrig."));
			}
		}

		if (sellOk && kind.sells() && isPrice(buy)) far(problems, "Verkaufspreis", buy, sellMarket);
		if (buyOk && kind.buys() && isPrice(sell)) far(problems, "Ankaufspreis", sell, buyMarket);
		return problems;
	}

	public static boolean blocked(List<Problem> problems) {
		for (Problem problem : problems) {
			// Warnings alone never block; one error is enough.
			if (problem.level == Level.ERROR) return true;
		}
		return false;
	}

	/**
	 * Der Gewinn je Stück nach der Gebühr, wenn die Kiste verkauft und ankauft.
	 * Bei den anderen Arten oder fehlenden Preisen {@code NaN}.
	 */
	public double profit(double fee) {
		if (kind != Kind.BOTH || !isPrice(buy) || !isPrice(sell)) return Double.NaN;
		// Example: buy 10, sell 7, fee 0.05 gives 9.5 - 7 = 2.5 per item.
		return buy * (1 - fee) - sell;
	}

	private boolean checkPrice(List<Problem> problems, String what, double price) {
		if (Double.isNaN(price)) {
			problems.add(new Problem(Level.ERROR, what + " fehlt."));
			return false;
		}
		if (price <= 0) {
			// Negative prices also end up here, not only zero.
			problems.add(new Problem(Level.ERROR, what + " ist 0: der Preis muss über 0 liegen."));
			return false;
		}
		return true;
	}

	private void far(List<Problem> problems, String what, double price, double market) {
		// With no known market price, or one that is not positive, there is nothing to compare,
		// and this also avoids dividing by zero.
		if (Double.isNaN(market) || market <= 0) return;
		double diff = (price - market) / market;
		// Only a gap of 50 % or more warns: price 15 against market 10 is 50 % above, 4 against 10
		// is 60 % below.
		if (Math.abs(diff) >= 0.5) {
			problems.add(new Problem(Level.WARNING, what + " liegt " + Math.round(Math.abs(diff) * 100)
					+ " % " + (diff > 0 ? "über" : "unter") + " dem Markt."));
		}
	}

	private static boolean isPrice(double price) {
		return !Double.isNaN(price) && price > 0;
	}

	/** Liest ein bestehendes Schild ein; leer, wenn es kein gültiges Ladenschild ist. */
	public static java.util.Optional<ShopSignDraft> parse(String[] lines) {
		// Needs at least four lines, but only lines 1 and 2 must be present.
		if (lines == null || lines.length < LINES || lines[1] == null || lines[2] == null) return java.util.Optional.empty();
		int amount;
		try {
			amount = Integer.parseInt(lines[1].trim());
		} catch (NumberFormatException e) {
			return java.util.Optional.empty();
		}
		var priceLine = PriceLine.parse(lines[2]);
		if (priceLine.isEmpty() || amount < 1) return java.util.Optional.empty();

		ShopSignDraft draft = new ShopSignDraft();
		draft.amount = amount;
		var buy = priceLine.get().part(PriceLine.Side.BUY);
		var sell = priceLine.get().part(PriceLine.Side.SELL);
		draft.buy = buy.map(PriceLine.Part::price).orElse(Double.NaN);
		draft.sell = sell.map(PriceLine.Part::price).orElse(Double.NaN);
		// A price line with neither side can't land here if PriceLine.parse rejects it; otherwise
		// it would count as BUY.
		draft.kind = buy.isPresent() && sell.isPresent() ? Kind.BOTH : buy.isPresent() ? Kind.SELL : Kind.BUY;
		return java.util.Optional.of(draft);
	}

	/**
	 * Liest einen eingegebenen Preis: ein Komma gilt als Punkt, ein angehängtes „k“ als Tausend.
	 * {@code NaN}, wenn die Eingabe keine Zahl ist.
	 */
	public static double parsePrice(String text) {
		if (text == null) return Double.NaN;
		// The comma is replaced before the pattern check, so "4,5" reads as 4.5.
		String s = text.trim().toLowerCase(Locale.ROOT).replace(',', '.');
		// "k" steht für 1000: "4k" wird 4000
		double multiplier = 1;
		if (s.endsWith("k")) {
			multiplier = 1000;
			s = s.substring(0, s.length() - 1);
		}
		// The pattern has no sign or exponent, so negatives and "1e3" give NaN; a bare "k" leaves
		// an empty string and NaN.
		if (s.isEmpty() || !s.matches("\\d+(\\.\\d+)?|\\.\\d+")) return Double.NaN;
		try {
			return Double.parseDouble(s) * multiplier;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** {@code -1}, wenn die Eingabe keine Menge ist. */
	public static int parseAmount(String text) {
		// At most five digits, so the parse can't overflow; values over MAX_AMOUNT still pass and
		// are caught by problems.
		return text == null || !text.trim().matches("\\d{1,5}") ? -1 : Integer.parseInt(text.trim());
	}

	/**
	 * Der Gesamtpreis für eine Menge, auf den Wert eines Schildes gerundet.
	 *
	 * @param unitPrice der Preis je Stück
	 * @param amount die Stückzahl
	 * @param bonus Aufschlag in Prozent
	 * @return der Gesamtpreis, oder {@code NaN} bei ungültigem Preis oder ungültiger Menge
	 */
	public static double total(double unitPrice, int amount, int bonus) {
		if (Double.isNaN(unitPrice) || unitPrice <= 0 || amount < 1) return Double.NaN;
		// Example: unit 2.5, amount 10, bonus 20 gives 30 before sign rounding; a negative bonus
		// lowers the total.
		return PriceLine.signValue(unitPrice * amount * (1 + bonus / 100.));
	}

	/**
	 * Der vorgeschlagene Ankaufspreis: 80 % des Verkaufspreises, mindestens der Marktpreis,
	 * höchstens 90 % des Verkaufspreises. Ohne Verkaufspreis der Marktpreis.
	 *
	 * @param sellPrice unser Verkaufspreis
	 * @param marketRate der Ankaufspreis am Markt
	 */
	public static double defaultPurchase(double sellPrice, double marketRate) {
		if (Double.isNaN(sellPrice) || sellPrice <= 0) return isPrice(marketRate) ? marketRate : Double.NaN;
		double standard = sellPrice * 0.8;
		// The market price may raise the suggestion, but the cap below still wins: sell 10, market
		// 9.5 gives 9.
		if (isPrice(marketRate)) standard = Math.max(standard, marketRate);
		// bleibt mindestens 10 % unter dem Verkaufspreis
		return Math.min(standard, sellPrice * 0.9);
	}
}
