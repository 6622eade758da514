package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.TranslatableComponent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.component.serializer.legacy.LegacyComponentSerializer;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.gui.icon.catalog.IconsCommon;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.ComponentWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextAreaWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.minecraft.ItemStackWidget;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.sign.SignStudio;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Itemname und Lore für das Item in der Hand gestalten.
 *
 * <p>Die Vorschau zeigt das Item mit seinem Tooltip. Name und Lore
 * gehen als `/rename` und `/sign` in den Chat oder in die Zwischenablage.
 */
final class SignView {

    // ---- Sprachbaustein: 16 Minecraft-Farben -------------------
    private static final String[] COLOR_NAMES = {
            "Schwarz", "Dunkelblau", "Dunkelgrün", "Dunkeltürkis",
            "Dunkelrot", "Lila", "Gold", "Grau",
            "Dunkelgrau", "Blau", "Grün", "Türkis",
            "Rot", "Pink", "Gelb", "Weiß",
    };
    /**
     * Same order as CODES and COLOR_NAMES: index i is the color for code CODES.charAt(i). All
     * three must stay 16 long and aligned.
     */
    private static final int[] COLOR_RGB = {
            0x2A2A2A, 0x0000AA, 0x00AA00, 0x00AAAA,
            0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
    };
    /**
     * Position in this string is the index into COLOR_NAMES and COLOR_RGB.
     */
    private static final String CODES = "0123456789abcdef";
    private static final String SYMBOLS =
            "\u262B\u262C\u2726\u2727\u2605\u2606\u272A\u2764\u2694\u26CF\u2620\u273F\u2756\u279C\u00BB\u00AB" +
            "\u2503\u2022\u265B\u262F\u26A1\u2744\u2600\u2666\u271E\u263E\u221E\u2714\u2716\u2618";
    private static final int SYMBOLS_PER_ROW = 15;
    private static final int MAX_LORE_LINES = 8;

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");

    // ---- Sprachbaustein: Format- und Effekt-Presets ------------
    private record Format(char code, String label, String about) {}

    private static final List<Format> FORMATS = List.of(
            new Format('l', "Fett", "&l"),
            new Format('o', "Kursiv", "&o"),
            new Format('n', "Unterstrichen", "&n"),
            new Format('m', "Durchgestrichen", "&m"),
            new Format('k', "Magie", "&k \u2013 wirbelnde Zeichen"),
            new Format('r', "Zurücksetzen", "&r \u2013 Farbe und Format aus"));
    private record Effect(String label, String colors) {}

    private static final List<Effect> EFFECTS = List.of(
            new Effect("Regenbogen", "c6eab9d"),
            new Effect("Feuer", "4c6e"),
            new Effect("Ozean", "9b3f"));

    // ---- Widget-Sitzung ----------------------------------------
    private static final class Page {
        PreiswaechterMenu menu;
        Widget stage;
        TextFieldWidget name;
        TextAreaWidget lore;
        ComponentWidget nameCount;
        ComponentWidget loreCount;
        ComponentWidget target;
        ComponentWidget rename;
        ComponentWidget sign;
        ComponentWidget note;
    }

    // ---- Entwurf -----------------------------------------------
    private static String draftName = "";
    // Lore-Zeilen wie im Eingabefeld. Neue Zeile mit Enter, eine leere bleibt erhalten.
    private static final List<String> draftLines = new ArrayList<>(List.of("", "", ""));
    private static String draftLore = "";
    private static boolean intoLore;
    private static Component note;
    private static SignStudio.Design deleted;
    private static int deletedIndex;

    // Solange `TEMPLATES` null ist, bleibt der Vorlagen-Tab aus.
    private static final PagePart TEMPLATES = null;
    private static boolean templatesTab;

    private SignView() {
    }

    /**
     * Tab zur Auswahl setzen.
     *
     * <pre>{@code tab(true)}</pre>
     *
     * @param templates
     *        Vorlagen statt Item signieren zeigen.
     */
    static void tab(boolean templates) {
        // The templates tab can only be active while TEMPLATES is non-null, so fill never
        // dereferences a null TEMPLATES.
        templatesTab = templates && TEMPLATES != null;
    }

    /**
     * Übergebenen Entwurf einsetzen.
     *
     * <pre>{@code draft("&6Name", "&eLore")}</pre>
     *
     * @param name
     *        Itemname mit Farbcodes.
     * @param lore
     *        Lore mit Farbcodes.
     */
    static void draft(String name, String lore) {
        draftName = name;
        setLore(lore);
    }

