/*
 * Builds the settings page for the music tab. A static `tab` field chooses one of three sub-pages:
 * `fill` adds a segmented picker for it and then hands off to `general`, `sky` or `mood`, and
 * `mood` goes on to `beat`. Controls usually wrap their click action in `menu.act`. Actions that
 * change a setting write to `PreiswaechterConfig` and then call `menu.settingChanged`. The menu
 * shell calls `subtitle` and `state` separately from `fill`, and the small static helpers at the
 * end turn raw values into German labels.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.music.LyricInk;
import de.alvera.preiswaechter.music.MediaWatcher;
import de.alvera.preiswaechter.music.Mood;
import de.alvera.preiswaechter.music.Music;
import de.alvera.preiswaechter.music.MusicSource;
import de.alvera.preiswaechter.music.NowPlaying;
import de.alvera.preiswaechter.music.SkyDirections;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_746;

/** Der Reiter "Musik": Liedtext am Himmel, Liedzeile und Musik-Ecke. */
final class MusicView {

  /**
   * Accent colour, used for the now-playing subtitle and for a detected mood label.
   */
  private static final int ACCENT = 0xB98CFF;
  /**
   * Positive-state colour, used when the lyrics are SYNCED and when the intro label reads
   * "angepasst".
   */
  private static final int GOOD = 0x6FE3A1;

  /**
   * Only static members, so the class is never instantiated.
   */
  private MusicView() {}

  /** Untertitel: welches Lied gerade läuft, sonst woher die Musik kommt. */
  static Component subtitle(PreiswaechterAddon addon) {
    // A null `music` falls back to `NowPlaying.NONE`, so `now` is never null below.
    Music music = addon.music();
    NowPlaying now = music == null ? NowPlaying.NONE : music.song();
    if (now.any()) {
      // The artist part is added only when non-empty, giving for example "♪ Title – Artist", or
      // just "♪ Title".
      return Component.text(
          "♪ "
              + now.title()
              + (now.artist().isEmpty() ? "" : " – " + now.artist()),
          TextColor.color(ACCENT));
    }
    // With no song playing, the subtitle depends on the music toggle: when on, it names the
    // platform's players (macOS or otherwise) and the lyrics source; when off, it lists what the
    // feature would show.
    boolean on = addon.configuration().music().get();
    return PreiswaechterMenu.gray(
        on
            ? (MediaWatcher.mac() ? "Apple Music & Spotify" : "Spotify & Browser")
                + " · Liedtext von lrclib.net"
            : "Aus · Liedtext am Himmel, Liedzeile und Musik-Ecke");
  }

  /** Zahl, die sich ändert, sobald die Seite neu aufgebaut werden muss. */
  static int state(PreiswaechterAddon addon) {
    // Packs the inputs into one int: for example revision 4 with the demo running and music on
    // gives 4*31 + 1 + 2 = 127. The two flags add at most 3 and revisions step by 31, so flag and
    // revision changes cannot cancel out. With `music` null the result is always 0, whatever the
    // toggle says.
    Music music = addon.music();
    return music == null
        ? 0
        : music.revision() * 31
            + (music.demoRunning() ? 1 : 0)
            + (addon.configuration().music().get() ? 2 : 0);
  }

  /**
   * The three sub-pages of the tab; `label` is the text shown on the picker segment.
   */
  private enum Tab {
    GENERAL("Allgemein"),
    SKY("Himmel"),
    MOOD("Stimmung");

    private final String label;

    Tab(String label) {
      this.label = label;
    }
  }

  /**
   * Static, so the chosen sub-page survives page rebuilds and is shared by every menu instance; it
   * starts on GENERAL.
   */
  private static Tab tab = Tab.GENERAL;

  /** Wählt den Reiter nach seinem Namen. */
  static void tab(String name) {
    // `Enum.valueOf` is case-sensitive: a name that matches no constant exactly throws
    // `IllegalArgumentException`, and null throws `NullPointerException`.
    tab = Tab.valueOf(name);
  }

  /** Füllt die Seite: Karten mit den Optionen. */
  static void fill(PreiswaechterMenu menu) {
    PreiswaechterAddon addon = menu.addon();
    PreiswaechterConfig config = addon.configuration();
    Music music = addon.music();

    // The picker lists every `Tab` in declaration order, and clicking a segment only reassigns the
    // static `tab` inside `menu.act`.
    HorizontalListWidget picker = new HorizontalListWidget();
    picker.addId("pw-tools");
    picker.addEntry(
        Ui.segmented(
            List.of(Tab.values()),
            tab,
            t -> t.label,
            t -> menu.act(() -> MusicView.tab = t)));
    menu.add(picker);

    // `default` covers GENERAL, so any future tab without its own case also falls through to the
    // general page.
    switch (tab) {
      case SKY -> sky(menu, config);
      case MOOD -> mood(menu, config, music);
      default -> general(menu, config, music);
    }
  }

