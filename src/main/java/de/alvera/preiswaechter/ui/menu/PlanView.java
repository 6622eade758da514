/*
 * Builds the "Aktueller Bau" menu tab from state read through PlanScreen. When Litematica is
 * absent or no plan summary exists yet, fill adds a single notice and stops. Otherwise it adds a
 * header row with filter buttons, then the 3D PlanWidget with a side column, then up to two lists
 * of needed block kinds. fill fetches the Summary once and passes that same object to side and to
 * the filter labels. Each button hands its change to menu.act.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SliderWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.preiswaechter.build.PlanFilter;
import de.alvera.preiswaechter.ui.Look;
import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.plan3d.PlanPicture;
import de.alvera.preiswaechter.v1_21_11.build.plan3d.PlanScreen;

import java.util.List;
import java.util.function.Consumer;

/** Reiter "Aktueller Bau": der platzierte Litematica-Bauplan als 3D-Bild,
 *  mit Legende, Filtern und den Listen, was fehlt und was falsch steht. */
final class PlanView {

    /** Höchstens so viele Arten je Bedarfsliste. */
    private static final int LISTED = 12;

    private PlanView() {}

    /**
     * Asks PlanScreen only when Litematica is present; without it the result is 0.
     */
    static int state() {
        return Building.litematica() ? PlanScreen.state() : 0;
    }

    /** Reitertitel, mit Ebene und Fortschritt, sobald ein Bauplan gelesen ist. */
    static String tab() {
        // Both early returns give the plain title, so the tab keeps a name before any plan has
        // been read.
        if (!Building.litematica()) return "Aktueller Bau";
        var summary = PlanScreen.summary();
        if (summary == null) return "Aktueller Bau";
        // With layer "Ebene 3" and 42 percent this gives "Aktueller Bau · Ebene 3 · 42 %"; an
        // empty layer drops the middle part, giving "Aktueller Bau · 42 %".
        return "Aktueller Bau · " + (summary.layer().isEmpty() ? "" : summary.layer() + " · ")
                + summary.percent() + " %";
    }