    /**
     * Lore aus einem fertigen Lore-Wert setzen, höchstens {@link #MAX_LORE_LINES} Zeilen.
     *
     * <pre>{@code setLore(lore)}</pre>
     *
     * @param lore
     *        Lore mit Farbcodes.
     */
    private static void setLore(String lore) {
        List<String> lines = SignStudio.userLines(lore);
        // Keeps at most MAX_LORE_LINES lines, matching the text area's maximalLines so loaded or
        // pasted lore fits the field.
        setLines(String.join("\n", lines.subList(0, Math.min(lines.size(), MAX_LORE_LINES))));
    }

    /**
     * Lore aus dem Eingabefeld übernehmen.
     *
     * <p>Hält den OPSUCHT-Wert mit, damit jeder Weg in die Lore,
     * Tippen wie Einfügen, denselben Stand hinterlässt.
     *
     * <pre>{@code setLines("Zeile eins\nZeile zwei")}</pre>
     *
     * @param text
     *        Eingabe mit Zeilen getrennt durch {@code "\n"}.
     */
    private static void setLines(String text) {
        draftLines.clear();
        // split with limit -1 keeps trailing empty strings, so a final Enter leaves an empty last
        // line instead of being dropped; "a\n" gives two lines, "a" and "".
        draftLines.addAll(List.of(text.split("\n", -1)));
        draftLore = SignStudio.compose(draftLines);
    }

    // ---- Seite -------------------------------------------------

    /**
     * Menüuntertitel bauen.
     *
     * <pre>{@code subtitle(addon)}</pre>
     *
     * @param addon
     *        Laufendes PreisWaechter-Addon.
     * @return Untertitel mit dem Namen des gewählten Items.
     */
    static Component subtitle(PreiswaechterAddon addon) {
        ItemStack held = held();
        return held == null
                ? PreiswaechterMenu.gray("Name und Lore gestalten, ein Klick sendet")
                : PreiswaechterMenu.gray("für ").append(Component.text(plain(held.getDisplayName()), NamedTextColor.WHITE));
    }

