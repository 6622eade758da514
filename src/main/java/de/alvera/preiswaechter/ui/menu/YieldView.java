/*
 * Fills the yield page of the menu from the ore yield of the current job session. The page is
 * built in a fixed order: either an empty-state box or three number cards followed by one row per
 * ore, then a line for the last finished session, a row of tools and a closing note. subtitle and
 * fill read the totals anew on each call, so both show the state at the moment the page is built.
 * place and clock format the location code and the active time that the subtitle and the session
 * line both use.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.jobs.JobListener;
import de.alvera.preiswaechter.jobs.OreYield;
import de.alvera.preiswaechter.ui.Look;

import java.util.List;
import java.util.Locale;

/** Ertragsseite: was beim Abbauen ins Inventar kommt, zum Marktkaufpreis. */
final class YieldView {

    static final String PAGE = "";

    private YieldView() {}

    /** Untertitel: Ort der laufenden Sitzung und ob die Uhr gerade läuft. */
    static Component subtitle(PreiswaechterAddon addon) {
        JobListener jobs = addon.jobs();
        OreYield.Totals current = jobs.yield().totals();
        // Without any counted ore there is no session place to name, so a general explanation
        // takes its place.
        if (!current.any()) {
            return PreiswaechterMenu.gray("Erze, die beim Abbauen ins Inventar kommen, zum Marktkaufpreis");
        }
        // Pausing is judged from the current time against the listener's pause threshold, so the
        // same totals can read as running or stopped depending on when the menu is opened.
        boolean paused = jobs.yield().paused(System.currentTimeMillis(), jobs.pauseMillis());
        return PreiswaechterMenu.gray("Diese Sitzung  ·  " + place(current.where()) + "  ·  ")
                .append(paused
                        ? Component.text("Uhr steht", TextColor.color(0xF26A1B))
                        : Component.text("Uhr läuft", TextColor.color(0x3DDC84)));
    }

    static void fill(PreiswaechterMenu menu) {
        OreYield yield = menu.addon().jobs().yield();
        OreYield.Totals totals = yield.totals();

        // The empty box and the cards exclude each other; everything after this branch is added in
        // both cases.
        if (!totals.any()) {
            menu.add(Ui.empty("diamond_ore", "Noch nichts eingesammelt",
                    "Bau Erze ab: was dabei ins Inventar kommt, steht hier mit seinem Wert pro Stunde."));
        } else {
            HorizontalListWidget cards = new HorizontalListWidget();
            cards.addId("pw-cards");
            // Ohne Stundenwert (NaN) steht statt der Zahl ein Platzhalter.
            double rate = totals.perHour();
            cards.addEntry(card("PRO STUNDE",
                    Double.isNaN(rate)
                            ? Component.text("…", NamedTextColor.GRAY)
                            : Component.text(Look.money(rate) + " $", TextColor.color(0x3DDC84)),
                    Double.isNaN(rate) ? "ab einer Minute Abbau" : "beim Abbauen"));
            // The detail line mentions ores without a price, so the sum above it is not read as
            // complete.
            cards.addEntry(card("EINGESAMMELT",
                    Component.text(Look.money(totals.value()) + " $", NamedTextColor.WHITE),
                    Look.money(totals.count()) + " Erze"
                            + (totals.unpriced() ? " · manche ohne Preis" : "")));
            cards.addEntry(card("ABBAUZEIT",
                    Component.text(clock(totals.activeMs()), NamedTextColor.WHITE),
                    "Pausen zählen nicht"));
            menu.add(cards);

            menu.add(Ui.section("Was reinkam"));
            // Each row gets the session total so it can show its own share in percent.
            for (OreYield.Item item : totals.items()) menu.add(row(item, totals.value()));
        }

        // Die letzte abgeschlossene Sitzung.
        List<OreYield.Session> past = yield.past();
        if (!past.isEmpty()) {
            // The last list element is taken as the session to show. The rate part is left out
            // when the rate is NaN, and the place part is left out when it is empty.
            OreYield.Session last = past.get(past.size() - 1);
            double lastRate = last.perHour();
            menu.add(Ui.text(PreiswaechterMenu.gray("Letzte Sitzung: " + clock(last.activeMs()) + "  ·  "
                    + Look.money(last.total()) + " $"
                    + (Double.isNaN(lastRate)
                            ? ""
                            : "  ·  " + Look.money(lastRate) + " $/h")
                    + (last.where().isEmpty() ? "" : "  ·  " + place(last.where()))), "pw-calm"));
        }

        // Whether totals exist decides if the restart chip is offered.
        menu.add(actions(menu, yield, totals.any()));

        menu.add(Ui.text(PreiswaechterMenu.gray("Gezählt wird, was direkt nach einem "
                + "abgebauten Block ins Inventar kommt – nicht aus Kisten, Handel oder Markt. "
                + "Die Uhr läuft nur beim Abbauen; wer AFK steht, pausiert nur. "
                + "Neu los geht es mit „Neu starten“ oder beim nächsten Spielstart."), "pw-calm"));
    }