    static void fill(PreiswaechterMenu menu) {
        if (!Building.litematica()) {
            menu.add(Ui.empty("bricks", "Litematica fehlt",
                    "Die 3D-Ansicht zeigt deinen platzierten Bauplan aus Litematica – dafür muss Litematica installiert sein."));
            return;
        }

        // A null summary means no plan is ready. The checks run in order: still reading, then a
        // non-empty problem text, then no plan placed at all.
        var summary = PlanScreen.summary();
        if (summary == null) {
            if (PlanScreen.reading()) {
                menu.add(Ui.empty("bricks", "Bauplan wird gelesen …",
                        "Jeder Block wird einmal eingelesen – bei großen Bauten dauert das ein paar Sekunden."));
            } else if (!PlanScreen.problem().isEmpty()) {
                // When tooBig is present, its first element is shortened to 40 characters for the
                // row title and its second element is shown as the row's description.
                var tooBig = PlanScreen.tooBig();
                if (tooBig != null) menu.add(SettingsView.row("", shorter(tooBig[0], 40), tooBig[1],
                        Ui.text(PreiswaechterMenu.gray("ohne 3D"), "pw-set-state")));
                menu.add(Ui.empty("bricks", PlanScreen.problem(),
                        "Platzwart hilft beim Bauen trotzdem weiter. Teilst du den Bau in Litematica in kleinere Teile, zeigt ChronoKit jeden davon in 3D."));
            } else {
                menu.add(Ui.empty("bricks", "Kein Bauplan platziert",
                        "Platziere einen Bauplan mit Litematica. ChronoKit nimmt den dort ausgewählten, sonst den nächsten in deiner Nähe, und zeigt ihn hier in 3D."));
            }
            // This return keeps every later step from touching a null summary.
            return;
        }

        // With no Litematica layer, the subtitle shows width × height × length and the block
        // count. With a layer, it shows the layer name and the whole build's percent. The
        // segmented control offers every PlanFilter value, with texts from label and colours from
        // swatch.
        menu.add(Ui.tip(SettingsView.row("planFilter",
                shorter(summary.name(), 40),
                summary.layer().isEmpty()
                        ? summary.width() + " × " + summary.height() + " × " + summary.length()
                        + "  ·  " + Look.money(summary.size()) + " Blöcke"
                        : "Zahlen der " + summary.layer() + "  ·  ganzer Bau " + summary.wholePercent() + " %",
                Ui.segmented(List.of(PlanFilter.values()), PlanScreen.filter(),
                        filter -> label(filter, summary), PlanView::swatch,
                        filter -> menu.act(() -> PlanScreen.filter(filter)))),
                "Fertig steht mit echten Blöcken da, Fehlendes ist blau, Falsches rot (anderer Block oder falsch gedreht). Ein Filter hebt seine Farbe hervor und blendet den Rest zu blassen Kanten ab."));

        // Oben das Bild, rechts daneben Legende und Bedienung.
        var top = new DivWidget();
        top.addId("pw-plan3d-top");

        // The stage wraps the picture so the tooltip and the stage id apply around the widget
        // itself.
        var stage = new DivWidget();
        stage.addId("pw-plan3d-stage");
        var picture = new PlanWidget();
        picture.addId("pw-plan3d");
        stage.addChild(picture);
        top.addChild(Ui.tip(stage,
                "Ziehen: drehen  ·  rechts ziehen oder Strg + Ziehen: schieben  ·  Strg + Mausrad: Zoom  ·  Klick: Blockinfo"));

        var side = new VerticalListWidget<Widget>();
        side.addId("pw-plan3d-side");
        // side fills the column before it is attached, so the column already holds all its rows
        // when the top row is added.
        side(menu, side, summary);
        top.addChild(side);
        menu.add(top);

        // Codes 1 and 3 are the same codes the legend pairs with "Fehlt" and "Falsch". Each code
        // goes both to PlanScreen.needs and into the list, where its Finden buttons use it.
        needs(menu, "Fehlt noch", PlanScreen.needs((byte) 1), (byte) 1);
        needs(menu, "Falsch gesetzt", PlanScreen.needs((byte) 3), (byte) 3);

        // The note appears only when some blocks are still unseen; with zero it is omitted.
        if (summary.unseen() > 0) menu.add(Ui.text(PreiswaechterMenu.gray(
                "Noch nicht gesehen: " + Look.money(summary.unseen()) + " Blöcke – geh in die Nähe, dann prüft ChronoKit sie. Was du einmal gesehen hast, bleibt gespeichert."),
                "pw-calm"));
    }

