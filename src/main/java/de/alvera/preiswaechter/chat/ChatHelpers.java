/*
 * Keeps two user-edited rule lists in memory and in a JSON file: text shortcuts applied to
 * outgoing messages, and reply rules that append clickable answer buttons to matching incoming
 * messages. The constructor loads the file once, and every mutating method changes a list and then
 * calls store(), which bumps revision and rewrites the file through a temporary file. A button
 * carries only a hash key of name and answer, which answer(id) resolves back to the rule through
 * reply(id). Reply buttons are suppressed while the Chat Utilities addon is active, and
 * importChatUtilities copies that addon's rules once.
 */
package de.alvera.preiswaechter.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.event.Priority;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ChatMessageSendEvent;
import de.alvera.labyshim.event.client.chat.ChatReceiveEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Textersatz beim Senden und Antwortknöpfe beim Empfangen. */
public final class ChatHelpers {

  public static final String CHAT_UTILITIES = "chatutilities";

  public enum Match {
    CONTAINS("enthält"),
    EQUALS("genau"),
    REGEX("Regex");

    private final String label;

    Match(String label) {
      this.label = label;
    }

    public String label() {
      return label;
    }
  }

  /** Textersatz; {@code from} muss ein eigenes Wort sein. */
  public static final class Shortcut {

    private String from;
    private String to;

    public Shortcut(String from, String to) {
      this.from = from;
      this.to = to;
    }

    public String from() {
      return from == null ? "" : from;
    }

    public String to() {
      return to == null ? "" : to;
    }
  }

  /** Antwortknopf-Regel; der Name erscheint als Knopf, die Antwort wird gesendet. */
  public static final class Reply {

    private String name;
    private String trigger;
    private Match match;
    private String answer;
    private boolean sound;
    /**
     * Boxed so that a stored entry without the field loads as null, which enabled() treats as on.
     */
    private Boolean enabled;

    /**
     * Transient, so Gson neither writes nor reads it; it is compiled lazily on the first REGEX
     * check and kept for this instance.
     */
    private transient Pattern pattern;

    public Reply(String name, String trigger, Match match, String answer, boolean sound) {
      this.name = name;
      this.trigger = trigger;
      this.match = match;
      this.answer = answer;
      this.sound = sound;
      this.enabled = true;
    }

    /**
     * A blank name falls back to the answer text, which then also feeds the button label and id().
     */
    public String name() {
      return name != null && !name.isBlank() ? name : answer();
    }

    public String trigger() {
      return trigger == null ? "" : trigger;
    }

    public Match match() {
      return match == null ? Match.CONTAINS : match;
    }

    public String answer() {
      return answer == null ? "" : answer;
    }

    public boolean sound() {
      return sound;
    }

    public boolean enabled() {
      return enabled == null || enabled;
    }

    /**
     * Returns a new rule instead of changing this one; a null enabled counts as on and becomes
     * false, and the copy starts without a compiled pattern.
     */
    Reply toggled() {
      var reply = new Reply(name, trigger, match, answer, sound);
      reply.enabled = !enabled();
      return reply;
    }

    boolean matches(String message) {
      var trigger = trigger();
      if (trigger.isBlank()) {
        return false;
      }
      return switch (match()) {
        case CONTAINS -> message.toLowerCase(Locale.ROOT).contains(trigger.toLowerCase(Locale.ROOT));
        case EQUALS -> message.trim().equalsIgnoreCase(trigger.trim());
        case REGEX -> {
          // An invalid regex leaves pattern null, so compiling is tried again and fails on every
          // check, giving false each time; find() lets a match anywhere in the message count.
          if (pattern == null) {
            try {
              pattern = Pattern.compile(trigger, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException ignored) {
              yield false;
            }
          }
          yield pattern.matcher(message).find();
        }
      };
    }
  }

  /**
   * Shape of the JSON file written by store() and read by load().
   */
  private static final class Stored {
    boolean imported;
    List<Shortcut> shortcuts;
    List<Reply> replies;
  }

  private static final int ACCENT = 0x3DE0FF;
  private static final int CHAT_MAX = 256;
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  private final PreiswaechterAddon addon;
  private final Path file;
  private final List<Shortcut> shortcuts = new ArrayList<>();
  private final List<Reply> replies = new ArrayList<>();
  private boolean imported;
  private int revision;

  public ChatHelpers(PreiswaechterAddon addon, Path file) {
    this.addon = addon;
    this.file = file;
    load();
  }

  /** Zählt bei jeder gespeicherten Änderung hoch. */
  public int revision() {
    return revision;
  }

