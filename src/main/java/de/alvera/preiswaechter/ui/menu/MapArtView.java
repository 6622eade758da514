/*
 * Builds the map-art page of the menu from the current state of the MapArtWorkshop: the picture
 * tools and status come first, and only once a picture exists do the settings, the per-colour
 * block rows, the cost summary and the save form follow. Controls hand their changes to the
 * workshop, mostly wrapped in menu.act, and the page is later built again from scratch by
 * re-reading the workshop. The static fields picking, planName and saveNote hold the open submenu,
 * the typed plan name and the last save message, so they outlive any single build. The
 * package-visible beside, compact and side decide where the preview goes: beside the menu as soon
 * as a picture is loaded, as a header strip when the window is narrow and as a column otherwise.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.action.SliderInteraction;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SliderWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SwitchWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.renderer.IconWidget;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.preiswaechter.mapart.MapArtConverter;
import de.alvera.preiswaechter.mapart.MapArtHeights;
import de.alvera.preiswaechter.mapart.MapArtPlan;
import de.alvera.preiswaechter.mapart.MapArtWorkshop;
import de.alvera.preiswaechter.mapart.MapPalette;
import de.alvera.preiswaechter.ui.Look;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.class_310;

/** Der Map-Art-Konverter im Menü: Bild, Einstellungen, Blöcke je Farbe, Kosten und Speichern. */
final class MapArtView {
    /**
     * Holds no instance state; every member is static.
     */
    private MapArtView() {}

    /** Welches Untermenü offen ist: eine Farbe, 0 für den Stützblock, -2 für die Ordner, -1 für keins. */
    private static int picking = -1;
    /** Der Planname der Speichermaske. */
    private static String planName = "";
    /** Die Meldung unter dem Speichern. */
    private static String saveNote = "";

    /** Setzt, welches Untermenü offen ist; -1 heisst: keins. */
    static void pick(int color) {
        // One int covers all submenus, so a colour id of 0, -1 or -2 would be read as the support
        // block, none or the folder list.
        picking = color;
    }

    /**
     * Falls back to a fixed slogan while no source file name is known.
     */
    static Component subtitle(MapArtWorkshop workshop) {
        return PreiswaechterMenu.gray(workshop.sourceName() == null ? "Bild rein, Bauplan raus" : workshop.sourceName());
    }

    /**
     * Each call adds the sections to the menu in page order; the menu is expected to be rebuilt
     * after changes so this runs again.
     */
    static void fill(PreiswaechterMenu menu) {
        MapArtWorkshop workshop = menu.addon().mapArt();
        picture(menu, workshop);
        // Without a picture only the tools, the empty hint and the status line are shown; the
        // later sections describe a converted picture.
        if (workshop.picture() == null) return;
        settings(menu, workshop);
        blocks(menu, workshop);
        costs(menu, workshop);
        save(menu, workshop);
    }

    /**
     * Werkzeuge, Hinweis ohne Bild und die Statuszeile. In der schmalen Ansicht mit Bild stehen die Werkzeuge in der
     * Kopfleiste statt hier.
     */
    private static void picture(PreiswaechterMenu menu, MapArtWorkshop workshop) {
        // Tools are skipped only when a picture is loaded and the window is narrow, because strip
        // then puts them in the header; e.g. a picture at 900 scaled pixels width keeps them here,
        // at 700 it does not.
        if (!beside(menu) || !compact()) menu.add(tools(menu, workshop));
        // The empty hint is held back while loading so the loading status stands alone.
        if (workshop.picture() == null && workshop.state() != MapArtWorkshop.State.LOADING)
            menu.add(Ui.empty("filled_map", "Noch kein Bild", "„Bild wählen“ oder ein Bild ins Minecraft-Fenster ziehen (PNG, JPG, GIF)"));

        // Only loading, converting and error produce text; every other state yields an empty
        // string and no status line.
        String status = switch (workshop.state()) {
            case LOADING -> "Bild wird geladen …";
            case WORKING -> "Wird umgewandelt …";
            case ERROR -> workshop.message();
            default -> "";
        };
        // Steht das Bild daneben, zeigt es das Umwandeln schon selbst an.
        boolean shown = beside(menu) && workshop.state() == MapArtWorkshop.State.WORKING;
        // Errors are drawn in orange, the progress messages in grey.
        if (!status.isEmpty() && !shown)
            menu.add(Ui.text(status, workshop.state() == MapArtWorkshop.State.ERROR ? 0xF26A1B : 0x9AA3B2, "pw-wide-meta"));

        MapArtConverter.Picture picture = workshop.picture();
        if (picture != null && !beside(menu)) {
            // Vorschau mit Eckdaten darunter
            DivWidget stage = new DivWidget();
            stage.addId("pw-plan-stage");
            stage.addId("pw-mapart-stage");
            stage.addChild(image(picture));
            menu.add(stage);
            menu.add(Ui.text(facts(workshop, picture), "pw-wide-text"));
        }
    }