  /** Die Player, die auf diesem System zählen. */
  private static String players() {
    // Platform-dependent phrase, reused in toggle descriptions and hint texts so they name the
    // same players.
    return MediaWatcher.mac() ? "Apple Music oder Spotify" : "Spotify oder dein Browser";
  }

  /**
   * The top card is chosen in a fixed order: unsupported system, then music off with no demo
   * running, then nothing playing, and only then the details of the playing song. A running demo
   * counts as "on" even when the toggle is off.
   */
  private static void general(
      PreiswaechterMenu menu, PreiswaechterConfig config, Music music) {
    boolean on = config.music().get();
    NowPlaying now = music == null ? NowPlaying.NONE : music.song();
    if (!MediaWatcher.supported()) {
      menu.add(
          Ui.empty(
              "jukebox",
              "Nur unter Windows und macOS",
              "Was gerade läuft, liest ChronoKit aus Windows oder auf dem Mac aus "
                  + "Apple Music und Spotify – auf diesem System geht das nicht."));
    } else if (!on && (music == null || !music.demoRunning())) {
      menu.add(
          Ui.empty(
              "jukebox",
              "Musik ist aus",
              "Schalte sie unten ein: ChronoKit zeigt dann, was "
                  + players()
                  + " spielt – mit dem Liedtext am Himmel."));
    } else if (!now.any()) {
      // When `music` reports a non-empty problem text, it replaces the default "start a song"
      // hint; a null `music` is treated as having no problem.
      String problem = music == null ? "" : music.problem();
      menu.add(
          Ui.empty(
              "jukebox",
              "Gerade läuft nichts",
              problem.isEmpty()
                  ? "Starte ein Lied in "
                  + (MediaWatcher.mac()
                      ? "Apple Music oder Spotify"
                      : "Spotify oder im Browser")
                  + " – es erscheint hier nach ein, zwei Sekunden."
                  : problem));
    } else {
      menu.add(Ui.section("Läuft gerade"));
      // pausedFor > 0 means the song is paused.
      long pausedFor = music.pausedFor(System.currentTimeMillis());
      // The player name becomes the second half of the row's subtitle; " · pausiert" is appended
      // only for a positive paused duration.
      String since = now.player() + (pausedFor > 0 ? " · pausiert" : "");
      Music.Words found = music.words();
      // Status colour: SYNCED uses GOOD, LOOKING a neutral tone, and every other state (NONE,
      // PLAIN, FAILED and any others) a third warning tone.
      AbstractWidget words =
          Ui.text(
              Component.text(
                  found.label(),
                  TextColor.color(
                      found == Music.Words.SYNCED
                          ? GOOD
                          : found == Music.Words.LOOKING
                              ? 0xD8DCE4
                              : 0xFFC83D)),
              "pw-set-state");
      // Ohne Liedtext mit Zeiten kann man per Hand noch einmal suchen – auch nach
      // einer anderen Fassung des Liedes.
      if (found == Music.Words.NONE
          || found == Music.Words.PLAIN
          || found == Music.Words.FAILED) {
        // The status text and a "Neu suchen" chip are wrapped in one horizontal group, and `words`
        // is reassigned so the row below shows the group instead of the bare text. The chip calls
        // `music.searchAgain` through `menu.act`.
        HorizontalListWidget pair = new HorizontalListWidget();
        pair.addId("pw-control-group");
        pair.addEntry(words);
        pair.addEntry(
            Ui.tip(
                Ui.chip("Neu suchen", false, () -> menu.act(music::searchAgain)),
                "Fragt lrclib.net noch einmal – auch nach anderen Fassungen des Lieds"));
        words = pair;
      }
      // The title is cut to 56 characters and the "artist · player" line to 70, so long names
      // don't stretch the row.
      menu.add(
          SettingsView.row(
              "",
              shorter(now.title(), 56),
              shorter(
                  (now.artist().isEmpty() ? "" : now.artist() + " · ") + since, 70),
              words));
      // The intro row appears only for a non-empty intro text, and its state label is picked from
      // the text's prefix: "ab…" gives "angepasst" in GOOD, "Video…" gives "wartet …", and
      // anything else gives "wie gefunden".
      String intro = music.intro();
      if (!intro.isEmpty()) {
        menu.add(
            Ui.tip(
                SettingsView.row(
                    "",
                    "Liedtext-Start",
                    intro,
                    Ui.text(
                        Component.text(
                            intro.startsWith("ab")
                                ? "angepasst"
                                : intro.startsWith("Video")
                                    ? "wartet …"
                                    : "wie gefunden",
                            TextColor.color(
                                intro.startsWith("ab") ? GOOD : 0xD8DCE4)),
                        "pw-set-state")),
                "Das Video ist viel länger als der Liedtext, den lrclib.net kennt – "
                    + "oft beginnt es mit einer Szene ohne Musik. Der Text wartet dann, "
                    + "bis die Musik hörbar einsetzt, und läuft ab da."));
      }
      // `detectedMood` may be null; the label then reads "unbekannt" and uses the neutral colour
      // instead of ACCENT.
      Mood analyzed = music.detectedMood();
      // Solange die Musikrichtung noch gesucht wird, steht statt der Stimmung ein Hinweis.
      String moodLabel =
          music.moodLooking()
              ? "wird bestimmt …"
              : analyzed == null ? "unbekannt" : analyzed.label();
      // Genres are joined with ", " and cut to 44 characters. With no genres, the row text depends
      // on whether the lookup is still running; otherwise the mood source is appended after " · "
      // when it is non-empty.
      String tags =
          music.genres().isEmpty()
              ? ""
              : shorter(String.join(", ", music.genres()), 44);
      String moodSource = music.moodSource();
      menu.add(
          Ui.tip(
              SettingsView.row(
                  "",
                  "Musikrichtung",
                  tags.isEmpty()
                      ? music.moodLooking()
                          ? "fragt MusicBrainz und iTunes …"
                          : "vom Lied oder Künstler"
                      : moodSource.isEmpty() ? tags : tags + " · " + moodSource,
                  Ui.text(
                      Component.text(
                          moodLabel,
                          TextColor.color(
                              analyzed == null ? 0xD8DCE4 : ACCENT)),
                      "pw-set-state")),
              "Woher die Stimmung kommt: zuerst die Musikrichtungen, die bei MusicBrainz "
                  + "für das Lied, sein Album oder jeden seiner Künstler stehen, sonst die "
                  + "Richtung aus Apples Liedsuche (iTunes). Einmal gefunden, merkt "
                  + "ChronoKit sie sich."));
    }

    // From here on, the settings controls are shown on every branch above, including on
    // unsupported systems.
    menu.add(Ui.section("Musik"));
    menu.add(
        SettingsView.toggle(
            menu,
            "music",
            "Musik anzeigen",
            "was " + players() + " gerade spielt",
            config.music(),
            true));
    // The stored value is the enum constant's `name()`, and `MusicSource.of` maps it back to a
    // constant to preselect the segment.
    menu.add(
        Ui.tip(
            SettingsView.row(
                "musicSource",
                "Quelle",
                "welche Player zählen",
                Ui.segmented(
                    List.of(MusicSource.values()),
                    MusicSource.of(config.musicSource().get()),
                    MusicSource::label,
                    choice ->
                        menu.act(
                            () -> {
                              // `settingChanged` runs after `set`, so it sees the new value.
                              config.musicSource().set(choice.name());
                              menu.settingChanged();
                            }))),
            MediaWatcher.mac()
                ? "Spotify & Apple Music: alle Lieder aus Spotify und Apple Music, kein "
                    + "Radio. Spielen beide, gewinnt was läuft, Spotify zuerst."
                : "Spotify & YouTube: Spotify (App oder Browser) und alles im Browser, was "
                    + "Liedlänge hat – keine Livestreams wie Twitch, keine langen Videos. "
                    + "Spielt mehr als eins, gewinnt was läuft, Spotify zuerst."));
    // The chip label is fixed at build time, but the click handler reads `demoRunning()` again, so
    // it always flips the current state. With `music` null the click does nothing. Because
    // `state()` includes `demoRunning`, the label is refreshed when the page is rebuilt.
    menu.add(
        Ui.tip(
            SettingsView.row(
                "",
                "Probe-Lied",
                "ein ausgedachtes Lied zum Ansehen",
                Ui.chip(
                    music != null && music.demoRunning() ? "Stopp" : "Abspielen",
                    true,
                    () ->
                        menu.act(
                            () -> {
                              if (music != null) {
                                music.demo(!music.demoRunning());
                              }
                            }))),
            "Spielt ein Lied mit eigenem Text (ohne Ton), damit du Himmel, Liedzeile, "
                + "Musik-Ecke und alle Stimmungen ansehen und einstellen kannst."));

    menu.add(Ui.section("Auf dem Bildschirm"));
    menu.add(
        SettingsView.toggle(
            menu,
            "musicLine",
            "Liedzeile",
            "oben rechts, das gesungene Wort leuchtet",
            config.musicLine(),
            false));
    menu.add(
        SettingsView.toggle(
            menu,
            "musicCard",
            "Musik-Ecke",
            "unten links: Lied, Künstler, Zeit",
            config.musicCard(),
            false));
    // Opens the Laby HUD editor directly, without going through `menu.act`.
    menu.add(
        SettingsView.row(
            "",
            "Verschieben",
            "mit der Maus, Größe, an/aus",
            Ui.chip("HUD-Editor", true, () -> Laby.labyAPI().hudWidgetRegistry().openEditor())));
    // The offset is in milliseconds, from -1500 to 1500 in steps of 100, and its label comes from
    // `offset()`.
    menu.add(
        SettingsView.slider(
            menu,
            "musicOffset",
            "Liedtext-Zeit",
            "wenn die Wörter zu früh oder zu spät kommen",
            config.musicOffset(),
            -1500,
            1500,
            100,
            MusicView::offset));
    menu.add(
        Ui.text(
            PreiswaechterMenu.gray(
                (MediaWatcher.mac()
                        ? "So geht es: ChronoKit fragt auf deinem Mac Apple Music und "
                            + "Spotify, was gerade läuft – ohne Anmeldung und ohne "
                            + "Spotify-Konto. Beim ersten Mal fragt der Mac, ob es das darf."
                      : "So geht es: ChronoKit fragt Windows, was gerade läuft – dieselbe "
                          + "Anzeige wie am Lautstärke-Regler, ohne Anmeldung und ohne "
                          + "Spotify-Konto.")
                    + " Den Liedtext mit Zeiten holt es von lrclib.net; dorthin gehen nur "
                    + "Titel, Künstler, Album und Länge. Die Musikrichtung kommt von "
                    + "MusicBrainz oder iTunes, dorthin gehen nur Künstler, Titel und Album. "
                    + "Das Tempo (BPM) kommt von Deezer, dorthin gehen nur Künstler und Titel "
                    + "(abschaltbar unter Stimmung › Echter Takt). "
                    + "Gefundene Liedtexte merkt es sich bis zum Neustart, „nichts gefunden“ "
                    + "nur 10 Minuten; Tempo und Musikrichtung merkt es sich auf deinem PC."),
            "pw-calm"));
  }

