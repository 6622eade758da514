/*
 * Adds price and item facts to LabyMod item tooltips on an active server. onTooltip keeps built
 * lines per vanilla stack object and only calls lines() again when the stack size or shift state
 * changed or the entry is older than CACHE_MS. lines() reads ItemPricing info and the config
 * switches section by section. advice() turns market sell prices into SellAdvice hints. The static
 * helpers line, pair, value, money, white and quiet give every section the same layout and
 * colours. With Shift or previewShift, amounts are multiplied by the maximum stack size.
 */
package de.alvera.preiswaechter.prices;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.key.KeyHandler;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.world.ItemStackTooltipEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.items.SpecialItem;
import de.alvera.preiswaechter.items.SpeedBonus;
import de.alvera.preiswaechter.logic.MarketSnapshot;
import de.alvera.preiswaechter.ui.Look;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

/**
 * LabyMod-Tooltip: Marktpreise, Rezeptwert, ABC-Preise, Verkaufshinweise, Shop, Auktionshaus,
 * Händlerkurse, Inhalt, Nutzungen und Speed.
 *
 * Berechnet normal das eine Stück; hält man Shift (oder ist die Vorschau aktiv), rechnet es eine
 * volle Ladung. Bei schmalem Fenster entfallen der Shift-Hinweis und die Leerzeile oben.
 */
public final class PriceTooltip {

  /** Überschriften-Akzent. */
  static final int LABEL = 0xFFBF1F;
  /** Gedämpfter Text. */
  static final int QUIET = 0x6E7485;
  /** Wie lange berechnete Zeilen gültig bleiben. */
  private static final long CACHE_MS = 400;

  /** Den Tooltip wie mit gehaltenem Shift zeigen, für eine Vorschau. */
  public static volatile boolean previewShift;

  /**
   * A cache entry records the stack size, shift state and build time, so a stale or mismatched
   * entry is detected and rebuilt.
   */
  private record Cached(int size, boolean shift, long at, List<Component> lines) {}

  private final PreiswaechterAddon addon;
  private final ItemPricing pricing;
  /**
   * Weak keys let an entry disappear once its vanilla stack object is no longer referenced
   * elsewhere.
   */
  private final Map<Object, Cached> cached = new WeakHashMap<>();

  public PriceTooltip(PreiswaechterAddon addon, ItemPricing pricing) {
    this.addon = addon;
    this.pricing = pricing;
  }

  @Subscribe
  public void onTooltip(ItemStackTooltipEvent event) {
    var item = event.itemStack();
    if (item == null || item.isAir() || addon.activeServer() == null) return;

    // previewShift forces the full-stack view without the key being held.
    boolean shift = KeyHandler.isShiftDown() || previewShift;
    long now = System.currentTimeMillis();
    Object key = item.vanilla();
    var hit = cached.get(key);
    // For example, a cached stack of 16 that now holds 32 is rebuilt, as is any entry older than
    // 400 ms.
    if (hit == null || hit.size() != item.getSize() || hit.shift() != shift
        || now - hit.at() > CACHE_MS) {
      // Dropping the whole cache past 512 entries bounds its size; the next hovers simply rebuild.
      if (cached.size() > 512) cached.clear();
      hit = new Cached(item.getSize(), shift, now,
          lines(item, shift, mentionsSpeed(event.getTooltipLines())));
      cached.put(key, hit);
    }
    if (!hit.lines().isEmpty()) event.getTooltipLines().addAll(hit.lines());
  }

  /** Verkaufshinweise: Erzblock verarbeiten oder zwischen Item und Block umwandeln. */
  private List<Component> advice(String material, int count, String suffix) {
    MarketSnapshot market = addon.marketData().market().snapshot();
    // Yields NaN when the market has no price or no sell side, which SellAdvice rejects because
    // NaN is not greater than zero.
    ToDoubleFunction<String> sell = name ->
        market.price(name.toUpperCase(Locale.ROOT))
            .filter(MarketSnapshot.Price::hasSell)
            .map(MarketSnapshot.Price::sell)
            .orElse(Double.NaN);
    List<Component> notes = new ArrayList<>();

    // The measurement callback always returns NaN, so each fortune value comes from
    // OreTracker.expectedDrops times the drop price.
    SellAdvice.processing(material, sell, (name, fortune) -> Double.NaN).ifPresent(p -> {
      Component gains = Component.empty();
      boolean first = true;
      // perLevel is sorted by fortune, so the entries appear in ascending order, each scaled by
      // count.
      for (var gain : p.perLevel().entrySet()) {
        if (!first) gains = gains.append(quiet("  ·  "));
        first = false;
        gains = gains.append(quiet("Glück " + gain.getKey() + " "))
            .append(white(money(gain.getValue() * count)));
      }
      double differenz = p.gain();
      // Example: with a block price of 90 and a best processed value of 100, this shows "+11 %" in
      // green. With a block price of 120 it shows "Block +20 %" in orange, meaning selling the
      // block pays more.
      Component row = gains.append(differenz > 0
          ? Component.text("  +" + percent(differenz), TextColor.color(0x3DDC84))
          : Component.text("  Block +" + percent(p.block() / p.best() - 1), TextColor.color(0xF26A1B)));
      if (p.measured()) row = row.append(quiet("  gemessen"));
      notes.add(line("Verarbeitet" + suffix, row));
    });

    SellAdvice.form(material, sell).ifPresent(f -> notes.add(line(
        (f.toBlock() ? "Als " + Look.itemName(f.material()) : "Einzeln") + suffix,
        white(money(f.value() * count))
            .append(Component.text("  +" + percent(f.gain()), TextColor.color(0x3DDC84))))));
    return notes;
  }

