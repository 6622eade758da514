/*
 * Builds the jobs statistics page for a period ending on a remembered day. fill clamps that day to
 * today and derives the start from the chosen period. It then adds the period bar, the range label
 * and four summary cards, followed by the per-job money split or an empty-state notice. After that
 * come the job-item section, ores of the range with their market value, and the session ore yield.
 * The bundle section goes near the top while a bundle session runs and to the bottom otherwise.
 * period and until are static so the choice made through the bar's callbacks survives the menu
 * rebuild.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.jobs.JobBook;
import de.alvera.preiswaechter.jobs.OreYield;
import de.alvera.preiswaechter.ledger.Earnings;
import de.alvera.preiswaechter.ui.Look;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * „Jobs“: ausgezahltes Jobgeld und Job-XP, Tag für Tag, in Zeiträumen von einem Tag bis zu
 * einem Jahr.
 *
 * <p>Jobgeld ist <em>genau</em> erfasst. Der Lohn nennt keinen Job, also wird er nach den
 * Actionbar-Beträgen seit dem Lohn davor aufgeteilt; bei jeder so entstandenen Zahl steht dabei,
 * dass sie geschätzt ist.
 */
final class JobStatsView {

  /** Wie weit der Blick zurückreicht. */
  enum Period {
    /**
     * days is the span length in calendar days including both ends, so DAY gives a range where
     * from equals until.
     */
    DAY("Tag", 1),
    WEEK("7 Tage", 7),
    MONTH("30 Tage", 30),
    YEAR("1 Jahr", 365);

    private final String label;
    private final int days;

    Period(final String label, final int days) {
      this.label = label;
      this.days = days;
    }

    String label() {
      return this.label;
    }
  }

  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
  private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("dd.MM.");
  private static final String[] WEEKDAYS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

  /**
   * Shared across every build of the page; starts at DAY and is replaced only by the segmented
   * control or the "Heute" chip.
   */
  private static Period period = Period.DAY;
  private static LocalDate until; // Tag, an dem der Zeitraum endet – gemerkt über den Neubau.

  private JobStatsView() {}

  static Component subtitle(final PreiswaechterAddon addon) {
    return PreiswaechterMenu.gray(
        "Ausgezahltes Jobgeld und Job-XP, Tag für Tag gespeichert");
  }

  static void fill(final PreiswaechterMenu menu) {
    final PreiswaechterAddon addon = menu.addon();
    final LocalDate today = LocalDate.now();
    // Sets the end day on the first build and pulls it back whenever it lies after today, so a
    // range never ends in the future.
    if (until == null || until.isAfter(today)) {
      until = today;
    }
    // Inclusive start: for WEEK the range is the end day and the six days before it.
    final LocalDate from = until.minusDays(period.days - 1L);

    menu.add(periodBar(menu, today));
    menu.add(Ui.text(Component.text(label(from, until), NamedTextColor.WHITE), "pw-stats-label"));

    final JobBook book = addon.jobs().book();
    // Without a book the summary stays null; the cards then show dashes and the empty notice uses
    // the text for "nothing recorded yet".
    final JobBook.Summary summary = book == null ? null : book.range(from, until);

    // The market value comes from the earnings data, independent of whether the book exists.
    menu.add(cards(summary, marketValue(addon, from, until)));

    if (summary != null && summary.anyRecorded()) {
      jobs(menu, summary);
    } else {
      // firstDay chooses between the two empty texts: none at all versus none in this range,
      // naming when recording began.
      final LocalDate since = book == null ? null : book.firstDay();
      menu.add(
          Ui.empty(
              "clock",
              "Keine Aufzeichnung",
              since == null
                  ? "Sobald du auf OPSUCHT arbeitest, zählt ChronoKit hier Tag für Tag mit."
                  : "Für diese Tage gibt es keine Daten. Aufgezeichnet wird seit dem "
                      + since.format(DATE)
                      + "."));
    }

    menu.add(Ui.section("Jobitem des Tages"));
    JobItemView.fill(menu);

    // Solange eine Bündel-Sitzung läuft, steht sie hier oben.
    final boolean bundle = BundleView.running(addon);
    // The flag is read once and drives both placements below, so the bundle section is added
    // exactly once per build.
    if (bundle) {
      menu.add(Ui.section("Bündel dieser Sitzung (dein Preis)"));
      BundleView.fill(menu);
    }

    // Erze des Zeitraums mit ihrem Marktwert.
    ores(menu, addon, from, until);

    menu.add(Ui.section("Erz-Ertrag dieser Sitzung (Marktwert)"));
    YieldView.fill(menu);

    // Sonst erst unten.
    if (!bundle) {
      menu.add(Ui.section("Bündel: Holz, Gräbergemisch, Steinplatten (dein Preis)"));
      BundleView.fill(menu);
    }
  }

