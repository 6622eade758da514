/*
 * Builds the bundle page of the menu from the job listener's bundle yield. When the live totals
 * hold anything, each recognised wood kind gets a row of three cards for whole bundles, value and
 * hourly rate. After that come one price field per kind, a line summing today's sessions and up to
 * five past sessions. Piece counts become bundles by dividing by the per-bundle size from
 * jobs.bundles(), and values multiply by jobs.bundlePrice, where NaN counts as a missing price.
 * Each fill call only appends widgets to the menu it is given.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.jobs.BundleTracker;
import de.alvera.preiswaechter.jobs.JobListener;
import de.alvera.preiswaechter.jobs.OreYield;
import de.alvera.preiswaechter.prices.ShardRates;
import de.alvera.preiswaechter.ui.Look;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * „Bündel" — zeigt das beim Fällen gezählte Holz als Bündel, die eigenen Bündel-Preise je Holzart,
 * die Summe von heute und die letzten Sitzungen.
 */
final class BundleView {

    private BundleView() {
    }

    /** Wahr, sobald die Bündel-Zählung etwas erfasst hat. */
    static boolean running(final PreiswaechterAddon addon) {
        // Uses the same any() test that fill uses to choose between the empty hint and the cards.
        return addon.jobs().bundleYield().totals().any();
    }

    /* ══════════════════════════════════════════════════════════════════════════ */

    static void fill(final PreiswaechterMenu menu) {
        final JobListener jobs = menu.addon().jobs();
        final OreYield yield = jobs.bundleYield();
        final OreYield.Totals live = yield.totals();

        if (!live.any()) {
            menu.add(Ui.empty("oak_log", "Noch keine Bündel",
                    "Fäll Bäume: Holz, das dabei ins Inventar kommt, zählt hier mit – auch was dein Kompressor daraus macht. "
                    + "1 Holzbündel = 576 Holz."));
        } else {
            // Hours are set only from 60,000 ms (one minute) of active time upward, so a few
            // seconds cannot inflate the hourly rate; for example, 90,000 ms gives 0.025 h. Below
            // that the value is NaN and the third card shows "…".
            final double hours = live.activeMs() >= 60_000 ? live.activeMs() / 3_600_000D : Double.NaN;
            for (final OreYield.Item item : live.items()) {
                final BundleTracker.Kind kind = BundleTracker.Kind.of(item.id());
                // Items whose id maps to no bundle kind (Kind.of returns null) get no card.
                if (kind != null) menu.add(cards(jobs, kind, item.count(), hours, live.activeMs()));
            }
        }

        menu.add(Ui.text("Deine Preise je Bündel  ·  damit rechnen das Job-HUD und die Statistik", 0x7FB8C8, "pw-kind-group"));
        // Every kind gets a price row, even when nothing of it has been counted yet.
        for (final BundleTracker.Kind kind : BundleTracker.Kind.values()) menu.add(price(menu, jobs, kind));

        // Both sections read the same yield, and this call order fixes their order on the page.
        today(menu, jobs, yield);
        sessions(menu, jobs, yield);

        menu.add(Ui.text(PreiswaechterMenu.gray("Gezählt wird, was direkt nach einem abgebauten Block ins Inventar "
                + "kommt, als Holz: ein Bündel zählt so viel, wie drin ist. Macht dein Kompressor (oder /kompressor) aus "
                + "Holz ein Bündel, ändert das nichts. Kisten, Handel und Markt zählen nie. Die Uhr läuft nur, solange Holz reinkommt."),
                "pw-calm"));
    }

    /* ── Zahlen dieser Sitzung ──────────────────────────────────────────────────────────────────────────────────── */

    private static Widget cards(final JobListener jobs, final BundleTracker.Kind kind, final int pieces,
                                final double hours, final long activeMs) {
        final int per = jobs.bundles().per(kind);
        // While the bundle size is unknown (per ≤ 0), the raw piece count stands in as the bundle
        // count. Example: 1300 pieces at 576 per bundle give 2.257 bundles, which the first card
        // shows as 2.
        final double bundles = per > 0 ? (double) pieces / per : pieces;
        final double price = jobs.bundlePrice(kind);

        final HorizontalListWidget row = new HorizontalListWidget();
        row.addId("pw-cards");

        // The detail line gives the remainder toward the next bundle, for example 1300 % 576 =
        // 148, shown as "+ 148 / 576".
        row.addEntry(card(kind.label().toUpperCase(Locale.ROOT), Component.text(Look.money(Math.floor(bundles)),
                NamedTextColor.WHITE), per > 0 ? "+ " + Look.money(pieces % per) + " / " + per + " " + kind.pieces()
                : "wie viel reingeht, lernt ChronoKit beim ersten Umwandeln"));

        row.addEntry(card("WERT", Double.isNaN(price)
                ? Component.text("Preis fehlt", TextColor.color(0xF26A1B))
                : Component.text(Look.money(bundles * price) + " $", NamedTextColor.WHITE),
                Double.isNaN(price) ? "unten eintragen" : "zu " + Look.money(price) + " $ je Bündel"));

        // The rate is in bundles per hour, for example 2.257 bundles over 0.5 h gives 4.51. It is
        // shown as money per hour when a price exists and as bundles otherwise.
        final double perHour = Double.isNaN(hours) ? Double.NaN : bundles / hours;
        row.addEntry(card("PRO STUNDE", Double.isNaN(perHour)
                ? Component.text("…", NamedTextColor.GRAY)
                : Component.text(Double.isNaN(price) ? Look.money(perHour) + " Bündel" : Look.money(perHour * price) + " $",
                        TextColor.color(0x3DDC84)),
                Double.isNaN(perHour) ? "ab einer Minute"
                        : Double.isNaN(price) ? "beim Fällen" : Look.money(perHour) + " Bündel · " + YieldView.clock(activeMs)));
        return row;
    }