    /** Bild wählen und das Umschalten der Vorschau. */
    private static Widget tools(PreiswaechterMenu menu, MapArtWorkshop workshop) {
        // Builds a fresh row on each call, so strip and picture can both use it without sharing
        // widgets.
        HorizontalListWidget row = new HorizontalListWidget();
        row.addId("pw-tools");
        row.addEntry(Ui.tip(Ui.chip("Bild wählen", true, workshop::choose),
                "Öffnet den Windows-Dialog. Du kannst ein Bild auch einfach ins Minecraft-Fenster ziehen."));
        // The toggle label names what a click will show next, not what is shown now; the flip
        // itself runs inside menu.act.
        if (workshop.picture() != null)
            row.addEntry(Ui.chip(workshop.showOriginal() ? "Karte zeigen" : "Original zeigen", false, () -> menu.act(() -> workshop.showOriginal(!workshop.showOriginal()))));
        return row;
    }

    /** Steht ein Bild bereit, kommt es neben das Menü. */
    static boolean beside(PreiswaechterMenu menu) {
        // True as soon as any picture is set, regardless of whether conversion is still running.
        return menu.addon().mapArt().picture() != null;
    }

    /** Ob das Fenster schmaler als 800 skalierte Pixel ist. */
    static boolean compact() {
        return class_310.method_1551().method_22683().method_4486() < 800;
    }

    /** Das Bild neben dem Menü: bei schmalem Fenster als Kopfleiste, sonst als Spalte. */
    static Widget side(PreiswaechterMenu menu) {
        // Requires a loaded picture, since strip and column both read its width and height without
        // a null check.
        return compact() ? strip(menu) : column(menu);
    }

    /** Kopfleiste: Bild, drei Zeilen Eckdaten und die Werkzeuge, darunter ein Trennstrich. */
    private static Widget strip(PreiswaechterMenu menu) {
        MapArtWorkshop workshop = menu.addon().mapArt();
        MapArtConverter.Picture picture = workshop.picture();

        DivWidget head = new DivWidget();
        head.addId("pw-top");
        // Das Seitenverhältnis wählt die Form der Kopfleiste.
        double ratio = (double) picture.width() / picture.height();
        head.addId(ratio < 0.8 ? "pw-top-tall" : ratio < 1.4 ? "pw-top-square" : "pw-top-wide");

        DivWidget stage = new DivWidget();
        stage.addId("pw-top-stage");
        stage.addChild(image(picture));
        head.addChild(stage);

        VerticalListWidget legend = new VerticalListWidget<>();
        legend.addId("pw-top-info");
        // The singular only applies to a 1 × 1 layout; 2 × 1 already reads as two maps.
        legend.addChild(Ui.text(Component.text(workshop.mapsX() + " × " + workshop.mapsY()
                + (workshop.mapsX() * workshop.mapsY() == 1 ? " Karte" : " Karten"), NamedTextColor.WHITE), "pw-top-title"));
        legend.addChild(Ui.text(PreiswaechterMenu.gray(picture.width() + " × " + picture.height() + " Blöcke  ·  "
                + workshop.height() + (workshop.height() == 1 ? " Block" : " Blöcke") + " hoch"), "pw-top-line"));
        // While converting, the colour count is replaced by the progress text; otherwise it
        // reports how many colours are used and whether the preview shows the original.
        legend.addChild(Ui.text(PreiswaechterMenu.gray(working(workshop) ? "Wird umgewandelt …"
                : workshop.colorUse().size() + " Farben  ·  " + (workshop.showOriginal() ? "das Original" : "so auf der Karte")), "pw-top-line"));
        // In der schmalen Ansicht stehen die Werkzeuge hier statt über dem Menü.
        legend.addChild(tools(menu, workshop));
        head.addChild(legend);

        // An empty div styled as the separator below the header.
        DivWidget rule = new DivWidget();
        rule.addId("pw-top-rule");
        head.addChild(rule);
        return head;
    }

