/*
 * Shows a random-teleport status line and a spawn-protection countdown, both read from the addon's
 * RTP tracker on every tick. load creates the two lines and clears the cached strings. onTick
 * builds the status through status(), hides a line whose data is missing, and flushes new text
 * only when its string form has changed. isVisibleInGame runs the same status() and
 * spawnProtection checks, so the widget disappears when neither line would show. Preview ticks
 * write fixed sample values.
 */
package de.alvera.preiswaechter.hud;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.hud.binding.category.HudWidgetCategory;
import de.alvera.labyshim.client.gui.hud.hudwidget.text.TextHudWidget;
import de.alvera.labyshim.client.gui.hud.hudwidget.text.TextHudWidgetConfig;
import de.alvera.labyshim.client.gui.hud.hudwidget.text.TextLine;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.labyshim.util.bounds.area.RectangleAreaPosition;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.rtp.RtpTracker;
import de.alvera.preiswaechter.rtp.RtpWorld;

/**
 * Zeigt den Stand einer Zufallsteleportation, die aktuelle Abklingzeit und den Spawn-Schutz an.
 */
public final class RtpHudWidget extends TextHudWidget<TextHudWidgetConfig> {

  private final PreiswaechterAddon addon;

  /**
   * Created in load; onTick and the show, hide and update helpers need load to have run first.
   */
  private TextLine status;
  private TextLine protection;

  /**
   * The last string written to each line, which update compares against to skip redundant flushes;
   * null means nothing is cached, so the next value is always written.
   */
  private String shownStatus;
  private String shownProtection;

  /**
   * Erstellt diese Erweiterung.
   *
   * @param addon   das Addon, aus dem Konfiguration und RTP-Daten gelesen werden
   * @param category in welche Dropdown-Kategorie sie kommt
   */

  public RtpHudWidget(final PreiswaechterAddon addon, final HudWidgetCategory category) {
    super("rtp");

    this.addon = addon;
    bindCategory(category);
    setIcon(Icon.texture(ResourceLocation.create(
        "minecraft", "textures/item/ender_pearl.png")));
  }

  /** Legt fest, dass die Erweiterung nach der Installation automatisch sichtbar ist. */
  @Override
  public void initializePreConfigured(final TextHudWidgetConfig config) {
    super.initializePreConfigured(config);

    config.setEnabled(true);
    config.setAreaIdentifier(RectangleAreaPosition.TOP_LEFT);
  }

  /** Erzeugt die Zeilen für Status und Spawn-Schutz. */
  @Override
  public void load(final TextHudWidgetConfig config) {
    super.load(config);

    status = createLine("RTP", "");
    protection = createLine("Spawn-Schutz", "");
    // Reset because the lines were just recreated empty and must be filled on the first tick.
    shownStatus = null;
    shownProtection = null;
  }

  /** Einstellung, mit der die Erweiterung ein- oder ausgeblendet wird. */


  @Override
  public ConfigProperty<Boolean> shownSetting() {
    return addon.configuration().showRtpHud();
  }

  @Override
  public boolean isVisibleInGame() {
    // The configuration switch and the base visibility rules are checked before the tracker is
    // queried.
    if (!addon.configuration().showRtpHud().get() || !super.isVisibleInGame()) {
      return false;
    }
    final long now = System.currentTimeMillis();
    // Visible exactly when at least one of the two lines that onTick shows has content.
    return status(addon.rtp().tracker(), now) != null
        || addon.rtp().tracker().spawnProtection(now) > 0;
  }