    /**
     * Title and detail share one grey, while the value component keeps the colour its caller gave
     * it.
     */
    private static Widget card(final String title, final Component value, final String detail) {
        final DivWidget card = new DivWidget();
        card.addId("pw-card");
        card.addChild(Ui.text(title, 0x7C8291, "pw-card-title"));
        card.addChild(Ui.text(value, "pw-card-number"));
        card.addChild(Ui.text(detail, 0x7C8291, "pw-card-detail"));
        return card;
    }

    /* ── Preise ─────────────────────────────────────────────────────────────────────────────────────────────────── */

    /** Eingabefeld für den Bündel-Preis einer Holzart; übernommen wird beim Verlassen des Feldes. */
    private static Widget price(final PreiswaechterMenu menu, final JobListener jobs, final BundleTracker.Kind kind) {
        final TextFieldWidget field = new TextFieldWidget();
        field.addId("pw-text");
        field.placeholder(Component.text("z. B. 2.200", NamedTextColor.DARK_GRAY));
        // The stored price is an int, and a value of 0 or less leaves the field empty so the
        // placeholder shows.
        final int price = menu.addon().configuration().bundlePrice(kind).get();
        field.setText(price > 0 ? Look.money(price) : "");

        menu.commitOnLeave(field, () -> {
            final String text = field.getText().trim();
            // Empty text means 0, which clears the price. Text that CardsView.number cannot read
            // (null) leaves the setting untouched. Other values are rounded to whole numbers, so
            // 2200.6 becomes 2201.
            final Double value = text.isEmpty() ? Double.valueOf(0) : CardsView.number(text);
            if (value == null) return;
            final int entered = (int) Math.round(value);
            // Skipping an unchanged value means that leaving the field without editing causes no
            // write and no settingChanged call.
            if (entered == menu.addon().configuration().bundlePrice(kind).get()) return;
            menu.act(() -> menu.addon().configuration().bundlePrice(kind).set(entered));
            menu.settingChanged();
        });
        return SettingsView.row("", kind.label() + " ($)", compare(menu.addon(), jobs, kind), field);
    }

    /**
     * Vergleichswerte rechts auf der Zeile: Händlerkurs, Marktpreis für ein volles Bündel und wie viel in ein Bündel passt.
     */
    private static String compare(final PreiswaechterAddon addon, final JobListener jobs, final BundleTracker.Kind kind) {
        final List<String> bits = new ArrayList<>();

        // The rate is looked up by the kind's label with a null first argument, and no rate means
        // no trader part on the line.
        final ShardRates.Rate hero = addon.pricing().shardRates().rate(null, kind.label());
        if (hero != null) {
            // Falls back to "Shards" when the rate carries a null or empty currency.
            final String currency = hero.currency() == null || hero.currency().isEmpty() ? "Shards" : hero.currency();
            // The usual price in brackets appears only when the change is at least 0.5 percent in
            // either direction.
            bits.add("Händler " + Look.money(hero.rate()) + " " + currency
                    + (Math.abs(hero.changePercent()) >= 0.5 ? " (sonst " + Look.money(hero.base()) + ")" : ""));
        }

        final int per = jobs.bundles().per(kind);
        String piece = jobs.bundles().lastPiece(kind);
        if (piece == null && kind == BundleTracker.Kind.HOLZ) piece = "pale_oak_log"; // Ersatz, solange kein Stück bekannt ist
        final double each = piece == null ? Double.NaN : jobs.buyPrice(piece);
        // The market part needs a known bundle size and a positive buy price, and a NaN price
        // fails the > 0 test.
        if (per > 0 && each > 0) {
            bits.add("Markt " + per + " × " + Look.itemName(piece) + " ≈ " + Look.money(per * each) + " $");
        }

        bits.add(per > 0 ? "1 Bündel = " + per + " " + kind.pieces() : "lernt beim ersten Umwandeln, wie viel reingeht");
        return String.join("  ·  ", bits);
    }