    /** Spalte neben den Reglern: Bild, Eckdaten und was die Vorschau gerade zeigt. */
    private static Widget column(PreiswaechterMenu menu) {
        MapArtWorkshop workshop = menu.addon().mapArt();
        MapArtConverter.Picture picture = workshop.picture();

        DivWidget side = new DivWidget();
        side.addId("pw-side");
        DivWidget stage = new DivWidget();
        stage.addId("pw-side-stage");
        stage.addChild(image(picture));
        side.addChild(stage);
        // Same dimensions line as the facts text, built by size.
        side.addChild(Ui.text(Component.text(size(workshop, picture), NamedTextColor.WHITE), "pw-side-text"));
        // Same two-way line as in strip, with a longer wording for the roomier column.
        side.addChild(Ui.text(PreiswaechterMenu.gray(working(workshop) ? "Wird umgewandelt …"
                : workshop.colorUse().size() + " Farben  ·  "
                + (workshop.showOriginal() ? "das Original" : "so sieht es auf der Karte aus")), "pw-side-note"));
        return side;
    }

    private static boolean working(MapArtWorkshop workshop) {
        return workshop.state() == MapArtWorkshop.State.WORKING;
    }

    /** Die Vorschau-Textur in der Auflösung des Bildes. */
    private static IconWidget image(MapArtConverter.Picture picture) {
        // Every preview points at the same fixed texture location; only the resolution changes,
        // set to the picture's block size so the widget scales one texel per block.
        IconWidget texture = new IconWidget(Icon.texture(ResourceLocation.create("preiswaechter", "mapart/preview"))
                .resolution(picture.width(), picture.height()));
        texture.addId("pw-plan-preview");
        return texture;
    }

    /** Masse und Zahl der Farben in einer Zeile. */
    private static Component facts(MapArtWorkshop workshop, MapArtConverter.Picture picture) {
        // Combines the white dimensions line with a grey colour count.
        return Component.text(size(workshop, picture), NamedTextColor.WHITE)
                .append(PreiswaechterMenu.gray("  ·  " + workshop.colorUse().size() + " Farben"));
    }

    /**
     * E.g. 2 × 1 maps, 256 × 128 blocks, height 1 gives "2 × 1 Karten · 256 × 128 Blöcke · 1 Block
     * hoch".
     */
    private static String size(MapArtWorkshop workshop, MapArtConverter.Picture picture) {
        return workshop.mapsX() + " × " + workshop.mapsY() + (workshop.mapsX() * workshop.mapsY() == 1 ? " Karte" : " Karten")
                + "  ·  " + picture.width() + " × " + picture.height() + " Blöcke  ·  "
                + workshop.height() + (workshop.height() == 1 ? " Block" : " Blöcke") + " hoch";
    }