    /**
     * Seite aufbauen.
     *
     * @param menu
     *        Zielmenü.
     */
    static void fill(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();

        if (TEMPLATES != null) {
            HorizontalListWidget tabs = Ui.segmented(List.of(false, true), templatesTab,
                    vorlagen -> vorlagen ? "Schild-Vorlagen" : "Item signieren",
                    vorlagen -> menu.act(() -> templatesTab = vorlagen));
            tabs.addId("pw-tabs");
            menu.add(tabs);
            if (templatesTab) {
                TEMPLATES.fill(menu);
                return;
            }
        }

        Page page = new Page();
        page.menu = menu;
        page.stage = stage(addon);
        menu.add(page.stage);

        ItemStack held = held();
        menu.add(Ui.text(held == null
                ? Component.text("Nimm das Item in die Hand, das du umbenennen oder signieren willst.", TextColor.color(0xF26A1B))
                : PreiswaechterMenu.gray(
                        "Die Vorschau zeigt dein Item ungefähr so wie im Spiel. Die letzte Zeile setzt OPSUCHT beim Signieren."),
                "pw-calm"));

        // --- Text ---
        menu.add(Ui.section("Text"));

        page.name = field(menu, SignStudio.NAME_MAX, "z. B. &6\u262B &eTobis Silkpicke &6\u262B", draftName, value -> {
            draftName = value;
            update(page);
        });
        Widget nameRow = SettingsView.row("", "Itemname", count(draftName, 35), page.name);
        page.nameCount = hint(nameRow);
        menu.add(Ui.tip(nameRow, "OPSUCHT nimmt Namen bis 35 Zeichen. Der Zähler zählt alles, was du tippst, auch Farbcodes wie &6."));

        menu.add(Ui.text(Component.text("Lore", NamedTextColor.WHITE).append(PreiswaechterMenu.gray("   Enter: neue Zeile \u00b7 30 Zeichen je Zeile, Farbcodes zählen mit \u00b7 eine leere Zeile bleibt frei")), "pw-calm"));
        page.lore = new TextAreaWidget();
        page.lore.addId("pw-lore-area");
        page.lore.maximalLength(SignStudio.LORE_MAX).maximalLines(MAX_LORE_LINES);
        page.lore.placeholder(Component.text("z. B. &7Gefunden am Spawn  \u2013  Enter für die nächste Zeile", NamedTextColor.DARK_GRAY));
        page.lore.setText(String.join("\n", draftLines));
        page.lore.lineNote(SignView::lineNote);
        // Jede Eingabe zieht Entwurf und Vorschau nach.
        page.lore.updateListener(lines -> {
            setLines(lines);
            update(page);
        });
        menu.trackField(page.lore);
        menu.add(page.lore);
        // Der Fokus bestimmt, wohin Farb-, Format- und Symbolklicks schreiben.
        menu.onFocus(page.lore, () -> target(page, true));
        page.loreCount = Ui.text(loreCount(), "pw-calm");
        menu.add(page.loreCount);

        menu.onFocus(page.name, () -> target(page, false));

        HorizontalListWidget tools = new HorizontalListWidget();
        tools.addId("pw-tools");
        for (Effect effect : EFFECTS) {
            tools.addEntry(Ui.tip(Ui.chip(effectLabel(effect), false,
                    () -> setName(page, SignStudio.effect(draftName, effect.colors(), draftName.contains("&l")))),
                    "Färbt jeden Buchstaben des Namens anders (" + effect.label() + ")"));
        }
        tools.addEntry(Ui.tip(Ui.chip("Ohne Farben", false, () -> setName(page, SignStudio.plain(draftName))),
                "Nimmt alle Farb- und Formatcodes aus dem Namen"));
        // The chip appears only when the held item has a custom name, and it serializes that name
        // back into &-codes.
        if (held != null && customName(held)) {
            tools.addEntry(Ui.tip(Ui.chip("Aus der Hand", false,
                            () -> setName(page, LegacyComponentSerializer.legacyAmpersand().serialize(held.getDisplayName()))),
                    "Übernimmt den Namen, den dein Item gerade hat"));
        }
        tools.addEntry(Ui.chip("Leeren", false, menu.acting(() -> {
            draftName = "";
            setLore("");
            note = null;
        })));
        menu.add(tools);

        // --- Farben, Format, Symbole ---
        menu.add(Ui.section("Farben, Format, Symbole"));
        page.target = Ui.text(targetText(), "pw-calm");
        menu.add(page.target);

        HorizontalListWidget swatches = new HorizontalListWidget();
        swatches.addId("pw-sign-palette");
        for (int i = 0; i < CODES.length(); i++) {
            String code = "&" + CODES.charAt(i);
            DivWidget swatch = new DivWidget();
            swatch.addId("pw-swatch");
            swatch.addId("pw-swatch-" + CODES.charAt(i));
            swatches.addEntry(Ui.tip(Ui.clickable(swatch, () -> insert(page, code)), COLOR_NAMES[i] + "  " + code));
        }
        menu.add(swatches);

        HorizontalListWidget formats = new HorizontalListWidget();
        formats.addId("pw-tools");
        for (Format format : FORMATS) {
            formats.addEntry(Ui.tip(Ui.chip(format.label(), false, () -> insert(page, "&" + format.code())), format.about()));
        }
        menu.add(formats);

        // Symbole in Reihen zu je SYMBOLS_PER_ROW Zeichen.
        HorizontalListWidget palette = null;
        for (int i = 0; i < SYMBOLS.length(); i++) {
            // A new row starts at every multiple of SYMBOLS_PER_ROW; palette is set at i = 0, so
            // it is never null when entries are added.
            if (i % SYMBOLS_PER_ROW == 0) {
                palette = new HorizontalListWidget();
                palette.addId("pw-sign-palette");
                menu.add(palette);
            }
            String symbol = String.valueOf(SYMBOLS.charAt(i));
            palette.addEntry(Ui.glyphButton(symbol, 0xE6E9EF,
                    "\u201E" + symbol + "\u201C einfügen", () -> insert(page, symbol)));
        }

        // --- Senden ---
        menu.add(Ui.section("Senden"));
        Widget renameRow = commandRow(page, false);
        page.rename = hint(renameRow);
        menu.add(renameRow);
        Widget signRow = commandRow(page, true);
        page.sign = hint(signRow);
        menu.add(signRow);
        page.note = Ui.text(note != null ? note : Component.empty(), "pw-calm");
        menu.add(page.note);

        HorizontalListWidget saveTools = new HorizontalListWidget();
        saveTools.addId("pw-tools");
        saveTools.addEntry(Ui.tip(Ui.chip("Als Vorlage speichern", true, menu.acting(() -> {
            // Name and lore are trimmed before saving, like the commands.
            addon.signs().save(new SignStudio.Design(draftName.trim(), draftLore.trim()));
            note = Component.text("\u2714 Gespeichert", TextColor.color(0x3DDC84));
        })), "Name und Lore kommen mit einem Klick wieder"));
        menu.add(saveTools);

        saved(menu, addon.signs());
        recent(menu, addon.signs());
    }