  /** Das Untermenü "Himmel": was am Himmel steht, wo und wie. */
  private static void sky(PreiswaechterMenu menu, PreiswaechterConfig config) {
    // Both toggles are read once at build time; the "Wo" and "Aussehen" controls are shown only
    // when at least one of them is on.
    boolean sky = config.musicSky().get();
    boolean words = config.musicWords().get();
    menu.add(Ui.section("Was am Himmel steht"));
    menu.add(
        SettingsView.toggle(
            menu,
            "musicSky",
            "Zeile am Himmel",
            "schreibt sich Wort für Wort, weit weg",
            config.musicSky(),
            true));
    menu.add(
        SettingsView.toggle(
            menu,
            "musicWords",
            "Wörter in der Ferne",
            "einzelne Wörter, so hoch wie Mauern und Bäume",
            config.musicWords(),
            true));

    if (!sky && !words) {
      menu.add(
          Ui.text(
              PreiswaechterMenu.gray(
                  "Schalte die Zeile oder die Wörter ein – dann kannst du hier einstellen, "
                      + "wo und wie sie stehen."),
              "pw-calm"));
      return;
    }

    menu.add(Ui.section("Wo"));

    // The value is uppercased with `Locale.ROOT`, so the stored case doesn't matter; an unknown
    // value makes `same()` return null for the preselected segment.
    String anchor = config.musicAnchor().get().toUpperCase(Locale.ROOT);
    List<String> anchors = List.of("LOOK", "FIXED", "ROUND", "SUN");
    menu.add(
        Ui.tip(
            SettingsView.row(
                "musicAnchor",
                "Richtung",
                "für die Zeile und die Wörter",
                Ui.segmented(
                    anchors,
                    same(anchors, anchor),
                    MusicView::anchorLabel,
                    choice ->
                        menu.act(
                            () -> {
                              // `anchor` is the value from build time, so clicking "Fest" while
                              // already on FIXED keeps the chosen directions instead of resetting
                              // them.
                              if (choice.equals("FIXED") && !anchor.equals("FIXED")) {
                                // Beim Wechsel auf "Fest" gilt zuerst die Richtung, in die
                                // man gerade schaut, ohne weitere Himmelsrichtungen.
                                config.musicYaw().set(compassNow());
                                config.musicYaws().set("");
                              }
                              config.musicAnchor().set(choice);
                              menu.settingChanged();
                            }))),
            "Blick: wohin du schaust, wenn eine Zeile beginnt. Fest: eine oder mehrere "
                + "Himmelsrichtungen. Rundherum: in alle vier Himmelsrichtungen zugleich. "
                + "Sonne & Mond: unter ihnen."));
    // In FIXED mode, `SkyDirections.of` combines the stored direction list with the single stored
    // yaw to decide which directions are active.
    if (anchor.equals("FIXED")) {
      int single = config.musicYaw().get();
      List<Integer> sides = SkyDirections.of("FIXED", config.musicYaws().get(), single);
      // Vier An-Aus-Schalter – jede Himmelsrichtung an oder aus, mehrere zugleich.
      // Der Zustand darunter steht immer in vollen Worten da. Eine frei gewählte
      // Richtung ("Wohin ich schaue") ist angewählt, solange nur sie gilt.
      HorizontalListWidget directions = new HorizontalListWidget();
      directions.addId("pw-segmented");
      directions.addId("pw-segmented-wide");
      // One chip per entry in `SkyDirections.SIDES`, selected when that direction is active. The
      // click reads both config values at click time, not from the build-time snapshot, and stores
      // the list returned by `SkyDirections.toggle`.
      for (int direction : SkyDirections.SIDES) {
        DivWidget chip =
            Ui.chip(
                compassShort(direction),
                sides.contains(direction),
                () ->
                    menu.act(
                        () -> {
                          config
                              .musicYaws()
                              .set(
                                  SkyDirections.toggle(
                                      config.musicYaws().get(), config.musicYaw().get(), direction));
                          menu.settingChanged();
                        }));
        chip.addId("pw-segment");
        directions.addEntry(chip);
      }
      // "Free" means exactly one active direction that is not one of the SIDES. For example, a
      // single 37° yaw gives true, while a single entry that is in SIDES gives false.
      boolean free = sides.size() == 1 && !SkyDirections.SIDES.contains(sides.get(0));
      directions.addEntry(
          Ui.tip(
              Ui.chip(
                  "Wohin ich schaue",
                  free,
                  () ->
                      menu.act(
                          () -> {
                            // Nur noch die Blickrichtung gilt, die Himmelsrichtungen
                            // werden geleert.
                            config.musicYaw().set(compassNow());
                            config.musicYaws().set("");
                            menu.settingChanged();
                          })),
              "Genau die Richtung, in die du gerade schaust – allein"));
      // In free mode the text shows the exact degrees plus the nearest name, for example 37 gives
      // "jetzt: 37° Nordost"; otherwise `SkyDirections.describe` words out the list.
      menu.add(
          Ui.tip(
              SettingsView.row(
                  "musicYaw",
                  "Himmelsrichtungen",
                  free
                      ? "jetzt: "
                          + single
                          + "° "
                          + compassName(single)
                          : "jetzt: " + SkyDirections.describe(sides),
                  directions),
              "Mehrere zugleich: jede Richtung an- und abschalten. Der Text steht dann in jeder."));
    } else if (anchor.equals("ROUND")) {
      menu.add(
          Ui.text(
              PreiswaechterMenu.gray(
                  "In alle vier Himmelsrichtungen zugleich – wohin du auch schaust, der Text "
                      + "ist da."),
              "pw-calm"));
    } else if (anchor.equals("SUN")) {
      menu.add(
          Ui.text(
              PreiswaechterMenu.gray(
                  "Unter der Sonne, nachts unter dem Mond – sie wandern mit ihnen von Osten "
                      + "nach Westen."),
              "pw-calm"));
    }
    // The line-height slider needs the line to be on and is hidden for the SUN anchor.
    if (sky && !anchor.equals("SUN")) {
      menu.add(
          SettingsView.slider(
              menu,
              "musicRise",
              "Höhe der Zeile",
              "über dem Horizont",
              config.musicRise(),
              5,
              45,
              1,
              value -> value + "°"));
    }
    // The height and spread sliders for the distant words appear only when the words toggle is on.
    if (words) {
      menu.add(
          SettingsView.slider(
              menu,
              "musicWordsRise",
              "Höhe der Wörter",
              "über dem Horizont",
              config.musicWordsRise(),
              1,
              40,
              1,
              value -> value + "°"));
      menu.add(
          Ui.tip(
              SettingsView.slider(
                  menu,
                  "musicWordsSpread",
                  "Breite der Wörter",
                  "eng zusammen oder weit gefächert",
                  config.musicWordsSpread(),
                  30,
                  250,
                  10,
                  MusicView::spread),
              "Wie weit die Wörter links und rechts der Richtung erscheinen: eng – nah "
                  + "beieinander, weit – über den ganzen Blick verteilt."));
    }

    // Distance, size and opacity are percentages with their own ranges and steps; the labels just
    // append " %".
    menu.add(Ui.section("Aussehen"));
    menu.add(
        SettingsView.slider(
            menu,
            "musicDistance",
            "Entfernung",
            "wie weit weg",
            config.musicDistance(),
            50,
            150,
            10,
            value -> value + " %"));
    menu.add(
        SettingsView.slider(
            menu,
            "musicSize",
            "Größe",
            "der Schrift",
            config.musicSize(),
            60,
            160,
            10,
            value -> value + " %"));
    menu.add(
        SettingsView.slider(
            menu,
            "musicOpacity",
            "Deutlichkeit",
            "zart oder kräftig",
            config.musicOpacity(),
            30,
            100,
            5,
            value -> value + " %"));
    // "Passend" = die Tinte richtet sich nach der Musikrichtung; sonst eine feste Farbe.
    List<String> tintNames = new ArrayList<>();
    // "AUTO" comes first, followed by every `LyricInk.Tint` name in declaration order; the label
    // function maps only "AUTO" to "Passend".
    tintNames.add("AUTO");
    for (LyricInk.Tint tint : LyricInk.Tint.values()) {
      tintNames.add(tint.name());
    }
    // An unknown stored tint preselects the "MOON" entry instead, and `same()` returns null if no
    // entry is named that.
    String chosenTint = config.musicTint().get().toUpperCase(Locale.ROOT);
    menu.add(
        Ui.tip(
            SettingsView.row(
                "musicTint",
                "Farbe",
                "die Tinte und ihr Schimmer",
                Ui.segmented(
                    tintNames,
                    tintNames.contains(chosenTint) ? same(tintNames, chosenTint) : same(tintNames, "MOON"),
                    name ->
                        name.equals("AUTO") ? "Passend" : LyricInk.Tint.of(name).label(),
                    choice ->
                        menu.act(
                            () -> {
                              config.musicTint().set(choice);
                              menu.settingChanged();
                            }))),
            "Passend: die Farbe, die zur Stimmung der Musik gehört "
                + "(Rock Glut, Elektro Eisblau, Pop Rosé …)."));
    // Stored as the enum constant's name, and `LyricInk.Hand.of` maps it back for the
    // preselection.
    menu.add(
        SettingsView.row(
            "musicHand",
            "Schrift",
            "fein geschwungen oder schlicht",
            Ui.segmented(
                List.of(LyricInk.Hand.values()),
                LyricInk.Hand.of(config.musicHand().get()),
                LyricInk.Hand::label,
                choice ->
                    menu.act(
                        () -> {
                          config.musicHand().set(choice.name());
                          menu.settingChanged();
                        }))));

  }