    /** Die Einstellungen: Masse, Blockart, Bauweise, Zuschnitt, Bildanpassung und Stützblöcke. */
    private static void settings(PreiswaechterMenu menu, MapArtWorkshop workshop) {
        menu.add(Ui.section("Einstellungen"));
        // Width and height sliders run 1 to 16 in steps of 1; each passes the other axis
        // unchanged, and they call workshop.size directly rather than through menu.act.
        menu.add(SettingsView.row("", "Breite", "Karten nebeneinander", slider(menu, workshop.mapsX(), 1, 16, 1,
                value -> value + " Karten", value -> { workshop.size(value, workshop.mapsY()); })));
        menu.add(SettingsView.row("", "Höhe", "Karten untereinander", slider(menu, workshop.mapsY(), 1, 16, 1,
                value -> value + " Karten", value -> { workshop.size(workshop.mapsX(), value); })));
        // Only ALL and CARPET are offered; the wool wording appears when builtOf reports WOOL for
        // the chosen material.
        menu.add(SettingsView.row("", "Blöcke",
                workshop.material() == MapArtWorkshop.Material.ALL ? "Jede Farbe ihr Block · Wolle statt Teppich"
                : workshop.builtOf() == MapArtWorkshop.Material.WOOL ? "In 3D wird aus Wolle gebaut" : "16 Farben, flach auf dem Boden",
                Ui.segmented(List.of(MapArtWorkshop.Material.ALL, MapArtWorkshop.Material.CARPET), workshop.material(),
                        MapArtWorkshop.Material::label, material -> menu.act(() -> workshop.material(material)))));
        // The hint follows whether the selected style builds stairs.
        menu.add(SettingsView.row("", "Bauweise",
                workshop.style().stairs() ? "Klassische Treppe ohne Sprünge · von 66 bis höchstens 194"
                        : "Eine Höhe: eine Helligkeit je Farbe",
                Ui.segmented(Arrays.asList(MapArtHeights.Style.values()), workshop.style(), MapArtHeights.Style::label,
                        style -> menu.act(() -> workshop.style(style)))));
        menu.add(SettingsView.row("", "Zuschnitt", "Wenn das Bild eine andere Form hat",
                Ui.segmented(Arrays.asList(MapArtConverter.Fit.values()), workshop.fit(), MapArtConverter.Fit::label,
                        fit -> menu.act(() -> workshop.fit(fit)))));
        // The place-or-recolour choice only exists for carpet; the hint says recolouring only
        // applies to the flat style.
        if (workshop.material() == MapArtWorkshop.Material.CARPET)
            menu.add(SettingsView.row("", "Arbeitsweise",
                    workshop.style() == MapArtHeights.Style.FLAT ? "Umfärben: vorhandene Teppiche, ohne Kosten" : "Umfärben nur bei 2D",
                    Ui.segmented(List.of(false, true), workshop.spray(), b -> b ? "Umfärben (Spraydose)" : "Neu platzieren",
                            b -> menu.act(() -> workshop.spray(b)))));
        menu.add(SettingsView.row("", "Dithering", "Mischt Farbpunkte für weiche Verläufe", Ui.segmented(Arrays.asList(MapArtConverter.Dither.values()),
                workshop.dither(), MapArtConverter.Dither::label, dither -> menu.act(() -> workshop.dither(dither)))));
        // Brightness, contrast and saturation each span -100 to 100 in steps of 5 and always
        // resend all three values, swapping in the one that moved.
        menu.add(SettingsView.row("", "Helligkeit", "", slider(menu, workshop.brightness(), -100, 100, 5, MapArtView::signed,
                value -> workshop.adjust(value, workshop.contrast(), workshop.saturation()))));
        menu.add(SettingsView.row("", "Kontrast", "", slider(menu, workshop.contrast(), -100, 100, 5, MapArtView::signed,
                value -> workshop.adjust(workshop.brightness(), value, workshop.saturation()))));
        menu.add(SettingsView.row("", "Sättigung", "", slider(menu, workshop.saturation(), -100, 100, 5, MapArtView::signed,
                value -> workshop.adjust(workshop.brightness(), workshop.contrast(), value))));
        menu.add(SettingsView.row("", "Stützblöcke", "Unter Teppichen, Sand und Co.",
                Ui.segmented(Arrays.asList(MapArtPlan.Support.values()), workshop.support(), MapArtPlan.Support::label,
                        support -> menu.act(() -> workshop.support(support)))));
        // The support block row shows its item, name and price, plus a chip that opens or closes
        // the support submenu (picking 0).
        MapArtPlan.Block supportBlock = workshop.supportBlock();
        HorizontalListWidget supportRow = new HorizontalListWidget();
        supportRow.addId("pw-control-group");
        supportRow.addEntry(Ui.item(supportBlock.item()));
        // Clicking toggles picking between 0 and -1, closing any colour or folder submenu that was
        // open.
        supportRow.addEntry(Ui.chip(picking == 0 ? "Fertig" : "Ändern", false, () -> menu.act(() -> picking = picking == 0 ? -1 : 0)));
        menu.add(SettingsView.row("", "Stütz- und Linienblock",
                Look.itemName(supportBlock.item()) + priceHint(workshop, supportBlock.item()), supportRow));
        // Choosing a block stores its id and closes the submenu in the same act.
        if (picking == 0) choices(menu, workshop, workshop.supportBlocks(), supportBlock.id(),
                block -> menu.act(() -> { workshop.supportBlock(block.id()); picking = -1; }));
        // Splitting into pieces only makes sense with more than one map, e.g. 2 × 1; a 1 × 1
        // layout hides the switch.
        if (workshop.mapsX() * workshop.mapsY() > 1) {
            SwitchWidget pieces = SwitchWidget.create(value -> menu.act(() -> workshop.pieces(value)));
            pieces.setValue(workshop.pieces());
            pieces.addId("pw-switch");
            menu.add(SettingsView.row("", "In Karten teilen", "Eine Datei pro Karte, jede mit eigener Linie", pieces));
        }
    }