    /**
     * Vorschau aus Item und Tooltip aufbauen.
     *
     * <p>Breite und Höhe des Tooltips folgen dem Text.
     *
     * <pre>{@code stage(addon)}</pre>
     *
     * @param addon
     *        Laufendes Addon mit dem eigenen Namen.
     * @return Widget der Vorschau.
     */
    private static Widget stage(PreiswaechterAddon addon) {
        List<Component> lines = new ArrayList<>();
        ItemStack held = held();
        // An empty draft name falls back to the held item's name, or a gray placeholder if nothing
        // is held.
        lines.add(draftName.isBlank()
                ? held != null ? held.getDisplayName().copy() : Component.text("Itemname", NamedTextColor.DARK_GRAY)
                : Component.text("", NamedTextColor.WHITE).append(legacy(draftName)));
        if (!draftLore.isBlank()) {
            List<String> loreLines = SignStudio.previewLines(draftLore);
            // The preview shows at most 12 lore lines, even if previewLines returns more.
            for (int i = 0; i < loreLines.size() && i < 12; i++) {
                lines.add(Component.text("", NamedTextColor.GRAY).append(legacy(loreLines.get(i))));
            }
        }
        // Die Zeile, die OPSUCHT beim Signieren anhängt.
        lines.add(Component.text("Signiert von ", NamedTextColor.WHITE)
                .append(Component.text(addon.labyAPI().getName(), NamedTextColor.RED))
                .append(Component.text(" am ", NamedTextColor.WHITE))
                .append(Component.text(DATE.format(LocalDate.now()), NamedTextColor.AQUA)));

        DivWidget stage = new DivWidget();
        stage.addId("pw-sign-stage");
        // Höhe und Breite gehen als Ids an das Layout.
        stage.addId("pw-sign-h-" + lines.size());
        DivWidget slot = new DivWidget();
        slot.addId("pw-sign-slot");
        ItemStack showStack = held != null ? held : createStack();
        slot.addChild(new ItemStackWidget(showStack).addId("pw-sign-item"));
        stage.addChild(slot);

        DivWidget tip = new DivWidget();
        tip.addId("pw-sign-tip");
        // The width from width() becomes an id such as "pw-sign-w-180" for the tooltip width.
        tip.addId("pw-sign-w-" + width(lines));
        for (int i = 0; i < lines.size(); i++) {
            tip.addChild(Ui.text(lines.get(i), "pw-sign-line").addId("pw-sign-line-" + i));
        }
        stage.addChild(tip);
        return stage;
    }

    /**
     * Engste Blattbreite für die längste Zeile finden, die dann reicht.
     *
     * <pre>{@code int w = width(lines);}</pre>
     *
     * @param lines
     *        Zeilen des Tooltips.
     * @return Breite in Pixeln, ein Vielfaches der Schrittweite.
     */
    private static int width(List<Component> lines) {
        float widest = 0;
        for (Component line : lines) {
            widest = Math.max(widest, Laby.references().componentRenderer().width(line));
        }
        // 12 Pixel Rand, Schritte zu 20 Pixeln, zwischen 5 und 19 Schritten.
        int steps = (int) Math.ceil((widest + 12f) / 20f);
        return Math.max(5, Math.min(19, steps)) * 20;
    }

