/*
 * Loads an addon's settings from JSON by reflecting over its ConfigProperty fields, keyed by field
 * name, and writes them back the same way. load must run first: it builds the config, reads the
 * own file or the first existing helper, copies a good own file to .bak, and on a broken own file
 * moves it aside and falls back to that backup. It then attaches change listeners that stamp
 * changedAt. waiting() checks that stamp and save() clears it, so a caller can hold back saving
 * until edits settle.
 */
package de.alvera.labyshim.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.configuration.exception.ConfigurationSaveException;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.labyshim.util.logging.Logging;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Liest und schreibt die Einstellungen als JSON. Fehlt die eigene Datei, werden die
 * Einstellungen aus einer der übergebenen älteren Dateien übernommen.
 */
final class ConfigStore<C extends AddonConfig> {

  /**
   * Pretty printing keeps the saved file readable by hand.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  private final Class<C> type;
  private final Path file;
  private final Logging logger;

  /** Zeitpunkt der letzten ungespeicherten Änderung; 0, solange nichts wartet. */
  private volatile long changedAt;

  /** Was beim Laden schiefging, in einem Satz für den Spieler; wird einmal gezeigt. */
  private String problem;

  /** Keine Einstellungsdatei gefunden. */
  private boolean firstStart;

  ConfigStore(Class<C> type, Path file, Logging logger) {
    this.type = type;
    this.file = file;
    this.logger = logger;
  }

