/*
 * Splits a plain chat line of the form "Rank | Player » text" into its three parts after removing
 * §-format codes, giving null when no line matches.
 */
package de.alvera.preiswaechter.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Zerlegte Chatzeile: Rang, Spieler und Text. */
public record ChatLine(String rank, String player, String text) {

  /**
   * An optional leading "… » " prefix and symbol glyphs are skipped; "Admin | Steve » hi" gives
   * rank "Admin", player "Steve", text "hi".
   */
  private static final Pattern LINE = Pattern.compile(
      "^(?:.*?» )??\\s*(?:[\\p{Co}\\p{So}]+\\s*)?"
          + "([\\p{L}+][\\p{L}+ ]{0,18}?) \\| (~?\\.?[A-Za-z0-9_]{2,16}) »\\s*(.+)$");

  private static final Pattern FORMAT = Pattern.compile("§[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

  public static ChatLine parse(String plain) {
    if (plain == null) {
      return null;
    }
    var text = FORMAT.matcher(plain).replaceAll("");
    ChatLine result = null;
    // Bei mehreren Zeilen gilt die letzte passende.
    for (var candidate : text.split("\n")) {
      var matcher = LINE.matcher(candidate.trim());
      if (matcher.matches()) {
        var message = matcher.group(3).trim();
        if (message.endsWith("»")) {
          message = message.substring(0, message.length() - 1).trim();
        }
        result = new ChatLine(matcher.group(1).trim(), matcher.group(2), message);
      }
    }
    return result;
  }
}
