package de.alvera.preiswaechter.hud;

import de.alvera.labyshim.Laby;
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
import de.alvera.preiswaechter.music.Lyrics;
import de.alvera.preiswaechter.music.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendert eine kleine Bildunterschrift zum Text, der gerade gesungen wird.
 */
public final class LyricLineHudWidget extends SimpleHudWidget<HudWidgetConfig> {

  /** Innenabstand vom Rand des Hintergrundes. */
  private static final int PAD = 6;

  /** Höhe einer Textzeile. */
  private static final int LINE = 12;

  /** Maximale Breite einer Textzeile in Pixel. */
  private static final int MAX_WIDTH = 300;

  /** Breite eines Leerzeichens, bevor sie gemessen wurde. */
  private static final int SPACE = 4;

  private static final int BACKGROUND = 0xC0140E24;
  private static final int SUNG = 0xFFFFFFFF;
  private static final int TO_COME = 0xFF9C93B5;
  private static final int NEXT = 0xFF6F6888;

  /** Hintergrund des gerade gesungenen Wortes. */
  private static final int PILL = 0xD89664FF;

  private final PreiswaechterAddon addon;

  /** Zuletzt vermessene Zeile, damit nicht in jedem Frame alles neu gerechnet werden muss. */
  private String measured;

  /** Breite jedes Wortes in Pixel. */
  private int[] widths = new int[0];

  /** Breite eines Leerzeichens. */
  private int space = SPACE;

  /**
   * Erstellt diese Erweiterung.
   *
   * @param addon   das Addon, aus dem Konfiguration und Musik gelesen werden
   * @param category in welche Dropdown-Kategorie sie kommt
   */

  public LyricLineHudWidget(final PreiswaechterAddon addon, final HudWidgetCategory category) {
    super("musik_zeile", HudWidgetConfig.class);

    this.addon = addon;
    bindCategory(category);
    setIcon(Icon.texture(ResourceLocation.create(
        "minecraft", "textures/item/music_disc_cat.png")));
  }

  /** Legt fest, dass die Erweiterung nach der Installation automatisch sichtbar ist. */
  @Override
  public void initializePreConfigured(final HudWidgetConfig config) {
    super.initializePreConfigured(config);

    config.setEnabled(true);
    config.setAreaIdentifier(RectangleAreaPosition.TOP_RIGHT);
  }

  /** Einstellung, mit der die Erweiterung ein- oder ausgeblendet wird. */


  @Override
  public ConfigProperty<Boolean> shownSetting() {
    return addon.configuration().musicLine();
  }

  @Override
  public boolean isVisibleInGame() {
    final var configuration = addon.configuration();
    final var music = addon.music();

    // Shows only synchronised lyrics, and hides the line once playback has been paused for 5
    // seconds or more.
    return music != null
        && configuration.enabled().get()
        && configuration.musicLine().get()
        && (configuration.music().get() || music.demoRunning())
        && music.song().any()
        && music.words() == Music.Words.SYNCED
        && music.pausedFor(System.currentTimeMillis()) < 5_000;
  }