    // ----- Bauteile -------------------------------------------------------------------------

    /** Eine Zahlenkarte: Kleine Überschrift, große Zahl, kleiner Zusatz. */
    private static Widget card(String title, Component number, String detail) {
        DivWidget card = new DivWidget();
        card.addId("pw-card");
        card.addChild(Ui.text(title, 0x7C8291, "pw-card-title"));
        card.addChild(Ui.text(number, "pw-card-number"));
        card.addChild(Ui.text(detail, 0x7C8291, "pw-card-detail"));
        return card;
    }

    /** Eine Zeile je Erz (nutzt die pw-plan*-Ids). */
    static Widget row(OreYield.Item item, double total) {
        DivWidget row = new DivWidget();
        row.addId("pw-plan");
        row.addChild(Ui.item(item.id()).addId("pw-plan-icon"));
        row.addChild(Ui.text(Look.money(item.count()) + " × " + Look.itemName(item.id()),
                0xFFFFFF, "pw-plan-name"));
        // Without a market price the whole meta part becomes a warning. Otherwise it shows the
        // price each, the value and the share of total rounded to whole percent: a value of 250
        // out of 1000 gives 25 %. The share is dropped when total is 0 or less, which avoids
        // dividing by zero.
        row.addChild(Ui.text(Double.isNaN(item.value())
                ? Component.text("kein Marktpreis", TextColor.color(0xF26A1B))
                : PreiswaechterMenu.gray("je " + Look.money(item.each()) + " $  ·  ")
                        .append(Component.text(Look.money(item.value()) + " $", NamedTextColor.WHITE))
                        .append(PreiswaechterMenu.gray(total > 0
                                ? "  ·  " + Math.round(item.value() / total * 100) + " %"
                                : "")),
                "pw-plan-meta"));
        return row;
    }

    private static Widget actions(PreiswaechterMenu menu, OreYield yield, boolean hasTotals) {
        HorizontalListWidget tools = new HorizontalListWidget();
        tools.addId("pw-tools");
        if (hasTotals) {
            // Only offered once something has been counted.
            tools.addEntry(Ui.tip(Ui.chip("Neu starten", false, menu.acting(yield::reset)),
                    "Beendet diese Sitzung (sie bleibt gespeichert) und zählt ab jetzt neu"
                            + " – sonst läuft sie, bis du Minecraft schließt"));
        }
        // Die Statistik-Seite gibt es nur im Modus „Voll“ mit gesetzter Adresse.
        boolean described = "Öffentlich".equals("Voll") && !"".isEmpty();
        tools.addEntry(Ui.tip(Ui.chip("Datei zeigen", false,
                        () -> Laby.labyAPI().minecraft().chatExecutor().openFile(
                                yield.file().getParent().toAbsolutePath().toString())),
                "Öffnet den Ordner mit ertrag.json" + (described ? ", z. B. für die Statistik-Seite" : "")));
        if (described) {
            tools.addEntry(Ui.tip(Ui.chip("Statistik-Seite →", false,
                            () -> Laby.labyAPI().minecraft().chatExecutor().openUrl("")),
                    "Die gemeinsame Seite: Sitzungen und $/h von allen, die ihre Datei hochladen"));
        }
        return tools;
    }

    static String place(String where) {
        // Matching ignores case; null and every unknown code fall through to the generic label.
        return switch (where == null ? "" : where.toLowerCase(Locale.ROOT)) {
            case "farm" -> "Farmwelt";
            case "nether" -> "Nether";
            case "cb" -> "CityBuild";
            default -> "unbekannter Ort";
        };
    }

    /** Abbauzeit lesbar: „8 Min.“, „1:20 h“. */
    static String clock(long millis) {
        // Integer division drops partial minutes, so 59 999 ms shows 0 Min. From 60 minutes on,
        // the minutes are padded to two digits: 80 minutes gives 1:20 h and 125 minutes gives 2:05
        // h.
        long minutes = millis / 60_000;
        if (minutes < 60) return minutes + " Min.";
        return (minutes / 60) + ":" + String.format("%02d", minutes % 60) + " h";
    }
}
