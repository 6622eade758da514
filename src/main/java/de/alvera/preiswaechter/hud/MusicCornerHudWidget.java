package de.alvera.preiswaechter.hud;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.hud.binding.category.HudWidgetCategory;
import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidget;
import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidgetConfig;
import de.alvera.labyshim.client.gui.hud.hudwidget.SimpleHudWidget;
import de.alvera.labyshim.client.gui.hud.position.HudSize;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.state.RoundedData;
import de.alvera.labyshim.client.gui.screen.state.ScreenCanvas;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.labyshim.util.bounds.area.RectangleAreaPosition;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.music.Music;
import de.alvera.preiswaechter.music.NowPlaying;

/**
 * Zeigt Titel, Interpret, Laufzeit, den Titelfortschritt und eine kleine Musikscheibe an. Im Gegensatz zur Songtextzeile erscheint diese Karte auch bei Songs ohne getimte Zeilen.
 */
public final class MusicCornerHudWidget extends SimpleHudWidget<HudWidgetConfig> {

  private static final int PAD = 5;
  private static final int DISC = 22;
  private static final int MIN_TEXT = 100;
  private static final int MAX_TEXT = 170;
  private static final int BACKGROUND = 0xC0140E24;
  private static final int TITLE = 0xFFFFFFFF;
  private static final int ARTIST = 0xFFB7AED0;
  private static final int SMALL = 0xFF8E86A8;
  private static final int TRACK = 0x40FFFFFF;
  private static final int FILL = 0xFFB98CFF;
  private static final String[] DISCS = {
      "cat", "blocks", "chirp", "far", "mall", "mellohi", "stal", "strad",
      "ward", "wait", "otherside", "pigstep", "relic", "creator", "precipice", "13"};

  private final PreiswaechterAddon addon;

  private String discFor = "";
  private Icon disc;

  /**
   * Erstellt diese Erweiterung.
   *
   * @param addon   das Addon, aus dem Konfiguration und Musik gelesen werden
   * @param category in welche Dropdown-Kategorie sie kommt
   */

  public MusicCornerHudWidget(final PreiswaechterAddon addon, final HudWidgetCategory category) {
    super("musik", HudWidgetConfig.class);

    this.addon = addon;
    bindCategory(category);
    setIcon(icon("pigstep"));
  }

  /** Legt fest, dass die Erweiterung nach der Installation automatisch sichtbar ist. */
  @Override
  public void initializePreConfigured(final HudWidgetConfig config) {
    super.initializePreConfigured(config);

    config.setEnabled(true);
    config.setAreaIdentifier(RectangleAreaPosition.BOTTOM_LEFT);
  }

  /** Einstellung, mit der die Erweiterung ein- oder ausgeblendet wird. */


  @Override
  public ConfigProperty<Boolean> shownSetting() {
    return addon.configuration().musicCard();
  }

  @Override
  public boolean isVisibleInGame() {
    final var configuration = addon.configuration();
    final var music = addon.music();

    return music != null
        && configuration.enabled().get()
        && configuration.musicCard().get()
        && (configuration.music().get() || music.demoRunning())
        && music.shown(System.currentTimeMillis());
  }

