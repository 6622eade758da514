package de.alvera.preiswaechter.logic;

import com.google.gson.JsonParser;

import java.time.LocalDateTime;

/**
 * Leitet aus der DAILY-Liste eines Preisverlaufs den Wochen-Durchschnitt eines Gegenstands ab: der über die verkauften Stück gewichtete Mittelwert der Einträge der letzten 7 Tage.
 */
public final class TradeHistory {

	/**
	 * Länge des gemittelten Fensters in Tagen.
	 */
	public static final int DAYS = 7;

	private TradeHistory() {
	}

	/**
	 * Mittelt fehlersicher: eine kaputte DAILY-Zeile fällt aus der Rechnung, statt die übrigen mitzureißen. {@link Double#NaN}, wenn DAILY fehlt oder kein verwertbarer Eintrag übrig bleibt.
	 */
	public static double weeklyAverage(String json, LocalDateTime now) {
		var factory = JsonParser.parseString(json).getAsJsonObject();
		if (!factory.has("DAILY") || !factory.get("DAILY").isJsonArray())
			return Double.NaN;
		var earliest = now.minusDays(DAYS);
		var daily = factory.getAsJsonArray("DAILY");
		double value = 0.;
		long items = 0;
		for (var element : daily) {
			if (!element.isJsonObject())
				continue; //ein kaputter Eintrag fällt raus
			var day = element.getAsJsonObject();
			if (!day.has("timestamp") || !day.has("avgPrice") || !day.has("items"))
				continue; //ein kaputter Eintrag fällt raus
			try {
				// Entries exactly at the seven-day boundary are kept; only older ones are skipped.
				if (LocalDateTime.parse(day.get("timestamp").getAsString()).isBefore(earliest))
					continue;
				var sold = day.get("items").getAsLong();
				// Days without sales carry no weight and would otherwise only add a price with zero
				// weight.
				if (sold <= 0)
					continue;
				// Weighted by pieces sold: 10 sold at 2.0 and 30 at 4.0 give (20 + 120) / 40 = 3.5.
				value += day.get("avgPrice").getAsDouble() * sold;
				items += sold;
			} catch (RuntimeException ignored) {
				continue; //ein kaputter Eintrag fällt raus, auch mit null oder Text statt einer Zahl
			}
		}
		return items == 0 ? Double.NaN : value / items;
	}

}