    /**
     * Adds a plus only to positive values: 25 gives "+25", 0 gives "0", -10 gives "-10".
     */
    private static String signed(int value) {
        return (value > 0 ? "+" : "") + value;
    }

    /** Ein Regler, der nur meldet, wenn sich der gerundete Wert ändert. */
    private static SliderWidget slider(PreiswaechterMenu menu, int value, int min, int max, int step,
            IntFunction<String> text, IntConsumer set) {
        // Created with a no-op interaction; the real callback is attached only after the start
        // value and formatter are in place.
        SliderWidget slider = new SliderWidget(SliderInteraction.NOOP).range(min, max).steps(step);
        slider.setValue(value);
        // The label shows the slider's float value rounded to a whole number through the given
        // text function.
        slider.withFormatter(number -> Component.text(text.apply(Math.round(number))));
        // A one-element array lets the lambda update the last reported value; it starts at the
        // initial value.
        int[] last = {value};
        slider.setInteraction(number -> {
            int rounded = Math.round(number);
            // Only a change of the rounded value reaches set; e.g. from 10, a drag to 10.2 stays
            // silent and 12.6 reports 13.
            if (rounded != last[0]) { last[0] = rounded; set.accept(rounded); }
        });
        slider.addId("pw-slider");
        return slider;
    }

    /** Je Farbe der gewählte Block, sein Preis, die Auswahl und ein Schalter. */
    private static void blocks(PreiswaechterMenu menu, MapArtWorkshop workshop) {
        // Each used colour gets a row; the tool bar above acts on all colours at once.
        menu.add(Ui.section("Blöcke je Farbe"));
        HorizontalListWidget bar = new HorizontalListWidget();
        bar.addId("pw-tools");
        // Picking the cheapest blocks is offered only when every colour may use its own block.
        if (workshop.material() == MapArtWorkshop.Material.ALL)
            bar.addEntry(Ui.tip(Ui.chip("Günstigste wählen", false, () -> menu.act(workshop::cheapest)),
                    "Alle Farben an, jede mit dem günstigsten Block (Marktpreis, sonst Rezept)"));
        bar.addEntry(Ui.chip("Alle an", false, () -> menu.act(() -> workshop.allColors(true))));
        bar.addEntry(Ui.chip("Alle aus", false, () -> menu.act(() -> workshop.allColors(false))));
        menu.add(bar);

        MapPalette palette = workshop.palette();
        Map<Integer, Long> usage = workshop.colorUse();
        // Die meistgenutzten Farben zuerst.
        List<Integer> order = new ArrayList<>(workshop.colors());
        // Sorts by pixel count descending, unused colours counting as 0; the list sort is stable,
        // so ties keep the workshop's colour order.
        order.sort((a, b) -> Long.compare(usage.getOrDefault(b, 0L), usage.getOrDefault(a, 0L)));
        for (int color : order) {
            List<MapArtPlan.Block> choices = workshop.candidates(color);
            MapArtPlan.Block chosen = workshop.chosen(color);
            // A null choice means the colour is switched off; the row then shows the first
            // candidate in dark grey, so each colour needs at least one candidate.
            MapArtPlan.Block block = chosen != null ? chosen : choices.get(0);
            long pixels = usage.getOrDefault(color, 0L);

            Component info = Component.text("■ ", TextColor.color(palette.rgb(color, 1)))
                    .append(Component.text(Look.itemName(block.item()), chosen != null ? NamedTextColor.WHITE : NamedTextColor.DARK_GRAY));
            Double price = workshop.price(block.item());
            // Joins pixel count, unit price and the number of candidate blocks; a colour with 0
            // pixels is labelled as unused rather than showing a count.
            String details = (pixels > 0 ? Look.money(pixels) + " Pixel" : "Im Bild nicht genutzt") + "  ·  "
                    + (price == null ? "ohne Preis" : "je " + Look.money(price) + " $") + "  ·  "
                    + choices.size() + (choices.size() == 1 ? " Block" : " Blöcke") + " mit dieser Farbe";

            HorizontalListWidget controls = new HorizontalListWidget();
            controls.addId("pw-control-group");
            controls.addEntry(Ui.item(block.item()));
            // The change chip only appears when there is more than one block to choose from.
            if (choices.size() > 1)
                controls.addEntry(Ui.chip(picking == color ? "Fertig" : "Ändern", false,
                        () -> menu.act(() -> picking = picking == color ? -1 : color)));
            SwitchWidget toggle = SwitchWidget.create(value -> menu.act(() -> workshop.colorOn(color, value)));
            // The switch mirrors whether the colour currently has a chosen block.
            toggle.setValue(chosen != null);
            toggle.addId("pw-switch");
            controls.addEntry(toggle);
            menu.add(row(info, details, controls));

            // Das Untermenü steht direkt unter seiner Zeile.
            if (picking == color) choices(menu, workshop, choices, block.id(),
                    picked -> menu.act(() -> { workshop.choose(color, picked.id()); picking = -1; }));
        }
    }