  public static boolean chatUtilitiesAddon() {
    try {
      return Laby.labyAPI().addonService().getAddon(CHAT_UTILITIES).isPresent()
          && Laby.labyAPI().addonService().isEnabled(CHAT_UTILITIES);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  public List<Shortcut> shortcuts() {
    return List.copyOf(shortcuts);
  }

  public List<Reply> replies() {
    return List.copyOf(replies);
  }

  public void putShortcut(int index, Shortcut shortcut) {
    put(shortcuts, index, shortcut);
    store();
  }

  public void removeShortcut(int index) {
    if (index >= 0 && index < shortcuts.size()) {
      shortcuts.remove(index);
      store();
    }
  }

  public void putReply(int index, Reply reply) {
    put(replies, index, reply);
    store();
  }

  public void removeReply(int index) {
    if (index >= 0 && index < replies.size()) {
      replies.remove(index);
      store();
    }
  }

  public void toggleReply(int index) {
    if (index >= 0 && index < replies.size()) {
      replies.set(index, replies.get(index).toggled());
      store();
    }
  }

  /**
   * An index inside the list replaces that entry; any other index, such as -1 or size(), appends.
   */
  private static <T> void put(List<T> list, int index, T element) {
    if (index >= 0 && index < list.size()) {
      list.set(index, element);
    } else {
      list.add(element);
    }
  }

  /** Wendet den Textersatz vor dem Senden an. */
  @Subscribe(Priority.EARLY)
  public void onSend(ChatMessageSendEvent event) {
    if (event.isCancelled()
        || !addon.configuration().chatShortcuts().get()
        || shortcuts.isEmpty()) {
      return;
    }
    var original = event.getMessage();
    // An unchanged message is left alone, so changeMessage is called only when a shortcut actually
    // matched.
    var message = replace(original);
    if (message.equals(original)) {
      return;
    }
    if (message.length() <= CHAT_MAX) {
      event.changeMessage(message);
      return;
    }
    // Zu lang: selbst kürzen und einen Hinweis zeigen.
    event.changeMessage(message.substring(0, CHAT_MAX));
    Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(Component.text(
        "ChronoKit » Mit dem Textersatz war die Nachricht " + message.length()
            + " Zeichen lang. Gesendet wurden nur die ersten " + CHAT_MAX + ".",
        NamedTextColor.GRAY));
  }

  public String replace(String message) {
    var result = message;
    for (var shortcut : shortcuts) {
      if (shortcut.from().isBlank()) {
        continue;
      }
      // Matches from only at the start or after whitespace and only when no letter, digit or
      // underscore follows: with from "gg", "gg!" and "ok gg" are replaced, "ggwp" and "xgg" are
      // not. The replacement is quoted so $ and \ in to stay literal. Shortcuts run in list order
      // on the previous result, so a later one can match text an earlier one inserted.
      result = Pattern.compile("(?<!\\S)" + Pattern.quote(shortcut.from()) + "(?![\\p{L}\\p{N}_])")
          .matcher(result)
          .replaceAll(Matcher.quoteReplacement(shortcut.to()));
    }
    return result;
  }

  @Subscribe
  public void onChat(ChatReceiveEvent event) {
    var configuration = addon.configuration();
    if (event.isCancelled() || !configuration.chatReplies().get() || replies.isEmpty()
        || chatUtilitiesAddon()) {
      return;
    }
    var plain = event.chatMessage().getPlainText();
    Component result = null;
    var play = false;
    // Keys already used: normalized triggers, and normalized answers prefixed with '=' so an
    // answer never collides with a trigger of the same text.
    var dropped = new HashSet<String>();
    for (var i = 0; i < replies.size(); i++) {
      // In the check below the non-short-circuit & runs both adds, so a rule's answer is recorded
      // even when its trigger was taken, and the rule is skipped if either was; triggers "Hallo?"
      // and "hallo" both normalize to "hallo", so only the earlier rule gets a button.
      var reply = replies.get(i);
      // Gleicher Auslöser oder gleiche Antwort wie ein früherer Knopf ergibt keinen weiteren.
      if (!reply.enabled() || reply.answer().isBlank() || !reply.matches(plain)
          || !(dropped.add(same(reply.trigger())) & dropped.add('=' + same(reply.answer())))) {
        continue;
      }
      // The message is copied only at the first matching rule and buttons follow in list order;
      // with no match the event stays untouched.
      result = (result != null ? result : event.message().copy()).append(button(reply));
      play = play | reply.sound();
    }
    if (result == null) {
      return;
    }
    event.setMessage(result);
    if (play) {
      addon.sounds().customer();
    }
  }

  /** Vergleichsform: klein, ohne Leerraum am Rand und ohne Satzzeichen am Ende. */
  static String same(String text) {
    // Example: " Danke!! " becomes "danke"; only the trailing run of whitespace and ?!.:) goes, so
    // "Hi? du" keeps its question mark.
    return text.toLowerCase(Locale.ROOT).trim().replaceAll("[\\s?!.:)]+$", "");
  }

  /** Im Befehl steht nur der Schlüssel; die Antwort bleibt in der Konfiguration. */
  private static Component button(Reply reply) {
    return Component.text(" ").append(Component.text("[↩ " + reply.name() + "]",
            TextColor.color(ACCENT))
        .clickEvent(ClickEvent.runCommand("/chronokit antwort " + id(reply)))
        .hoverEvent(HoverEvent.showText(
            Component.text("Klick sendet:\n", NamedTextColor.GRAY)
                .append(Component.text(reply.answer(), NamedTextColor.WHITE)))));
  }

  /** Stabiler Schlüssel über Name und Antwort, bricht also nicht bei neuer Reihenfolge. */
  public static String id(Reply reply) {
    // The hash of name and answer is masked to a non-negative int and written in base 36. Editing
    // either one changes the key, so buttons already in chat stop resolving; rules with the same
    // name and answer share a key, and reply() returns the first.
    return Integer.toString((reply.name() + "\n" + reply.answer()).hashCode() & 0x7fffffff, 36);
  }

  /** Regel zum Schlüssel oder {@code null}. */
  public Reply reply(String id) {
    for (var reply : replies) {
      if (id(reply).equals(id) && !reply.answer().isBlank()) {
        return reply;
      }
    }
    return null;
  }

  /** Sendet die Antwort zum Schlüssel; {@code null}, wenn keine Regel passt. */
  public ChatRules.Verdict answer(String id) {
    var reply = reply(id);
    return reply == null ? null : addon.chat().sendText(reply.answer());
  }

  /** Übernimmt Textersatz und Knopfregeln einmalig. */
  public void importChatUtilities(Path directory) {
    if (imported) {
      return;
    }
    // The flag is set first so a bad file is not read again; store() at the end persists it
    // together with any entries added before a failure.
    imported = true;
    var settings = directory.resolve(CHAT_UTILITIES).resolve("settings.json");
    if (Files.isRegularFile(settings)) {
      try {
        var root = JsonParser.parseString(Files.readString(settings, StandardCharsets.UTF_8))
            .getAsJsonObject();
        for (var element : array(root, "textReplacements")) {
          var object = element.getAsJsonObject();
          var text = string(object, "text");
          // A missing or non-primitive enabled field counts as enabled through bool(); the
          // shortcut text is trimmed, while its replacement is kept as written.
          if (text != null && !text.isBlank() && bool(object, "enabled")) {
            shortcuts.add(new Shortcut(text.trim(), string(object, "message")));
          }
        }
        for (var element : array(root, "chatListeners")) {
          var object = element.getAsJsonObject();
          var regex = string(object, "regex");
          var text = string(object, "text");
          if (regex == null || regex.isBlank() || text == null || text.isBlank()) {
            continue;
          }
          var type = string(object, "matchType");
          // Any matchType other than EQUALS or REGEX, including a missing one, becomes CONTAINS;
          // the source regex field becomes the trigger for all three types.
          var match = "EQUALS".equals(type) ? Match.EQUALS
              : "REGEX".equals(type) ? Match.REGEX
              : Match.CONTAINS;
          var sound = object.has("soundConfig") && object.get("soundConfig").isJsonObject()
              ? object.getAsJsonObject("soundConfig") : null;
          var reply = new Reply(string(object, "displayName"), regex, match, text.trim(),
              sound != null && bool(sound, "enabled"));
          reply.enabled = bool(object, "enabled");
          replies.add(reply);
        }
      } catch (IOException | RuntimeException exception) {
        addon.logger().warn("Chat-Utilities-Einstellungen nicht lesbar: " + settings, exception);
      }
    }
    store();
  }

  private static JsonArray array(JsonObject object, String key) {
    return object.has(key) && object.get(key).isJsonArray()
        ? object.getAsJsonArray(key) : new JsonArray();
  }

  private static String string(JsonObject object, String key) {
    var value = object.get(key);
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }

  private static boolean bool(JsonObject object, String key) {
    var value = object.get(key);
    return value == null || !value.isJsonPrimitive() || value.getAsBoolean();
  }

  private void load() {
    if (file == null || !Files.isRegularFile(file)) {
      return;
    }
    try {
      // Gson fills Shortcut and Reply by field name; null entries and entries with a blank from or
      // trigger are dropped, and a read or JSON error is logged with nothing added.
      var stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
      if (stored == null) {
        return;
      }
      imported = stored.imported;
      if (stored.shortcuts != null) {
        stored.shortcuts.stream()
            .filter(shortcut -> shortcut != null && !shortcut.from().isBlank())
            .forEach(shortcuts::add);
      }
      if (stored.replies != null) {
        stored.replies.stream()
            .filter(reply -> reply != null && !reply.trigger().isBlank())
            .forEach(replies::add);
      }
    } catch (IOException | JsonParseException exception) {
      addon.logger().warn("Chat-Helfer konnten nicht gelesen werden: " + file, exception);
    }
  }

  private void store() {
    // Counted before the file check, so revision also advances when no file is configured.
    revision++;
    if (file == null) {
      return;
    }
    var stored = new Stored();
    stored.imported = imported;
    stored.shortcuts = new ArrayList<>(shortcuts);
    stored.replies = new ArrayList<>(replies);
    try {
      Files.createDirectories(file.getParent());
      // Written to a .tmp sibling and moved over the file atomically, so the file on disk is
      // either the old or the new complete content; a failed write or move is only logged and the
      // in-memory lists stay changed.
      var temporary = file.resolveSibling(file.getFileName() + ".tmp");
      Files.writeString(temporary, GSON.toJson(stored), StandardCharsets.UTF_8);
      Files.move(temporary, file,
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException exception) {
      addon.logger().warn("Chat-Helfer konnten nicht gespeichert werden: " + file, exception);
    }
  }
}