    /**
     * Vorschau und Anzeigen neu aufbauen.
     *
     * <pre>{@code update(page)}</pre>
     *
     * @param page
     *        Aktuelle Seite.
     */
    private static void update(Page page) {
        // Recomposes draftLore from draftLines even though setLines already did, so paths that
        // only changed draftName still show a current lore.
        draftLore = SignStudio.compose(draftLines);
        Widget replacement = stage(page.menu.addon());
        page.menu.replace(page.stage, replacement);
        page.stage = replacement;

        // Über 35 Zeichen nimmt OPSUCHT den Namen nicht.
        boolean over = draftName.length() > 35;
        // The 35 here is fixed and separate from SignStudio.NAME_MAX, which caps the field; the
        // counter turns red only above 35.
        page.nameCount.setComponent(Component.text(
                count(draftName, 35) + (over ? " \u00b7 zu lang für OPSUCHT" : ""),
                TextColor.color(over ? 0xFF4D4D : 0x7C8291)));
        page.loreCount.setComponent(loreCount());
        page.rename.setComponent(commandText(false));
        page.sign.setComponent(commandText(true));
    }

    /**
     * Zählanzeige für ein Feld bauen.
     *
     * <pre>{@code count("abc", 35)}</pre>
     *
     * @param value
     *        Aktueller Text.
     * @param limit
     *        Zeichenlimit.
     * @return Text wie {@code 3 / 35}.
     */
    private static String count(String value, int limit) {
        return value.length() + " / " + limit;
    }

    /**
     * Zählanzeige für die Länge des Signierbefehls bauen, mit Warnung, wenn er zu lang ist.
     *
     * <pre>{@code loreCount()}</pre>
     *
     * @return Zählbaustein unter der Lore.
     */
    private static Component loreCount() {
        // left goes negative when the composed lore exceeds LORE_MAX; the message then shows the
        // overflow as a positive count.
        int left = SignStudio.LORE_MAX - draftLore.length();
        return left >= 0
                ? PreiswaechterMenu.gray("Befehl: " + draftLore.length() + " / " + SignStudio.LORE_MAX
                + " Zeichen (mit dem &f für freie Zeilen) \u00b7 noch " + left)
                : Component.text("Zu lang: " + -left + " Zeichen zu viel für einen Befehl", TextColor.color(0xFF4D4D));
    }

    /**
     * Hinweis für eine Lore-Zeile bauen: frei oder Länge, mit Warnung ab 30 Zeichen.
     *
     * <pre>{@code lineNote("&6Name")}</pre>
     *
     * @param raw
     *        Rohe Zeile mit Farbcodes.
     * @return Zählanzeige und ihre Farbe.
     */
    private static Object[] lineNote(String raw) {
        String trimmed = raw.trim();
        if (SignStudio.plain(trimmed).isBlank()) {
            // The second element is an ARGB color as a signed int; a line with no visible text
            // after stripping codes counts as free.
            return new Object[]{"frei", -9801086};
        }
        // Counts the trimmed raw length, color codes included, against the 30-character hint.
        boolean long30 = trimmed.length() > 30;
        return new Object[]{trimmed.length() + "/30" + (long30 ? " \u00b7 bricht um" : ""),
                long30 ? -890341 : -8617327};
    }

    /**
     * Neues Eingabefeld mit Änderungs-Callback bauen.
     *
     * <pre>{@code field(menu, 30, "z. B. ...", value, v -> {})}</pre>
     *
     * @param menu
     *        Zielmenü.
     * @param limit
     *        Maximale Zeichenzahl.
     * @param placeholder
     *        Platzhaltertext.
     * @param value
     *        Anfangswert.
     * @param listener
     *        Folgt jedem Tastendruck.
     * @return Angelegtes Eingabefeld.
     */
    private static TextFieldWidget field(PreiswaechterMenu menu, int limit, String placeholder, String value,
                                         Consumer<String> listener) {
        TextFieldWidget widget = new TextFieldWidget();
        widget.addId("pw-text-wide");
        widget.maximalLength(limit);
        widget.placeholder(Component.text(placeholder, NamedTextColor.DARK_GRAY));
        widget.setText(value);
        widget.updateListener(listener);
        menu.trackField(widget);
        return widget;
    }

    /**
     * Hinweisanzeige in einem {@link SettingsView#row} finden.
     *
     * <pre>{@code hint(row)}</pre>
     *
     * @param row
     *        Reihe aus {@link SettingsView#row}.
     * @return Anzeige im Inneren.
     */
    private static ComponentWidget hint(Widget row) {
        // Relies on SettingsView.row returning a DivWidget with a child id "pw-set-hint" that is a
        // ComponentWidget; otherwise the casts throw.
        return (ComponentWidget) ((DivWidget) row).getChild("pw-set-hint");
    }