  /** Zeichnet die Karte zum aktuellen Song oder eine Vorschau. */
  @Override
  public void render(final HudWidget.RenderPhase phase, final ScreenContext context,
      final boolean preview, final HudSize size) {
    final long now = System.currentTimeMillis();
    final NowPlaying song;
    final boolean paused;

    // In der Vorschau oder ohne Musikmodul wird eine Beispielkarte mit denselben Darstellungsregeln gezeigt.
    if (preview || addon.music() == null) {
      song = new NowPlaying("Spotify.exe", "Lila Himmel", "Nachtwind",
          "", true, 83_000, 214_000, now);
      paused = false;
    } else {
      final Music music = addon.music();
      song = music.song();
      // Any pause time greater than 0 counts as paused, and the time display shows "Pausiert"
      // instead.
      paused = music.pausedFor(now) > 0;
    }

    final long position = song.position(now);
    // Without a known duration (0 or less), only the position is shown.
    final String clock = song.durationMs() > 0
        ? Music.clock(position) + " / " + Music.clock(song.durationMs())
        : Music.clock(position);
    final String status = paused ? "Pausiert" : clock;
    // Without an artist, the player name is shown instead.
    final String artist = song.artist().isEmpty() ? song.player() : song.artist();
    // The time display is drawn at 0.75 scale, so its width shrinks to match. For example, 40 px
    // becomes 30 px.
    final int clockWidth = (int) Math.ceil(LyricLineHudWidget.width(status) * 0.75F);
    // 8 px is kept free between the artist and the time display.
    final int wanted = Math.max(
        LyricLineHudWidget.width(song.title()),
        LyricLineHudWidget.width(artist) + clockWidth + 8);
    // The text column is clamped to between 100 and 170 px, so very short titles do not make the
    // card narrow and long ones are cut off.
    final int text = Math.max(MIN_TEXT, Math.min(MAX_TEXT, wanted));
    final var title = fit(song.title(), text);
    // The artist gets only the space that is left over beside the time display.
    final var author = fit(artist, text - clockWidth - 8);

    // Example: with a text width of 100, the card is 22 + 11 + 100 + 5 = 138 px wide and always 32
    // px high.
    final int width = DISC + DISC / 2 + text + PAD;
    final int height = DISC + 10;

    size.set(width, height);
    // The size is set before this check, because layout needs it even in phases that do not
    // render.
    if (!phase.canRender()) {
      return;
    }

    final ScreenCanvas canvas = context.canvas();
    canvas.submitRelativeRoundedRect(
        0, 0, width, height, BACKGROUND, RoundedData.builder().setRadius(5.0F).build());

    // Die Scheibe wird nach Interpret und Titel ausgewählt und nicht zufällig neu gewürfelt.
    canvas.submitIcon(disc(song), PAD + 3, PAD + 3, DISC - 6, DISC - 6,
        paused ? 0x80FFFFFF : 0xFFFFFFFF);

    final int left = DISC + DISC / 2;

    canvas.submitText(title, left, PAD, TITLE, 1);
    canvas.submitText(author, left, PAD + 10, ARTIST, 0);

    // Die Laufzeit steht verkleinert rechtsbündig neben dem Interpreten.
    canvas.submitText(Component.text(status), left + text - clockWidth, PAD + 11, SMALL, 0.75F, 0);

    final int bar = DISC + 3;

    canvas.submitRelativeRect(left, bar, text, 1.5F, TRACK);
    if (song.durationMs() > 0) {
      // The fill is capped at full width, so a position past the end does not draw beyond the
      // track.
      canvas.submitRelativeRect(
          left, bar, text * Math.min(1, (float) position / song.durationMs()), 1.5F,
          paused ? SMALL : FILL);
    }
  }

  /** Hält die gewählte Scheibe stabil, bis sich tatsächlich ein anderer Song ergibt. */
  private Icon disc(final NowPlaying song) {
    final String key = song.artist() + "|" + song.title();
    // A new disc is chosen only when artist or title change. Otherwise the cached icon is reused.
    if (disc == null || !key.equals(discFor)) {
      discFor = key;
      // floorMod keeps the index within 0..15 even when hashCode is negative, so the same song
      // always gets the same disc.
      disc = icon(DISCS[Math.floorMod(key.hashCode(), DISCS.length)]);
    }
    return disc;
  }

  /** Lädt eine Minecraft-Musikscheiben-Textur. */
  private static Icon icon(final String name) {
    return Icon.texture(ResourceLocation.create(
        "minecraft", "textures/item/music_disc_" + name + ".png"));
  }

  /** Kürzt den Text mit Auslassungspunkten auf die angegebene Breite. */
  private static String fit(final String text, final int max) {
    if (text.isEmpty() || LyricLineHudWidget.width(text) <= max) {
      return text;
    }
    var result = text;
    // Removes one character at a time from the end, but never goes below one character. With a
    // very small `max`, the result can therefore still be too wide.
    while (result.length() > 1 && LyricLineHudWidget.width(result + "…") > max) {
      result = result.substring(0, result.length() - 1);
    }
    return result.strip() + "…";
  }
}