    /** Die wählbaren Blöcke, zwei je Zeile. */
    private static void choices(PreiswaechterMenu menu, MapArtWorkshop workshop, List<MapArtPlan.Block> blocks, String currentBlock, Consumer<MapArtPlan.Block> chosen) {
        // Starts a new row at each even index, so index 0 always creates one before use; e.g. five
        // blocks give rows of 2, 2 and 1.
        HorizontalListWidget row = null;
        for (int i = 0; i < blocks.size(); i++) {
            MapArtPlan.Block block = blocks.get(i);
            if (i % 2 == 0) { row = new HorizontalListWidget(); row.addId("pw-tools"); menu.add(row); }
            Double price = workshop.price(block.item());
            // Each chip carries the name, the price when known and a support marker, and is
            // highlighted when its id matches the current block.
            row.addEntry(Ui.chip(
                    Component.text(Look.itemName(block.item()))
                            .append(PreiswaechterMenu.gray(price == null ? "" : "  " + Look.money(price) + " $"))
                            .append(PreiswaechterMenu.gray(block.needsSupport() ? "  · Stütze" : "")),
                    block.id().equals(currentBlock), () -> chosen.accept(block)));
        }
    }

    /**
     * Builds a settings-style row from a coloured label, a grey hint and the control, tagging the
     * control for layout.
     */
    private static Widget row(Component label, String hint, Widget control) {
        DivWidget row = new DivWidget();
        row.addId("pw-set");
        row.addChild(Ui.text(label, "pw-set-label"));
        row.addChild(Ui.text(hint, 0x7C8291, "pw-set-hint"));
        control.addId("pw-set-control");
        row.addChild(control);
        return row;
    }

