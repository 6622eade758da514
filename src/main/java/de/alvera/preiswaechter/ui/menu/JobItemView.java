/*
 * Builds the "job item of the day" part of the menu. fill asks the tracker for today's status.
 * With no status it adds an empty-state hint. With a status it adds a row of three cards, a
 * one-line description of the task and, when the status is not live, an orange note about the
 * progress display. In both cases days then lists earlier days from the tracker's day list. card
 * lays out each label, value and detail tile.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.jobs.JobItemTracker;
import de.alvera.preiswaechter.ui.Look;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Das Jobitem des Tages: was, wie weit, wie viel daraus wird – und die Tage davor. */
final class JobItemView {

  /**
   * Pattern with day and month only, followed by a dot and no year, so earlier days stay short in
   * the list.
   */
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.");
  /**
   * Cap on how many earlier days are listed; today's entry and entries without an item are skipped
   * and do not count toward it.
   */
  private static final int DAYS_SHOWN = 7;

  private JobItemView() {}

  static void fill(final PreiswaechterMenu menu) {
    final JobItemTracker jobItem = menu.addon().jobs().jobItem();
    final long now = System.currentTimeMillis();
    // The status is computed from both today's date and the current millisecond time; null means
    // nothing is known for today and selects the empty-state branch.
    final JobItemTracker.Status status = jobItem.status(LocalDate.now(), now);

    if (status == null) {
      menu.add(
          Ui.empty(
              "experience_bottle",
              "Heute noch nichts gesehen",
              "Öffne einmal /jobitem oder schalte dort die Fortschrittsanzeige an: dann zeigt"
                  + " ChronoKit hier und im Job-HUD, wie weit du heute bist."));
    } else {
      final JobItemTracker.Day day = status.day();
      menu.add(cards(status));

      // With a task job the line reads "Heute als <job>: <item>" plus the task if present;
      // otherwise it is just the item. XP per piece is appended only when positive and the world
      // only when non-null, each after a middle dot.
      final StringBuilder line = new StringBuilder();
      if (day.taskJob() != null) {
        line.append("Heute als ")
            .append(day.taskJob())
            .append(": ")
            .append(day.item())
            .append(day.task() == null ? "" : " " + day.task());
      } else {
        line.append(day.item());
      }
      if (day.perPiece() > 0) {
        line.append("  ·  ").append(day.perPiece()).append(" XP je Stück");
      }
      if (day.world() != null) {
        line.append("  ·  ").append(day.world());
      }
      menu.add(Ui.text(Component.text(line.toString(), NamedTextColor.WHITE), "pw-calm"));

      // Both notes share one orange colour; countable(day) decides whether the text says it is
      // counted locally or cannot be counted at all.
      if (!status.live()) {
        menu.add(
            Ui.text(
                Component.text(
                    JobItemTracker.countable(day)
                        ? "Die Fortschrittsanzeige ist aus: ChronoKit zählt selbst, was beim Abbauen"
                            + " reinkommt. Mit der Anzeige (/jobitem) ist es auf den Punkt genau."
                        : "Die Fortschrittsanzeige ist aus: diese Aufgabe kann ChronoKit nicht selbst"
                            + " zählen. Schalte sie in /jobitem an.",
                    TextColor.color(0xF26A1B)),
                "pw-calm"));
      }
    }

    // Runs after either branch, so earlier days still appear below the empty-state hint.
    days(menu, jobItem);
  }

  /** Heute · geht an · pro Stunde. */
  private static Widget cards(final JobItemTracker.Status s) {
    // HEUTE turns green once the day is full; otherwise its detail shows the remaining amount,
    // e.g. max 500 and collected 320 give "noch 180". GEHT AN falls back to "?" with a hint to
    // choose a job.
    final JobItemTracker.Day day = s.day();
    final HorizontalListWidget row = new HorizontalListWidget();
    row.addId("pw-cards");

    row.addEntry(
        card(
            "HEUTE",
            Component.text(
                Look.money(day.collected()) + " XP",
                day.full() ? TextColor.color(0x3DDC84) : NamedTextColor.WHITE),
            day.full()
                ? "Tagesziel voll"
                : "von " + Look.money(day.max()) + " · noch " + Look.money(day.max() - day.collected())));

    row.addEntry(
        card(
            "GEHT AN",
            Component.text(day.job() == null ? "?" : day.job(), NamedTextColor.WHITE),
            day.job() == null ? "in /jobitem auswählen" : "Bonus-XP für diesen Job"));

    // NaN means the rate is not known yet and is shown as "…". The detail prefers "fertig für
    // heute", then a countdown when untilFullMs is positive, else "beim Farmen".
    final double perHour = s.perHour();
    row.addEntry(
        card(
            "PRO STUNDE",
            Double.isNaN(perHour)
                ? Component.text("…", NamedTextColor.GRAY)
                : Component.text(Look.money(perHour) + " XP", TextColor.color(0x3DDC84)),
            day.full()
                ? "fertig für heute"
                : s.untilFullMs() > 0 ? "voll in " + YieldView.clock(s.untilFullMs()) : "beim Farmen"));
    return row;
  }

  /**
   * Title and detail share one grey; the value keeps whatever colour the caller gave its
   * component.
   */
  private static Widget card(final String label, final Component value, final String detail) {
    final DivWidget card = new DivWidget();
    card.addId("pw-card");
    card.addChild(Ui.text(label, 0x7C8291, "pw-card-title"));
    card.addChild(Ui.text(value, "pw-card-number"));
    card.addChild(Ui.text(detail, 0x7C8291, "pw-card-detail"));
    return card;
  }

  /** Die Tage davor, höchstens {@link #DAYS_SHOWN} Stück. */
  private static void days(final PreiswaechterMenu menu, final JobItemTracker tracker) {
    final List<JobItemTracker.Day> days = tracker.days();
    // LocalDate.toString gives the ISO form, which is compared as a string against each Day's day
    // value.
    final String today = LocalDate.now().toString();
    // The heading is added lazily on the first listed day, so nothing at all appears when every
    // entry is skipped.
    boolean any = false;

    // Neueste zuerst, ohne den heutigen Tag (der steht oben).
    for (int i = days.size() - 1, shown = 0; i >= 0 && shown < DAYS_SHOWN; i--) {
      final JobItemTracker.Day day = days.get(i);
      if (today.equals(day.day()) || day.item().isEmpty()) {
        continue;
      }
      if (!any) {
        any = true;
        menu.add(Ui.text("Die letzten Tage", 0x7FB8C8, "pw-kind-group"));
      }
      // Incremented only after the skip checks, so skipped entries leave room for older days up to
      // DAYS_SHOWN.
      shown++;

      String label;
      // A day string that is not an ISO date is shown as it stands instead of aborting the whole
      // list.
      try {
        label = DAY.format(LocalDate.parse(day.day()));
      } catch (final RuntimeException ignored) {
        label = day.day();
      }
      menu.add(
          Ui.text(
              PreiswaechterMenu.gray(
                  label
                      + "  ·  "
                      + day.item()
                      + "  ·  "
                      + Look.money(day.collected())
                      + " / "
                      + Look.money(day.max())
                      + " XP"
                      + (day.job() == null ? "" : "  →  " + day.job())),
              "pw-calm"));
    }
  }
}