    /* ── Heute ──────────────────────────────────────────────────────────────────────────────────────────────────── */

    private static void today(final PreiswaechterMenu menu, final JobListener jobs, final OreYield yield) {
        // A session counts only if its day() string equals this ISO date (yyyy-MM-dd) taken in the
        // system time zone.
        final String today = LocalDate.now().toString();
        // The copy lets the current session be added without changing the list returned by
        // yield.past().
        final List<OreYield.Session> sessions = new ArrayList<>(yield.past());
        if (yield.current() != null) sessions.add(yield.current());

        long activeMs = 0;
        final Map<BundleTracker.Kind, Integer> bundles = new EnumMap<>(BundleTracker.Kind.class);
        for (final OreYield.Session session : sessions) {
            if (!today.equals(session.day())) continue;
            activeMs += session.activeMs();
            session.items().forEach((id, count) -> {
                final BundleTracker.Kind kind = BundleTracker.Kind.of(id);
                if (kind != null) bundles.merge(kind, count, Integer::sum);
            });
        }
        // If today holds no bundle items, no line is added, even when active time was recorded.
        if (bundles.isEmpty()) return;

        double value = 0;
        final List<String> parts = new ArrayList<>();
        for (final Map.Entry<BundleTracker.Kind, Integer> entry : bundles.entrySet()) {
            final int per = jobs.bundles().per(entry.getKey());
            // The value uses the unrounded bundle count, while the text is rounded to one decimal:
            // 1300 / 576 = 2.257 becomes round(22.57) / 10 = 2.3.
            final double bundled = per > 0 ? (double) entry.getValue() / per : entry.getValue();
            final double price = jobs.bundlePrice(entry.getKey());
            // Kinds without a price still appear in the count but add nothing to the value, and
            // the dollar part shows only when the value is above 0.
            if (!Double.isNaN(price)) value += bundled * price;
            parts.add(Look.money(Math.round(bundled * 10) / 10D) + " " + entry.getKey().label());
        }

        menu.add(Ui.text(Component.text("Heute: ", TextColor.color(0x7FB8C8))
                .append(Component.text(String.join(" · ", parts) + (value > 0 ? "  ·  " + Look.money(value) + " $" : "")
                        + "  ·  " + YieldView.clock(activeMs), NamedTextColor.WHITE)), "pw-calm"));
    }

    /* ── Sitzungen ──────────────────────────────────────────────────────────────────────────────────────────────── */

    private static void sessions(final PreiswaechterMenu menu, final JobListener jobs, final OreYield yield) {
        final List<OreYield.Session> past = yield.past();
        if (past.isEmpty()) return;

        menu.add(Ui.text("Letzte Sitzungen", 0x7FB8C8, "pw-kind-group"));
        // Walks from the newest entry backwards. With 8 past sessions and SESSIONS_SHOWN of 5, it
        // shows indices 7 down to 3.
        for (int i = past.size() - 1; i >= Math.max(0, past.size() - SESSIONS_SHOWN); i--) {
            final OreYield.Session session = past.get(i);
            final List<String> bits = new ArrayList<>();
            bits.add(when(session.start()));
            bits.add(YieldView.clock(session.activeMs()));
            session.items().forEach((id, count) -> {
                final BundleTracker.Kind kind = BundleTracker.Kind.of(id);
                final int per = kind == null ? 0 : jobs.bundles().per(kind);
                // Uses the same one-decimal rounding as the today line, and a kind with unknown
                // bundle size shows its raw piece count.
                if (kind != null) bits.add(Look.money(per > 0 ? Math.round(count * 10D / per) / 10D : count) + " " + kind.label());
            });
            // Total and hourly rate come from the stored session, not from the bundle prices
            // configured now.
            if (session.total() > 0) bits.add(Look.money(session.total()) + " $");
            final double perHour = session.perHour();
            if (!Double.isNaN(perHour) && perHour > 0) bits.add(Look.money(perHour) + " $/h");
            menu.add(Ui.text(PreiswaechterMenu.gray(String.join("  ·  ", bits)), "pw-calm"));
        }
    }

    /**
     * DateTimeFormatter is immutable, so one shared instance serves every call.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM. HH:mm");

    private static final int SESSIONS_SHOWN = 5;

    /**
     * Formats an ISO instant in the system time zone as day.month. hour:minute. A null or
     * unreadable string makes Instant.parse throw a RuntimeException, and the method then returns
     * "?".
     */
    private static String when(final String iso) {
        try {
            return WHEN.format(Instant.parse(iso).atZone(ZoneId.systemDefault()));
        } catch (final RuntimeException ex) {
            return "?";
        }
    }
}