  /** Zeichnet die aktuelle Zeile oder eine Vorschau zur Konfiguration. */
  @Override
  public void render(final HudWidget.RenderPhase phase, final ScreenContext context,
      final boolean preview, final HudSize size) {
    final String text;
    final List<Lyrics.Word> words;
    final int current;
    final float progress;
    final String upcomingText;

    // In the preview, or when there is no music module, fixed sample data is shown: the third word
    // (index 2) is half sung and a following line is displayed.
    if (preview || addon.music() == null) {
      text = "Über den Dächern von OPSUCHT";
      words = example(text);
      current = 2;
      progress = 0.5F;
      upcomingText = "glüht der Himmel lila und weit";
    } else {
      final Music.Moment moment = addon.music().moment(System.currentTimeMillis());
      final Lyrics.Line currentLine = moment.current();
      final Lyrics.Line upcomingLine = moment.upcoming();
      // Without a current line, text and words are empty, so only the following line can still
      // give the widget a size.
      text = currentLine != null ? currentLine.text() : "";
      words = currentLine != null ? currentLine.words() : List.of();
      current = moment.word();
      progress = moment.progress();
      upcomingText = upcomingLine != null ? upcomingLine.text() : "";
    }

    // This has to run before the wrapping loop, because the loop reads `widths[i]` for every word
    // in `words`.
    measure(text, words);

    // Each entry is {first word, end word exclusive, row width in pixels}.
    final List<int[]> lines = new ArrayList<>();

    int start = 0;
    int width = 0;
    int widest = 0;

    // Greedy wrapping: words are added to a row until the next one would push it past MAX_WIDTH.
    // Because of `i > start`, a single word wider than 300 px still gets a row of its own instead
    // of being dropped.
    for (int i = 0; i < words.size(); i++) {
      final int word = widths[i];

      // Passt das Wort nicht mehr in die Zeile, beginnt mit ihm eine neue Zeile.
      if (i > start && width + gap(words, i) + word > MAX_WIDTH) {
        // The row ends before word i, and word i starts the next row with width 0.
        lines.add(new int[]{start, i, width});
        widest = Math.max(widest, width);
        start = i;
        width = 0;
      }
      // A gap only counts between words in the same row, never before the first word of a row.
      width += (i > start ? gap(words, i) : 0) + word;
    }

    // The last row is added only if there is at least one word. With no words, `lines` stays
    // empty.
    if (start < words.size()) {
      lines.add(new int[]{start, words.size(), width});
      widest = Math.max(widest, width);
    }

    // The following line is cut to the width of the widest row, but never to less than 120 px.
    // This also applies when there are no rows at all.
    final String upcoming = fit(upcomingText, Math.max(widest, 120));
    final int upcomingWidth = upcoming.isEmpty() ? 0 : width(upcoming);
    final int boxWidth = Math.max(widest, upcomingWidth);

    // With neither words nor a following line, the widget gets size 0 × 0 and draws nothing.
    if (lines.isEmpty() && upcoming.isEmpty()) {
      size.set(0, 0);
      return;
    }

    // Example: two rows plus a following line give 12 + 2·12 + 12 − 3 = 45 px.
    final int height = PAD * 2
        + lines.size() * LINE
        + (upcoming.isEmpty() ? 0 : LINE)
        - 3;
    final int widgetWidth = boxWidth + PAD * 2;

    size.set(widgetWidth, height);
    // The size has to be set even when the phase does not render, because it is used for layout.
    if (!phase.canRender()) {
      return;
    }

    final ScreenCanvas canvas = context.canvas();

    canvas.submitRelativeRoundedRect(
        0, 0, widgetWidth, height, BACKGROUND, RoundedData.builder().setRadius(5.0F).build());

    int y = PAD;

    // Jede Zeile wird am rechten Rand ausgerichtet.
    for (final int[] line : lines) {
      // Right alignment: the row starts far enough from the right edge that its end sits exactly
      // PAD pixels from the edge.
      int x = widgetWidth - PAD - line[2];

      for (int i = line[0]; i < line[1]; i++) {
        final String wordText = words.get(i).text();
        final int wordWidth = widths[i];

        // The highlight reaches 3 px past the word on each side. The underline grows with
        // `progress`; for a 40 px word and progress 0.5 it is (40 + 2) · 0.5 = 21 px wide.
        if (i == current) {
          canvas.submitRelativeRoundedRect(
              x - 3, y - 2, wordWidth + 6, LINE - 1,
              PILL, RoundedData.builder().setRadius(4.0F).build());

          canvas.submitRelativeRect(
              x - 1, y + LINE - 4, (wordWidth + 2) * progress, 1.0F, SUNG);
        }

        // Words up to and including the current one count as sung. With `current` less than 0,
        // every word is drawn as still to come.
        canvas.submitText(wordText, x, y, i <= current ? SUNG : TO_COME, 1);

        // The gap to the next word is added even at the end of a row. This does no harm, because x
        // is recalculated for each row.
        x += wordWidth + (i + 1 < words.size() ? gap(words, i + 1) : 0);
      }
      y += LINE;
    }

    if (!upcoming.isEmpty()) {
      canvas.submitText(upcoming, widgetWidth - PAD - upcomingWidth, y, NEXT, 0);
    }
  }

  /** Berechnet Wortbreiten nur neu, wenn sich die angezeigte Zeile geändert hat. */
  private void measure(final String measured, final List<Lyrics.Word> list) {
    // The cache applies only when both the text and the word count match. Lines with the same text
    // but a different split are measured again.
    if (measured.equals(this.measured) && widths.length == list.size()) {
      return;
    }
    this.measured = measured;
    widths = new int[list.size()];

    for (int i = 0; i < list.size(); i++) {
      widths[i] = width(list.get(i).text());
    }
    // The space width is never taken as less than 3 px.
    space = Math.max(3, width(" "));
  }

  /** Zwischen zwei Wörtern gilt keine Lücke, falls das Wort nicht nach dem vorigen beginnt. */
  private int gap(final List<Lyrics.Word> list, final int index) {
    // Words that begin no later than the previous word ends (for example syllables of one word)
    // are joined without a space.
    return index > 0 && list.get(index).from() <= list.get(index - 1).to() ? 0 : space;
  }

  /** Kürzt den Text mit Auslassungspunkten auf die angegebene Breite. */
  private String fit(final String text, final int max) {
    if (text.isEmpty() || width(text) <= max) {
      return text;
    }
    var result = text;
    // Removes one character at a time from the end. It stops at one character, so the result can
    // still be wider than `max`.
    while (result.length() > 1 && width(result + "…") > max) {
      result = result.substring(0, result.length() - 1);
    }
    return result.strip() + "…";
  }

  /** Erzeugt die Beispielwörter für die Vorschau mit dem echten Lyrics-Parser. */
  private static List<Lyrics.Word> example(final String s) {
    // The timestamp prefix turns the sample text into a single timed line, so the parser produces
    // its words just as it does for real lyrics.
    return Lyrics.parse("[00:00.00]" + s, 10_000).lines().get(0).words();
  }

  /** Textbreite in Pixel, aufgerundet. */
  static int width(final String s) {
    // Rounded up, so 10.2 px becomes 11 and the total widths are never too small.
    return (int) Math.ceil(Laby.references().componentRenderer().width(Component.text(s)));
  }
}