  /**
   * Liest die Einstellungen. Fehlt die eigene Datei, wird die erste vorhandene aus
   * {@code helpers} übernommen und gleich gespeichert; sonst wird eine Sicherung angelegt.
   * Ist die eigene Datei kaputt, greift {@link #rescue}.
   */
  C load(Path... helpers) {
    C config;
    try {
      // The config class needs a no-argument constructor. Any failure aborts load with
      // IllegalStateException instead of returning no settings.
      config = type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Einstellungen nicht anlegbar", e);
    }
    // The own file wins whenever it exists. Helpers are consulted only when it is missing, in the
    // order given, skipping null entries.
    Path source = Files.isRegularFile(file) ? file : null;
    if (source == null) {
      for (Path helper : helpers) {
        if (helper != null && Files.isRegularFile(helper)) {
          source = helper;
          break;
        }
      }
    }
    // True only when neither the own file nor any helper exists. A broken own file does not count
    // as a first start.
    firstStart = source == null;
    if (source != null) {
      try {
        read(config, parse(source));
        // A helper source is written into the own file at once, so the next start reads the own
        // file. No backup is made on that run.
        if (!source.equals(file)) {
          // Übernommen (Vorversion/Helfer): in unser Zuhause spiegeln.
          logger.info("Einstellungen übernommen aus " + source);
          save(config);
        } else {
          // Each successful load of the own file refreshes .bak, which is what rescue falls back
          // to.
          Files.copy(file, backup(), StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (Exception e) {
        logger.warn("Einstellungen nicht lesbar: " + source, e);
        // Only a broken own file triggers rescue. A broken helper just leaves the defaults, and
        // nothing is written.
        if (source.equals(file)) {
          rescue(config);
        }
      }
    }
    // Listeners are attached only after all reading, so values applied during load never set
    // changedAt.
    watch(config);
    return config;
  }

  /**
   * Legt die kaputte Datei mit Zeitstempel beiseite und lädt, wenn möglich, die letzte
   * Sicherung; sonst bleiben die Standards.
   */
  private void rescue(C config) {
    // The stamp has the form yyyyMMdd-HHmmss, so settings.json becomes settings.json.kaputt-
    // followed by the stamp. Two rescues in the same second replace each other.
    String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
    Path broken = file.resolveSibling(file.getFileName() + ".kaputt-" + stamp);
    try {
      // If the move fails, the broken file stays in place, yet the problem text still names the
      // intended target.
      Files.move(file, broken, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      logger.warn("Kaputte Einstellungen nicht beiseitegelegt", e);
    }
    Path backup = backup();
    // A backup exists only after an earlier good load, so a config that never loaded cleanly skips
    // straight to the defaults message.
    if (Files.isRegularFile(backup)) {
      try {
        read(config, parse(backup));
        problem = "Deine Einstellungsdatei war kaputt. ChronoKit hat die letzte gute Kopie "
            + "geladen; die kaputte liegt als " + broken.getFileName() + " daneben.";
        return;
      } catch (Exception inner) {
        logger.warn("Auch die Sicherung ist nicht lesbar: " + backup, inner);
      }
    }
    problem = "Deine Einstellungsdatei war kaputt, darum gelten gerade die Standards. "
        + "Die kaputte liegt als " + broken.getFileName() + " daneben.";
  }

  private JsonObject parse(Path from) throws IOException {
    // Bad syntax throws from Gson, and a top level that is not an object throws
    // IllegalStateException. Callers catch Exception to cover both.
    return JsonParser.parseString(Files.readString(from, StandardCharsets.UTF_8)).getAsJsonObject();
  }

  private Path backup() {
    // The backup name appends .bak to the full file name, for example config.json.bak.
    return file.resolveSibling(file.getFileName() + ".bak");
  }

  private void watch(C config) {
    for (Field field : fields()) {
      ConfigProperty<?> property = property(config, field);
      if (property != null) {
        // Any change on any property stamps the current time, so waiting measures from the most
        // recent edit.
        property.addChangeListener(value -> changedAt = System.currentTimeMillis());
      }
    }
  }

  boolean waiting(long sinceMs) {
    long changed = changedAt;
    // Example: an edit at t=1000 with sinceMs 500 counts as waiting from t=1500 on. Zero means
    // nothing is pending.
    return changed != 0 && System.currentTimeMillis() - changed >= sinceMs;
  }

  boolean firstStart() {
    return firstStart;
  }

  String takeProblem() {
    // Returns the message once and clears it, so a second call gives null.
    String p = problem;
    problem = null;
    return p;
  }

  /** Schreibt die Einstellungen. Das Ziel hält der Speicher selber, der Aufrufer nennt keines. */
  void save(C config) throws ConfigurationSaveException {
    // Cleared before writing, so an edit made during the write stamps a new time and is saved on a
    // later call.
    changedAt = 0; // Speichern nimmt alles mit, was schon lag.
    JsonObject json = new JsonObject();
    for (Field field : fields()) {
      ConfigProperty<?> property = property(config, field);
      if (property == null) {
        continue;
      }
      Object value = property.get();
      if (value instanceof Key key) {
        // Tasten als Namen, damit die Datei lesbar bleibt.
        json.addProperty(field.getName(), key.name());
      } else if (value instanceof Enum<?> constant) {
        // Enums are stored by constant name, matching Enum.valueOf in value().
        json.addProperty(field.getName(), constant.name());
      } else {
        // Other values go through Gson. A null value becomes JSON null, which read skips.
        json.add(field.getName(), GSON.toJsonTree(value));
      }
    }
    try {
      // The file path needs a parent directory, which is created if absent.
      Files.createDirectories(file.getParent());
      // Writing to a .tmp sibling and then moving it over the file keeps a half-written file out
      // of the real path if writing stops midway.
      Path temp = file.resolveSibling(file.getFileName() + ".tmp");
      Files.writeString(temp, GSON.toJson(json), StandardCharsets.UTF_8);
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new ConfigurationSaveException("Einstellungen nicht schreibbar: " + file, e);
    }
  }

  private void read(C config, JsonObject json) {
    for (Field field : fields()) {
      ConfigProperty<?> property = property(config, field);
      JsonElement element = json.get(field.getName());
      // Missing or null entries and fields holding no property keep their defaults, so fields
      // absent from an older file stay untouched.
      if (property == null || element == null || element.isJsonNull()) {
        continue;
      }
      try {
        Object value = value(field, property, element);
        // A null value comes from an unknown enum name and likewise keeps the default.
        if (value != null) {
          property.load(value);
        }
      } catch (RuntimeException e) {
        // One bad entry only logs and skips that field. The remaining fields still load.
        logger.warn("Einstellung " + field.getName() + " nicht lesbar, Standard bleibt");
      }
    }
  }

  private Object value(Field field, ConfigProperty<?> property, JsonElement element) {
    Type generic = field.getGenericType();
    // The target type comes from the field's generic argument, for example ConfigProperty<Integer>
    // gives Integer. A raw or wildcard field falls back to Object.
    Class<?> raw = Object.class;
    if (generic instanceof ParameterizedType type
        && type.getActualTypeArguments()[0] instanceof Class<?> inner) {
      raw = inner;
    }
    // A property's own enumType overrides the generic argument.
    if (property.enumType() != null) {
      raw = property.enumType();
    }

    if (raw == Key.class) {
      if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
        return Key.get(element.getAsInt());
      }
      // Die Taste kann als Zahl, als Objekt {"name":"..."} oder als bloßer Name stehen.
      if (element.isJsonObject() && element.getAsJsonObject().has("name")) {
        return Key.byName(element.getAsJsonObject().get("name").getAsString());
      }
      return Key.byName(element.getAsString());
    }
    if (raw.isEnum()) {
      try {
        // An unknown constant name returns null, so read keeps the default without logging.
        return Enum.valueOf((Class) raw, element.getAsString());
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    if (raw == Boolean.class) return element.getAsBoolean();
    if (raw == Integer.class) return element.getAsInt();
    if (raw == Float.class) return element.getAsFloat();
    if (raw == Double.class) return element.getAsDouble();
    if (raw == Long.class) return element.getAsLong();
    if (raw == String.class) return element.getAsString();
    // Object and any other class land here, letting Gson build, for instance, a map or list from
    // the element.
    return GSON.fromJson(element, raw);
  }

  private List<Field> fields() {
    List<Field> result = new ArrayList<>();
    // Walks superclasses up to but not including Object, so properties declared in a base config
    // are handled too. Subclass fields come first.
    for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        if (ConfigProperty.class.isAssignableFrom(field.getType())) {
          // Without this, property() would hit IllegalAccessException on private fields and treat
          // them as absent.
          field.setAccessible(true);
          result.add(field);
        }
      }
    }
    return result;
  }

  private ConfigProperty<?> property(C config, Field field) {
    try {
      // A field holding null yields null, which every caller skips.
      return (ConfigProperty<?>) field.get(config);
    } catch (IllegalAccessException e) {
      return null;
    }
  }
}
