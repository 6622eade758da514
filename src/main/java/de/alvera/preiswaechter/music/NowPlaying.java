/*
 * Holds one snapshot of what a media player reports and turns the JSON player reports into these
 * records. parsePlayers handles either a list under "sessions" or a single player object, and both
 * routes end in the private parse(JsonObject, long), which reads the fields through the text and
 * number helpers. Missing or null fields become "" or 0, so the compact constructor and the query
 * methods never see null text. A snapshot stores a position together with the time it was taken,
 * and position(now) projects it forward while the player is playing.
 */
package de.alvera.preiswaechter.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//Was gerade in einem Spieler läuft
public record NowPlaying(String app, String title, String artist, String album, boolean playing, long positionMs, long durationMs, long at) {

  public static final NowPlaying NONE = new NowPlaying("", "", "", "", false, 0, 0, 0);

  public NowPlaying {
    // A null app becomes "" so that player() and spotify() can call toLowerCase without checks.
    app = app == null ? "" : app;
    title = LyricText.clean(title).trim();
    artist = LyricText.clean(artist).trim();
    album = LyricText.clean(album).trim();
  }

  /**
   * NONE and any report without a title count as nothing playing.
   */
  public boolean any() {
    return !title.isEmpty();
  }

  /** Wo der Song zum Zeitpunkt now steht. */
  public long position(long now) {
    // Example: positionMs 10000, at 5000, now 8000 while playing gives 13000, and with durationMs
    // 12000 the result is capped at 12000. A durationMs of 0 counts as unknown, so the result is
    // only kept from going below zero.
    long position = positionMs + (playing ? Math.max(0, now - at) : 0);
    return durationMs > 0 ? Math.min(position, durationMs) : Math.max(0, position);
  }

  /** Läuft der Song in Spotify? */
  public boolean spotify() {
    return app.toLowerCase(Locale.ROOT).contains("spotify");
  }

  /** Läuft der Song in einem Browser oder YouTube Music, also womöglich mit Video? */
  public boolean video() {
    String player = player();
    return !spotify() && (player.equals("Chrome") || player.equals("Firefox") || player.equals("Edge") || player.equals("Opera")
      || player.equals("Brave") || player.equals("YouTube Music"));
  }

  /** Lesbarer Name des Spielers. */
  public String player() {
    String app = this.app.toLowerCase(Locale.ROOT);
    // The checks run in order and the first match wins, so an app id containing both "spotify" and
    // "chrome" is reported as Spotify.
    if (app.contains("spotify")) return "Spotify";
    if (app.contains("chrome")) return "Chrome";
    if (app.contains("firefox")) return "Firefox";
    if (app.contains("msedge") || app.contains("edge")) return "Edge";
    if (app.contains("opera")) return "Opera";
    if (app.contains("brave")) return "Brave";
    if (app.contains("zunemusic") || app.contains("media")) return "Windows";
    if (app.contains("deezer")) return "Deezer";
    if (app.contains("apple") || app.contains("itunes")) return "Apple Music";
    if (app.contains("amazon")) return "Amazon Music";
    if (app.contains("tidal")) return "Tidal";
    if (app.contains("soundcloud")) return "SoundCloud";
    if (app.contains("youtube")) return "YouTube Music";
    if (app.contains("vlc")) return "VLC";
    //Sonst das letzte Stück der App-Kennung
    String name = this.app.replaceAll("\\.exe$", "");
    // Example: "Foo.Bar!App.exe" loses ".exe", and the last '!', '\' or '.' comes before "App", so
    // "App" is returned.
    int cut = Math.max(name.lastIndexOf('!'), Math.max(name.lastIndexOf('\\'), name.lastIndexOf('.')));
    if (cut >= 0) name = name.substring(cut + 1);
    return name.isBlank() ? "Player" : name;
  }

  /** Gleicher Titel und gleicher Künstler. */
  public boolean sameSong(NowPlaying other) {
    return other != null && title.equals(other.title) && artist.equals(other.artist);
  }

  /** Alle Spieler, dran ist einer davon. */
  public record Players(List<NowPlaying> all, String current) {

    public static final Players NONE = new Players(List.of(), "");

  }

  //Liest die Liste aller Spieler
  static Players parsePlayers(String raw, long now) {
    JsonObject object = JsonParser.parseString(raw).getAsJsonObject();
    if (object.has("none")) return Players.NONE;
    // Without "sessions" the object itself is read as the only player, and it becomes the current
    // one.
    if (!object.has("sessions")) {
      //Antwort mit nur einem Spieler
      NowPlaying single = parse(object, now);
      return single.any() ? new Players(List.of(single), single.app()) : Players.NONE;
    }
    List<NowPlaying> all = new ArrayList<>();
    // Entries that are not objects are skipped, and "current" falls back to "" when it is missing.
    for (JsonElement session : object.getAsJsonArray("sessions")) if (session.isJsonObject()) all.add(parse(session.getAsJsonObject(), now));
    return new Players(all, text(object, "current"));
  }

  //Liest einen einzelnen Spieler
  static NowPlaying parse(String json, long now) {
    JsonObject object = JsonParser.parseString(json).getAsJsonObject();
    if (object.has("none")) return NONE;
    return parse(object, now);
  }

  private static NowPlaying parse(JsonObject object, long now) {
    boolean playing = "Playing".equalsIgnoreCase(text(object, "status"));
    long positionMs = number(object, "pos");
    //„upd“ ist der Zeitpunkt der letzten Meldung, nie später als jetzt
    long upd = number(object, "upd");
    // With upd 9000 and now 8000, at becomes 8000, so position(now) never runs backwards from a
    // future stamp. A missing or zero upd uses now.
    long at = upd > 0 ? Math.min(upd, now) : now;
    return new NowPlaying(text(object, "app"), text(object, "title"), text(object, "artist"), text(object, "album"),
      playing, positionMs, number(object, "end"), at);
  }

  private static String text(JsonObject object, String key) {
    JsonElement value = object.get(key);
    return value == null || value.isJsonNull() ? "" : value.getAsString();
  }

  private static long number(JsonObject object, String key) {
    JsonElement value = object.get(key);
    try {
      // Values that are missing or null, and numbers that cannot be parsed, all read as 0.
      return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    } catch (NumberFormatException notANumber) {
      return 0;
    }
  }

}