    /**
     * Ziel für Chip-Klicks wählen.
     *
     * <pre>{@code target(page, true)}</pre>
     *
     * @param lore
     *        Klicks in die Lore tippen.
     * @param page
     *        Aktuelle Seite.
     */
    private static void target(Page page, boolean lore) {
        intoLore = lore;
        page.target.setComponent(targetText());
    }

    /**
     * Anzeige für den aktiven Chip-Zielort bauen.
     *
     * <pre>{@code targetText()}</pre>
     *
     * @return Text mit dem aktiven Ziel.
     */
    private static Component targetText() {
        return PreiswaechterMenu.gray("Ein Klick fügt es an der Schreibmarke ein \u2013 in ")
                .append(Component.text(intoLore ? "die Lore" : "den Namen", TextColor.color(0x3DE0FF)));
    }

    /**
     * Text an der Schreibmarke des aktiven Ziels einsetzen.
     *
     * <pre>{@code insert(page, "&6")}</pre>
     *
     * @param page
     *        Aktuelle Seite.
     * @param text
     *        Einzufügender Text.
     */
    private static void insert(Page page, String text) {
        if (intoLore) {
            page.lore.insertText(text);
            page.lore.setFocused(true);
            // Goes through setLines so inserting into the lore updates draftLines and draftLore
            // the same way typing does.
            setLines(page.lore.getText());
        } else {
            page.name.insertText(text);
            page.name.setFocused(true);
            // Reads the text back from the field so draftName matches what the field actually kept
            // after its length limit.
            draftName = page.name.getText();
        }
        update(page);
    }

    /**
     * Itemname setzen und Eingabefeld und Vorschau nachziehen.
     *
     * <pre>{@code setName(page, "&6Name")}</pre>
     *
     * @param page
     *        Aktuelle Seite.
     * @param name
     *        Neuer Itemname mit Farbcodes.
     */
    private static void setName(Page page, String name) {
        int limit = SignStudio.NAME_MAX;
        // Cuts to NAME_MAX so effect output, stripped names or the held item's name never exceed
        // the field's own limit.
        String capped = name.length() > limit ? name.substring(0, limit) : name;
        draftName = capped;
        page.name.setText(capped);
        update(page);
    }

    /**
     * Bunte Vorschau eines Namenseffekts zeichnen.
     *
     * <pre>{@code effectLabel(new Effect("Feuer", "4c6e"))}</pre>
     *
     * @param effect
     *        Effekt mit Buchstabenfarben.
     * @return Eingefärbter Buchstabenzug.
     */
    private static Component effectLabel(Effect effect) {
        Component label = Component.empty();
        String word = effect.label();
        for (int i = 0; i < word.length(); i++) {
            // Colors repeat cyclically over the label; "Feuer" with "4c6e" colors F,e,u,e,r with
            // 4,c,6,e,4. Every color char must be in CODES, or indexOf returns -1 and the array
            // access throws.
            int index = CODES.indexOf(effect.colors().charAt(i % effect.colors().length()));
            label = label.append(Component.text(String.valueOf(word.charAt(i)), TextColor.color(COLOR_RGB[index])));
        }
        return label;
    }

    /**
     * Befehlszeile mit Senden und Kopieren bauen.
     *
     * <pre>{@code commandRow(page, true)}</pre>
     *
     * @param page
     *        Aktuelle Seite.
     * @param lore
     *        Signierbefehl statt Rename.
     * @return Einstellungszeile als Baustein.
     */
    private static Widget commandRow(Page page, boolean lore) {
        HorizontalListWidget buttons = new HorizontalListWidget();
        buttons.addId("pw-control-group");
        buttons.addEntry(Ui.tip(Ui.chip("Senden", true, () -> send(page, lore)),
                lore ? "Signiert das Item in deiner Hand" : "Benennt das Item in deiner Hand um"));
        buttons.addEntry(Ui.tip(Ui.chip("Kopieren", false, () -> {
            Laby.labyAPI().minecraft().setClipboard(command(lore));
            shout(page, Component.text("\u2714 Kopiert: ", TextColor.color(0x3DDC84)).append(PreiswaechterMenu.gray(command(lore))));
        }), "Den Befehl in die Zwischenablage"));
        // "x" is only a placeholder hint so the row creates its hint widget; it is replaced right
        // after with the command text.
        Widget row = SettingsView.row("", lore ? "Signieren" : "Umbenennen", "x", buttons);
        hint(row).setComponent(commandText(lore));
        return row;
    }