  /**
   * Die abgebauten Erze des Zeitraums und was sie auf dem Marktplatz wert wären. Der Wert steht
   * nie auf dem Konto.
   */
  private static void ores(
      final PreiswaechterMenu menu,
      final PreiswaechterAddon addon,
      final LocalDate from,
      final LocalDate until) {
    final Earnings earnings = addon.jobs().earnings();
    final Earnings.Prices prices = HomeView.prices(addon);

    final boolean oneDay = from.equals(until);
    // Inclusive count: from and until seven days apart give 8.
    final long days = until.toEpochDay() - from.toEpochDay() + 1;

    menu.add(Ui.section(oneDay ? "Erze an diesem Tag (Marktwert)" : "Erze in diesen " + days + " Tagen (Marktwert)"));

    // Ore name to count for the whole range; an empty map ends the method early, so no per-day
    // list appears either.
    final Map<String, Integer> finds = earnings.finds(from, until);
    if (finds.isEmpty()) {
      menu.add(
          Ui.text(
              PreiswaechterMenu.gray(
                  oneDay
                      ? "An diesem Tag sind keine abgebauten Erze ins Inventar gekommen."
                      : "In diesen Tagen sind keine abgebauten Erze ins Inventar gekommen."),
              "pw-calm"));
      return;
    }

    final List<OreYield.Item> items = new ArrayList<>();
    double value = 0;
    for (final Map.Entry<String, Integer> entry : finds.entrySet()) {
      final double price = prices.find(entry.getKey());
      // Only a numeric, positive price counts. Unpriced ores add 0 to the range total and carry
      // NaN as price and value; e.g. price 2.5 and 40 pieces give 100.
      final boolean priced = !Double.isNaN(price) && price > 0;
      final double itemValue = priced ? price * entry.getValue() : Double.NaN;
      value += priced ? itemValue : 0;
      items.add(new OreYield.Item(entry.getKey(), entry.getValue(), priced ? price : Double.NaN, itemValue));
    }
    // Descending by value; NaN maps to −1, so unpriced ores sort after every priced one.
    items.sort((a, b) -> Double.compare(
        Double.isNaN(b.value()) ? -1 : b.value(),
        Double.isNaN(a.value()) ? -1 : a.value()));

    for (final OreYield.Item item : items) {
      // Each row also receives the range total, the sum of priced values only.
      menu.add(YieldView.row(item, value));
    }

    // A single day stops here, because its per-day list would repeat the lines above.
    if (oneDay) {
      return;
    }

    // Mehrere Tage: der Wert je Tag.
    menu.add(Ui.section("Erze Tag für Tag"));
    // Parallel lists; days without finds are left out, so the percentages below are shared only
    // among days with finds.
    final List<LocalDate> dated = new ArrayList<>();
    final List<Double> values = new ArrayList<>();
    for (LocalDate day = from; !day.isAfter(until); day = day.plusDays(1)) {
      final Earnings.Day entry = earnings.on(day);
      if (entry.finds().isEmpty()) {
        continue;
      }
      dated.add(day);
      values.add(Earnings.value(entry, prices).finds());
    }
    final double[] dayValues = values.stream().mapToDouble(Double::doubleValue).toArray();
    // The percents are index-aligned with dated and dayValues.
    final int[] dayPercents = JobBook.percents(dayValues);
    for (int i = 0; i < dated.size(); i++) {
      final LocalDate day = dated.get(i);
      // The piece count is the sum of all ore counts that day, read through a second earnings.on
      // call.
      final int count = earnings.on(day).finds().values().stream().mapToInt(Integer::intValue).sum();
      menu.add(oreDay(
          WEEKDAYS[day.getDayOfWeek().getValue() - 1] + ", " + day.format(SHORT), dayValues[i], dayPercents[i], count));
    }
  }