    /** Rechts neben dem Bild: Legende oder markierte Art, gewählter Block,
     *  Bedienung, Ebenen und Hinweise zur Maus. Bei schmaler Liste fällt
     *  die Legende in eine Zeile und die Koordinaten entfallen. */
    private static void side(PreiswaechterMenu menu, VerticalListWidget<Widget> side,
                             PlanScreen.Summary summary) {
        // The column counts as narrow when Ui.listWidth(false) is below 400 pixels. In that case
        // the legend shrinks to one line and the coordinates and longer mouse hints are dropped.
        var narrow = Ui.listWidth(false) < 400;
        var real = PlanScreen.real();
        var marked = PlanScreen.marked();
        // A marked kind replaces the three-colour legend with one violet-keyed line for that kind.
        if (marked != null) {
            var counts = marked.counts();
            side.addChild(key(0xFFD45CFF, marked.name(), true, false));
            // counts[0] and counts[1] together count as missing, counts[3] as wrong and counts[2]
            // as done. For example, {2, 5, 10, 1} shows "7 fehlen · 1 falsch · 10 fertig".
            side.addChild(Ui.text(PreiswaechterMenu.gray(Look.money(counts[1] + counts[0])
                    + " fehlen  ·  " + Look.money(counts[3]) + " falsch  ·  "
                    + Look.money(counts[2]) + " fertig"), "pw-plan3d-line"));
        } else {
            // Hervorgehoben ist nur, was der gewählte Filter zeigt.
            var filter = PlanScreen.filter();
            int missing = 0xFF7DC3FF;
            int done = 0xFF5AC878;
            // Each legend entry is lit only if PlanPicture.forward says the current filter shows
            // that code. Unlit entries fall back to fixed grey colours.
            if (narrow)
                side.addChild(Ui.text(Component.empty()
                        .append(keyPart(missing, "Fehlt  ", PlanPicture.forward(filter, (byte) 1), false))
                        .append(keyPart(0xFFFF3346, "Falsch  ", PlanPicture.forward(filter, (byte) 3), false))
                        .append(keyPart(done, "Fertig",
                                PlanPicture.forward(filter, (byte) 2), false)),
                        "pw-plan3d-key"));
            else {
                // When real block colours are on, the missing and done entries get the longer
                // labels that describe how they look in that mode.
                side.addChild(key(missing, real ? "Fehlt (glasig)" : "Fehlt",
                        PlanPicture.forward(filter, (byte) 1), false));
                side.addChild(key(0xFFFF3346, "Falsch", PlanPicture.forward(filter, (byte) 3), false));
                side.addChild(key(done, real ? "Fertig (echte Farbe)" : "Fertig",
                        PlanPicture.forward(filter, (byte) 2), false));
            }
        }

        // With a picked block, the column shows its name, its coordinates (if not narrow), its
        // state and any block actually standing there, followed by action chips.
        var picked = PlanScreen.picked();
        if (picked != null) {
            var heading = picked.name();
            side.addChild(Ui.text(Component.text(heading, TextColor.color(0xFFFFFF)), "pw-plan3d-name"));
            if (!narrow)
                side.addChild(Ui.text(PreiswaechterMenu.gray(
                        "X " + picked.x() + "   Y " + picked.y() + "   Z " + picked.z()), "pw-plan3d-line"));
            // The alpha byte of PlanPicture.colour is masked off, so only the RGB part reaches
            // TextColor.
            side.addChild(Ui.text(Component.text(picked.state()
                            + (picked.actual().isEmpty() ? "" : "  ·  da steht " + picked.actual()),
                    TextColor.color(PlanPicture.colour(picked.code()) & 0xFFFFFF)), "pw-plan3d-line"));
            var tools = new HorizontalListWidget();
            tools.addId("pw-tools");
            tools.addEntry(Ui.tip(Ui.chip("Finden", false,
                            () -> menu.act(PlanScreen::showInWorld)),
                    "Eine Lichtsäule über diesem Block in der Welt (bis du dort bist)"));
            // The chip shows as active while the highlighted kind equals this block's kind.
            tools.addEntry(Ui.tip(Ui.chip("Markieren", PlanScreen.highlight() == picked.kind(),
                            () -> menu.act(() -> PlanScreen.highlight(picked.kind()))),
                    "Nur diese Art im Bild: was fehlt violett, was steht echt, der Rest blass"));
            // The market chip is offered only when the block has a non-empty item to search for.
            if (!picked.item().isEmpty())
                tools.addEntry(Ui.tip(Ui.chip("Markt", false,
                                () -> menu.act(() -> PlanScreen.toMarket(picked.item()))),
                        "Öffnet den Markt mit der Suche nach diesem Block"));
            side.addChild(tools);
        } else {
            side.addChild(Ui.text(PreiswaechterMenu.gray("Klick auf einen Block:"), "pw-plan3d-gap"));
            side.addChild(Ui.text(PreiswaechterMenu.gray(
                    "was dorthin soll und ob er steht"), "pw-plan3d-line"));
        }

        var view = new HorizontalListWidget();
        view.addId("pw-tools");
        view.addId("pw-plan3d-view");
        view.addEntry(Ui.tip(Ui.chip("Zurücksetzen", false,
                        () -> menu.act(PlanScreen::reset)),
                "Wieder das ganze Bauwerk, von schräg oben; die Vorschau unten rechts dreht sich dann wieder mit dir"));
        // The click reads PlanScreen.real() again instead of using the captured real, so the
        // toggle flips the current setting even if it changed since the menu was built.
        view.addEntry(Ui.tip(Ui.chip("Blockfarben: " + (real ? "an" : "aus"), real,
                        () -> menu.act(() -> PlanScreen.real(!PlanScreen.real()))),
                "Zeigt auch, was noch fehlt, als den Block, der dort hinkommt (blass und durchscheinend): so sieht der Bau fertig aus. Fertiges steht in voller Farbe, Falsches bleibt rot."));
        side.addChild(view);

        // Mit Ebenenauswahl in Litematica folgt die Ansicht ihr; sonst
        // schneidet ein eigener Regler das Bauwerk von oben ab.
        if (!summary.layer().isEmpty())
            side.addChild(Ui.tip(Ui.text(PreiswaechterMenu.gray(summary.layer() + "  ·  aus Litematica"), "pw-plan3d-line"),
                    "Litematica zeigt nur diese Ebenen. Bild, Zahlen und die Vorschau unten rechts folgen ihr; stellst du in Litematica wieder alle Ebenen ein, siehst du hier wieder den ganzen Bau."));
        else if (summary.maxY() > summary.minY()) {
            // Floors counts both ends. For example, minY 60 and maxY 69 give 10.
            var floors = summary.maxY() - summary.minY() + 1;
            // The start value is clamped to maxY, so a stored cut above the build shows as "alle".
            var cut = new ConfigProperty<>(Math.min(PlanScreen.cut(), summary.maxY()));
            // Each slider change goes straight to PlanScreen.cut; the ConfigProperty exists only
            // to drive the slider.
            cut.addChangeListener((Consumer<Integer>) value -> PlanScreen.cut(value.intValue()));
            // For minY 60 and maxY 69, a slider value of 64 reads "Ebenen: bis 5 / 10", while 69
            // reads "Ebenen: alle 10".
            SliderWidget slider = SettingsView.sliderWidget(menu, cut, summary.minY(), summary.maxY(), 1,
                    y -> y >= summary.maxY() ? "Ebenen: alle " + floors
                            : "Ebenen: bis " + (y - summary.minY() + 1) + " / " + floors);
            slider.addId("pw-plan3d-slider");
            side.addChild(Ui.tip(slider,
                    "Schneidet das Bauwerk oben ab, so siehst du Schicht für Schicht hinein."));
        }

        // The narrow column merges dragging and panning into one shorter hint line.
        if (narrow) {
            side.addChild(Ui.text(PreiswaechterMenu.gray("Ziehen dreht · rechts schiebt"), "pw-plan3d-gap"));
            side.addChild(Ui.text(PreiswaechterMenu.gray("Strg + Mausrad: Zoom"), "pw-plan3d-line"));
        } else {
            side.addChild(Ui.text(PreiswaechterMenu.gray("Ziehen: drehen"), "pw-plan3d-gap"));
            side.addChild(Ui.text(PreiswaechterMenu.gray("Rechts ziehen: schieben"), "pw-plan3d-line"));
            side.addChild(Ui.text(PreiswaechterMenu.gray("Strg + Mausrad: Zoom"), "pw-plan3d-line"));
        }
    }

