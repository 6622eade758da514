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
import de.alvera.preiswaechter.prices.ShardRates;
import de.alvera.preiswaechter.ui.Look;

import java.util.ArrayList;
import java.util.List;

/**
 * Zeigt die zuletzt erkannten Shard-Kurse an.
 */
public final class ShardHudWidget extends TextHudWidget<TextHudWidgetConfig> {

  /** Höchstzahl angezeigter Kurse. */
  private static final int MAX_LINES = 14;
  private final PreiswaechterAddon addon;
  private final TextLine[] lines = new TextLine[MAX_LINES];
  /**
   * -1 means that no real rates have been shown yet, or that the preview was shown last.
   */
  private long shownAt = -1;

  /**
   * Erstellt diese Erweiterung.
   *
   * @param addon   das Addon, aus dem Konfiguration und Kurse gelesen werden
   * @param category in welche Dropdown-Kategorie sie kommt
   */

  public ShardHudWidget(final PreiswaechterAddon addon, final HudWidgetCategory category) {
    super("shards");

    this.addon = addon;
    bindCategory(category);
    setIcon(Icon.texture(ResourceLocation.create(
        "minecraft", "textures/item/amethyst_shard.png")));
  }

  @Override
  public void initializePreConfigured(final TextHudWidgetConfig config) {
    super.initializePreConfigured(config);

    config.setEnabled(true);
    config.setAreaIdentifier(RectangleAreaPosition.MIDDLE_LEFT);
  }

  /** Erzeugt die Zeilen für die Kurse, zunächst ausgeblendet. */
  @Override
  public void load(final TextHudWidgetConfig config) {
    super.load(config);

    for (int i = 0; i < MAX_LINES; i++) {
      lines[i] = createLine("", "", ValueLine::new);
      lines[i].setState(TextLine.State.HIDDEN);
    }
    shownAt = -1;
  }

  /** Einstellung, mit der die Erweiterung ein- oder ausgeblendet wird. */


  @Override
  public ConfigProperty<Boolean> shownSetting() {
    return addon.configuration().showShardHud();
  }

  @Override
  public boolean isVisibleInGame() {
    // The widget stays hidden as long as no shard rates are known.
    return addon.configuration().showShardHud().get()
        && !addon.pricing().shardRates().isEmpty()
        && super.isVisibleInGame();
  }

  /** Baut die Zeilen neu auf, sobald neue Kurse vorliegen. */
  @Override
  public void onTick(final boolean preview) {
    final long ratesAt = addon.pricing().shardRatesAt();
    // Outside the preview, the rows are rebuilt only when the timestamp of the rates has changed.
    if (!preview && ratesAt == shownAt) {
      return;
    }
    // After the preview, shownAt is -1, so the next real tick always rebuilds the rows.
    shownAt = preview ? -1 : ratesAt;

    // Die Vorschau verwendet dieselben Zeilenbefehle wie echte Marktdaten.
    final List<ShardRates.Rate> list = preview
        ? List.of(new ShardRates.Rate("DIAMOND_BLOCK", null, Float.NaN, "", 6.85, 7),
        new ShardRates.Rate(null, "Holzbündel", 625, "", 20.58, 20))
        : new ArrayList<>(addon.pricing().shardRates().all());

    // Unused rows are hidden. Any rates beyond the 14th are not shown.
    for (int i = 0; i < MAX_LINES; i++) {
      final TextLine line = lines[i];

      if (i >= list.size()) {
        line.setState(TextLine.State.HIDDEN);
        continue;
      }

      final ShardRates.Rate rate = list.get(i);
      // Without its own display name, the name is derived from the material.
      final String name = rate.name() != null ? rate.name() : Look.itemName(rate.material());
      final double change = rate.changePercent();

      // Eine eigene Währung des Kurses wird hinter dem Wert angezeigt.
      var text = Component.text(name + "  ", NamedTextColor.GRAY)
          .append(Component.text(Look.money(rate.rate()), NamedTextColor.WHITE));
      if (!rate.currency().isEmpty()) {
        text = text.append(Component.text(" " + rate.currency(), NamedTextColor.DARK_GRAY));
      }

      // Ab 0,05 Prozent Änderung erscheint ein Pfeil mit der Änderung.
      if (Math.abs(change) >= 0.05) {
        // The arrow shows the direction, and the number is shown as an absolute value. Exactly
        // 0.05 still gets an arrow, while 0.04 gets none.
        text = text.append(Component.text("  " + (change > 0 ? "▲ " : "▼ ") + Look.money(Math.abs(change)) + " %",
            TextColor.color(change > 0 ? 0x3DDC84 : 0xFF4D4D)));
      }
      line.updateAndFlush(text);
      line.setState(TextLine.State.VISIBLE);
    }
  }

}