    /** Was die Datei an Material verlangt und was das kostet: Marktpreis (Kauf), sonst Rezept. */
    private static void costs(PreiswaechterMenu menu, MapArtWorkshop workshop) {
        // Recolouring needs nothing bought, so that case shows only the target carpets and skips
        // the price sums.
        List<MapArtPlan.Material> materials = workshop.materials();
        if (workshop.spraying()) { recolour(menu, materials); return; }

        // Only priced materials count towards the total; unpriced ones are just counted, hence the
        // "~" in the headline. E.g. 100 items at 2.5 and one unpriced material give 250 and "1
        // ohne Preis".
        double total = 0;
        int unpriced = 0;
        for (MapArtPlan.Material material : materials) {
            Double price = workshop.price(material.item());
            if (price == null) unpriced++; else total += price * material.count();
        }

        DivWidget wide = new DivWidget();
        wide.addId("pw-wide");
        wide.addChild(Ui.text("KOSTEN", 0x7C8291, "pw-wide-title"));
        Component headline = Component.text("~" + Look.money(total) + " $", TextColor.color(0xFFC83D))
                .append(PreiswaechterMenu.gray("  ·  " + materials.size() + " Materialien"));
        if (unpriced > 0) headline = headline.append(Component.text("  ·  " + unpriced + " ohne Preis", TextColor.color(0xF26A1B)));
        wide.addChild(Ui.text(headline, "pw-wide-text"));
        wide.addChild(Ui.text("Marktpreis (Kauf), sonst Rezept · mit Linie und Stützblöcken", 0x7C8291, "pw-wide-meta"));
        menu.add(wide);

        // One row per material with count, stack breakdown and line total, or an orange marker
        // when no price is known.
        for (MapArtPlan.Material material : materials) {
            DivWidget row = new DivWidget();
            row.addId("pw-mat");
            row.addChild(Ui.item(material.item()).addId("pw-mat-icon"));
            row.addChild(Ui.text(
                    Component.text(Look.itemName(material.item()), NamedTextColor.WHITE)
                            .append(PreiswaechterMenu.gray("  ×" + Look.money(material.count()) + stacks(material.count()))), "pw-mat-name"));
            Double unit = workshop.price(material.item());
            row.addChild(Ui.text(unit == null
                    ? Component.text("ohne Preis", TextColor.color(0xF26A1B))
                    : Component.text(Look.money(unit * material.count()) + " $", NamedTextColor.WHITE)
                            .append(PreiswaechterMenu.gray("  je " + Look.money(unit))), "pw-mat-price"));
            menu.add(row);
        }
    }

    /** Beim Umfärben gibt es nichts zu kaufen; gezeigt werden nur die Zielteppiche. */
    private static void recolour(PreiswaechterMenu menu, List<MapArtPlan.Material> materials) {
        DivWidget wide = new DivWidget();
        wide.addId("pw-wide");
        wide.addChild(Ui.text("KOSTEN", 0x7C8291, "pw-wide-title"));
        wide.addChild(Ui.text(Component.text("Umfärben: 0 $", TextColor.color(0x3DDC84))
                .append(PreiswaechterMenu.gray("  ·  vorhandene Teppiche, nichts zu kaufen")), "pw-wide-text"));
        wide.addChild(Ui.text("Spraydosen-Mod · „Neu platzieren“ zeigt die Kaufkosten", 0x7C8291, "pw-wide-meta"));
        menu.add(wide);

        menu.add(Ui.section("Zielfarben"));
        for (MapArtPlan.Material material : materials) {
            // Only carpets are listed as targets; support and other blocks are skipped.
            if (!material.item().endsWith("_carpet")) continue;
            DivWidget row = new DivWidget();
            row.addId("pw-mat");
            row.addChild(Ui.item(material.item()).addId("pw-mat-icon"));
            row.addChild(Ui.text(
                    Component.text(Look.itemName(material.item()), NamedTextColor.WHITE)
                            .append(PreiswaechterMenu.gray("  ×" + Look.money(material.count()) + stacks(material.count()))), "pw-mat-name"));
            menu.add(row);
        }
    }

    /**
     * Splits a count into stacks of 64: below 64 nothing is added, 128 gives "(2 St.)", 130 gives
     * "(2 St. + 2)".
     */
    private static String stacks(long count) {
        if (count < 64) return "";
        long rest = count % 64;
        return "  (" + (count / 64) + " St." + (rest > 0 ? " + " + rest : "") + ")";
    }

    /**
     * Adds the unit price after the block name, or nothing when the price is unknown.
     */
    private static String priceHint(MapArtWorkshop workshop, String item) {
        Double price = workshop.price(item);
        return price == null ? "" : "  ·  " + Look.money(price) + " $";
    }