  private static Widget oreDay(
      final String label, final double value, final int percent, final int count) {
    // Uses the same ids as a job row but always colour class c0; the bar width is chosen by the id
    // pw-w-<percent>, and a zero value is shown grey.
    final DivWidget row = new DivWidget();
    row.addId("pw-job");

    final DivWidget dot = new DivWidget();
    dot.addId("pw-job-dot");
    dot.addId("pw-job-c0");
    row.addChild(dot);

    row.addChild(Ui.text(label, 0xFFFFFF, "pw-job-name"));
    row.addChild(Ui.text(
        Component.text(Look.money(value) + " $", value > 0 ? NamedTextColor.WHITE : NamedTextColor.GRAY),
        "pw-job-money"));

    final DivWidget track = new DivWidget();
    track.addId("pw-bar");
    track.addId("pw-job-bar");
    final DivWidget fill = new DivWidget();
    fill.addId("pw-bar-fill");
    fill.addId("pw-w-" + percent);
    fill.addId("pw-job-c0");
    track.addChild(fill);
    row.addChild(track);

    row.addChild(Ui.text(
        Component.text(percent + " %", percent > 0 ? NamedTextColor.WHITE : NamedTextColor.GRAY),
        "pw-job-percent"));
    row.addChild(Ui.text(
        Component.text(
            Look.money(count) + (count == 1 ? " Erz" : " Erze"), TextColor.color(0xAEB4C2)),
        "pw-job-xp"));
    return row;
  }

  /** Die Zeiträume oben und das Blättern im gewählten – lösen nur den Neubau aus. */
  private static Widget periodBar(final PreiswaechterMenu menu, final LocalDate today) {
    final DivWidget bar = new DivWidget();
    bar.addId("pw-stats-period");

    // Picking a period keeps until, so the new range ends on the same day.
    final HorizontalListWidget ranges =
        Ui.segmented(List.of(Period.values()), period, Period::label, p -> menu.act(() -> period = p));
    ranges.addId("pw-stats-ranges");
    bar.addChild(ranges);

    final HorizontalListWidget nav = new HorizontalListWidget();
    nav.addId("pw-stats-day");
    nav.addEntry(Ui.tip(
        Ui.chip("←", false, menu.acting(() -> until = until.minusDays(period.days))),
        period == Period.DAY ? "Einen Tag zurück" : period.label + " zurück"));

    // At today the arrow turns dark grey and its tooltip changes, but it stays clickable; the
    // callback clamps to today anyway.
    final boolean atToday = !until.isBefore(today);
    nav.addEntry(Ui.tip(
        Ui.chip(
            Component.text("→", atToday ? NamedTextColor.DARK_GRAY : NamedTextColor.WHITE),
            false,
            menu.acting(() -> {
              final LocalDate next = until.plusDays(period.days);
              // Forward moves by a period but never past today; e.g. WEEK ending three days ago
              // would land four days ahead and is clamped to today.
              until = next.isAfter(today) ? today : next;
            })),
        atToday ? "Weiter geht es nicht: das ist heute" : "Weiter vor"));
    // Highlighted only on the default view of today with DAY; clicking resets both static fields.
    nav.addEntry(Ui.chip("Heute", atToday && period == Period.DAY, menu.acting(() -> {
      until = today;
      period = Period.DAY;
    })));
    bar.addChild(nav);
    return bar;
  }