  /**
   * Das Untermenü "Stimmung": wie sich der Himmel zur Musik färbt und bewegt – Stimmung,
   * Licht und Teilchen, Wucht im Takt und der "ruhige Modus" für alle, die Blitze und
   * flackerndes Licht nicht vertragen.
   */
  private static void mood(
      PreiswaechterMenu menu, PreiswaechterConfig config, Music music) {
    // When the mood toggle is off, the method returns right after it, so the mood choice,
    // strength, lights and the whole beat section are hidden.
    menu.add(Ui.section("Stimmung"));

    menu.add(
        SettingsView.toggle(
            menu,
            "musicMoodOn",
            "Stimmung zur Musik",
            "Himmel, Licht und Teilchen passend zur Musikrichtung",
            config.musicMoodOn(),
            true));

    if (!config.musicMoodOn().get()) {
      return;
    }

    // "AUTO" followed by every `Mood` name; an unknown stored value preselects `options.get(0)`,
    // which is "AUTO".
    List<String> options = new ArrayList<>();
    options.add("AUTO");
    for (Mood mood : Mood.values()) {
      options.add(mood.name());
    }
    String chosen = config.musicMood().get().toUpperCase(Locale.ROOT);
    menu.add(
        SettingsView.row(
            "musicMood",
            "Stimmung",
            "automatisch oder immer dieselbe",
            Ui.segmented(
                options,
                options.contains(chosen) ? same(options, chosen) : options.get(0),
                choice ->
                    choice.equals("AUTO") ? "Auto" : Mood.of(choice).label(),
                choice ->
                    menu.act(
                        () -> {
                          config.musicMood().set(choice);
                          menu.settingChanged();
                        }))));

    // The hint describes the fixed mood when `Mood.of(chosen)` yields one. Otherwise it describes
    // the live mood from `music`, and with neither it shows the generic auto text.
    Mood manual = Mood.of(chosen);
    Mood current = music == null ? null : music.mood();
    menu.add(
        Ui.text(
            PreiswaechterMenu.gray(
                manual != null
                    ? manual.label() + ": " + manual.look()
                    : current != null
                        ? "Gerade " + current.label() + ": " + current.look()
                        : "Auto: passend zur Musikrichtung des Künstlers – Entspannt, Rock, "
                            + "Elektro, Pop, Hip-Hop oder Klassik."),
            "pw-calm"));
    menu.add(
        SettingsView.slider(
            menu,
            "musicMoodStrength",
            "Stärke",
            "zart oder kräftig",
            config.musicMoodStrength(),
            30,
            100,
            5,
            value -> value + " %"));
    menu.add(
        Ui.tip(
            SettingsView.toggle(
                menu,
                "musicRig",
                "Scheinwerfer und Laser",
                "Bühnenlicht rund um dich, bei Elektro auch Laser",
                config.musicRig(),
                true),
            "Scheinwerfer mit schwenkendem Kopf stehen im Kreis um dich auf dem "
                + "Boden und spielen Figuren zur Musik: rot-weiß bei Rock, Cyan und "
                + "Magenta bei Elektro, Pastell bei Pop, Gold und Lila bei Hip-Hop. "
                + "Entspannt und Klassik bleiben ohne. Läufst du weit weg, versinkt "
                + "die Bühne und steht gleich wieder um dich herum."));
    menu.add(
        Ui.tip(
            SettingsView.toggle(
                menu,
                "musicMoodLoud",
                "Zur Lautstärke",
                "leise ruhiger, laut kräftiger, Pulse im Takt",
                config.musicMoodLoud(),
                false),
            "ChronoKit hört am Pegel des Players mit (Spotify, Browser – nicht das "
                + "Spiel): leise Stellen werden ruhiger, laute kräftiger, und auf die "
                + "Schläge pulst es."));

    // Wucht im Takt: der echte Takt von Deezer, der Bass-Puls und der Randpuls –
    // jeder einzeln abschaltbar.
    beat(menu, config, music);
  }

