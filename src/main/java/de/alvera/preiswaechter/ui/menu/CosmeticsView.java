package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.action.ListSession;
import de.alvera.labyshim.client.gui.screen.widget.action.SliderInteraction;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SliderWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SwitchWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.ScrollWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.cosmetics.Palette;
import de.alvera.preiswaechter.cosmetics.Wardrobe;
import de.alvera.preiswaechter.ui.FirstSteps;
import de.alvera.preiswaechter.v1_21_11.OwnColours;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.class_310;

/**
 * The Cosmetics page: a catalogue of pieces to wear, an editor for the colours
 * of the selected piece, and a preview figure wearing the outfit.
 */
final class CosmeticsView {

    private CosmeticsView() {
    }

    /** The title line: how many cosmetics there are and how many pieces are worn. */
    static Component subtitle(Wardrobe wardrobe) {
        int worn = wardrobe == null ? 0 : wardrobe.outfit().pieces().size();
        return PreiswaechterMenu.gray(
                Arrays.stream(Cosmetic.values())
                        .filter(Cosmetic::available).count() + " Cosmetics · "
                        + (worn == 0 ? "nichts angelegt" : worn + (worn == 1 ? " Teil" : " Teile") + " angelegt")
                        + " · nur Optik, kein Vorteil");
    }

    // ---------------------------------------------------------------- state

    /** The cosmetic open in the editor, shared across rebuilds. */
    private static Cosmetic selected;
    /** Which colour area of the selected cosmetic has its picker open (-1 closed). */
    private static int openArea = -1;
    /** Show the Cosmetics sharing options above the catalogue. */
    private static boolean settingsOpen;
    /** When the "take off all" asked for confirmation, zero otherwise. */
    private static long confirmOff;

    /** Open the Cosmetics sharing options above the catalogue. */
    static void openSettings() {
        settingsOpen = true;
    }

    /** Whether the take-off-all is armed for another click within 10 seconds. */
    private static boolean confirming() {
        // The take-off-all stays armed for 10 seconds after the first click; after that, or with
        // confirmOff at zero, it counts as not armed.
        return confirmOff != 0 && System.currentTimeMillis() - confirmOff < 10_000;
    }
    /** Scroll state of the editor panel, kept across rebuilds. */
    private static final ListSession<Widget> EDITOR = new ListSession<>();

    /** Width of a catalogue card. */
    private static final int TILE = 90;

    /**
     * Point the editor at a cosmetic with the given area open. A different
     * piece scrolls the editor back to its top.
     */
    static void select(Cosmetic cosmetic, int collapse) {
        // Only a change of piece resets the editor scroll, so reopening the same piece keeps its
        // place.
        if (selected != cosmetic) {
            EDITOR.setScrollPositionY(0);
        }
        selected = cosmetic;
        openArea = collapse;
    }

    /** Select the first worn piece, or the first available one, when nothing valid is selected. */
    private static void pick(Wardrobe wardrobe) {
        // Keeps a selection that is still available. Otherwise it falls back to the first worn
        // piece, then the first available cosmetic, and it is null only when none is available.
        if (selected != null && selected.available()) {
            return;
        }
        List<Outfit.Piece> worn = wardrobe.outfit().pieces();
        selected = worn.isEmpty() ? Arrays.stream(Cosmetic.values())
                .filter(Cosmetic::available).findFirst().orElse(null) : worn.get(0).cosmetic();
        openArea = -1;
    }

    /** The category shown, null for all. */
    private static Cosmetic.Category filter;
    /** Worn-only filter. */
    private static boolean onlyWorn;

