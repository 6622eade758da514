/*
 * Stamps received chat messages with the local time, either as a styled prefix built from an
 * &-code template or, in hover mode, as a tooltip over the unchanged message, and can also append
 * a copy button. Style, time pattern, placement and switches are read from the addon configuration
 * on every message. The compiled formatter is cached in this instance and rebuilt only when the
 * pattern string changes. Stamping stops while the ChatTime addon is present and enabled, and
 * importChatTime copies that addon's style and pattern into the configuration once.
 */
package de.alvera.preiswaechter.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.component.serializer.legacy.LegacyComponentSerializer;
import de.alvera.labyshim.event.Priority;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ChatReceiveEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public final class ChatClock {

  public enum Place {
    FRONT("Vorne"),
    HOVER("Beim Drüberfahren");

    private final String label;

    Place(String label) {
      this.label = label;
    }

    public String label() {
      return label;
    }

    /**
     * Matches the enum constant name ignoring case, not the label; null or any unknown value falls
     * back to FRONT.
     */
    public static Place of(String value) {
      for (var place : values()) {
        if (place.name().equalsIgnoreCase(value)) {
          return place;
        }
      }
      return FRONT;
    }
  }

  public record Look(String name, String style) {}

  /**
   * Preset templates; each holds the %time% placeholder that stamp and tip replace, and ends with
   * the &r reset so the message after the stamp does not take on its formatting.
   */
  public static final List<Look> LOOKS = List.of(
      new Look("Klammern", "&8[&7%time%&8] &r"),
      new Look("Balken", "&e┃ &6%time% &8» &r"),
      new Look("Schlicht", "&7%time% &8· &r"),
      new Look("Türkis", "&3%time% &8┃ &r"));

  public static final String CHAT_TIME = "chattime";

  public static final String DEFAULT_STYLE = "&8[&7%time%&8] &r";
  public static final String DEFAULT_FORMAT = "HH:mm";
  private static final String[] DAYS = {
      "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};
  private static final DateTimeFormatter FULL =
      DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm:ss", Locale.GERMANY);
  private static final int ACCENT = 0x3DE0FF;

  private final PreiswaechterAddon addon;
  /**
   * Pattern string that the cached format was built from; format() compares it with the configured
   * pattern to decide whether to rebuild.
   */
  private String formatPattern;
  private DateTimeFormatter format;

  public ChatClock(PreiswaechterAddon addon) {
    this.addon = addon;
  }

  /** {@code true}, solange ChatTime geladen und aktiv ist. */
  public static boolean chatTimeAddon() {
    try {
      // Any RuntimeException from the lookup counts as not active, so stamping goes on.
      return Laby.labyAPI().addonService().getAddon(CHAT_TIME).isPresent()
          && Laby.labyAPI().addonService().isEnabled(CHAT_TIME);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /** Übernimmt Style und Format einmalig aus dem ChatTime-Addon. */
  public void importChatTime(Path directory) {
    var configuration = addon.configuration();
    if (configuration.chatTimeImported().get()) {
      return;
    }
    // The flag is set before the file is read, so a missing or unreadable file is not tried again
    // on a later call.
    configuration.chatTimeImported().set(true);
    var settings = directory.resolve(CHAT_TIME).resolve("settings.json");
    if (Files.isRegularFile(settings)) {
      try {
        var root = JsonParser.parseString(Files.readString(settings, StandardCharsets.UTF_8))
            .getAsJsonObject();
        var style = text(root.get("style"));
        var format = text(root.get("format"));
        // Values are taken only if usable: a style without %time% or a pattern that pattern()
        // rejects leaves the current setting as it is.
        if (style != null && style.contains("%time%")) {
          configuration.chatTimeStyle().set(style);
        }
        if (format != null && pattern(format) != null) {
          configuration.chatTimeFormat().set(format);
        }
      } catch (IOException | RuntimeException exception) {
        addon.logger().warn("ChatTime-Einstellungen nicht lesbar: " + settings, exception);
      }
    }
    // Saved on every path past the early return, which also persists the imported flag.
    addon.saveSettings();
  }

  private static String text(JsonElement value) {
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }

  @Subscribe(Priority.LATEST)
  public void onChat(ChatReceiveEvent event) {
    var configuration = addon.configuration();
    if (event.isCancelled() || !configuration.chatTime().get() || chatTimeAddon()) {
      return;
    }
    var message = event.message();
    var plain = Laby.references().componentRenderer().plainSerializer().serialize(message);
    // Lines whose plain text is blank, such as empty spacer lines, get neither a stamp nor a
    // button.
    if (plain.isBlank()) {
      return;
    }
    var now = LocalDateTime.now();
    Component result;
    // Hover mode leaves the message text as it is and puts the tooltip and the copy click on an
    // empty parent component that contains it.
    if (Place.of(configuration.chatTimePlace().get()) == Place.HOVER) {
      result = Component.text("").append(message)
          .hoverEvent(HoverEvent.showText(tip(now, plain)))
          .clickEvent(ClickEvent.copyToClipboard(plain));
    } else {
      result = Component.text("").append(stamp(now, plain)).append(message);
    }
    if (configuration.chatCopyButton().get()) {
      result = result.append(Component.text(" [Kopieren]", NamedTextColor.DARK_GRAY)
          .clickEvent(ClickEvent.copyToClipboard(plain))
          .hoverEvent(HoverEvent.showText(Component.text(
              "Klick kopiert die Nachricht", TextColor.color(ACCENT)))));
    }
    event.setMessage(result);
  }

  /** Zeitstempel vorne; {@code plain} gesetzt macht ihn anklickbar. */
  public Component stamp(LocalDateTime now, String plain) {
    var configuration = addon.configuration();
    var style = configuration.chatTimeStyle().get();
    if (style == null || !style.contains("%time%")) {
      style = DEFAULT_STYLE;
    }
    var stamp = LegacyComponentSerializer.legacyAmpersand()
        .deserialize(style.replace("%time%", format().format(now)));
    // getValue() runs from 1 for Monday to 7 for Sunday, so subtracting one indexes DAYS; Sunday
    // gives 7 - 1 = 6, "Sonntag".
    var full = Component.text(DAYS[now.getDayOfWeek().getValue() - 1] + ", " + FULL.format(now),
        NamedTextColor.WHITE);
    if (plain != null) {
      full = full.append(Component.text("\nKlick: Nachricht kopieren", TextColor.color(ACCENT)));
    }
    stamp = stamp.hoverEvent(HoverEvent.showText(full));
    return plain != null ? stamp.clickEvent(ClickEvent.copyToClipboard(plain)) : stamp;
  }

  /** Hover-Text: Stempel ohne abschließendes {@code &r}, darunter das volle Datum. */
  public Component tip(LocalDateTime now, String plain) {
    var configuration = addon.configuration();
    var style = configuration.chatTimeStyle().get();
    if (style == null || !style.contains("%time%")) {
      style = DEFAULT_STYLE;
    }
    // The stamp stands alone on the first tooltip line, so a trailing &r and the spaces after it
    // are removed; the default style at 14:05 gives "&8[&714:05&8]".
    var line = style.replace("%time%", format().format(now))
        .replaceAll("(?i)&r\\s*$", "")
        .trim();
    var text = LegacyComponentSerializer.legacyAmpersand().deserialize(line)
        .append(Component.text(
            "\n" + DAYS[now.getDayOfWeek().getValue() - 1] + ", " + FULL.format(now),
            NamedTextColor.GRAY));
    return plain != null
        ? text.append(Component.text("\nKlick: Nachricht kopieren", TextColor.color(ACCENT)))
        : text;
  }

  /**
   * Rebuilds only when the configured string differs from the last one seen; an invalid pattern
   * falls back to HH:mm, and that fallback is cached under the invalid string so it is not checked
   * again on each message.
   */
  private DateTimeFormatter format() {
    var pattern = addon.configuration().chatTimeFormat().get();
    if (!pattern.equals(formatPattern)) {
      formatPattern = pattern;
      var parsed = pattern(pattern);
      format = parsed != null ? parsed : DateTimeFormatter.ofPattern(DEFAULT_FORMAT);
    }
    return format;
  }

  /** Geprüftes Muster oder {@code null}. */
  public static DateTimeFormatter pattern(String pattern) {
    if (pattern == null || pattern.isBlank() || pattern.length() > 32) {
      return null;
    }
    try {
      var formatter = DateTimeFormatter.ofPattern(pattern, Locale.GERMANY);
      // A pattern can parse and still fail when formatting, for example one with a zone field such
      // as VV that LocalDateTime cannot supply; this trial run rejects such patterns here instead
      // of in the chat handler.
      formatter.format(LocalDateTime.now());
      return formatter;
    } catch (RuntimeException ignored) {
      return null;
    }
  }
}