  /**
   * Wucht im Takt: der echte Takt (BPM von Deezer) mit dem Stand der Tempo-Suche, der
   * Bass-Puls, der Randpuls, die Wucht und der Ruhige Modus, der Blitze und Flackern
   * weglässt.
   */
  private static void beat(
      PreiswaechterMenu menu, PreiswaechterConfig config, Music music) {
    menu.add(Ui.section("Wucht im Takt"));
    menu.add(
        Ui.tip(
            SettingsView.toggle(
                menu,
                "musicBpm",
                "Echter Takt",
                "holt das Tempo (BPM) des Lieds, damit es genau im Takt schlägt",
                config.musicBpm(),
                true),
            "Fragt die offene Schnittstelle von Deezer nach dem Tempo des Lieds "
                + "(ohne Konto, ohne Schlüssel). Dorthin gehen nur Künstler und Titel. "
                + "Aus: der Takt kommt dann nur aus den Liedtext-Zeilen und dem Pegel."));
    // The tempo status is shown only when the BPM lookup is on, and is chosen in priority order:
    // no song, known tempo, lookup running, Deezer unreachable, no tempo found. A known BPM is
    // rounded, for example 127.6 gives "Tempo: 128 BPM".
    if (config.musicBpm().get()) {
      String shown;
      if (music == null || !music.song().any()) {
        shown = "Läuft ein Lied, steht hier sein Tempo.";
      } else if (music.tempo().known()) {
        shown = "Tempo: " + Math.round(music.tempo().bpm()) + " BPM · von Deezer";
      } else if (music.tempoLooking()) {
        shown = "Tempo wird bei Deezer gesucht …";
      } else if (music.tempoUnreached()) {
        shown = "Deezer nicht erreichbar – später noch mal";
      } else {
        shown = "Für dieses Lied kennt Deezer kein Tempo – der Takt kommt aus "
            + "Zeilen und Pegel.";
      }
      menu.add(Ui.text(PreiswaechterMenu.gray(shown), "pw-calm"));
    }
    menu.add(
        SettingsView.toggle(
            menu,
            "musicBass",
            "Bass-Puls",
            "Wellen am Boden und ein Schlag auf jeden Takt, im Refrain mehr",
            config.musicBass(),
            false));
    menu.add(
        SettingsView.toggle(
            menu,
            "musicRim",
            "Randpuls",
            "der Bildschirmrand leuchtet in der Farbe der Musik und pulst im Takt",
            config.musicRim(),
            false));
    menu.add(
        SettingsView.slider(
            menu,
            "musicPunch",
            "Wucht",
            "wie hart der Schlag kommt",
            config.musicPunch(),
            30,
            200,
            10,
            value -> value + " %"));
    menu.add(
        Ui.tip(
            SettingsView.toggle(
                menu,
                "musicCalm",
                "Ruhiger Modus",
                "ohne Blitze und Flackern: alles schwillt sanft an und ab",
                config.musicCalm(),
                false),
            "Für alle, die Blitze und schnelles Flackern nicht vertragen: keine "
                + "Blitze, kein Feuer, kein harter Randpuls, ruhigere Scheinwerfer "
                + "und Laser, sanftere Bass-Wellen, weniger Teilchen, bei schnellen "
                + "Liedern nur jeder zweite Schlag – dafür ein weiches Atmen im Takt."));
  }