  private static String percent(double gain) {
    // Gains of 10 % or more are rounded to whole numbers; smaller ones keep one decimal. For
    // example, 0.111 becomes "11 %" and 0.043 becomes 4.3 formatted by Look.money.
    double p = gain * 100;
    String value = p >= 10 ? String.valueOf(Math.round(p))
        : Look.money(Math.round(p * 10) / 10.0);
    return value + " %";
  }

  /** Ob der vorhandene Tooltip Speed schon erwähnt. */
  private static boolean mentionsSpeed(List<Component> lines) {
    for (var component : lines) {
      // Compares plain text, so formatting does not matter; both the English and the German word
      // count.
      String plain = Laby.references().componentRenderer()
          .plainSerializer().serialize(component);
      if (plain.contains("Speed") || plain.contains("Geschwindigkeit")) return true;
    }
    return false;
  }

  private List<Component> lines(ItemStack item, boolean shift, boolean speedMentioned) {
    PreiswaechterConfig config = addon.configuration();
    List<Component> lines = new ArrayList<>();
    ItemPricing.Info info = pricing.info(item);
    // Mit Shift wird die ganze Ladung gerechnet.
    int n = shift && info.maxStack() > 1 ? info.maxStack() : 1;
    String suffix = n > 1 ? " ×" + n : "";
    boolean any = false;

    // Only some sections set any, and only any decides whether the Shift hint is added; advice,
    // auction, contents, usage and speed lines do not set it.
    if (config.tooltipPrices().get()) {
      if (info.hasMarket()) {
        any = true;
        lines.add(line("Markt" + suffix, pair("Kauf", info.buy() * n, "Verkauf", info.sell() * n)));
      } else if (info.recipe() != null && config.tooltipRecipe().get()) {
        // Ohne Marktpreis den Rezeptwert zeigen.
        any = true;
        lines.add(line("Rezept" + suffix,
            Component.text("≈ " + money(info.recipe() * n), NamedTextColor.WHITE)));
      }
    }

    if (info.abc() != null && config.tooltipAbc().get()) {
      any = true;
      lines.add(line("ABC" + suffix, pair("Kauf", info.abc().buy() * n, "Verkauf", info.abc().sell() * n)));
    }

    // Ohne Verkaufspreis gibt es keinen Hinweis.
    if (config.tooltipAdvice().get() && !Double.isNaN(info.sell())) {
      // Lower-casing matches the lower-case IDs SellAdvice looks up.
      lines.addAll(advice(info.material().toLowerCase(Locale.ROOT), n, suffix));
    }

    if (info.shop() != null && config.tooltipShop().get()) {
      any = true;
      Component value = Component.empty();
      if (info.shop().buy() != null) {
        value = value.append(quiet("B ")).append(white(money(info.shop().buy() * n)));
      }
      if (info.shop().sell() != null) {
        if (info.shop().buy() != null) value = value.append(quiet("  ·  "));
        value = value.append(quiet("S ")).append(white(money(info.shop().sell() * n)));
      }
      lines.add(line("Dein Shop" + suffix, value));
    }

    if (info.auction() != null && config.tooltipAuction().get()) {
      var offers = info.auction();
      // Fewer than three offers are coloured orange; otherwise the count stays muted.
      Component value = quiet("ab ").append(white(money(offers.lowest() * n)))
          .append(Component.text("  ·  " + offers.count()
                  + (offers.count() == 1 ? " Angebot" : " Angebote"),
              TextColor.color(offers.count() < 3 ? 0xF26A1B : QUIET)));
      lines.add(line("AH" + suffix, value));
    }

    if (info.shards() != null && config.tooltipShards().get()) {
      any = true;
      ShardRates.Rate rate = info.shards();
      double aenderung = rate.changePercent();
      // The trim drops the trailing space when the currency name is empty.
      Component value = white((Look.money(rate.rate() * n) + " " + rate.currency()).trim());
      // Keine Null-Prozent, wo nichts zu sehen ist.
      if (Math.abs(aenderung) >= 0.05) {
        value = value.append(Component.text(
            "  " + (aenderung > 0 ? "▲ " : "▼ ") + Look.money(Math.abs(aenderung)) + " %",
            TextColor.color(aenderung > 0 ? 0x3DDC84 : 0xFF4D4D)));
      }
      lines.add(line("Händler" + suffix, value));
    }

    if (config.containerValue().get()) {
      // Container contents are valued as a whole and are not multiplied by n.
      var contents = pricing.facts().contents(item);
      if (!contents.isEmpty()) lines.add(line("Inhalt", value(pricing.value(contents))));
    }

    SpecialItem special = pricing.facts().special(item);
    if (special != null && special.usage() != null && special.usage().max() > 0) {
      var usage = special.usage();
      // Remaining fraction, clamped at zero. For example, 9 of 10 uses gives 0.1, shown red; up to
      // 0.25 is orange, above that green.
      double left = (double) Math.max(0, usage.max() - usage.current()) / usage.max();
      lines.add(line("Nutzungen", Component.text(usage.current() + " / " + usage.max(),
          TextColor.color(left <= 0.1 ? 0xFF4D4D : left <= 0.25 ? 0xF26A1B : 0x3DDC84))));
    }

    // Speed lines are skipped when the game's own tooltip already names speed, to avoid
    // duplicates.
    if (config.speedTooltip().get() && !speedMentioned) {
      for (SpeedBonus speed : pricing.facts().speed(item)) {
        lines.add(line("Speed", Component.text(speed.text(),
            TextColor.color(speed.amount() >= 0 ? 0x3DDC84 : 0xFF4D4D))
            .append(quiet("  " + speed.slot()))));
      }
    }
    // Returning early keeps the blank separator and Shift hint off tooltips with nothing else to
    // show.
    if (lines.isEmpty()) return List.of();
    // Bei schmalen Fenstern entfallen Shift-Hinweis und Leerzeile.
    boolean narrow = Laby.labyAPI().minecraft().minecraftWindow().getScaledHeight() < 300;
    // The hint appears only in the single-piece view of a stackable item with at least one priced
    // section.
    if (any && n == 1 && info.maxStack() > 1 && !narrow) {
      lines.add(quiet("Shift: ×" + info.maxStack()));
    }
    if (!narrow) lines.add(0, Component.empty());
    // An immutable copy, since the list is cached and appended to later tooltips.
    return List.copyOf(lines);
  }

