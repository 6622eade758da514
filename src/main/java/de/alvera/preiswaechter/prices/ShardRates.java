package de.alvera.preiswaechter.prices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Händlerkurse für Shards, gelesen aus einer JSON-Liste. */
public final class ShardRates {

  // Name aus `text: "..."`, Modellwert aus `floats: [...]`.
  private static final Pattern NAME = Pattern.compile("text:\\s*\"([^\"]+)\"");
  /**
   * Only a single number in the brackets is read; an optional trailing f is ignored.
   */
  private static final Pattern MODEL = Pattern.compile("floats:\\s*\\[([\\d.]+)f?\\]");

  /** Ein Eintrag der Preisliste. Genau eines von {@code material}/{@code name} ist gesetzt. */
  public record Rate(String material, String name, float model, String currency, double rate,
      double base) {

    /** Änderung gegenüber {@code base} in Prozent; null ohne Grundlinie. */
    public double changePercent() {
      // With base 0 the change is 0, not infinite. Example: base 80, rate 100 gives 25 %.
      return base == 0 ? 0 : (rate - base) / base * 100;
    }

    /** Der Anzeigename: bei Besonderen der Name, sonst das Material. */
    public String label() {
      return name != null ? name : material;
    }
  }

  public static final ShardRates EMPTY = new ShardRates(List.of());

  private final List<Rate> rates;
  /** Nach Material, großgeschrieben. */
  private final Map<String, Rate> byMaterial = new HashMap<>();
  /** Nach Name, kleingeschrieben, für die Suche. */
  private final Map<String, Rate> byName = new HashMap<>();

  private ShardRates(List<Rate> rates) {
    this.rates = rates;
    for (Rate r : rates) {
      // Material keys are already upper case from parse; name keys are lower-cased for
      // case-insensitive lookup.
      if (r.material() != null) byMaterial.put(r.material(), r);
      else byName.put(r.name().toLowerCase(Locale.ROOT), r);
    }
  }

  /** Liest die Preisliste aus JSON. */
  public static ShardRates parse(String json) {
    List<Rate> rates = new ArrayList<>();
    for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
      JsonObject o = element.getAsJsonObject();
      String source = o.get("source").getAsString();
      String currency = currency(o.get("target").getAsString());
      double rate = o.get("exchangeRate").getAsDouble();
      // Without base, base equals rate, so the change is 0 %.
      double base = o.has("base") ? o.get("base").getAsDouble() : rate;

      // Besondere Shards kommen als `[...]` mit Namen statt als Material.
      Matcher name = NAME.matcher(source);
      // A name only counts inside a bracket form; otherwise the text after the first colon is the
      // material, or the whole string if there is none.
      if (source.contains("[") && name.find()) {
        Matcher model = MODEL.matcher(source);
        // NaN marks that no model value is present.
        float modelData = model.find() ? Float.parseFloat(model.group(1)) : Float.NaN;
        rates.add(new Rate(null, name.group(1), modelData, currency, rate, base));
      } else {
        String material = source.substring(source.indexOf(':') + 1);
        rates.add(new Rate(material.toUpperCase(Locale.ROOT), null, Float.NaN, currency, rate, base));
      }
    }
    return new ShardRates(List.copyOf(rates));
  }

  /** Anzeigename der Zielwährung. */
  private static String currency(String target) {
    return switch (target.toLowerCase(Locale.ROOT)) {
      // The base currency gets no name; the tooltip then trims the trailing space.
      case "opshards" -> "";
      case "redcoins" -> "RedCoins";
      default -> target;
    };
  }

  /** Der Kurs nach Name oder, ohne Namen, nach Material; {@code null}, wenn unbekannt. */
  public Rate rate(String material, String name) {
    if (name != null) {
      // The name is trimmed and lower-cased to match the keys stored in byName.
      // Mit Namen wird nicht auf das Material zurückgegriffen.
      return byName.get(name.trim().toLowerCase(Locale.ROOT));
    }
    // material must not be null when name is null.
    return byMaterial.get(material.toUpperCase(Locale.ROOT));
  }

  public List<Rate> all() {
    return rates;
  }

  public boolean isEmpty() {
    return rates.isEmpty();
  }
}