    /** Fill the page: filter rows, options, the editor when compact, and the catalogue. */
    static void fill(PreiswaechterMenu page) {
        Wardrobe wardrobe = page.addon().wardrobe();
        if (wardrobe == null) {
            page.add(Ui.empty("armor_stand", "Noch nicht bereit", "Die Garderobe lädt noch."));
            return;
        }
        pick(wardrobe);
        Outfit outfit = wardrobe.outfit();

        // Two lines: the category row, then the worn count, the options and
        // the take-off-all action, grouped apart from the segmented row.
        HorizontalListWidget categories = new HorizontalListWidget();
        categories.addId("pw-tools");
        List<Cosmetic.Category> options = new ArrayList<>();
        // A null entry comes first and stands for "Alle". filter == null below means no category
        // filter.
        options.add(null);
        options.addAll(Arrays.asList(Cosmetic.Category.values()));
        categories.addEntry(Ui.segmented(options, filter,
                c -> c == null ? "Alle" : c.shortLabel(), c -> page.act(() -> filter = c)));
        page.add(categories);

        HorizontalListWidget tools = new HorizontalListWidget();
        tools.addId("pw-tools");
        int count = outfit.pieces().size();
        tools.addEntry(Ui.tip(Ui.chip("Angelegt · " + count, onlyWorn,
                page.acting(() -> onlyWorn = !onlyWorn)),
                onlyWorn ? "Wieder alle zeigen" : "Nur zeigen, was du trägst"));
        tools.addEntry(Ui.tip(Ui.chip("⚙ Anzeige & Teilen", settingsOpen,
                page.acting(() -> settingsOpen = !settingsOpen)),
                settingsOpen ? "Zuklappen" : "Wessen Cosmetics du siehst, ob du deine teilst, wie viel sie sich bewegen"));
        // Take everything off, but never by accident: the first tap asks, the
        // second takes the lot off. "Nein" or ten seconds disarm it again.
        // Only shown when something is worn.
        if (count > 0 && confirming()) {
            tools.addEntry(Ui.chip(Component.text(
                            "Wirklich alle ablegen?", NamedTextColor.RED), true, page.acting(() -> {
                wardrobe.takeOffAll();
                confirmOff = 0;
            })));
            tools.addEntry(Ui.chip("Nein", false, page.acting(() -> confirmOff = 0)));
        } else if (count > 0) {
            // Not armed, or the window has run out: clearing here makes confirming() start fresh
            // on the next click.
            confirmOff = 0;
            tools.addEntry(Ui.tip(Ui.chip("Alle ablegen …", false, page.acting(() ->
                            confirmOff = System.currentTimeMillis())),
                    "Nimmt alle " + count + " Teile ab (fragt vorher)"));
        } else {
            confirmOff = 0;
        }
        page.add(tools);

        // The display and sharing options open right here, above the catalogue.
        if (settingsOpen) {
            settings(page, wardrobe);
        }

        // In the top rail there is no panel, so the editor of the selected
        // piece moves into the page, above the catalogue. The open part drops
        // under its swatch, so the list of parts stays in reach above it.
        if (MapArtView.compact()) {
            editor(page, wardrobe, page::add);
        }

        String query = page.query();
        List<Cosmetic> shown = Arrays.stream(Cosmetic.values())
                .filter(Cosmetic::available)
                .filter(cosmetic -> filter == null || cosmetic.category() == filter)
                .filter(cosmetic -> !onlyWorn || outfit.wears(cosmetic))
                .filter(cosmetic -> matches(cosmetic, query))
                .toList();
        if (shown.isEmpty()) {
            page.add(Ui.empty("armor_stand",
                    onlyWorn ? "Nichts angelegt" : "Nichts gefunden",
                    onlyWorn ? "Schalte ein Teil an, dann steht es hier."
                            : "Anderer Suchbegriff oder „Alle“ wählen."));
            return;
        }
        for (Cosmetic.Category category : Cosmetic.Category.values()) {
            List<Cosmetic> inCategory = shown.stream()
                    .filter(cosmetic -> cosmetic.category() == category)
                    .toList();
            if (inCategory.isEmpty()) {
                continue;
            }
            // Section headers show only in the "Alle" view. With one category filtered, a header
            // would repeat the chip.
            if (filter == null) {
                page.add(Ui.section(category.label() + "  ·  " + inCategory.size()));
            }
            List<Widget> cards = new ArrayList<>();
            for (Cosmetic cosmetic : inCategory) {
                cards.add(card(page, wardrobe, outfit, cosmetic));
            }
            int across = across();
            for (int i = 0; i < cards.size(); i += across) {
                var row = new HorizontalListWidget();
                row.addId("pw-cos-row");
                for (Widget card : cards.subList(i, Math.min(cards.size(), i + across))) {
                    row.addEntry(card);
                }
                page.add(row);
            }
        }
    }