  /** Zwei Geldwerte: Verkauf und Kauf, dazu die Zahl der Stücke ohne Preis. */
  static Component value(ItemPricing.Value worth) {
    // Sell comes first here, unlike the buy-then-sell order of the market and ABC lines.
    Component value = pair("Verkauf", worth.sell(), "Kauf", worth.buy());
    if (worth.unpriced() > 0) {
      value = value.append(quiet("  ·  " + worth.unpriced() + " ohne Preis"));
    }
    return value;
  }

  /** Eine Tooltip-Zeile: Überschrift in Akzentfarbe, danach der Inhalt. */
  static Component line(String title, Component value) {
    return Component.text(title + "  ", TextColor.color(LABEL)).append(value);
  }

  /** Zwei beschriftete Beträge; eine Seite mit NaN wird ausgelassen. */
  static Component pair(String firstLabel, double first, String secondLabel, double second) {
    // If both amounts are NaN, the result is an empty component.
    Component value = Component.empty();
    boolean any = false;
    if (!Double.isNaN(first)) {
      value = value.append(quiet(firstLabel + " ")).append(white(money(first)));
      any = true;
    }
    if (!Double.isNaN(second)) {
      if (any) value = value.append(quiet("  ·  "));
      value = value.append(quiet(secondLabel + " ")).append(white(money(second)));
    }
    return value;
  }

  /** Betrag mit Dollarzeichen. */
  static String money(double value) {
    return Look.money(value) + " $";
  }

  static Component white(String text) {
    return Component.text(text, NamedTextColor.WHITE);
  }

  static Component quiet(String text) {
    return Component.text(text, TextColor.color(QUIET));
  }
}