  /** Kürzt auf höchstens max Zeichen und hängt dann ein Auslassungszeichen an. */
  static String shorter(String text, int max) {
    // Only text longer than `max` is cut: for example "Bohemian Rhapsody" with max 10 keeps
    // "Bohemian " (9 chars), strips it to "Bohemian" and adds "…", 9 characters in all. The result
    // never exceeds `max`. A max of 0 with non-empty text makes `substring` throw.
    if (text.length() <= max) {
      return text;
    }
    return text.substring(0, max - 1).strip() + "…";
  }

  /** Breite in Prozent, an den Enden mit "eng" oder "weit" davor. */
  static String spread(int percent) {
    // Both ends are inclusive: 50 gives "eng · 50 %", 180 gives "weit · 180 %", and 120 gives just
    // "120 %".
    if (percent <= 50) {
      return "eng · " + percent + " %";
    }
    if (percent >= 180) {
      return "weit · " + percent + " %";
    }
    return percent + " %";
  }

  /**
   * Returns the list's own element that equals `chosen`, or null when none does, including when
   * `chosen` is null.
   */
  static <T> T same(List<T> options, T chosen) {
    for (T option : options) {
      if (option.equals(chosen)) {
        return option;
      }
    }
    return null;
  }

  /**
   * Anything other than FIXED, ROUND or SUN, including LOOK and unknown values, is labelled
   * "Blick".
   */
  private static String anchorLabel(String anchor) {
    return switch (anchor) {
      case "FIXED" -> "Fest";
      case "ROUND" -> "Rundherum";
      case "SUN" -> "Sonne & Mond";
      default -> "Blick";
    };
  }