  /**
   * Aktualisiert die Zeilen. In der Vorschau werden feste Beispielwerte gezeigt.
   */
  @Override
  public void onTick(final boolean preview) {
    if (preview) {
      show(status, Component.text("noch 4:55", TextColor.color(0xF26A1B))
          .append(Component.text("  ·  Farmwelt 3", NamedTextColor.GRAY)));
      show(protection, Component.text("1:52", NamedTextColor.GRAY));
      // The preview text is not recorded, so the caches are cleared; otherwise a matching cached
      // string on the next real tick could leave the sample text on screen.
      shownStatus = null;
      shownProtection = null;
      return;
    }
    final RtpTracker tracker = addon.rtp().tracker();
    final long now = System.currentTimeMillis();
    final Component line = status(tracker, now);

    if (line == null) {
      hide(status);
      shownStatus = null;
    } else {
      shownStatus = update(status, line, shownStatus);
    }

    final long grace = tracker.spawnProtection(now);
    if (grace <= 0) {
      hide(protection);
      shownProtection = null;
    } else {
      shownProtection = update(protection,
          Component.text(clock(grace), NamedTextColor.GRAY), shownProtection);
    }
  }

  /** Wählt den einzelnen Satz für die aktuelle Zufallsteleportation. */
  private static Component status(final RtpTracker tracker, final long now) {
    // Priority order: a pending request first, then a cooldown still running on the current world,
    // then a world that has just become ready; null when none applies.
    final RtpTracker.Request request = tracker.request();
    if (request != null) {
      // A request without a name falls back to the word Teleport.
      final String target = request.name() != null ? request.name() : "Teleport";
      var result = switch (request.phase()) {
        // Queue seconds are rounded up, so 1500 ms gives (1500 + 999) / 1000 = 2 s; the suffix
        // disappears once no queue time remains.
        case QUEUED -> "Warteschlange: " + target
            + (tracker.queueRemaining(now) > 0
                ? "  ·  " + (tracker.queueRemaining(now) + 999) / 1000 + " s" : "");
        case READY -> target + " bereit · Klick im Chat";
        // When the request targets the world the player is already in, the teleport is imminent;
        // otherwise the world switch is announced by its label.
        case WAITING -> request.world().equals(tracker.current())
                ? target + " gleich …" : "Wechsle zu " + request.world().label() + " …";
        case SENT -> target + " …";
      };
      // READY is shown in green and every other phase in cyan.
      return Component.text(result, TextColor.color(
          request.phase() == RtpTracker.Phase.READY ? 0x3DDC84 : 0x3DE0FF));
    }

    final RtpWorld current = tracker.current();
    final long left = tracker.currentRemaining(now);
    if (current != null && left > 0) {
      return Component.text("noch " + clock(left), TextColor.color(0xF26A1B))
          .append(Component.text("  ·  " + current.label(), NamedTextColor.GRAY));
    }

    final RtpWorld ready = tracker.justReady(now);
    if (ready != null) {
      return Component.text("bereit", TextColor.color(0x3DDC84))
          .append(Component.text("  ·  " + ready.label(), NamedTextColor.GRAY));
    }
    return null;
  }

  public static String clock(final long millis) {
    // Rounds up to whole seconds so 0:00 never appears while time remains; 61001 ms becomes 62 s
    // and prints as 1:02.
    final long seconds = (millis + 999) / 1000;
    return seconds / 60 + ":" + String.format("%02d", seconds % 60);
  }

  /** Aktualisiert die Zeile nur, wenn sich ihr Text geändert hat. */
  private String update(final TextLine line, final Component text, final String known) {
    // Changes are detected through the component's string form, not by comparing the component
    // itself.
    final String value = text.toString();
    if (!value.equals(known)) {
      line.updateAndFlush(text);
    }
    // The line is made visible on every call, whether or not its text was flushed.
    line.setState(TextLine.State.VISIBLE);
    return value;
  }

  private void show(final TextLine line, final Component text) {
    line.updateAndFlush(text);
    line.setState(TextLine.State.VISIBLE);
  }

  private void hide(final TextLine line) {
    // The state is written only when the line is not already hidden.
    if (line.state() != TextLine.State.HIDDEN) {
      line.setState(TextLine.State.HIDDEN);
    }
  }
}
