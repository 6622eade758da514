package de.alvera.preiswaechter.music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public record SongQuery(String artist, String title, String album, long durationMs) {

  //Geklammerte Zusätze wie „(Official Video)“ gehören nicht zum Lied
  private static final Pattern NOISE = Pattern.compile(
    "\\s*[(\\[][^)\\]]*(official|video|audio|lyric|visuali[sz]er|\\bhd\\b|\\b4k\\b|remaster|\\bmv\\b|\\bclip\\b|explicit|musikvideo|offizielle?s?)[^)\\]]*[)\\]]",
    Pattern.CASE_INSENSITIVE);
  //Gastnennungen wie „feat. …“
  private static final Pattern FEATURING = Pattern.compile(
    "\\s*[(\\[]?\\s*\\b(feat\\.?|ft\\.?|featuring)\\s+[^)\\]]*[)\\]]?", Pattern.CASE_INSENSITIVE);
  //Alles hinter einem senkrechten Strich fällt weg
  private static final Pattern TRAILING = Pattern.compile("\\s*[|｜].*$");

  /** Suchanfrage aus dem laufenden Song, null ohne brauchbaren Titel. */
  public static SongQuery of(NowPlaying playing) {
    if (playing == null || !playing.any()) return null;
    // Channel suffixes such as " - Topic", "VEVO" and " official" are removed from the artist.
    String artist = playing.artist().replaceAll("(?i)\\s*-\\s*Topic$", "").replaceAll("(?i)VEVO$", "").replaceAll("(?i)\\s+official$", "").strip();
    // TRAILING runs first so that anything after a bar is gone before bracketed noise is matched.
    String title = NOISE.matcher(TRAILING.matcher(playing.title()).replaceAll("")).replaceAll("").strip();
    //Im Titel steht oft „Künstler - Song“: außer bei Spotify mit bekanntem Künstler aufteilen
    int dash = title.indexOf(" - ");
    // For Spotify with a known artist the title is kept whole, because a dash there belongs to the
    // song.
    if (dash > 0 && (artist.isEmpty() || !playing.spotify())) {
      String split = title.substring(0, dash).strip(), rest = title.substring(dash + 3).strip();
      if (!split.isEmpty() && !rest.isEmpty()) { artist = split; title = rest; }
    }
    //Anführungszeichen entfernen
    title = title.replaceAll("[\"“”„]", "").strip();
    if (title.isEmpty()) return null;
    // The album is only used for Spotify; for other players it stays empty.
    return new SongQuery(artist, title, playing.spotify() ? playing.album() : "", playing.durationMs());
  }

  /** Der Titel ohne Gastnennung. */
  public String bareTitle() {
    return FEATURING.matcher(title).replaceAll("").strip();
  }

  private static final Pattern LISTED = Pattern.compile("\\s*(?:[,;]|\\b(?:feat|ft|featuring|vs)\\b\\.?)\\s*", Pattern.CASE_INSENSITIVE);
  private static final Pattern PAIRED = Pattern.compile("\\s*&\\s*|\\s+[xX×]\\s+");

  /** Der erste genannte Artist. */
  public String firstArtist() {
    List<String> artists = artists();
    return artists.isEmpty() ? "" : artists.get(0);
  }

  /** Alle einzelnen Namen aus dem Artist-Text, ohne Doppelte. */
  public List<String> artists() {
    List<String> artists = new ArrayList<>();
    for (String group : artistGroups())
      for (String solo : PAIRED.split(group))
        if (!solo.isBlank() && !artists.contains(solo.strip())) artists.add(solo.strip());
    return artists;
  }

  /** Die aufgezählten Gruppen des Artist-Texts; Paare mit „&“ oder „x“ bleiben zusammen. */
  public List<String> artistGroups() {
    List<String> groups = new ArrayList<>();
    for (String solo : LISTED.split(artist))
      if (!solo.isBlank() && !groups.contains(solo.strip())) groups.add(solo.strip());
    return groups;
  }

  /** Schlüssel aus Artist und Titel, klein geschrieben. */
  public String key() {
    return (artist + "|" + title).toLowerCase(Locale.ROOT);
  }

  /** Gleicher Schlüssel, gleiches Album und fast gleiche Dauer. */
  public boolean sameDetails(SongQuery other) {
    // Durations may differ by up to 2000 ms, e.g. 180000 and 181500 still match.
    return other != null && key().equals(other.key())
      && album.equalsIgnoreCase(other.album) && Math.abs(durationMs - other.durationMs) <= 2000;
  }

  //Schlüssel samt Album und Dauer in Sekunden
  String searchKey() {
    // The duration is rounded to seconds, e.g. 181500 gives 182.
    return key() + "|" + album.toLowerCase(Locale.ROOT) + "|" + Math.round(durationMs / 1000.0);
  }

  /** Nur Buchstaben und Ziffern, klein geschrieben. */
  static String plain(String text) {
    return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
  }

  /** Die Suchversuche in Reihenfolge, ohne Doppelte. */
  List<String[]> tries() {
    List<String[]> tries = new ArrayList<>();
    add(tries, artist, title);
    add(tries, firstArtist(), bareTitle());
    return tries;
  }

  private static void add(List<String[]> tries, String artist, String title) {
    // A try equal to an earlier one is skipped, so tries() has at most two entries.
    for (String[] done : tries) if (done[0].equals(artist) && done[1].equals(title)) return;
    if (!title.isBlank()) tries.add(new String[] {artist, title});
  }

}