    /** Ein Legendeneintrag wie {@link #key}, aber als Teil einer Zeile. */
    private static Component keyPart(int colour, String text, boolean lit, boolean hollow) {
        // Builds the same square and text as key, but returns a Component that can be appended
        // into one shared line.
        return Component.empty()
                .append(Component.text(hollow ? "□ " : "■ ",
                        TextColor.color(lit ? colour & 0xFFFFFF : 0x5A6070)))
                .append(Component.text(text, TextColor.color(lit ? 0xE4E7EE : 0x7A8090)));
    }

    /** Eine Legendenzeile mit Farbstein; gedämpft, wenn {@code lit} nicht gesetzt ist. */
    private static Widget key(int colour, String text, boolean lit, boolean hollow) {
        // A filled square is drawn unless hollow is set. Unlit entries use fixed grey colours, and
        // lit ones strip the alpha byte.
        return Ui.text(Component.empty()
                        .append(Component.text(hollow ? "□ " : "■ ",
                                TextColor.color(lit ? colour & 0xFFFFFF : 0x5A6070)))
                        .append(Component.text(text, TextColor.color(lit ? 0xE4E7EE : 0x7A8090))),
                "pw-plan3d-key");
    }

    /** Farbstein vor dem Filter: dieselbe Farbe wie in der Legende. */
    private static Integer swatch(PlanFilter filter) {
        // ALL returns null, so that button gets no colour square. The other filters reuse the
        // legend colours.
        return switch (filter) {
            case ALL -> null;
            case MISSING -> 0xFF7DC3FF;
            case WRONG -> 0xFFFF3346;
            case DONE -> 0xFF5AC878;
        };
    }