    /**
     * Fertigen Chat-Befehl zusammensetzen.
     *
     * <pre>{@code command(true)}</pre>
     *
     * @param lore
     *        Signierbefehl statt Rename.
     * @return Befehl mit Argument.
     */
    private static String command(boolean lore) {
        // Both command text and checks use the trimmed argument; an empty argument yields the bare
        // command.
        String argument = (lore ? draftLore : draftName).trim();
        return (lore ? "/sign" : "/rename") + (argument.isEmpty() ? "" : " " + argument);
    }

    /**
     * Befehlszeile für die Anzeige bauen, mit Hinweis bei leerem oder zu langem Text.
     *
     * <pre>{@code commandText(true)}</pre>
     *
     * @param lore
     *        Signierbefehl statt Rename.
     * @return Befehlstext oder Hinweis dazu.
     */
    private static Component commandText(boolean lore) {
        String argument = (lore ? draftLore : draftName).trim();
        // The length limit is checked on the trimmed lore, the same value that would be sent.
        if (lore && argument.length() > SignStudio.LORE_MAX) {
            return Component.text("/sign \u2013 zu lang, kürze die Lore", TextColor.color(0xFF4D4D));
        }
        return argument.isEmpty()
                ? Component.text(lore ? "/sign \u2013 erst eine Lore schreiben" : "/rename \u2013 erst einen Namen schreiben",
                        TextColor.color(0x6A7282))
                : Component.text(command(lore), TextColor.color(0x9AA3B5));
    }

    /**
     * Befehl an den Chat senden, bestätigt von selbst.
     *
     * <pre>{@code send(page, true)}</pre>
     *
     * @param page
     *        Aktuelle Seite.
     * @param lore
     *        Signierbefehl statt Rename.
     */
    private static void send(Page page, boolean lore) {
        String argument = (lore ? draftLore : draftName).trim();
        if (argument.isEmpty()) {
            shout(page, Component.text(lore ? "Erst eine Lore schreiben." : "Erst einen Namen schreiben.", TextColor.color(0xF26A1B)));
            return;
        }
        if (held() == null) {
            shout(page, Component.text("Nimm erst das Item in die Hand.", TextColor.color(0xF26A1B)));
            return;
        }
        if (lore && argument.length() > SignStudio.LORE_MAX) {
            shout(page, Component.text("Die Lore ist zu lang für einen Befehl: kürze sie um "
                    + (argument.length() - SignStudio.LORE_MAX) + " Zeichen.", TextColor.color(0xF26A1B)));
            return;
        }
        String command = command(lore);
        // Den Befehl beim Chatwächter als bestätigt melden, bevor er rausgeht.
        page.menu.addon().chatGuard().confirmed(command);
        // Checks above ensure the argument is non-empty, an item is held and the lore fits
        // LORE_MAX before anything is sent.
        Laby.labyAPI().minecraft().chatExecutor().chat(command, false);
        shout(page, Component.text("\u2714 Gesendet: ", TextColor.color(0x3DDC84)).append(PreiswaechterMenu.gray(command)));
    }

    /**
     * Statusmeldung unter den Buttons setzen.
     *
     * <pre>{@code shout(page, gray("Gespeichert"))}</pre>
     *
     * @param page
     *        Aktuelle Seite.
     * @param message
     *        Meldung.
     */
    private static void shout(Page page, Component message) {
        // Stored statically so the message survives the next rebuild of the page in fill.
        note = message;
        page.note.setComponent(message);
    }