  /**
   * Only exactly 90, 180 and 270 get their own names; every other value, including 0 and any free
   * yaw, shows "Norden".
   */
  private static String compassShort(int yaw) {
    return switch (yaw) {
      case 90 -> "Osten";
      case 180 -> "Süden";
      case 270 -> "Westen";
      default -> "Norden";
    };
  }

  /** Die Richtung, in die du gerade schaust, in Grad von Norden aus im Uhrzeigersinn. */
  static int compassNow() {
    // Returns 0 when there is no player object.
    class_746 player = class_310.method_1551().field_1724;
    if (player == null) {
      return 0;
    }
    // Minecraft zählt 0° nach Süden, 90 West, 180/-180 Nord, 270/-90 Ost: +180 macht
    // daraus Grad von Norden aus im Uhrzeigersinn.
    return Math.floorMod(Math.round(player.method_36454() + 180.0F), 360);
  }

  /** Name der nächsten der acht Himmelsrichtungen, etwa "Nordost". */
  static String compassName(int yaw) {
    String[] names = {
      "Norden", "Nordost", "Osten", "Südost", "Süden", "Südwest", "Westen", "Nordwest"
    };
    // Divides by 45 and rounds to the nearest of eight sectors, wrapping around: 350 gives 7.78,
    // rounded to 8, then 0, "Norden"; -30 gives -0.67, rounded to -1, then `floorMod` 7,
    // "Nordwest".
    return names[Math.floorMod(Math.round(yaw / 45f), 8)];
  }

  /**
   * Positive offsets read "früher" and negative ones "später". `Locale.GERMANY` gives a decimal
   * comma, so -1500 becomes "1,5 s später" and 300 becomes "0,3 s früher".
   */
  static String offset(int millis) {
    if (millis == 0) {
      return "genau";
    }
    String seconds = String.format(Locale.GERMANY, "%.1f s", Math.abs(millis) / 1000.0);
    return millis > 0 ? seconds + " früher" : seconds + " später";
  }
}
