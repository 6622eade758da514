/*
 * Lazily loads one JSON resource into a flat map on first use, turning nested objects into dotted
 * keys. has and translate both go through texts(), so whichever runs first pays for the load.
 * getTranslation just delegates to translate.
 */
package de.alvera.labyshim.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Liest unsere Texte (assets/preiswaechter/i18n/de_de.json) einmalig ein und legt verschachtelte
 * Schlüssel mit Punkten zusammen. Unbekannte Schlüssel werden unverändert zurückgegeben.
 */
public final class I18n {

  private static Map<String, String> texts;

  private I18n() {
  }

  private static Map<String, String> texts() {
    if (texts == null) {
      Map<String, String> out = new HashMap<>();
      try (InputStream in = I18n.class.getResourceAsStream("/assets/preiswaechter/i18n/de_de.json")) {
        if (in != null) {
          flatten("", JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(), out);
        }
      } catch (Exception ignored) {
      }
      // This is set even when the resource is missing or parsing fails, so a broken file leaves an
      // empty map and is never retried.
      texts = out;
    }
    return texts;
  }

  private static void flatten(String prefix, JsonObject object, Map<String, String> out) {
    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
      // For {"a":{"b":"x"}}, the recursion passes prefix "a" and stores "a.b" → "x". Arrays and
      // JSON nulls are skipped.
      String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
      if (entry.getValue().isJsonObject()) {
        flatten(key, entry.getValue().getAsJsonObject(), out);
      } else if (entry.getValue().isJsonPrimitive()) {
        out.put(key, entry.getValue().getAsString());
      }
    }
  }

  public static boolean has(String key) {
    return texts().containsKey(key);
  }

  public static String translate(String key, Object... args) {
    String message = texts().get(key);
    if (message == null) {
      return key;
    }
    // Without arguments the text is returned raw, so a literal % is not parsed as a format sign.
    return args.length == 0 ? message : String.format(message, args);
  }

  public static String getTranslation(String key, Object... args) {
    return translate(key, args);
  }
}