    /** Whether a cosmetic matches the search: every typed word must hit the label, about text, category or slot. */
    private static boolean matches(Cosmetic cosmetic, String query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        String haystack = (cosmetic.label() + " " + cosmetic.about() + " "
                + cosmetic.category().label() + " " + cosmetic.slot().label())
                .toLowerCase(Locale.ROOT);
        // Words are split on whitespace and all of them must match. Empty parts from leading
        // spaces are skipped. The haystack is lower-cased but the query is not, so matching relies
        // on page.query() being lower case.
        for (String word : query.split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static int across() {
        // The usable width is 96 % of the scaled window, capped at 860, less 160 for the chrome.
        // With a 1000 px window that is 860 - 160 = 700; beside the panel the catalogue gets 56 %,
        // so (392 - 16) / 94 = 4 cards per row. The result is clamped to 2..8.
        int width = (int) Math.min(class_310.method_1551().method_22683().method_4486() * 0.96, 860) - 160;
        // In the top rail there is no panel beside the list, so it spans almost the whole width.
        double fraction = MapArtView.compact() ? 1.0 : 0.56;
        return Math.max(2, Math.min(8, ((int) (width * fraction) - 16) / (TILE + 4)));
    }

    /** The width of the editor panel. */
    private static int panelWidth() {
        // Same base width as across(): with a 1000 px window 700 wide, the side panel takes 44 %
        // less 20, so 288. In the top rail the panel spans the full 700.
        int width = (int) Math.min(class_310.method_1551().method_22683().method_4486() * 0.96, 860) - 160;
        // In the top rail it stacks above the catalogue and spans its width.
        return MapArtView.compact() ? width : (int) (width * 0.44) - 20;
    }

    /** A catalogue card: icon, name and a switch to wear the piece. */
    private static Widget card(PreiswaechterMenu page, Wardrobe wardrobe, Outfit outfit, Cosmetic cosmetic) {
        Outfit.Piece piece = outfit.of(cosmetic);
        String variant = piece != null ? piece.variant() : wardrobe.lastVariant(cosmetic);

        var tile = new DivWidget();
        tile.addId("pw-cos-card");
        if (piece != null) {
            tile.addId("pw-cos-card-worn");
        }
        if (cosmetic == selected) {
            tile.addId("pw-cos-card-active");
        }

        // The icon picks the piece and opens it in the editor.
        var mouth = new DivWidget();
        mouth.addId("pw-cos-pick");
        mouth.addChild(Ui.texture(OwnColours.icon(cosmetic, variant))
                .addId("pw-cos-icon"));
        tile.addChild(Ui.tip(Ui.clickable(mouth, () -> {
            select(cosmetic, -1);
            // The top rail has no panel, so choosing moves to the editor above the catalogue.
            if (MapArtView.compact()) {
                page.goTop(MenuPage.COSMETICS);
            } else {
                page.rebuild();
            }
        }), cosmetic.label() + " · " + cosmetic.slot().label() + "\n" + cosmetic.about()));

        tile.addChild(Ui.text(cosmetic.label(), piece != null ? 0xFFFFFF : 0xB8C0CC, "pw-cos-name"));

        // The switch is the only toggle: on, the piece is worn, off, taken off.
        var worn = SwitchWidget
                .create(value -> page.act(() -> {
                    toggleWorn(wardrobe, cosmetic);
                    // Keep the section open when one is, so it tracks the worn piece.
                    select(cosmetic, selected == cosmetic ? openArea : -1);
                }));
        worn.setValue(piece != null);
        worn.addId("pw-cos-switch");
        List<Outfit.Piece> onSlot = outfit.onAll(cosmetic.slot());
        int most = cosmetic.slot().most();
        // When the slot is full, the tooltip names the piece that would give way.
        String title = piece != null ? "Ablegen"
                : onSlot.size() >= most
                ? "Anziehen – ersetzt " + onSlot.get(0).cosmetic().label()
                  + (most > 1 ? " (schon " + most + " am Platz " + cosmetic.slot().label() + ")" : "")
                : "Anziehen";
        tile.addChild(Ui.tip(worn, title));
        return tile;
    }

    private static void editor(PreiswaechterMenu page, Wardrobe wardrobe,
                               Consumer<Widget> into) {
        Cosmetic cosmetic = selected;
        if (cosmetic == null) {
            into.accept(Ui.text(PreiswaechterMenu.gray("Wähl ein Teil, dann siehst du hier seine Farben."),
                    "pw-calm"));
            return;
        }
        Outfit.Piece piece = wardrobe.outfit().of(cosmetic);

        // The head: name, where the piece sits, and the wear switch.
        var head = new DivWidget();
        head.addId("pw-cos-head");
        head.addChild(Ui.text(Component.text(cosmetic.label(), NamedTextColor.WHITE), "pw-cos-head-name"));
        boolean depth = cosmetic.category() == Cosmetic.Category.WINGS
                || cosmetic.category() == Cosmetic.Category.BACK;
        head.addChild(Ui.text(cosmetic.category().label()
                        + (depth && cosmetic.category() == Cosmetic.Category.WINGS
                        ? " · " + cosmetic.slot().label() : "")
                        + (piece != null ? " · angelegt" : " · zur Probe in der Vorschau"),
                piece != null ? 0x45C8D8 : 0x7C8291, "pw-cos-head-place"));

        // The switch is the only toggle here too.
        var worn = SwitchWidget
                .create(value -> page.act(() -> toggleWorn(wardrobe, cosmetic)));
        worn.setValue(piece != null);
        worn.addId("pw-cos-head-switch");
        head.addChild(Ui.tip(worn, piece != null ? "Ablegen" : "Anziehen"));
        into.accept(head);

        // About on its own line, with a note when the piece moves.
        into.accept(Ui.text(PreiswaechterMenu.gray(cosmetic.about()
                + (cosmetic.animated() ? " · bewegt sich" : "")), "pw-cos-about"));

        // Variants, four chips per row. "eigen" wears your own colours.
        List<Cosmetic.Variant> variants = cosmetic.choices();
        into.accept(Ui.text(Component.text("FARBEN", TextColor.color(0x6FAFC2)), "pw-cos-label"));
        for (int row = 0; row < variants.size(); row += 4) {
            HorizontalListWidget strip = new HorizontalListWidget();
            strip.addId("pw-cos-variants");
            for (Cosmetic.Variant variant : variants.subList(row, Math.min(variants.size(), row + 4))) {
                // The "eigen" chip also counts as active when the worn variant is a colour code,
                // so custom colours mark it.
                boolean active = piece != null && (piece.variant().equals(variant.id())
                        || "eigen".equals(variant.id()) && Palette.isCode(piece.variant()));
                var label = Ui.chip(variant.label(), active, page.acting(() -> {
                    // Eigen starts from the current colours the first time.
                    if ("eigen".equals(variant.id()) && wardrobe.colours(cosmetic) == null) {
                        wardrobe.colours(cosmetic, current(wardrobe, cosmetic));
                    }
                    wardrobe.wear(cosmetic, variant.id());
                }));
                strip.addEntry(label);
            }
            into.accept(strip);
        }

        // The colour areas. The clicked one opens its picker below its own
        // row, so the list of areas stays in reach.
        List<String> areas = Palette.parts(cosmetic);
        int[] colours = current(wardrobe, cosmetic);
        into.accept(Ui.text(Component.text(areas.size() == 1
                        ? "EIGENE FARBE"
                        : "FARBBEREICHE · " + areas.size(),
                TextColor.color(0x6FAFC2)), "pw-cos-label"));

        // Another piece may have fewer areas, so an open index left over from before is closed
        // rather than read past the end.
        if (openArea >= areas.size()) {
            openArea = -1;
        }
        for (int i = 0; i < areas.size(); i++) {
            int area = i;
            boolean open = openArea == i;
            var areaRow = new DivWidget();
            areaRow.addId("pw-area");
            if (open) {
                areaRow.addId("pw-area-open");
            }

            // The swatch follows the current colour of its area.
            var swatch = new ColourSwatchWidget(
                    () -> current(wardrobe, cosmetic)[area], false);
            swatch.addId("pw-area-swatch");
            areaRow.addChild(swatch);

            areaRow.addChild(Ui.text(areas.get(i), 0xE6EAF0, "pw-area-name"));
            areaRow.addChild(Ui.text(Palette.hex(colours[i]) + (open ? "  ▲" : "  ▼"),
                    0x7C8291, "pw-area-code"));

            into.accept(Ui.tip(Ui.clickable(areaRow, page.acting(() -> openArea = open ? -1 : area)),
                    open ? "Zuklappen" : "Farbe für „" + areas.get(i) + "“ wählen"));

            if (open) {
                picker(page, wardrobe, cosmetic, area, into);
            }
        }

        var reset = new HorizontalListWidget();
        reset.addId("pw-cos-variants");
        // Back to the first variant: a worn piece wears it, otherwise it is remembered.
        reset.addEntry(Ui.tip(Ui.chip("Zurücksetzen", false, page.acting(() -> {
            // A worn piece is switched to its first variant; an unworn one only has it remembered.
            // Saved custom colours are kept either way.
            if (wardrobe.outfit().wears(cosmetic)) {
                wardrobe.wear(cosmetic, cosmetic.variants().get(0).id());
            } else {
                wardrobe.remember(cosmetic, cosmetic.variants().get(0).id());
            }
            openArea = -1;
        })), "Wieder " + cosmetic.variants().get(0).label()
                + " (deine eigenen Farben bleiben gespeichert)"));
        into.accept(reset);

        into.accept(Ui.text(PreiswaechterMenu.gray(cosmetic.test()
                ? "Ein Teststück bleibt bei dir: andere sehen es nicht."
                : "Licht und Schatten bleiben, nur die Farbe wechselt. "
                  + "Teilst du deine Cosmetics, sehen andere ChronoKit-Spieler deine Farben auch."),
                "pw-cos-note"));
    }

    /** Hex field, saved colours, quick colours and HSB sliders for the clicked area. */
    private static void picker(PreiswaechterMenu page, Wardrobe wardrobe, Cosmetic cosmetic, int area,
                               Consumer<Widget> into) {
        int[] colours = current(wardrobe, cosmetic);

        var current = new HorizontalListWidget();
        current.addId("pw-swatches");
        // The hex field: type a colour and press Enter to apply it.
        var hex = new TextFieldWidget();
        hex.addId("pw-text-hex");
        hex.maximalLength(7);
        // The code last applied, so a commit only acts on what changed.
        String[] shown = {Palette.hex(colours[area])};
        hex.setText(shown[0]);
        // Register the field with the menu.
        page.trackField(hex);
        // Focusing selects the code, so the first keystroke replaces it.
        page.onFocus(hex, hex::selectAll);
        // Apply a changed, valid code when the field loses focus.
        page.commitOnLeave(hex, () -> {
            int value = Palette.parse(hex.getText());
            // Three conditions: the text was edited, Palette.parse gave a valid colour (negative
            // means unreadable), and it differs from what the area already has. Re-applying the
            // same colour would switch the piece to "eigen" for nothing.
            if (!hex.getText().trim().equalsIgnoreCase(shown[0])
                    && value >= 0 && value != current(wardrobe, cosmetic)[area]) {
                page.act(() -> set(wardrobe, cosmetic, area, value));
            }
        });
        current.addEntry(Ui.tip(hex, "Farbcode, z. B. #1E4CBC – mit Enter übernehmen"));
        current.addEntry(Ui.tip(Ui.chip("★ Merken", false, page.acting(() -> {
                    int value = Palette.parse(hex.getText());
                    // Saving an edited, valid code applies it first, so the colour that gets saved
                    // is the one typed, not the stale one.
                    if (value >= 0 && !hex.getText().trim().equalsIgnoreCase(shown[0])) {
                        shown[0] = hex.getText().trim();
                        set(wardrobe, cosmetic, area, value);
                    }
                    wardrobe.saveColour(current(wardrobe, cosmetic)[area]);
                })),
                "Diese Farbe unter „Meine Farben“ behalten"));
        into.accept(current);

        List<Integer> saved = wardrobe.savedColours();
        if (!saved.isEmpty()) {
            into.accept(Ui.text(Component.text("Meine Farben", TextColor.color(0x9AA3B2)), "pw-cos-small"));
            for (int row = 0; row < saved.size(); row += 8) {
                var strip = new HorizontalListWidget();
                strip.addId("pw-swatches");
                for (int colour : saved.subList(row, Math.min(saved.size(), row + 8))) {
                    var swatch = new ColourSwatchWidget(() -> colour,
                            colour == colours[area]);
                    swatch.addId("pw-swatch");
                    strip.addEntry(Ui.tip(Ui.clickable(swatch, () -> page.act(() -> {
                        // Records the field text before the swatch applies its colour, so a later
                        // commit on leaving does not apply the old typed code over the swatch.
                        shown[0] = hex.getText().trim();
                        set(wardrobe, cosmetic, area, colour);
                    })), Palette.hex(colour)));
                }
                // After the last row, a chip forgets the current colour if it is saved.
                int strips = 8;
                // The forget chip goes only on the last row of saved colours, and only when the
                // current colour of this area is among them. It uses the colours captured at build
                // time, which is the value the menu shows.
                if (row + strips >= saved.size() && saved.contains(colours[area])) {
                    strip.addEntry(Ui.tip(Ui.chip("✕", false, page.acting(() ->
                                    wardrobe.forgetColour(colours[area]))),
                            "Diese Farbe aus „Meine Farben“ nehmen"));
                }
                into.accept(strip);
            }
        }

        into.accept(Ui.text(Component.text("Schnellfarben", TextColor.color(0x9AA3B2)), "pw-cos-small"));
        // Two rows once the panel can no longer hold one, so a narrow window
        // never squeezes the swatches or clips the row.
        int swatches = Palette.SWATCHES.size();
        // Each swatch takes about 17 px plus 16 of padding. If the panel cannot hold them all,
        // half go on each row; an odd count leaves a third, shorter row.
        int perRow = panelWidth() >= swatches * 17 + 16 ? swatches : swatches / 2;
        for (int row = 0; row < swatches; row += perRow) {
            HorizontalListWidget strip = new HorizontalListWidget();
            strip.addId("pw-swatches");
            for (int colour : Palette.SWATCHES.subList(row, Math.min(swatches, row + perRow))) {
                var swatch = new ColourSwatchWidget(() -> colour,
                        colour == colours[area]);
                swatch.addId("pw-swatch");
                strip.addEntry(Ui.tip(Ui.clickable(swatch, () -> page.act(() -> {
                    shown[0] = hex.getText().trim();
                    set(wardrobe, cosmetic, area, colour);
                })), Palette.hex(colour)));
            }
            into.accept(strip);
        }

        // Sliders reach colours that the fixed swatches cannot.
        IntConsumer apply = argb -> {
            // set returns true only when the piece was not worn before. The rebuild runs just
            // then, so dragging a slider on a worn piece does not rebuild the panel on every step.
            if (set(wardrobe, cosmetic, area, argb)) {
                // Only the first touch changes the outfit, so only it rebuilds the panel.
                page.act(() -> { });
            }
            // The hex field follows the slider, and shown is updated too, so leaving the field
            // afterwards does not count as an edit.
            shown[0] = Palette.hex(argb);
            hex.setText(shown[0]);
        };
        // The hsb array is shared by all three sliders, so each one changes only its own component
        // and keeps the other two.
        float[] hsb = Palette.hsb(colours[area]);
        into.accept(sliderRow("Farbton", slider(Math.round(hsb[0] * 360), 360, 5,
                v -> v + "°", v -> { hsb[0] = v / 360f; apply.accept(Palette.fromHsb(hsb[0], hsb[1], hsb[2])); })));
        into.accept(sliderRow("Sättigung", slider(Math.round(hsb[1] * 100), 100, 5,
                v -> v + " %", v -> { hsb[1] = v / 100f; apply.accept(Palette.fromHsb(hsb[0], hsb[1], hsb[2])); })));
        into.accept(sliderRow("Helligkeit", slider(Math.round(hsb[2] * 100), 100, 5,
                v -> v + " %", v -> { hsb[2] = v / 100f; apply.accept(Palette.fromHsb(hsb[0], hsb[1], hsb[2])); })));

        // Name the brightness floor of glowing parts.
        if (cosmetic.colourable() && area == 2) {
            into.accept(Ui.text(PreiswaechterMenu.gray(cosmetic.aura()
                            ? "Die Augen bleiben immer hell genug, um zu leuchten."
                            : "Der Leuchtsaum bleibt immer hell genug, um nachts zu leuchten."),
                    "pw-cos-note"));
        } else if (cosmetic.pixel()) {
            into.accept(Ui.text(PreiswaechterMenu.gray("Das Licht bleibt immer hell genug, um zu sehen zu sein."),
                    "pw-cos-note"));
        }
    }

    /** A labelled slider row. */
    private static Widget sliderRow(String label, SliderWidget slider) {
        var row = new DivWidget();
        row.addId("pw-cos-slider-row");
        row.addChild(Ui.text(label, 0xB8C0CC, "pw-cos-slider-name"));
        slider.addId("pw-cos-slider");
        row.addChild(slider);
        return row;
    }

    private static void toggleWorn(Wardrobe wardrobe, Cosmetic cosmetic) {
        if (wardrobe.outfit().wears(cosmetic)) {
            wardrobe.takeOff(cosmetic);
        } else {
            wardrobe.wear(cosmetic, wardrobe.lastVariant(cosmetic));
        }
    }

    /** The colours of the piece as worn, or of its last variant. */
    private static int[] current(Wardrobe wardrobe, Cosmetic cosmetic) {
        Outfit.Piece piece = wardrobe.outfit().of(cosmetic);
        return Palette.of(cosmetic, piece != null ? piece.variant() : wardrobe.lastVariant(cosmetic));
    }

    /**
     * Recolour one area and wear the "eigen" variant if it is not worn yet.
     * Returns whether the piece was not worn before.
     */
    private static boolean set(Wardrobe wardrobe, Cosmetic cosmetic, int area, int colour) {
        // Clones the array from Palette.of before changing one area, so the array it returned is
        // not modified in place.
        int[] colours = current(wardrobe, cosmetic).clone();
        colours[area] = colour;
        wardrobe.colours(cosmetic, colours);
        boolean wears = wardrobe.outfit().wears(cosmetic);
        // Recolouring always ends up wearing "eigen". A piece worn with a preset variant is
        // switched, so the custom colours show.
        if (!wears || !"eigen".equals(wardrobe.outfit().of(cosmetic).variant())) {
            wardrobe.wear(cosmetic, "eigen");
        }
        return !wears;
    }

    private static SliderWidget slider(
            int value, int max, int step, IntFunction<String> format,
            IntConsumer onChange) {
        var slider = new SliderWidget(
                SliderInteraction.NOOP)
                .range(0, max).steps(step);
        slider.setValue((float) value);
        slider.withFormatter(f -> Component.text(format.apply(Math.round(f))));
        // Report each whole-number change once.
        int[] last = {value};
        slider.setInteraction(f -> {
            int v = Math.round(f);
            if (v != last[0]) {
                last[0] = v;
                onChange.accept(v);
            }
        });
        slider.addId("pw-slider");
        return slider;
    }

    private static SwitchWidget toggle(
            boolean value, Consumer<Boolean> onToggle) {
        var widget = SwitchWidget.create(onToggle::accept);
        widget.setValue(value);
        widget.addId("pw-switch");
        return widget;
    }

    /**
     * Whose cosmetics you see, whether you share yours, and how much they move.
     */
    private static void settings(PreiswaechterMenu page, Wardrobe wardrobe) {
        // Whether you see your own cosmetics.
        page.add(SettingsView.row("", "Meine zeigen",
                "Wie du in F5 und im Inventar aussiehst",
                toggle(wardrobe.showMine(), on -> page.act(() -> wardrobe.showMine(on)))));

        // Whether you see other players' cosmetics.
        page.add(SettingsView.row("", "Andere zeigen",
                "Cosmetics anderer Spieler mit ChronoKit",
                toggle(wardrobe.showOthers(),
                        on -> page.act(() -> wardrobe.showOthers(on)))));

        page.add(Ui.tip(SettingsView.row("", "Meine teilen",
                        "Über den ChronoKit-Server, mit deinem Namen",
                        toggle(wardrobe.share(), on -> page.act(() -> {
                            // Changing sharing also records a decision for FirstSteps.
                            wardrobe.share(on);
                            FirstSteps.decided(page.addon());
                        }))),
                // Says what is sent and where to.
                "Andere ChronoKit-Spieler sehen deine Cosmetics. Das läuft über den "
                + "ChronoKit-Server (dein Name, Teil und Farbe), nicht über OPSUCHT. "
                + "Aus = nur du siehst sie."));

        // How much the moving pieces move.
        page.add(SettingsView.row("", "Bewegung",
                "Flügel, Uhr und Ketten: voll, ruhig oder still",
                Ui.segmented(Arrays.asList(Wardrobe.Motion.values()),
                        wardrobe.motion(), Wardrobe.Motion::label,
                        option -> page.act(() -> wardrobe.motion(option)))));

        // How many players with shared cosmetics you see right now.
        int viewed = Cosmetics.sharedNow().size();
        page.add(Ui.text(PreiswaechterMenu.gray(viewed == 0
                        ? "Gerade ist niemand mit geteilten ChronoKit-Cosmetics in deiner Nähe."
                        : "Gerade siehst du die Cosmetics von " + viewed
                                + (viewed == 1 ? " Spieler." : " Spielern.")),
                "pw-calm"));

        // Honesty line: what these are not.
        page.add(Ui.text(PreiswaechterMenu.gray(
                        "Bis zu 3 Teile pro Platz (Flügel und Rückenaccessoires teilen sich den Rücken), "
                        + "dazu ein Outfit. Nur Optik: kein Item, kein Ausrüstungsplatz, kein Vorteil – "
                        + "die Flügel fliegen nicht. Ein Helm verdeckt die Krone, eine Elytra oder ein "
                        + "Umhang den Rücken; echte Rüstung verdeckt die Teile des Outfits darunter."),
                "pw-calm"));
    }

    // ---------------------------------------------------------------- figure

    /** The preview figure with its turn chips, and beside the catalogue the editor panel. */
    static Widget side(PreiswaechterMenu page) {
        Wardrobe wardrobe = page.addon().wardrobe();
        // The rail has no side panel, so the figure sits above the catalogue.
        boolean compact = MapArtView.compact();
        var root = new DivWidget();
        root.addId(compact ? "pw-top" : "pw-side");
        if (compact) {
            root.addId("pw-top-tall");
        }

        var stage = new DivWidget();
        stage.addId(compact ? "pw-top-stage" : "pw-cos-stage");
        // The figure wears the outfit, plus the selected piece on trial.
        var view = new CosmeticPreviewWidget(
                () -> {
                    // Before the wardrobe has loaded, the figure shows an empty outfit.
                    if (wardrobe == null) {
                        return Outfit.NONE;
                    }
                    Outfit outfit = wardrobe.outfit();
                    // A selected piece that is not worn is shown with its last variant.
                    Cosmetic selected = CosmeticsView.selected;
                    // A selected piece that is not worn is put on the figure only, with its last
                    // variant, so it can be tried without wearing it.
                    return selected != null && selected.available() && !outfit.wears(selected)
                            ? outfit.with(new Outfit.Piece(selected, wardrobe.lastVariant(selected)))
                            : outfit;
                });
        view.addId("pw-dress-figure");
        stage.addChild(view);
        root.addChild(stage);

        // Turn in steps of an eighth, or jump to front and back.
        var turn = new HorizontalListWidget();
        turn.addId(compact ? "pw-tools" : "pw-cos-turn");
        turn.addEntry(Ui.tip(Ui.chip("←", false, () -> CosmeticPreviewWidget.turn(45)),
                "Nach links drehen"));
        turn.addEntry(Ui.chip("Vorne", false, () -> CosmeticPreviewWidget.face(-25)));
        turn.addEntry(Ui.chip("Hinten", false, () -> CosmeticPreviewWidget.face(155)));
        turn.addEntry(Ui.tip(Ui.chip("→", false, () -> CosmeticPreviewWidget.turn(-45)),
                "Nach rechts drehen"));
        // Worn wings can be shown spread, in the preview only.
        if (wardrobe != null && (wardrobe.outfit().wears(Cosmetic.WINGS)
                || wardrobe.outfit().wears(Cosmetic.DRACHENSCHWINGEN))) {
            boolean open = CosmeticPreviewWidget.spread();
            turn.addEntry(Ui.tip(Ui.chip("Offen", open,
                            page.acting(() -> CosmeticPreviewWidget.spread(!open))),
                    open ? "Wieder gefaltet zeigen"
                            : "Flügel ganz geöffnet ansehen (nur in der Vorschau)"));
        }
        // Also show cosmetics from LabyMod and other mods on the figure.
        boolean thirdPartyShown = CosmeticPreviewWidget.others();
        turn.addEntry(Ui.tip(Ui.chip("+ Andere", thirdPartyShown,
                        page.acting(() -> CosmeticPreviewWidget.others(!thirdPartyShown))),
                thirdPartyShown ? "Nur deinen Skin und die ChronoKit-Teile zeigen"
                        : "Auch Cosmetics von LabyMod und anderen Mods zeigen"));

        if (compact) {
            // No side panel: title, turn chips and a hint, closed off by a rule.
            var instructions = new VerticalListWidget<Widget>();
            instructions.addId("pw-top-info");
            instructions.addChild(Ui.text(Component.text("So siehst du aus", NamedTextColor.WHITE),
                    "pw-top-title"));
            instructions.addChild(turn);
            instructions.addChild(Ui.text(PreiswaechterMenu.gray(
                            "Mit der Maus ziehen: drehen, auch hoch und runter"),
                    "pw-top-line"));
            root.addChild(instructions);
            var rule = new DivWidget();
            rule.addId("pw-top-rule");
            root.addChild(rule);
            return root;
        }
        root.addChild(turn);

        // The editor of the selected piece.
        var editor = new VerticalListWidget<>(EDITOR);
        editor.addId("pw-cos-panel");
        // pick runs here as well, because the side panel can be built before fill() has chosen a
        // selection.
        if (wardrobe != null) {
            pick(wardrobe);
            editor(page, wardrobe, editor::addChild);
        }
        // Scrolls rather than runs off the page when an open picker makes it tall.
        var scroll = new ScrollWidget(editor);
        scroll.addId("pw-cos-editor");
        root.addChild(scroll);
        return root;
    }
}