    /**
     * Gespeicherte Vorlagen listen.
     *
     * <pre>{@code saved(menu, addon.signs())}</pre>
     *
     * @param menu
     *        Zielmenü.
     * @param signs
     *        Signier-Ablage.
     */
    private static void saved(PreiswaechterMenu menu, SignStudio signs) {
        List<SignStudio.Design> designs = signs.saved();
        // The section stays hidden only when there are no designs and no pending undo.
        if (designs.isEmpty() && deleted == null) {
            return;
        }
        menu.add(Ui.section("Deine Vorlagen"));
        if (deleted != null) {
            menu.add(SettingsView.row("", "Vorlage gelöscht", "",
                    Ui.chip("Rückgängig", true, menu.acting(() -> {
                        // Restores at the index it was removed from; only the last deletion can be
                        // undone, since deleted holds a single design.
                        signs.restore(deletedIndex, deleted);
                        deleted = null;
                    }))));
        }
        for (int i = 0; i < designs.size(); i++) {
            SignStudio.Design design = designs.get(i);
            // Copy of the loop variable so the lambda captures this row's index.
            int index = i;
            HorizontalListWidget actions = new HorizontalListWidget();
            actions.addId("pw-control-group");
            actions.addEntry(Ui.chip("Laden", true, menu.acting(() -> {
                draftName = design.name();
                setLore(design.lore());
                note = null;
            })));
            actions.addEntry(Ui.iconButton(IconsCommon.TRASH, "Löschen", menu.acting(() -> {
                deleted = design;
                deletedIndex = index;
                signs.remove(index);
            })));
            // A blank name shows a gray placeholder instead of an empty title.
            menu.add(row(design.name().isBlank() ? PreiswaechterMenu.gray("(ohne Namen)") : legacy(design.name()),
                    SignStudio.plain(design.lore()), actions));
        }
    }

    /**
     * Zuletzt verwendete Namen und Loren auflisten.
     *
     * <pre>{@code recent(menu, addon.signs())}</pre>
     *
     * @param menu
     *        Zielmenü.
     * @param signs
     *        Signier-Ablage.
     */
    private static void recent(PreiswaechterMenu menu, SignStudio signs) {
        List<String> names = signs.recentNames();
        List<String> loreUsed = signs.recentLores();
        if (names.isEmpty() && loreUsed.isEmpty()) {
            return;
        }
        menu.add(Ui.section("Zuletzt benutzt"));
        for (String n : names) {
            menu.add(row(legacy(n), "Name", Ui.chip("Laden", false, menu.acting(() -> {
                draftName = n;
                note = null;
            }))));
        }
        for (String l : loreUsed) {
            menu.add(row(Component.text("", NamedTextColor.GRAY).append(legacy(l)), "Lore", Ui.chip("Laden", false, menu.acting(() -> {
                setLore(l);
                note = null;
            }))));
        }
    }

    /**
     * Anzeige-Reihe mit Titel, Hinweis und Bedienelement bauen.
     *
     * <pre>{@code row(title, "Name", chip)}</pre>
     *
     * @param title
     *        Überschrift.
     * @param detail
     *        Hinweis, leer für eine einzeilige Reihe.
     * @param right
     *        Bedienelement der Reihe.
     * @return Einstellungszeile als Baustein.
     */
    private static Widget row(Component title, String detail, Widget right) {
        DivWidget row = new DivWidget();
        row.addId("pw-set");
        // Wrapping in an empty white text makes white the default color for the title's unstyled
        // parts.
        ComponentWidget left = Ui.text(Component.text("", NamedTextColor.WHITE).append(title), "pw-set-label");
        if (detail.isBlank()) {
            left.addId("pw-set-label-single");
        }
        row.addChild(left);
        if (!detail.isBlank()) {
            row.addChild(Ui.text(detail, 0x7C8291, "pw-set-hint"));
        }
        right.addId("pw-set-control");
        row.addChild(right);
        return row;
    }

    /**
     * Text mit &-Farbcodes in ein Anzeige-Bauteil wandeln.
     *
     * <pre>{@code legacy("&7Grauer Text")}</pre>
     *
     * @param formula
     *        Text mit &-Codes.
     * @return Anzeige-Bauteil mit den Farben darin.
     */
    private static Component legacy(String formula) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(formula);
    }

    // ---- Spielstand und Darstellung ----------------------------

    private static ItemStack held() {
        ClientPlayer player = Laby.labyAPI().minecraft().getClientPlayer();
        ItemStack stack = player == null ? null : player.getMainHandItemStack();
        // No player, an empty result or air all count as nothing held.
        return stack == null || stack.isAir() ? null : stack;
    }

    private static boolean customName(ItemStack stack) {
        // A translatable display name is taken as the item's default name; anything else counts as
        // renamed, which enables the "Aus der Hand" chip.
        return !(stack.getDisplayName() instanceof TranslatableComponent);
    }

    private static ItemStack createStack() {
        // Ohne Item in der Hand zeigt die Vorschau ein Namensschild.
        return Ui.item("name_tag").itemStack();
    }

    private static String plain(Component value) {
        return Laby.references().componentRenderer().plainSerializer().serialize(value);
    }
}