    /** Beschriftung des Filters mit der zugehörigen Zahl. */
    private static String label(PlanFilter filter, PlanScreen.Summary summary) {
        // Each count comes from the summary passed in, so the labels match the numbers shown in
        // the header row.
        return switch (filter) {
            case ALL -> "Alles";
            case MISSING -> "Fehlt " + Look.money(summary.missing());
            case WRONG -> "Falsch " + Look.money(summary.wrong());
            case DONE -> "Fertig " + Look.money(summary.done());
        };
    }

    /** Eine Bedarfsliste: je Art Finden, Markieren und, wenn es ein Item gibt, Markt. */
    private static void needs(PreiswaechterMenu menu, String header,
                              List<PlanScreen.Need> needs, byte kind) {
        // An empty list adds nothing, not even its section header.
        if (needs.isEmpty()) return;
        menu.add(Ui.section(header));

        // Only the first LISTED kinds, in PlanScreen's order, get a row.
        for (var need : needs.subList(0, Math.min(LISTED, needs.size()))) {
            var actions = new HorizontalListWidget();
            actions.addId("pw-control-group");
            // The list's code goes along with the kind, so Finden receives both which block and
            // which list it came from.
            actions.addEntry(Ui.tip(Ui.chip("Finden", false,
                            () -> menu.act(() -> PlanScreen.find(need.kind(), kind))),
                    "Der nächste davon: im Bild angeklickt und in der Welt mit einer Lichtsäule"));
            actions.addEntry(Ui.tip(Ui.chip("Markieren", PlanScreen.highlight() == need.kind(),
                            () -> menu.act(() -> PlanScreen.highlight(need.kind()))),
                    "Nur diese Art im Bild: was fehlt violett, was steht echt, der Rest blass"));
            if (!need.item().isEmpty())
                actions.addEntry(Ui.tip(Ui.chip("Markt", false,
                                () -> menu.act(() -> PlanScreen.toMarket(need.item()))),
                        "Öffnet den Markt mit der Suche nach diesem Block"));
            menu.add(SettingsView.row("", shorter(need.name(), 40),
                    Look.money(need.count()) + " Stück", actions));
        }
        // For 15 kinds, 12 rows are shown followed by "… und 3 weitere Arten".
        if (needs.size() > LISTED)
            menu.add(Ui.text(PreiswaechterMenu.gray(
                    "… und " + (needs.size() - LISTED) + " weitere Arten"), "pw-calm"));
    }

    /**
     * Text at or below max stays unchanged. Longer text keeps max − 1 characters plus "…". For
     * example, 45 characters with max 40 become 39 characters plus "…", which is 40 in total.
     */
    private static String shorter(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }
}
