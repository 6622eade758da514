package de.alvera.preiswaechter.v1_21_11.build;

import java.util.Locale;

/**
 * Zahlen-Formatierung für die Bau-Anzeigen.
 */
public final class Texts
{

	private Texts()
	{
	}

	/** Kurzform: unter 1000 die Zahl selbst, bis 9999 mit einer Nachkommastelle und "k", darüber ganze Tausend mit "k". */
	public static String compact(long count)
	{
		if (count < 1000)
		{
			return Long.toString(count);
		}
		if (count < 10000)
		{
			// Formats in the German style. For example, 1234 becomes "1,2k".
			return String.format(Locale.GERMANY, "%.1fk", count / 1000.0);
		}
		// Integer division truncates, so 15999 becomes "15k". Negative values all fall into the
		// first branch.
		return (count / 1000) + "k";
	}

	/** Mit deutschen Tausendertrennzeichen. */
	public static String full(long count)
	{
		return String.format(Locale.GERMANY, "%,d", count);
	}
}