  /** Der Zeitraum in Worten – ein Tag nennt sich bei Namen, eine Spanne bei Daten. */
  static String label(final LocalDate from, final LocalDate until) {
    // A single day gets its full German weekday name and full date, plus "heute" when it equals
    // the current date.
    if (from.equals(until)) {
      return until.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMANY)
          + ", "
          + until.format(DATE)
          + (until.equals(LocalDate.now()) ? "  ·  heute" : "");
    }
    final long days = until.toEpochDay() - from.toEpochDay() + 1;
    // The start omits its year when both ends share one, e.g. "dd.MM.–dd.MM.yyyy  ·  7 Tage"; the
    // day count is inclusive.
    final String range =
        from.getYear() == until.getYear()
            ? from.format(SHORT) + "–" + until.format(DATE)
            : from.format(DATE) + "–" + until.format(DATE);
    return range + "  ·  " + days + " Tage";
  }

  private static Widget cards(final JobBook.Summary summary, final double marketValue) {
    final HorizontalListWidget row = new HorizontalListWidget();
    row.addId("pw-cards");
    row.addId("pw-cards-fill");

    final double money = summary == null ? 0 : summary.totalMoney();
    final double xp = summary == null ? 0 : summary.totalXp();
    // Money and XP show a dash unless the summary says something was recorded, even when the
    // totals are zero.
    final boolean any = summary != null && summary.anyRecorded();

    row.addEntry(
        card(
            "JOBGELD",
            any
                ? Component.text(Look.money(money) + " $", TextColor.color(0xF2C14B))
                : Component.text("–", NamedTextColor.GRAY),
            "erfasster Lohn, genau"));

    row.addEntry(
        card(
            "JOB-XP",
            any
                ? Component.text(Look.money(xp), TextColor.color(0x45C8D8))
                : Component.text("–", NamedTextColor.GRAY),
            "alle Jobs zusammen"));

    row.addEntry(
        card(
            "MARKTWERT ERZE",
            Double.isNaN(marketValue) || marketValue <= 0
                ? Component.text("–", NamedTextColor.GRAY)
                : Component.text(Look.money(marketValue) + " $", NamedTextColor.WHITE),
            "nicht ausgezahlt, nur Wert"));

    // Singular only for a one-day span, e.g. "3 von 7 Tagen" or "1 von 1 Tag".
    final String days =
        summary == null
            ? ""
            : summary.recorded() + " von " + summary.days() + (summary.days() == 1 ? " Tag" : " Tagen");
    row.addEntry(
        card(
            "AUFGEZEICHNET",
            Component.text(
                summary == null ? "–" : String.valueOf(summary.recorded()), NamedTextColor.WHITE),
            days));
    return row;
  }

  private static Widget card(final String label, final Component value, final String detail) {
    final DivWidget card = new DivWidget();
    card.addId("pw-card");
    // The extra quarter id sets the width for four cards in a row, unlike the three-card row of
    // the job item.
    card.addId("pw-card-quarter");
    card.addChild(Ui.text(label, 0x7C8291, "pw-card-title"));
    card.addChild(Ui.text(value, "pw-card-number"));
    card.addChild(Ui.text(detail, 0x7C8291, "pw-card-detail"));
    return card;
  }

  private static void jobs(final PreiswaechterMenu menu, final JobBook.Summary summary) {
    // Die bekannten Jobs in fester Reihenfolge, zuletzt die Löhne ohne Zuordnung, falls es welche gibt.
    final List<String> jobs = new ArrayList<>(JobBook.JOBS);
    final Map<String, Double> money = summary.money();
    // Unassigned wages get a row only when positive, and it is appended after the known jobs.
    final boolean loose = money.getOrDefault("ohne Zuordnung", 0.0) > 0;
    if (loose) {
      jobs.add("ohne Zuordnung");
    }

    // values is aligned with jobs; a job missing from the money map counts as 0.
    final double[] values = new double[jobs.size()];
    for (int i = 0; i < jobs.size(); i++) {
      values[i] = money.getOrDefault(jobs.get(i), 0.0);
    }
    final int[] percents = JobBook.percents(values);

    // The heading, the percent display and the closing rows all depend on this total being
    // positive.
    final double total = summary.totalMoney();
    menu.add(
        Ui.section(
            total > 0 ? "Verteilung des Jobgelds · geschätzt" : "Jobgeld nach Jobs"));

    if (total <= 0) {
      menu.add(Ui.text(PreiswaechterMenu.gray("In dieser Zeit noch nichts verdient."), "pw-calm"));
    }

    for (int i = 0; i < jobs.size(); i++) {
      final String job = jobs.get(i);
      final boolean unassigned = job.equals("ohne Zuordnung");
      // Known jobs take their list index as colour class and unassigned wages take 7. Only a known
      // job with positive money is marked as estimated and gets the "≈" prefix and the tooltip.
      final Widget row =
          row(
              unassigned ? "Ohne Zuordnung" : job,
              unassigned ? 7 : i,
              values[i],
              percents[i],
              total > 0,
              !unassigned && values[i] > 0,
              summary.xp().getOrDefault(job, 0.0));
      menu.add(
          !unassigned && values[i] > 0
              ? Ui.tip(
                  row,
                  "Geschätzt: sein Anteil an den Löhnen, nach den Actionbar-Beträgen seit dem Lohn"
                      + " davor")
              : row);
    }

    if (total > 0) {
      menu.add(
          Ui.tip(
              total(total, summary.totalXp()),
              "Genau: die Summe aller Löhne, die OPSUCHT im Chat gemeldet hat"));
      menu.add(
          Ui.text(
              PreiswaechterMenu.gray(
                  "≈ geschätzt: Der Lohn nennt keinen Job. Er wird nach den Actionbar-Beträgen"
                      + " seit dem Lohn davor aufgeteilt – auf OPSUCHT noch nicht bestätigt."),
              "pw-calm"));
      // checks returns an empty string when neither figure applies, and then no extra line is
      // added.
      final String checks = checks(summary);
      if (!checks.isEmpty()) {
        menu.add(Ui.text(PreiswaechterMenu.gray(checks), "pw-calm"));
      }
    }

    if (loose) {
      menu.add(
          Ui.text(
              PreiswaechterMenu.gray(
                  "„Ohne Zuordnung“: Lohn, vor dem kein Job zu sehen war – etwa direkt nach"
                      + " dem Spielstart oder aus der Zeit vor der Aufteilung nach Jobs."),
              "pw-calm"));
    }
  }

  /**
   * Kennzahlen zur Schätzung: welcher Anteil des Lohns auf mehrere Jobs verteilt wurde und wie
   * der geprüfte Lohn zu den Actionbar-Beträgen steht.
   */
  static String checks(final JobBook.Summary summary) {
    // Percent figures joined by a middle dot; empty when neither applies.
    final List<String> parts = new ArrayList<>();
    final double total = summary.totalMoney();
    if (total > 0) {
      // Nie ganz 0 anzeigen, wenn doch etwas geteilt wurde.
      final long percent = Math.round(summary.shared() * 100.0 / total);
      parts.add(
          "Auf mehrere Jobs verteilt: "
              + ((percent == 0 && summary.shared() > 0) ? "unter 1" : percent)
              + " %");
    }
    // The ratio is only computed when checkedBar is positive, which avoids dividing by zero; e.g.
    // wages 950 against bar amounts 1000 gives 95 %.
    if (summary.checkedBar() > 0) {
      parts.add(
          "Lohn zu Actionbar: " + Math.round(summary.checkedWages() * 100.0 / summary.checkedBar()) + " %");
    }
    return String.join("  ·  ", parts);
  }

  /**
   * The total row shows the exact sum with "genau" and a fixed "100 %" and has no bar; its XP cell
   * stays blank when XP is not positive.
   */
  private static Widget total(final double money, final double xp) {
    final DivWidget row = new DivWidget();
    row.addId("pw-job");
    row.addId("pw-job-total");

    row.addChild(Ui.text("Erfasster Lohn", 0xFFFFFF, "pw-job-name"));
    row.addChild(Ui.text(
        Component.text(Look.money(money) + " $", TextColor.color(0xF2C14B)), "pw-job-money"));
    row.addChild(Ui.text(Component.text("genau", NamedTextColor.GRAY), "pw-job-exact"));
    row.addChild(Ui.text(Component.text("100 %", NamedTextColor.WHITE), "pw-job-percent"));
    row.addChild(Ui.text(
        Component.text(xp > 0 ? Look.money(xp) + " XP" : "", TextColor.color(0x45C8D8)), "pw-job-xp"));
    return row;
  }

  private static Widget row(
      final String job,
      final int color,
      final double money,
      final int percent,
      final boolean split,
      final boolean estimated,
      final double xp) {
    // One prefix is used for both money and percent, so an estimated row marks both cells.
    final String approx = estimated ? "≈ " : "";

    final DivWidget row = new DivWidget();
    row.addId("pw-job");
    if (estimated) {
      row.addId("pw-job-est");
    }

    final DivWidget dot = new DivWidget();
    dot.addId("pw-job-dot");
    dot.addId("pw-job-c" + color);
    row.addChild(dot);

    row.addChild(Ui.text(job, 0xFFFFFF, "pw-job-name"));
    row.addChild(Ui.text(
        Component.text(approx + Look.money(money) + " $", money > 0 ? TextColor.color(0xF2C14B) : NamedTextColor.GRAY),
        "pw-job-money"));

    // Anteil als Balken.
    final DivWidget bar = new DivWidget();
    bar.addId("pw-bar");
    bar.addId("pw-job-bar");
    final DivWidget fill = new DivWidget();
    fill.addId("pw-bar-fill");
    fill.addId("pw-w-" + percent);
    fill.addId("pw-job-c" + color);
    bar.addChild(fill);
    row.addChild(bar);

    // Prozent nur, wo sie etwas heißen.
    row.addChild(Ui.text(
        Component.text(split ? approx + percent + " %" : "–", percent > 0 ? NamedTextColor.WHITE : NamedTextColor.GRAY),
        "pw-job-percent"));

    // Job-XP nur, wenn dieser Job welche gebracht hat.
    row.addChild(Ui.text(
        Component.text(xp > 0 ? Look.money(xp) + " XP" : "", TextColor.color(0x45C8D8)), "pw-job-xp"));
    return row;
  }

  /** Der Marktwert der abgebauten Erze des Zeitraums, Tag für Tag aufsummiert. */
  private static double marketValue(
      final PreiswaechterAddon addon, final LocalDate from, final LocalDate until) {
    // Sums the value of each day's finds over the inclusive range, pricing day by day with the
    // current prices; a range without finds yields 0.
    final Earnings earnings = addon.jobs().earnings();
    final Earnings.Prices prices = HomeView.prices(addon);
    double total = 0;
    for (LocalDate day = from; !day.isAfter(until); day = day.plusDays(1)) {
      total += Earnings.value(earnings.on(day), prices).finds();
    }
    return total;
  }
}