    /** Speichern: Name, Ordner, die Knöpfe und die Meldung darunter. */
    private static void save(PreiswaechterMenu menu, MapArtWorkshop workshop) {
        // The name, folder, folder picker, save buttons and message are rebuilt from the static
        // fields and workshop on each build.
        menu.add(Ui.section("Als Bauplan speichern"));
        TextFieldWidget nameField = new TextFieldWidget();
        nameField.addId("pw-text-wide");
        nameField.maximalLength(48);
        // The placeholder is the source file name with its last extension removed, e.g. "cat.png"
        // becomes "cat" and "a.b.jpg" becomes "a.b".
        nameField.placeholder(Component.text(workshop.sourceName() == null ? "Map-Art" : workshop.sourceName().replaceAll("\\.[^.]*$", ""), NamedTextColor.DARK_GRAY));
        nameField.setText(planName);
        // Each keystroke lands in the static planName, so the typed name survives rebuilds and is
        // what savePlan receives.
        nameField.updateListener(value -> planName = value);
        menu.trackField(nameField);
        menu.add(SettingsView.row("", "Name", "", nameField));

        TextFieldWidget field = new TextFieldWidget();
        field.addId("pw-text-wide");
        field.maximalLength(80);
        field.placeholder(Component.text("leer: direkt in schematics", NamedTextColor.DARK_GRAY));
        // The folder field writes back to the workshop when it is left, and also right before
        // saving.
        field.setText(workshop.folder());
        menu.trackField(field);
        menu.commitOnLeave(field, () -> workshop.folder(field.getText()));
        menu.add(SettingsView.row("", "Ordner", "", field));

        HorizontalListWidget buttons = new HorizontalListWidget();
        buttons.addId("pw-tools");
        // The folder dialog reports back through a note, which is shown and triggers a rebuild.
        buttons.addEntry(Ui.tip(Ui.chip("Ordner wählen …", false, () -> workshop.chooseFolder(note -> { saveNote = note; menu.rebuild(); })),
                "Öffnet den Windows-Dialog in schematics. Dort kannst du auch einen neuen Ordner anlegen."));
        // Toggles the existing-folders submenu between -2 and -1.
        buttons.addEntry(Ui.chip(picking == -2 ? "Fertig" : "Vorhandene", false,
                () -> menu.act(() -> picking = picking == -2 ? -1 : -2)));
        menu.add(buttons);

        if (picking == -2) {
            List<String> known = new ArrayList<>(workshop.folders());
            // An empty entry is put first and shown as "schematics", meaning no subfolder; entries
            // are laid out three per row.
            known.add(0, "");
            HorizontalListWidget row = null;
            for (int i = 0; i < known.size(); i++) {
                if (i % 3 == 0) { row = new HorizontalListWidget(); row.addId("pw-tools"); menu.add(row); }
                String folder = known.get(i);
                row.addEntry(Ui.chip(folder.isEmpty() ? "schematics" : folder, folder.equals(workshop.folder()),
                        () -> menu.act(() -> { workshop.folder(folder); picking = -1; })));
            }
        }

        HorizontalListWidget save = new HorizontalListWidget();
        save.addId("pw-tools");
        // The order matters: show the pending note, commit the typed folder, rebuild, then start
        // saving; the callback replaces the note and rebuilds again.
        save.addEntry(Ui.tip(Ui.chip("Speichern", true, () -> {
            saveNote = "Wird gespeichert …";
            workshop.folder(field.getText());
            menu.rebuild();
            workshop.savePlan(planName, note -> { saveNote = note; menu.rebuild(); });
        }), "Schreibt eine .litematic in den Ordner (neue Ordner werden angelegt). Gebaut wird von dir, Block für Block."));
        if (workshop.lastSaved() != null) {
            // The saved path is captured at build time so the button opens the plan that existed
            // when the page was built.
            String saved = workshop.lastSaved();
            save.addEntry(Ui.chip("In Baupläne ansehen", false, () -> { PreiswaechterMenu.showPlan(saved, false); menu.go(MenuPage.BUILD); }));
        }
        menu.add(save);
        // The message turns green when it starts with "Gespeichert" or contains "gespeichert in",
        // and is grey otherwise.
        if (!saveNote.isEmpty())
            menu.add(Ui.text(saveNote, saveNote.startsWith("Gespeichert") || saveNote.contains("gespeichert in") ? 0x3DDC84 : 0x9AA3B2, "pw-wide-meta"));
    }
}
