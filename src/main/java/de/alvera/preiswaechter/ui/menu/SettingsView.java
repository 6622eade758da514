/*
 * Builds two menu pages out of collapsible sections. fill() lays out the settings page and
 * fillTools() the animation page; each collects Fold objects in display order and passes them to
 * show(). Without a search, show() draws a header per section and the rows of open sections only;
 * with a search, it draws only the rows whose stored words contain the query. Rows come from
 * row(), which leaves their lowercased search words in the static rowWords; the next Fold.add
 * stores them beside the widget and clears the field, so a row has to be added right after it is
 * built. Open sections are kept in the static OPEN set across rebuilds; openFolds, reveal and
 * pickInspectKey prepare it before a page is built. Controls write their ConfigProperty directly,
 * and the builders toggle, slider, choice and key also call menu.settingChanged().
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.gui.hud.HudWidgetRegistry;
import de.alvera.labyshim.client.gui.icon.catalog.IconsCommon;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.action.SliderInteraction;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.KeybindWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SliderWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SwitchWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.renderer.IconWidget;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.labyshim.util.I18n;
import de.alvera.preiswaechter.HudMode;
import de.alvera.preiswaechter.LampStyle;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.PriceRhythm;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.TradeSpeed;
import de.alvera.preiswaechter.build.BuildAssist;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.build.SprayPaint;
import de.alvera.preiswaechter.diag.PerfCheck;
import de.alvera.preiswaechter.draw.AkimboStyle;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.InspectStyle;
import de.alvera.preiswaechter.draw.RandomPool;
import de.alvera.preiswaechter.draw.SkinLookup;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.draw.arsenal.ToolKind;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.fabric.Updater;
import de.alvera.preiswaechter.guard.AmountList;
import de.alvera.preiswaechter.hud.JobHudWidget;
import de.alvera.preiswaechter.ui.ButtonLayout;
import de.alvera.preiswaechter.ui.InventoryButton;
import de.alvera.preiswaechter.v1_21_11.EmoteWheelScreen;
import de.alvera.preiswaechter.v1_21_11.StreamKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/** Einstellungsseite und Animationsseite in zuklappbaren Sektionen, mit Suche über alle Zeilen. */
final class SettingsView {
    /** Aufgeklappte Sektionen, nach Titel. */
    private static final Set<String> OPEN = new HashSet<>(Set.of("Schnellschalter", "Allgemein", "Zieh-Animation"));
    /**
     * Set by openFolds("all") and used up by the next show(), which copies every section title of
     * the page being built into OPEN and then resets the flag. So "all" opens the sections of
     * whichever page is built next, not of both pages. OPEN itself is static, so sections stay
     * open or closed across rebuilds of the menu.
     */
    private static boolean openAll;
    /** Suchworte der nächsten Zeile; Fold.add übernimmt sie und leert sie wieder. */
    private static String rowWords = "";
    /** Sektionen der Animationsseite; reveal klappt genau eine davon auf. */
    private static final List<String> TOOL_FOLDS = List.of("Zieh-Animation", "Eine Hand", "Shows", "Begleiter",
            "Beide Hände", "Arsenal der Welten", "Anschau-Animationen", "Ton & Effekte", "Überbringer");

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SettingsView() {}

    /** Öffnet die durch Kommas getrennten Sektionen, mit "all" beim nächsten Aufbau alle. */
    static void openFolds(String names) {
        // "all" must match exactly, including case; any other text is treated as a list of titles.
        if ("all".equals(names)) { openAll = true; return; }
        // Example: "Chat, Preise" splits into "Chat" and " Preise", and trim turns these into
        // "Chat" and "Preise", which are both added. Names are not checked against real sections,
        // so an unknown title stays in OPEN without effect. Nothing is ever closed here.
        for (String name : names.split(",")) OPEN.add(name.trim());
    }

    /**
     * Builds the settings page in display order: streaming mode, quick switches and general
     * settings first; then the shop sections, only when shop chests are on; then the remaining
     * sections. The jump list to settings on other pages is added only while a search is typed.
     * The collected folds are rendered by show() with sticky false, which selects the
     * settings-page texts.
     */
    static void fill(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        PreiswaechterConfig config = addon.configuration();
        // chests gates the owner field, the book-chest switch and all of shopSettings. markets is
        // only passed on, where it gates the price lamps and the whole Preise section.
        boolean chests = addon.shopChests();
        boolean markets = addon.priceFeatures();
        List<Fold> folds = new ArrayList<>();

        Fold streamFold = fold(folds, "Streaming-Modus", "ender_eye", "Alles von ChronoKit auf einmal aus, z. B. für Videos");
        // An explicit count replaces the default header count, which would be the number of rows
        // (4 here). The header therefore shows the current streaming state as "an" or "aus".
        streamFold.count = StreamMode.on() ? "an" : "aus";
        // changes is true, so the write goes through menu.act. The tooltip wraps the whole row
        // that toggle returns, not just the switch.
        streamFold.add(Ui.tip(toggle(menu, "streamMode", "Einschalten",
                        "Taste " + StreamKey.keyName() + " · auch im HUD-Editor und in der Seitenleiste",
                        config.streamMode(), true),
                "HUD, Preise, Tooltips, Chat-Zusätze, Hinweise, Himmelstexte, Markierungen, Cosmetics, Mimis und Emotes verschwinden. Deine Einstellungen bleiben, wie sie sind. Die Taste änderst du in den Minecraft-Steuerungen."));
        // This text is not built with row(), and the previous add has cleared rowWords, so it is
        // stored with empty search words. In a search it can only appear when no row of the
        // section matched but the section title or about text did.
        streamFold.add(Ui.text(PreiswaechterMenu.gray("Bleibt im Streaming-Modus sichtbar:"), "pw-calm"));
        // streamKeeps builds its chips without row(), so this entry is also stored with empty
        // words.
        streamFold.add(streamKeeps(menu));
        streamFold.add(toggle(menu, "streamHelpers", "Helfer auch pausieren", "Drop-Sperre, Werbe-Schutz, Teppiche",
                config.streamHelpers(), false));

        // The panel brings its own lines, each with a widget and search words, plus the totals
        // used for the header.
        QuickSwitches.Panel switches = QuickSwitches.build(menu);
        Fold quick = fold(folds, "Schnellschalter", "target", "Ganze Bereiche mit einem Klick an oder aus");
        // Example: with 5 of 8 switches on, the header reads "5 von 8 an".
        quick.count = switches.on() + " von " + switches.total() + " an";
        for (QuickSwitches.Line line : switches.lines()) {
            // rowWords is private to this class, so QuickSwitches cannot fill it itself. Each
            // line's words are copied in by hand just before Fold.add stores them and clears the
            // field.
            rowWords = line.words();
            quick.add(line.widget());
        }

        Fold allgemein = fold(folds, "Allgemein", "clock", "An/aus, Menü-Taste, Töne, Leuchtdauer");
        // changes true: the write of the master switch goes through menu.act.
        allgemein.add(toggle(menu, "enabled", "ChronoKit aktiv", "Aus: alles ruht, die Menü-Taste geht weiter",
                config.enabled(), true));
        // The shop-owner field and the book-chest switch appear only when shop chests are active.
        if (chests) allgemein.add(owners(menu, config));
        // Stored inversely: the switch reads "only book chests", so turning it on sets
        // priceFeatures to false.
        if (chests) allgemein.add(inverted(menu, "onlyBooks", "Nur Bücherkisten", "", config.priceFeatures()));
        // Key rows store every pressed key immediately; see keyField.
        allgemein.add(key(menu, "menuKey", "Dieses Menü", "Alternativ /chronokit", config.menuKey()));
        allgemein.add(volume(menu, config));
        // 1 to 30 minutes in steps of 1; the formatter turns 5 into "5 Min.".
        allgemein.add(slider(menu, "highlightMinutes", "Leuchtdauer",
                "Gesuchte Villager und Schilder, auch /v", config.highlightMinutes(), 1, 30, 1, n -> n + " Min."));
        // The hint embeds the running version as reported by Updater.current().
        allgemein.add(toggle(menu, "updateCheck", "Nach Updates schauen",
                "Version " + Updater.current() + " · fragt im Chat, bevor etwas installiert wird", config.updateCheck(), false));
        // Null until a check has produced a summary; after that, the summary replaces the default
        // hint text.
        var lastCheck = PerfCheck.lastSummary();
        // Empty key, so row() looks up no description and adds no tooltip from the language file.
        // The row is found only through its label and hint.
        allgemein.add(row("", "Leistungscheck", lastCheck != null ? "Zuletzt: " + lastCheck : "60 Sekunden messen: FPS, Ruckler und was ChronoKit kostet",
                Ui.tip(Ui.chip(PerfCheck.running() ? "Läuft …" : "Starten", true, () -> {
                    // A click while a check is running does nothing. Otherwise the menu is closed
                    // first and the measurement is started after that, so it runs with the menu
                    // closed.
                    if (!PerfCheck.running()) { menu.close(); PerfCheck.start(); }
                }), "Schließt das Menü; spiel eine Minute normal, dann steht das Ergebnis im Chat. Auch /chronokit leistungscheck")));
        // Opens the platform's HUD editor through the widget registry; this menu is not closed by
        // the chip.
        allgemein.add(row("", "HUD-Editor", "Verschieben, Größe, an/aus · /chronokit hud",
                Ui.chip("Öffnen", true, () -> Laby.labyAPI().hudWidgetRegistry().openEditor())));
        // Shop sections are appended at this point, so they come after Allgemein and before
        // Tooltips & Werte.
        if (chests) shopSettings(menu, folds, config, markets);
        otherSettings(menu, folds, config);
        // Built only during a search, so the jump section never appears as a collapsed header on a
        // normal page.
        if (!menu.query().isEmpty()) elsewhere(menu, folds);
        // sticky false selects the settings-page hint and empty-state texts in show().
        show(menu, folds, false);
    }

    /**
     * Creates a section and appends it to the page list at once, so sections appear in the order
     * fold() is called.
     */
    private static Fold fold(List<Fold> folds, String title, String icon, String about) {
        Fold fold = new Fold(title, icon, about);
        folds.add(fold);
        return fold;
    }

    /** Zeigt die Sektionen auf- oder zugeklappt; mit Suche nur die Treffer. */
    private static void show(PreiswaechterMenu menu, List<Fold> folds, boolean sticky) {
        // The query is compared against lowercased titles, about texts and stored row words, as
        // given, without lowercasing it here.
        String query = menu.query();
        // Uses up the one-shot "open all" request before anything is drawn.
        if (openAll) { openAll = false; for (Fold fold : folds) OPEN.add(fold.title); }
        if (query.isEmpty()) {
            // allOpen turns false as soon as one section is closed. Only when every section of
            // this page is open does the chip offer to close them all.
            boolean allOpen = true;
            for (Fold fold : folds) allOpen &= OPEN.contains(fold.title);
            var tools = new HorizontalListWidget();
            tools.addId("pw-tools");
            // Copied into an effectively final local for the lambda, so the chip's action is fixed
            // when the page is built.
            boolean closing = allOpen;
            // Clearing OPEN closes the sections of the other page as well. When opening, the set
            // is refilled with this page's titles only.
            tools.addEntry(Ui.chip(allOpen ? "Alle zuklappen" : "Alle aufklappen", false, menu.acting(() -> {
                OPEN.clear();
                if (!closing) for (Fold fold : folds) OPEN.add(fold.title);
            })));
            // sticky is true only for the animation page, which gets its own search hint.
            tools.addEntry(Ui.text(PreiswaechterMenu.gray(sticky
                    ? "Strg+F sucht eine Animation, z. B. Drache, Katze oder neu"
                    : "Strg+F sucht in allen Einstellungen, auch auf den anderen Seiten"), "pw-tools-note"));
            menu.add(tools);
            for (Fold fold : folds) {
                boolean open = OPEN.contains(fold.title);
                // Uses the explicit count when one is set, otherwise the number of stored widgets;
                // a section with 7 rows shows "7".
                menu.add(header(menu, fold, open, fold.count != null ? fold.count : String.valueOf(fold.widgets.size())));
                // A closed section contributes only its header.
                if (open) for (Widget widget : fold.widgets) menu.add(widget);
            }
            return;
        }
        // Search path: every section is shown opened, but only with its matches; sections without
        // a match are left out completely.
        int hits = 0;
        for (Fold fold : folds) {
            // A title or about-text match is kept only as a fallback; see below.
            boolean byTitle = fold.title.toLowerCase(Locale.ROOT).contains(query) || fold.about.toLowerCase(Locale.ROOT).contains(query);
            List<Widget> match = new ArrayList<>();
            int n = 0;
            // Row i matches when its stored words contain the query. Its weight, 1 for a plain row
            // and the item count for a grid or the animation row, is added to n. Example: two
            // plain rows plus a grid with 4 matching styles give n = 6.
            for (int i = 0; i < fold.widgets.size(); i++) if (fold.words.get(i).contains(query)) { match.add(fold.widgets.get(i)); n += fold.weights.get(i); }
            // Only when no row matched does a title match bring in all rows, weighted with the sum
            // of their weights. If rows and title both match, only the matching rows are shown.
            if (match.isEmpty() && byTitle) { match.addAll(fold.widgets); n = fold.weights.stream().mapToInt(Integer::intValue).sum(); }
            if (match.isEmpty()) continue;
            hits += n;
            // The header shows the section's hits, e.g. "6 Treffer", and is always drawn open.
            menu.add(header(menu, fold, true, n + " Treffer"));
            for (Widget widget : match) menu.add(widget);
        }
        // The empty state appears only when no section produced a hit; its icon and wording depend
        // on the page.
        if (hits == 0) menu.add(sticky
                ? Ui.empty("firework_rocket", "Keine Animation gefunden", "Versuch ein anderes Wort, z. B. Drache, Katze, Feuer oder Uhr")
                : Ui.empty("compass", "Keine Einstellung gefunden", "Versuch ein anderes Wort, z. B. Ton, HUD, Taste oder Chat"));
    }

    /** Einstellungen, die auf anderen Seiten leben, damit die Suche sie auch hier findet. */
    private static void elsewhere(PreiswaechterMenu menu, List<Fold> folds) {
        // Jump entries for settings shown on other pages. Each becomes a row here; its key feeds
        // the description lookup in row(), and its extra words are added for the search.
        List<Elsewhere> list = new ArrayList<>();
        // Used by pages that need no preparation before the jump.
        Runnable none = () -> {};
        // Shared by the four clock entries, so each of them selects the same chat tab first.
        Runnable chatClock = () -> ChatView.tab("CLOCK");
        list.add(new Elsewhere("chatTime", "Uhrzeit bei jeder Nachricht", "Chat › Uhrzeit", "zeit", MenuPage.CHAT, chatClock));
        list.add(new Elsewhere("chatTimeStyle", "Uhrzeit-Stil", "Chat › Uhrzeit", "farbe", MenuPage.CHAT, chatClock));
        list.add(new Elsewhere("chatTimeFormat", "Uhrzeit-Format", "Chat › Uhrzeit", "sekunden", MenuPage.CHAT, chatClock));
        list.add(new Elsewhere("chatCopyButton", "Kopier-Knopf", "Chat › Uhrzeit", "kopieren", MenuPage.CHAT, chatClock));
        list.add(new Elsewhere("chatShortcuts", "Textersatz", "Chat › Textersatz", "kürzel", MenuPage.CHAT, () -> ChatView.tab("SHORTCUTS")));
        list.add(new Elsewhere("chatReplies", "Antwort-Knöpfe", "Chat › Antworten", "antwort", MenuPage.CHAT, () -> ChatView.tab("REPLIES")));
        // Empty key: no description is looked up, so only the label, the "Seite …" text and the
        // extra words are searchable.
        list.add(new Elsewhere("", "Schnellnachrichten", "Chat › Vorlagen", "vorlagen nachricht", MenuPage.CHAT, () -> ChatView.tab("TEMPLATES")));
        list.add(new Elsewhere("", "Werbe-Schutz", "Chat › Werbung", "werbung spam 15 minuten", MenuPage.CHAT, () -> ChatView.tab("ADS")));
        // Shared by every entry that lives in the behaviour part of the friends view.
        Runnable mimiBehavior = () -> FriendsView.show("verhalten");
        list.add(new Elsewhere("friendsShow", "Mimis zeigen", "Mimis", "freunde", MenuPage.MIMIS, () -> FriendsView.show("mimis")));
        list.add(new Elsewhere("friendsFirstPerson", "Mimis in der Ego-Sicht", "Mimis › Verhalten", "", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("friendsReactions", "Reaktionen der Mimis", "Mimis › Verhalten", "", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("friendsNames", "Namen über den Mimis", "Mimis › Verhalten", "", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("friendsShare", "Meine Mimis zeigen", "Mimis › Verhalten", "teilen server", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("friendsPlay", "Mimis spielen miteinander", "Mimis › Verhalten", "", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("friendsOthers", "Mimis anderer sehen", "Mimis › Verhalten", "", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("friendsDistance", "Abstand der Mimis zu dir", "Mimis › Verhalten", "blöcke weit nah reichweite", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("friendsOthersMax", "Höchstens so viele fremde Mimis", "Mimis › Verhalten", "laden grenze leistung fps", MenuPage.MIMIS, mimiBehavior));
        list.add(new Elsewhere("", "Mimi-Spiele und Gokart", "Mimis › Spiele", "spiel kart rennen", MenuPage.MIMIS, () -> FriendsView.show("spiele")));
        // All four cosmetics entries open the same display settings.
        Runnable cosmeticsDisplay = CosmeticsView::openSettings;
        list.add(new Elsewhere("", "Meine Cosmetics zeigen", "Cosmetics › Anzeige", "flügel krone aura", MenuPage.COSMETICS, cosmeticsDisplay));
        list.add(new Elsewhere("", "Cosmetics anderer zeigen", "Cosmetics › Anzeige", "", MenuPage.COSMETICS, cosmeticsDisplay));
        list.add(new Elsewhere("", "Meine Cosmetics teilen", "Cosmetics › Anzeige", "server teilen", MenuPage.COSMETICS, cosmeticsDisplay));
        list.add(new Elsewhere("", "Bewegung der Cosmetics", "Cosmetics › Anzeige", "flügel still ruhig", MenuPage.COSMETICS, cosmeticsDisplay));
        // Animation-page entries prepare OPEN through reveal, so on arrival exactly the section
        // that holds the setting is open.
        list.add(new Elsewhere("drawAnimation", "Zieh-Animation", "Animationen", "werkzeug", MenuPage.TOOLS, () -> reveal("Zieh-Animation")));
        list.add(new Elsewhere("drawSpeed", "Tempo der Zieh-Animation", "Animationen", "schnell langsam", MenuPage.TOOLS, () -> reveal("Zieh-Animation")));
        list.add(new Elsewhere("workMode", "Arbeitsmodus", "Animationen", "abbauen kämpfen", MenuPage.TOOLS, () -> reveal("Zieh-Animation")));
        list.add(new Elsewhere("akimboAlternate", "Abwechselnd schlagen", "Animationen", "zwei hände", MenuPage.TOOLS, () -> reveal("Zieh-Animation")));
        list.add(new Elsewhere("inspectAnimation", "Anschau-Animation", "Animationen", "anschauen", MenuPage.TOOLS, () -> reveal("Anschau-Animationen")));
        list.add(new Elsewhere("inspectKey", "Taste zum Anschauen", "Animationen", "anschauen", MenuPage.TOOLS, () -> reveal("Anschau-Animationen")));
        list.add(new Elsewhere("arsenal", "Arsenal der Welten", "Animationen", "shows werkzeugart", MenuPage.TOOLS, () -> reveal("Arsenal der Welten")));
        // Shared by the five sound-and-effects entries.
        Runnable animationSound = () -> reveal("Ton & Effekte");
        list.add(new Elsewhere("drawSound", "Ton der Shows", "Animationen › Ton & Effekte", "sound", MenuPage.TOOLS, animationSound));
        list.add(new Elsewhere("", "Lautstärke der Shows", "Animationen › Ton & Effekte", "ton sound leise laut", MenuPage.TOOLS, animationSound));
        list.add(new Elsewhere("", "Kamerabeben", "Animationen › Ton & Effekte", "wackeln", MenuPage.TOOLS, animationSound));
        list.add(new Elsewhere("", "Lichtblitze und Farbstimmungen", "Animationen › Ton & Effekte", "blitz", MenuPage.TOOLS, animationSound));
        list.add(new Elsewhere("", "Partikel", "Animationen › Ton & Effekte", "leistung fps", MenuPage.TOOLS, animationSound));
        list.add(new Elsewhere("courierSkinName", "Skin des Überbringers", "Animationen", "figur", MenuPage.TOOLS, () -> reveal("Überbringer")));
        // Pages that only need navigation use the no-op preparation.
        list.add(new Elsewhere("", "Sign-Generator", "Signieren", "name lore farben umbenennen", MenuPage.SIGN, none));
        list.add(new Elsewhere("", "Map-Art-Werkstatt", "Map-Art", "karte bild", MenuPage.MAPART, none));
        list.add(new Elsewhere("", "Baupläne", "Baupläne", "schematic litematica kosten", MenuPage.BUILD, none));
        list.add(new Elsewhere("", "Jobstatistik", "Jobs", "erze geld xp sitzung", MenuPage.DROPS, none));
        list.add(new Elsewhere("", "Was ist neu", "Neuigkeiten", "version update", MenuPage.NEWS, none));
        // Added last, so it appears after every other section of the settings page.
        Fold place = fold(folds, "Auf anderen Seiten", "compass", "Ein Klick springt hin");
        for (Elsewhere entry : list) {
            // The hint becomes e.g. "Seite Chat › Uhrzeit". The chip runs the preparation and the
            // jump when clicked.
            Widget row = row(entry.key(), entry.label(), "Seite " + entry.where(), Ui.chip("Öffnen →", false, () -> {
                // before() runs first, so the target tab or open section is set before goTop moves
                // to the page.
                entry.before().run();
                menu.goTop(entry.page());
            }));
            // row() has just set rowWords; the entry's extra words are appended so they are
            // searched too. Example: "spam" finds the Werbe-Schutz entry, although neither its
            // label nor its place contains the word.
            rowWords += " " + entry.words();
            place.add(row);
        }
        // Passende Animationen zählen als ein Eintrag, gewichtet mit ihrer Anzahl.
        String query = menu.query();
        // Counts the animation styles that match the query, but only for kinds the animation page
        // actually builds: draw and two-hand styles while drawAnimation is on, and inspect styles
        // while inspectAnimation is on.
        PreiswaechterConfig config = menu.addon().configuration();
        long matching = 0;
        // RANDOM and BUDDY_RANDOM are left out, so only concrete styles are counted.
        if (config.drawAnimation().get())
            matching += Arrays.stream(DrawStyle.values()).filter(s -> s != DrawStyle.RANDOM && s != DrawStyle.BUDDY_RANDOM && hit(query, s)).count()
                    + Arrays.stream(AkimboStyle.values()).filter(s -> s != AkimboStyle.RANDOM && hit(query, s.name(), s.label(), AKIMBO_HINTS.get(s))).count();
        // The random inspect style is excluded as well.
        if (config.inspectAnimation().get())
            matching += Arrays.stream(InspectStyle.values()).filter(s -> s != InspectStyle.RANDOM && hit(query, s.name(), s.label(), INSPECT_HINTS.get(s))).count();
        // Example: "drache" matching 3 draw styles and 1 two-hand style gives matching = 4 and the
        // label "4 Animationen passen". With exactly one, the singular label is used.
        if (matching > 0) {
            // The chip hands the raw, trimmed search text to the animation page through
            // PreiswaechterMenu.search and then jumps there.
            Widget row = row("", matching == 1 ? "1 Animation passt" : matching + " Animationen passen",
                    "Seite Animationen, gesucht nach „" + menu.rawSearch().trim() + "“",
                    Ui.chip("Zeigen →", true, () -> { PreiswaechterMenu.search(MenuPage.TOOLS, menu.rawSearch().trim()); menu.goTop(MenuPage.TOOLS); }));
            // The query itself becomes this row's words, so the row always matches the search that
            // produced it.
            rowWords = query;
            // The weight adds the number of matching styles to the section's hit count, not just
            // 1.
            place.add(row, (int) matching);
        }
    }

    /**
     * Prepares the animation page so that one chosen section is open on its next build.
     */
    private static void reveal(String title) {
        // Closes every animation-page section first. Settings-page sections, and "Emotes" (which
        // is not in TOOL_FOLDS), keep their state.
        OPEN.removeAll(TOOL_FOLDS);
        OPEN.add(title);
    }

    /**
     * One-shot flag. It is set by pickInspectKey and read and cleared by inspecting() when the
     * animation page is built next.
     */
    private static boolean pickInspectKey;

    /** Springt zur Anschau-Taste auf der Animationsseite; das Feld bekommt dort den Fokus. */
    static void pickInspectKey(PreiswaechterMenu menu) {
        // The section is opened and the flag set before navigating, so both are in place when the
        // page is built.
        reveal("Anschau-Animationen");
        pickInspectKey = true;
        menu.goTop(MenuPage.TOOLS);
    }

    /** Anschauen an, aber keine Taste gewählt. */
    static boolean inspectKeyMissing(PreiswaechterConfig config) {
        // Both null and Key.NONE count as no key.
        Key key = config.inspectKey().get();
        // Always false while the inspect animation is off, whatever the key.
        return config.inspectAnimation().get() && (key == null || key == Key.NONE);
    }

    /** Kopfzeile einer Sektion; ein Klick klappt sie auf oder zu. */
    private static Widget header(PreiswaechterMenu menu, Fold fold, boolean open, String count) {
        // The id pw-fold is always set; pw-fold-open is added only for an open section.
        var head = new DivWidget();
        head.addId("pw-fold");
        if (open) head.addId("pw-fold-open");
        head.addChild(Ui.item(fold.icon).addId("pw-fold-icon"));
        // Open titles are drawn white and closed ones slightly dimmer; the about text and count
        // use fixed grey tones.
        head.addChild(Ui.text(fold.title, open ? 0xFFFFFF : 0xD8DCE4, "pw-fold-title"));
        head.addChild(Ui.text(fold.about, 0x7C8291, "pw-fold-about"));
        head.addChild(Ui.text(count, 0x6E7485, "pw-fold-count"));
        // The chevron points up when the section is open and down when it is closed.
        head.addChild(new IconWidget(open ? IconsCommon.CHEVRON_UP : IconsCommon.CHEVRON_DOWN).addId("pw-fold-chevron"));
        return Ui.clickable(head, menu.acting(() -> {
            // remove returns false when the title was not in OPEN, and only then is it added, so
            // each click flips the section's state.
            if (!OPEN.remove(fold.title)) OPEN.add(fold.title);
        }));
    }

    /**
     * Builds the animation page. The draw sections, from the chosen-style row through the style
     * grids to the arsenal, exist only while drawAnimation is on; emotes, inspecting, effects and
     * the courier skin are always built. Search works on two levels: grid() filters the tiles
     * inside a section, and show() with sticky true filters the rows.
     */
    static void fillTools(PreiswaechterMenu menu) {
        PreiswaechterConfig config = menu.addon().configuration();
        List<Fold> folds = new ArrayList<>();

        // Read once, so every section of this build agrees on it.
        boolean drawOn = config.drawAnimation().get();
        String query = menu.query();
        Fold draw = fold(folds, "Zieh-Animation", "iron_sword", "Wenn ein Werkzeug in die Hand kommt");
        draw.add(toggle(menu, "drawAnimation", "Zieh-Animation", "", config.drawAnimation(), true));
        if (drawOn) {
            // Shows the current selection with a button that plays it.
            draw.add(chosen(menu, config));
            // 50 to 200 percent in steps of 10, e.g. "120 %".
            draw.add(slider(menu, "drawSpeed", "Tempo", "", config.drawSpeed(), 50, 200, 10, n -> n + " %"));
            draw.add(toggle(menu, "workMode", "Arbeitsmodus", "Beim Abbauen und Kämpfen keine Shows",
                    config.workMode(), true));
            // The pause slider and the quick-draw switch exist only while work mode is on; the
            // work-mode switch uses changes true.
            if (config.workMode().get()) {
                // 5 to 60 seconds in steps of 5.
                draw.add(slider(menu, "workSeconds", "Ruhe nach dem Arbeiten", "", config.workSeconds(), 5, 60, 5,
                        n -> n + " s"));
                draw.add(toggle(menu, "workQuick", "Kurzer Zug statt Show", "Aus: nur Minecrafts eigenes Hochziehen",
                        config.workQuick(), false));
            }

            // changes false: switching only writes the value.
            draw.add(toggle(menu, "akimboAlternate", "Abwechselnd schlagen", "mit einem Werkzeug in jeder Hand",
                    config.akimboAlternate(), false));
            // Every style lands in exactly one of the three lists.
            List<DrawStyle> handOnly = new ArrayList<>();
            List<DrawStyle> shows = new ArrayList<>();
            List<DrawStyle> buddies = new ArrayList<>();
            // Companions and BUDDY_RANDOM go to buddies first; among the rest, shows go to shows,
            // and everything else counts as a one-hand style.
            for (DrawStyle style : DrawStyle.values()) {
                (style.buddy() || style == DrawStyle.BUDDY_RANDOM
                        ? buddies : style.show() ? shows : handOnly).add(style);
            }
            // Shows are sorted by duration in milliseconds, shortest first, to match the section's
            // about text.
            shows.sort(Comparator.comparingInt(DrawStyle::millis));
            Fold handFold = fold(folds, "Eine Hand", "stick", "Kurze Bewegungen, unter 1,5 Sekunden");
            // Evaluated left to right, so the subtraction runs before the string join: 23 styles
            // give "22 Stile".
            handFold.count = handOnly.size() - 1 + " Stile";
            // Tiles match by label and hint through hit(query, style); grid() ignores the
            // predicate when the query matches the section title itself.
            grid(handFold, query, handOnly, style -> hit(query, style), list -> drawStyles(menu, config, list));
            // The pool picker appears only for the single-hand random style; in two-hand mode the
            // akimbo pool applies instead.
            if (!config.twoHands().get() && config.drawStyle().get() == DrawStyle.RANDOM)
                handFold.add(randomPool(menu, config.drawRandomPool(), DrawStyle.class,
                        DrawStyle.randomChoices(), DrawStyle::label));
            Fold showsFold = fold(folds, "Shows", "nether_star", "Mit Effekten und Ton, nach Länge sortiert");
            showsFold.count = shows.size() + " Shows";
            grid(showsFold, query, shows, style -> hit(query, style), list -> drawStyles(menu, config, list));
            Fold buddyFold = fold(folds, "Begleiter", "heart_of_the_sea", "Kleine Wesen aus der Chronokapsel bringen dir das Werkzeug");
            // BUDDY_RANDOM is always in buddies, so the minus one counts only real companions; 81
            // entries give "80 Begleiter".
            buddyFold.count = buddies.size() - 1 + " Begleiter";
            grid(buddyFold, query, buddies, style -> hit(query, style), list -> drawStyles(menu, config, list));
            if (!config.twoHands().get() && config.drawStyle().get() == DrawStyle.BUDDY_RANDOM)
                buddyFold.add(randomPool(menu, config.buddyRandomPool(), DrawStyle.class,
                        DrawStyle.buddies(), DrawStyle::label));
            Fold akimboFold = fold(folds, "Beide Hände", "shears", "Ein Werkzeug in jeder Hand (leere Hand: eine Kopie)");
            // AkimboStyle.RANDOM is one of the values, so the count leaves it out.
            akimboFold.count = AkimboStyle.values().length - 1 + " Stile";
            // Two-hand styles search through their own hint map.
            grid(akimboFold, query, List.of(AkimboStyle.values()),
                    style -> hit(query, style.name(), style.label(), AKIMBO_HINTS.get(style)),
                    list -> akimboStyles(menu, config, list));
            // Shown only when two-hand mode is on and its random style is chosen.
            if (config.twoHands().get() && config.akimboStyle().get() == AkimboStyle.RANDOM)
                akimboFold.add(randomPool(menu, config.akimboRandomPool(), AkimboStyle.class,
                        AkimboStyle.playable(), AkimboStyle::label));
            // The arsenal section, too, exists only while drawAnimation is on.
            arsenal(menu, folds, config);
        }
        // These four sections follow the draw sections in this order.
        emotes(menu, folds, config);
        inspecting(menu, folds, config, query);
        effects(menu, folds, config);
        courierSkin(menu, folds, config);
        // sticky true selects the animation-page hint and empty-state texts.
        show(menu, folds, true);
    }

    /** Raster einer Sektion; passt die Suche auf die Sektion selbst, bleibt alles, sonst nur die Treffer. */
    private static <E> void grid(Fold fold, String query, List<E> all, Predicate<E> hit, Function<List<E>, Widget> build) {
        // An empty query counts as a title match, so without a search every item is shown.
        boolean byTitle = query.isEmpty() || fold.title.toLowerCase(Locale.ROOT).contains(query)
                || fold.about.toLowerCase(Locale.ROOT).contains(query);
        // Otherwise only the items that hit, in their original order.
        List<E> items = byTitle ? all : all.stream().filter(hit).toList();
        // Nothing is added when nothing matches. The section can then end up empty and drop out of
        // the search results.
        if (items.isEmpty()) return;
        // The query becomes the grid's stored words, so show() always counts the grid as a
        // matching row.
        rowWords = query;
        // Weight 1 without a search, otherwise the tile count; 3 matching styles add 3 hits.
        fold.add(build.apply(items), query.isEmpty() ? 1 : items.size());
    }

    /**
     * Tooltip and search text for each two-hand style. A style missing here gets its label as
     * tooltip and is found only by its label.
     */
    private static final Map<AkimboStyle, String> AKIMBO_HINTS = Map.ofEntries(
            Map.entry(AkimboStyle.DUAL, "Beide wirbeln gespiegelt herein."),
            Map.entry(AkimboStyle.BUTTERFLY, "Beide wie Butterfly-Messer."),
            Map.entry(AkimboStyle.DRAGON, "Beide im Drachenfeuer."),
            Map.entry(AkimboStyle.CROSS, "Über Kreuz herein, dann zur Seite."),
            Map.entry(AkimboStyle.STAGGER, "Erst links, dann rechts."),
            Map.entry(AkimboStyle.JUGGLE, "Fliegt aus der anderen Hand herüber."),
            Map.entry(AkimboStyle.WHET, "Aneinander gewetzt, Funken sprühen."),
            Map.entry(AkimboStyle.GUNSLINGER, "Wie Revolver um den Finger gewirbelt."),
            Map.entry(AkimboStyle.TWIN_STORM, "Ein Blitz schlägt ein, ein Lichtbogen dazwischen."),
            Map.entry(AkimboStyle.ORBIT, "Umkreisen sich wie ein Doppelstern, mit Lichtspur."),
            Map.entry(AkimboStyle.CLAP, "Zweimal aneinander geschlagen, Funken sprühen."),
            Map.entry(AkimboStyle.MIRROR, "Ein gespiegelter Tanz in Achten, Blüten wehen."),
            Map.entry(AkimboStyle.WINGS, "Wie Flügel ausgebreitet, zwei Schläge, Federn."),
            Map.entry(AkimboStyle.TWIN_FLAME, "Fangen Feuer, kreisen glühend, fliegen auseinander."),
            Map.entry(AkimboStyle.SCISSORS, "Wie eine Schere gekreuzt, schnappt zweimal zu, Papierschnipsel fliegen."),
            Map.entry(AkimboStyle.BOOMERANGS, "Beide weit hinausgeworfen, kreuzen sich und kehren zurück."),
            Map.entry(AkimboStyle.DRUMROLL, "Ein Trommelwirbel, immer schneller, dann ein Beckenschlag."),
            Map.entry(AkimboStyle.HAND_SWAP, "Über Kreuz hochgeworfen, jede Hand fängt das andere."),
            Map.entry(AkimboStyle.WINDMILL, "Gekreuzt wie Windmühlenflügel, drehen sich schneller und schneller."),
            Map.entry(AkimboStyle.CLOCKWORK, "Werden zu Uhrzeigern, ticken immer schneller und schlagen zwölf."),
            Map.entry(AkimboStyle.RANDOM, "Jedes Mal ein anderer."));


    /**
     * Tooltip and search text for each inspect style, used the same way.
     */
    private static final Map<InspectStyle, String> INSPECT_HINTS = Map.of(
            InspectStyle.LOOK, "Vor die Augen geholt und in den Fingern umgedreht.",
            InspectStyle.ADMIRE, "Hoch ins Licht gehalten und langsam gedreht.",
            InspectStyle.EDGE, "Quer gelegt, an der Klinge entlang geschaut.",
            InspectStyle.TOSS, "Hochgeworfen, es dreht sich, gefangen.",
            InspectStyle.FLOURISH, "In der Hand hin und her geschwungen.",
            InspectStyle.SPIN, "Zweimal um den Finger gedreht.",
            InspectStyle.SALTO, "Ein Überschlag über der Hand.",
            InspectStyle.RANDOM, "Jedes Mal ein anderer.");

    /**
     * Tooltip and search text for each draw style, also used as the tooltip of the arsenal chips.
     */
    private static final Map<DrawStyle, String> DRAW_HINTS = Map.ofEntries(
            Map.entry(DrawStyle.SPIN, "Dreht sich einmal um sich selbst."),
            Map.entry(DrawStyle.FLIP, "Hochgeworfen, Überschlag, gefangen."),
            Map.entry(DrawStyle.DRAW, "Schneller Zug aus der Hüfte."),
            Map.entry(DrawStyle.BUTTERFLY, "Zweimal durch die Finger gewirbelt."),
            Map.entry(DrawStyle.TOSS, "Hoch in die Luft, zwei Drehungen, gefangen."),
            Map.entry(DrawStyle.SHOULDER, "Über die Schulter gezogen wie vom Rücken."),
            Map.entry(DrawStyle.PENDULUM, "Schwingt von der Seite herein und pendelt aus."),
            Map.entry(DrawStyle.SHOWCASE, "Dreht sich zur Seite und zeigt sich."),
            Map.entry(DrawStyle.SNAP, "Springt aus dem Nichts in die Hand."),
            Map.entry(DrawStyle.BOOMERANG, "Fliegt wie ein Bumerang herein."),
            Map.entry(DrawStyle.GYRO, "Dreht sich hoch und eiert aus wie ein Kreisel."),
            Map.entry(DrawStyle.RISE, "Steigt ruhig von unten auf."),
            Map.entry(DrawStyle.JOJO, "Schnellt nach vorn weg und schnurrt wie ein Jojo zurück."),
            Map.entry(DrawStyle.CORKSCREW, "Schraubt sich in einer Spirale von unten hoch."),
            Map.entry(DrawStyle.FEATHER, "Schwebt von oben herab und pendelt sanft aus."),
            Map.entry(DrawStyle.JACK, "Duckt sich, schnellt hoch und federt nach."),
            Map.entry(DrawStyle.BOUNCE, "Fällt herein und springt zweimal auf, jedes Mal flacher."),
            Map.entry(DrawStyle.SALUTE, "Senkrecht vors Gesicht wie ein Fechtgruß, dann zur Seite."),
            Map.entry(DrawStyle.WHEEL, "Rollt von links wie ein Rad herein."),
            Map.entry(DrawStyle.MAGNET, "Zuckt weg und wird wie von einem Magneten zurückgerissen."),
            Map.entry(DrawStyle.ZIGZAG, "Zuckt wie ein Blitz im Zickzack herein."),
            Map.entry(DrawStyle.STAR, "Fliegt flach drehend wie ein Wurfstern von weit vorn heran."),
            Map.entry(DrawStyle.DRAGON, "Drachenfeuer drauf, glüht auf, wird abgeschreckt."),
            Map.entry(DrawStyle.THUNDER, "Hand ausstrecken, es kommt im Blitz geflogen."),
            Map.entry(DrawStyle.PORTAL, "Ein Riss ins End, es dreht sich heraus."),
            Map.entry(DrawStyle.FORGE, "Aus Sternenlicht geschmiedet."),
            Map.entry(DrawStyle.REAPER, "Altes Item weggeschleudert, neues aus Rauch."),
            Map.entry(DrawStyle.COURIER, "Ein kleiner Enderdrache bringt es dir."),
            Map.entry(DrawStyle.CHRONO, "Eine Uhr aus Licht dreht die Zeit zurück."),
            Map.entry(DrawStyle.BLOSSOM, "Kirschblüten wirbeln, es schwebt in die Hand."),
            Map.entry(DrawStyle.SKYFALL, "Stürzt riesig vom Himmel vor dir in den Boden."),
            Map.entry(DrawStyle.SOULS, "Geister kreisen um dich und fahren hinein."),
            Map.entry(DrawStyle.HELL, "Ein Dämon steigt aus der Hölle und bringt es."),
            Map.entry(DrawStyle.WAR, "Zwei Drachen kämpfen im End um dein Werkzeug."),
            Map.entry(DrawStyle.WORLD_FORGE, "Spitzhacke: ein Amboss aus Magma schmiedet sie."),
            Map.entry(DrawStyle.WORLD_TREE, "Axt: ein leuchtender Riesenbaum wächst."),
            Map.entry(DrawStyle.SAND_WORM, "Schaufel: ein Sandwurm bricht aus der Wüste."),
            Map.entry(DrawStyle.GODS_JUDGEMENT, "Schwert: sieben Riesenschwerter vom Himmel."),
            Map.entry(DrawStyle.WORLD_BREAK, "Die Welt bricht auf, ein Titan aus Sternen."),
            Map.entry(DrawStyle.BONE_DRAGON, "Ein Knochendrache bringt es dir im Maul."),
            Map.entry(DrawStyle.ORBITAL_CANNON, "Ein Kriegsschiff, Blasterfeuer, ein Traktorstrahl."),
            Map.entry(DrawStyle.DISINTEGRATION, "Ein Schattenkrieger greift an, du löst ihn auf."),
            Map.entry(DrawStyle.TIME_BREAK, "Die Zeit zerspringt, ein Uhrwerk am Himmel."),
            Map.entry(DrawStyle.MOON_CUT, "Ein roter Mond stürzt herab, ein einziger Schnitt."),
            Map.entry(DrawStyle.COMET_FORGE, "Im Weltall von Kometen geschmiedet."),
            Map.entry(DrawStyle.STORM_EYE, "Ein Sturm um dich, alle Blitze in einem Schlag."),
            Map.entry(DrawStyle.SKIN_COURIER, "Eine Figur mit Skin reicht es dir."),
            Map.entry(DrawStyle.SHADOW_STEP, "Acht Schattenkrieger, deine Nachbilder siegen."),
            Map.entry(DrawStyle.VOID_CORE, "Blau und Rot werden eins, ein Magiezirkel hält."),
            Map.entry(DrawStyle.TREE_OF_LIFE, "Ein Baum bis in die Wolken, die Frucht des Lebens."),
            Map.entry(DrawStyle.CAT_COURIER, "Eine Katze bringt es im Maul."),
            Map.entry(DrawStyle.PET_FOX, "Ein Fuchsbaby trabt heran und springt vor Freude."),
            Map.entry(DrawStyle.PET_RABBIT, "Ein Häschen hoppelt heran, Herzchen fliegen."),
            Map.entry(DrawStyle.PET_PARROT, "Ein Papagei landet und tanzt zur Melodie."),
            Map.entry(DrawStyle.PET_PANDA, "Ein Pandababy rollt heran und niest Glitzer."),
            Map.entry(DrawStyle.PET_BEES, "Drei Bienchen tragen es zu dir."),
            Map.entry(DrawStyle.WONDER_STARFALL, "Nacht, eine Sternschnuppe schlägt vor dir ein."),
            Map.entry(DrawStyle.WONDER_AURORA, "Polarlicht strömt vom Himmel in einen Punkt."),
            Map.entry(DrawStyle.WONDER_RUNES, "Zauberkreis, Runen, Lichtsäulen, ein Strahl."),
            Map.entry(DrawStyle.WONDER_PHOENIX, "Ein Feuervogel stürzt in eine Flammensäule."),
            Map.entry(DrawStyle.WONDER_SPOUT, "Ein Strudel, Fische springen, eine Wasserhose."),
            Map.entry(DrawStyle.ALLAY_COURIER, "Ein Allay tanzt und wirft es dir zu."),
            Map.entry(DrawStyle.PHARAOH, "Ein Sarkophag steigt auf, die Mumie reicht es."),
            Map.entry(DrawStyle.SCARAB, "Ein Skarabäus rollt es dir zu."),
            Map.entry(DrawStyle.BAN_STRIKE, "Ein Error-Wesen stiehlt es, die Titanin schlägt zu."),
            Map.entry(DrawStyle.LEVIATHAN, "Die Welt läuft voll Wasser, ein leuchtender Wal kommt."),
            Map.entry(DrawStyle.WORLD_FOLD, "Die Welt klappt gespiegelt über dich, dein Spiegelbild wirft es dir zu."),
            Map.entry(DrawStyle.ICE_AGE, "Frost, Nordlichter, ein Phönix aus Eis zerschlägt den Kristall."),
            Map.entry(DrawStyle.GOLEM_WAKE, "Blöcke fliegen zu einem Golem zusammen, er kniet und öffnet sein Herz."),
            Map.entry(DrawStyle.MASTER_BUILDER, "Eine Kathedrale baut sich um dich, dann stürzt sie ein."),
            Map.entry(DrawStyle.FIREWORKS, "Ein Feuerwerk in der Nacht, die letzte Rakete malt dein Werkzeug an den Himmel."),
            Map.entry(DrawStyle.VOLCANO, "Ein Vulkan bricht vor dir aus, glühend fliegt dein Werkzeug aus dem Krater in deine Hand."),
            Map.entry(DrawStyle.ECLIPSE, "Der Mond schiebt sich vor die Sonne, aus dem Diamantring gleitet dein Werkzeug auf einem Lichtstrahl zu dir."),
            Map.entry(DrawStyle.GEODE, "Amethyst wächst um dich zur Geode, ein Riesenkristall bricht auf und gibt dein Werkzeug frei."),
            Map.entry(DrawStyle.LANTERNS, "Hunderte Laternen steigen in den Abendhimmel, die größte bringt dir dein Werkzeug herunter."),
            Map.entry(DrawStyle.ROCKET, "Countdown, Zündung, Start: die Rakete steigt auf, und am Fallschirm landet dein Werkzeug vor dir."),
            Map.entry(DrawStyle.DOMINO, "Hunderte Dominosteine fallen rund um dich, der größte schleudert dir dein Werkzeug zu."),
            Map.entry(DrawStyle.WOLVES, "Geisterwölfe umkreisen dich unter dem Vollmond, ihr Anführer bringt dir dein Werkzeug im Maul."),
            Map.entry(DrawStyle.AIRSHIP, "Ein Luftschiff sinkt aus den Wolken und lässt dir dein Werkzeug in einer Kiste herab."),
            Map.entry(DrawStyle.MUSHROOM_FOREST, "Leuchtende Riesenpilze wachsen um dich, der größte öffnet sich wie eine Blüte und schenkt dir dein Werkzeug."),
            Map.entry(DrawStyle.BUDDY_HAMSTER, "Elektro-Hamster mit Funkenbacken: lädt dein Werkzeug mit Blitzen auf und wirft es dir zu."),
            Map.entry(DrawStyle.BUDDY_FOX, "Feuer-Fuchswelpe: sein Glutschweif bringt das Werkzeug zum Glühen."),
            Map.entry(DrawStyle.BUDDY_TURTLE, "Wasser-Schildkröte mit Muschelpanzer: eine Fontäne trägt dein Werkzeug hoch."),
            Map.entry(DrawStyle.BUDDY_AXOLOTL, "Pflanzen-Axolotl mit Seerosenhut: die Blüte geht auf, darin dein Werkzeug."),
            Map.entry(DrawStyle.BUDDY_GHOST, "Geistchen mit Laterne: die Laterne flackert auf, es grinst und reicht dir das Werkzeug."),
            Map.entry(DrawStyle.BUDDY_SALAMANDER, "Feuer-Salamander mit Kerzenflamme: pustet dein Werkzeug rotglühend."),
            Map.entry(DrawStyle.BUDDY_JELLYFISH, "Wasser-Qualle mit Blasenkrone: bläst eine Blase um dein Werkzeug, die platzt."),
            Map.entry(DrawStyle.BUDDY_SQUIRREL, "Pflanzen-Eichhörnchen mit Eichelhelm: wirbelt dein Werkzeug herum, Blätter fliegen."),
            Map.entry(DrawStyle.BUDDY_MOLE, "Boden-Maulwurf mit Diamantnase: buddelt, Erde fliegt, die Nase funkelt."),
            Map.entry(DrawStyle.BUDDY_ARMADILLO, "Gesteins-Gürteltier mit Erzpanzer: macht einen Purzelbaum."),
            Map.entry(DrawStyle.BUDDY_PENGUIN, "Eis-Pinguinkücken mit Schal: flattert ein Schneegestöber auf."),
            Map.entry(DrawStyle.BUDDY_BUNNY, "Psycho-Hase mit Mondsichel: teleportiert sich hin und her."),
            Map.entry(DrawStyle.BUDDY_SHEEP, "Feen-Wolkenschaf: schüttelt die Sterne aus seiner Wolle."),
            Map.entry(DrawStyle.BUDDY_DRAGON, "Babydrache mit Eierschalenhut: niest Funken."),
            Map.entry(DrawStyle.BUDDY_SPARROW, "Flug-Spatz mit Postmütze: flattert hoch und stellt zu."),
            Map.entry(DrawStyle.BUDDY_BEAR, "Bärenjunges mit Schlafmütze: gähnt, reckt sich, döst beim Gehen ein."),
            Map.entry(DrawStyle.BUDDY_FIREFLY, "Käfer mit Laternenhintern: leuchtet auf, Lichtpunkte tanzen um ihn."),
            Map.entry(DrawStyle.BUDDY_ROBOT, "Stahl-Minirobo aus Kupfer: Zahnrad surrt, Dampf pufft, es piept."),
            Map.entry(DrawStyle.BUDDY_SEAL, "Wasser-Robbenbaby mit Matrosenmütze: balanciert dein Werkzeug auf der Nase und klatscht."),
            Map.entry(DrawStyle.BUDDY_CAT, "Kätzchen mit Glöckchen am Halsband: jagt zweimal im Kreis seinem Schwanz hinterher, das Glöckchen klingelt."),
            Map.entry(DrawStyle.BUDDY_PUPPY, "Welpe mit Halstuch und Schlappohren: macht Männchen, hüpft und bellt kleine goldene Sterne."),
            Map.entry(DrawStyle.BUDDY_MUSHROOM, "Pilzwesen mit gepunktetem Hut: schüttelt sich, leuchtende Sporen steigen auf, die Punkte glühen."),
            Map.entry(DrawStyle.BUDDY_CACTUS, "Kaktus im Tontopf: seine Blüte öffnet sich, die Stacheln funkeln."),
            Map.entry(DrawStyle.BUDDY_SNOWMAN, "Mini-Schneemann mit Karottennase und Schal: holt aus und wirft einen Schneeball, der in Flocken zerstiebt."),
            Map.entry(DrawStyle.BUDDY_PUFFER, "Kugelfisch mit kleinen Flossen: bläst sich zur Stachelkugel auf, blubbert und lässt die Luft wieder raus."),
            Map.entry(DrawStyle.BUDDY_CRAB, "Krabbe mit großen Scheren: klappert mit den Scheren, trippelt seitwärts und schnippt dein Werkzeug hoch."),
            Map.entry(DrawStyle.BUDDY_SNAIL, "Schnecke mit Amethyst-Haus: zieht sich ins Haus zurück, das violett aufleuchtet, und lugt wieder heraus."),
            Map.entry(DrawStyle.BUDDY_OWL, "Eulenküken mit runder Brille und Doktorhut: dreht den Kopf einmal ganz herum, die Brille blitzt."),
            Map.entry(DrawStyle.BUDDY_BAT, "Fledermausbaby mit großen Ohren: flattert hoch, hängt kopfüber an deinem Werkzeug und sendet Schallringe aus."),
            Map.entry(DrawStyle.BUDDY_FROG, "Frosch mit kleiner Goldkrone: wirft dein Werkzeug hoch und schnappt es mit der Zunge."),
            Map.entry(DrawStyle.BUDDY_HEDGEHOG, "Igel mit Beeren auf den Stacheln: rollt sich zur Stachelkugel und schlägt einen Purzelbaum."),
            Map.entry(DrawStyle.BUDDY_UNICORN, "Einhornfohlen mit Regenbogenmähne: lässt dein Werkzeug schweben und zaubert einen Regenbogen aus dem Horn."),
            Map.entry(DrawStyle.BUDDY_STORMCLOUD, "Grummelige kleine Gewitterwolke: lässt es regnen und lädt dein Werkzeug mit einem Blitz auf."),
            Map.entry(DrawStyle.BUDDY_ROCK, "Kleiner Steinbrocken mit Moosbüschel: stampft zweimal auf, dass die Kiesel hüpfen."),
            Map.entry(DrawStyle.BUDDY_GLITCH, "Wesen aus Fehlertextur-Pixeln: flackert, zerfällt in Pixelwürfel und setzt sich wieder zusammen."),
            Map.entry(DrawStyle.BUDDY_PUMPKIN, "Kürbiskopf mit Blätterkleid: sein Gesicht glüht auf, Funken sprühen aus den Augen."),
            Map.entry(DrawStyle.BUDDY_CUPCAKE, "Cupcake mit Kirsche: lässt bunte Streusel regnen, die Kirsche hüpft."),
            Map.entry(DrawStyle.BUDDY_OCTOPUS, "Baby-Oktopus: jongliert dein Werkzeug mit vier Armen und pustet Tintenwölkchen."),
            Map.entry(DrawStyle.BUDDY_RACCOON, "Waschbär mit Räubermaske: versteckt dein Werkzeug hinterm Rücken, grinst, Goldmünzen kullern."),
            Map.entry(DrawStyle.BUDDY_SLOTH, "Faultierbaby mit Blatt im Haar: winkt dir in Zeitlupe zu und gähnt herzhaft."),
            Map.entry(DrawStyle.BUDDY_KOALA, "Koala mit Plüschohren: drückt dein Werkzeug fest an sich, Herzchen steigen auf."),
            Map.entry(DrawStyle.BUDDY_PIGLET, "Glücksschweinchen mit Kleeblatt hinterm Ohr: hüpft vor Freude, Klee und Goldmünzen regnen."),
            Map.entry(DrawStyle.BUDDY_MEERKAT, "Erdmännchen auf Wache: hält dein Werkzeug wie eine Lanze, späht nach links und rechts und salutiert."),
            Map.entry(DrawStyle.BUDDY_ELEPHANT, "Elefantenbaby mit Ringelrüssel: trötet eine bunte Konfettiwolke in die Luft."),
            Map.entry(DrawStyle.BUDDY_LION, "Löwenjunges mit Sonnenmähne: brüllt ganz klein, seine Mähne strahlt wie die Sonne."),
            Map.entry(DrawStyle.BUDDY_SKELETON, "Kleines Klapperskelett mit Fliege: verliert seinen Kopf, hebt ihn auf und setzt ihn wieder auf."),
            Map.entry(DrawStyle.BUDDY_SLIME, "Wackelwürfel aus grünem Glibber: teilt sich in zwei kleine Würfel, die wieder zusammenhüpfen."),
            Map.entry(DrawStyle.BUDDY_MIMIC, "Schatztruhe auf kurzen Beinen: reißt den Deckel auf, grinst, Goldmünzen springen heraus."),
            Map.entry(DrawStyle.BUDDY_PANDA, "Pandababy: purzelt einen Salto und knabbert Bambus, Blätter wirbeln."),
            Map.entry(DrawStyle.BUDDY_OTTER, "Seeotter auf dem Rücken: knackt eine Muschel auf dem Bauch, Wassertropfen spritzen."),
            Map.entry(DrawStyle.BUDDY_BUMBLEBEE, "Hummelchen: summt eine Acht in die Luft, goldener Honig tropft."),
            Map.entry(DrawStyle.BUDDY_CHICK, "Küken in der Eierschale: piepst, hüpft aus der Schale, Federn fliegen."),
            Map.entry(DrawStyle.BUDDY_DUCK, "Quietscheente: quietscht vergnügt, Seifenblasen steigen auf."),
            Map.entry(DrawStyle.BUDDY_FLAMINGO, "Flamingokücken: steht auf einem Bein und balanciert dein Werkzeug auf dem Schnabel."),
            Map.entry(DrawStyle.BUDDY_PARROT, "Papagei: kräht laut, bunte Federn platzen heraus."),
            Map.entry(DrawStyle.BUDDY_GOAT, "Zicklein: nimmt Anlauf und stupst dein Werkzeug mit den Hörnchen hoch."),
            Map.entry(DrawStyle.BUDDY_RED_PANDA, "Roter Panda: stellt sich auf und breitet die Arme aus, um groß zu wirken."),
            Map.entry(DrawStyle.BUDDY_DOLPHIN, "Delfinbaby: springt durch einen Wasserring, Spritzer glitzern."),
            Map.entry(DrawStyle.BUDDY_CREEPER, "Mini-Creeper: zischt, bläht sich auf und platzt nur in Konfetti."),
            Map.entry(DrawStyle.BUDDY_ENDERMAN, "Mini-Enderman: teleportiert sich mit lila Funken weg und kommt mit einem Grasblock zurück."),
            Map.entry(DrawStyle.BUDDY_ALLAY, "Hilfsgeist: fliegt einen Looping, Noten klingen."),
            Map.entry(DrawStyle.BUDDY_WARDEN, "Wärterbaby: das Herz glüht, ein sanfter Schallring breitet sich aus."),
            Map.entry(DrawStyle.BUDDY_BLAZE, "Lohe-Kind: die Stäbe kreisen, kleine Flammen tanzen."),
            Map.entry(DrawStyle.BUDDY_IRON_GOLEM, "Eisengolem-Baby: überreicht dir eine Mohnblume."),
            Map.entry(DrawStyle.BUDDY_VILLAGER, "Dorfkind: brummt „Hmm“ und tauscht einen Smaragd."),
            Map.entry(DrawStyle.BUDDY_MOTH, "Nachtfalter: umflattert das leuchtende Werkzeug, Flügelstaub glitzert."),
            Map.entry(DrawStyle.BUDDY_PHOENIX, "Phönixküken: steigt aus einem Häufchen Asche in Flammen auf."),
            Map.entry(DrawStyle.BUDDY_YETI, "Yeti-Junges: schüttelt sich, dass der Schnee fliegt."),
            Map.entry(DrawStyle.BUDDY_TEAPOT, "Kleine Teekanne: pfeift, dampft und schenkt eine Tasse ein."),
            Map.entry(DrawStyle.BUDDY_DONUT, "Donut: rollt wie ein Rad, Streusel fliegen."),
            Map.entry(DrawStyle.BUDDY_BOOK, "Zauberbuch: Seiten flattern, Runen leuchten auf."),
            Map.entry(DrawStyle.BUDDY_CANDLE, "Kerzchen mit Gesicht: die Flamme tanzt und wird groß."),
            Map.entry(DrawStyle.BUDDY_DICE, "Würfel: kullert über den Boden und landet auf der Sechs."),
            Map.entry(DrawStyle.BUDDY_STAR, "Gefallener Stern: funkelt und zieht einen Sternschnuppenschweif."),
            Map.entry(DrawStyle.BUDDY_PLANET, "Mini-Planet mit Ring: kleine Monde kreisen um ihn."),
            Map.entry(DrawStyle.BUDDY_CRYSTAL, "Amethystwesen: summt und klingt, Splitter leuchten."),
            Map.entry(DrawStyle.BUDDY_UFO, "Mini-UFO: beamt dein Werkzeug mit einem Lichtstrahl hoch."),
            Map.entry(DrawStyle.BUDDY_ICE_CREAM, "Eiswaffel: die Kugeln wackeln, bunte Streusel rieseln."),
            Map.entry(DrawStyle.BUDDY_RANDOM, "Jedes Mal ein anderer Begleiter, oder nur die angekreuzten."),
            Map.entry(DrawStyle.RANDOM, "Jedes Mal ein anderer, oder nur die angekreuzten."));

    /** Stile mit Neu-Stempel im Raster; die Suche nach "neu" findet sie. */
    private static final Set<String> NEW_STYLES = Set.of("BUDDY_PANDA", "BUDDY_OTTER", "BUDDY_BUMBLEBEE",
            "BUDDY_CHICK", "BUDDY_DUCK", "BUDDY_FLAMINGO", "BUDDY_PARROT", "BUDDY_GOAT", "BUDDY_RED_PANDA",
            "BUDDY_DOLPHIN", "BUDDY_CREEPER", "BUDDY_ENDERMAN", "BUDDY_ALLAY", "BUDDY_WARDEN", "BUDDY_BLAZE",
            "BUDDY_IRON_GOLEM", "BUDDY_VILLAGER", "BUDDY_MOTH", "BUDDY_PHOENIX", "BUDDY_YETI", "BUDDY_TEAPOT",
            "BUDDY_DONUT", "BUDDY_BOOK", "BUDDY_CANDLE", "BUDDY_DICE", "BUDDY_STAR", "BUDDY_PLANET",
            "BUDDY_CRYSTAL", "BUDDY_UFO", "BUDDY_ICE_CREAM",
            "SCISSORS", "BOOMERANGS", "DRUMROLL", "HAND_SWAP", "WINDMILL", "CLOCKWORK");

    /** Trifft über Anzeigenamen und Hinweis; "neu" findet die Stile mit Neu-Stempel. */
    private static boolean hit(String query, DrawStyle style) {
        // Draw styles take their hint from DRAW_HINTS.
        return hit(query, style.name(), style.label(), DRAW_HINTS.get(style));
    }

    /**
     * The constant name is used only for the "neu" check, not for free-text search. Label and hint
     * are lowercased; the query is compared as given. Example: "drache" hits DRAGON through its
     * hint "Drachenfeuer drauf, …".
     */
    private static boolean hit(String query, String name, String label, String hint) {
        // "neu" matches styles in NEW_STYLES even when their text does not contain it. A null hint
        // just skips the hint test.
        return label.toLowerCase(Locale.ROOT).contains(query) || (hint != null && hint.toLowerCase(Locale.ROOT).contains(query))
                || (query.equals("neu") && NEW_STYLES.contains(name));
    }

    /** Der gewählte Stil mit einem Knopf, der ihn mit dem Werkzeug in der Hand vorführt. */
    private static Widget chosen(PreiswaechterMenu menu, PreiswaechterConfig config) {
        // The label depends on hand mode: two-hand mode names the akimbo style.
        String label;
        if (config.twoHands().get()) label = "Beide Hände: " + config.akimboStyle().get().label();
        else {
            DrawStyle style = config.drawStyle().get();
            // Buddy random gets a fixed label, and random shows just its label. Any other style
            // adds its duration, e.g. " · 1,5 s" for 1500 ms.
            label = style == DrawStyle.BUDDY_RANDOM ? "Zufälliger Begleiter"
                    : style.label() + (style == DrawStyle.RANDOM ? "" : " · " + seconds(style.millis()));
        }
        return row("", "Gewählt", label, Ui.tip(Ui.chip("▶ Ansehen", true, () -> {
            // Closes the menu first. The try-out is then started on the next client tick with the
            // current time.
            menu.close();
            Laby.labyAPI().minecraft().executeNextTick(() -> menu.addon().draws()
                    .tryOut(System.currentTimeMillis()));
        }), "Schließt das Menü und spielt es mit dem Werkzeug in deiner Hand"));
    }

    /**
     * Example: 1500 gives "1,5 s" (German decimal comma); 12400 → 12.4, which rounds to "12 s";
     * 12600 gives "13 s".
     */
    static String seconds(int millis) {
        // Unter zehn Sekunden mit einer Nachkommastelle, darüber gerundet.
        return millis < 10_000 ? String.format(Locale.GERMAN, "%.1f s", millis / 1000f)
                : Math.round(millis / 1000f) + " s";
    }

    private static void effects(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {
        // The volume and shake-strength sliders exist only while their switches are on; both
        // switches use changes true.
        Fold fold = fold(folds, "Ton & Effekte", "note_block", "Lautstärke, Beben, Blitze, Partikel");
        fold.add(toggle(menu, "drawSound", "Ton", "Shows und Anschauen", config.drawSound(), true));
        // 0 to 200 percent in steps of 10; 0 is labelled "stumm".
        if (config.drawSound().get())
            fold.add(slider(menu, "showVolume", "Lautstärke der Shows",
                    "zusätzlich zur Lautstärke unter Allgemein", config.showVolume(), 0, 200, 10,
                    n -> n == 0 ? "stumm" : n + " %"));
        fold.add(toggle(menu, "showShake", "Kamerabeben", "", config.showShake(), true));
        if (config.showShake().get())
            fold.add(slider(menu, "showShakeStrength", "Stärke des Bebens", "", config.showShakeStrength(),
                    25, 200, 25, n -> n + " %"));
        fold.add(toggle(menu, "showFlashes", "Lichtblitze und Farbstimmungen", "", config.showFlashes(), false));
        // Three particle levels: 0, 1 and 2 are labelled Wenig, Mittel and Viele. The choice is
        // written through menu.act.
        fold.add(row("showQuality", "Partikel", "", Ui.segmented(List.of(0, 1, 2),
                config.showQuality().get(), n -> n == 0 ? "Wenig" : n == 1 ? "Mittel" : "Viele",
                n -> menu.act(() -> {
                    config.showQuality().set(n);
                    menu.settingChanged();
                }))));
    }

    /** Spielername, dessen Skin die Überbringer-Figur trägt. */
    private static void courierSkin(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {
        Fold fold = fold(folds, "Überbringer", "armor_stand", "Wessen Skin die Figur trägt");
        // Name field; the save logic is handed to menu.commitOnLeave rather than run on each
        // keystroke.
        var field = new TextFieldWidget();
        field.addId("pw-text");
        field.placeholder(Component.text("Spielername", NamedTextColor.DARK_GRAY));
        field.setText(config.courierSkinName().get());
        menu.commitOnLeave(field, () -> {
            // The text is trimmed. An unchanged name ends here without writing or notifying.
            String name = field.getText().trim();
            if (name.equals(config.courierSkinName().get())) return;
            config.courierSkinName().set(name);
            // A non-empty new name is passed to the skin service's state() before the menu is
            // notified. The empty hint below marks an empty name as the player's own skin.
            if (!name.isEmpty()) menu.addon().skins().state(name);
            menu.settingChanged();
        });
        String hint;
        String name = config.courierSkinName().get();
        // The hint describes the saved name, not text that is still being typed.
        if (name == null || name.isBlank()) {
            hint = "Leer: dein eigener Skin";
        } else {
            var skin = menu.addon().skins().skin(name);
            // A switch expression without a default compiles only while these five cases cover
            // every state.
            hint = switch (menu.addon().skins().state(name)) {
                case LOADING -> "Wird geladen …";
                // A found skin shows its own name, or the typed name when the skin is null, plus a
                // note when the arms are slim.
                case FOUND -> "Skin von " + (skin == null ? name : skin.name())
                        + (skin != null && skin.slim() ? " (schmale Arme)" : "");
                // The not-found text differs for names that SkinLookup.bedrock classes as bedrock
                // players.
                case NOT_FOUND -> SkinLookup.bedrock(name)
                        ? "Bedrock-Spieler bei GeyserMC nicht gefunden" : "Name nicht gefunden";
                case NO_SKIN -> "Dieser Spieler hat keinen eigenen Skin";
                case FAILED -> "Mojang gerade nicht erreichbar, wird gleich wieder versucht";
            };
        }
        fold.add(row("courierSkinName", "Skin", hint, field));
    }

    private static void emotes(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {
        // The about text includes the current number of emotes.
        Fold fold = fold(folds, "Emotes", "totem_of_undying",
                Emote.values().length + " Emotes auf dem Rad – andere mit ChronoKit sehen sie");
        fold.add(key(menu, "emoteKey", "Emote-Rad", "Halten, zeigen, loslassen", config.emoteKey()));
        fold.add(toggle(menu, "emotesShare", "Andere sehen meine Emotes", "Alle mit ChronoKit auf deinem CityBuild",
                config.emotesShare(), false));
        fold.add(toggle(menu, "emotesShowOthers", "Emotes anderer zeigen", "", config.emotesShowOthers(), false));
        fold.add(toggle(menu, "kartLive", "Gokart-Rennen live", "Rennen in deiner Nähe sehen und deine zeigen",
                config.kartLive(), false));
        var toolsRow = new HorizontalListWidget();
        toolsRow.addId("pw-control-group");
        toolsRow.addEntry(Ui.chip("Alle Emotes", true, () -> menu.go(MenuPage.EMOTES)));
        // The wheel opens only after this menu has been closed.
        toolsRow.addEntry(Ui.chip("Rad öffnen", false, () -> {
            menu.close();
            EmoteWheelScreen.open();
        }));
        // With the key "emoteWheel", a description in the language file adds a tooltip and search
        // words.
        fold.add(row("emoteWheel", "Ansehen und Favoriten", "Auch mit /chronokit emote", toolsRow));
    }

    private static void inspecting(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config, String query) {
        // The section takes one of two forms: with the animation off, only a key picker; with it
        // on, the full settings, the preview button, the style grid and possibly a pool.
        Fold fold = fold(folds, "Anschau-Animationen", "spyglass", "Das Item in der Hand auf Tastendruck anschauen");
        // Einmalig: nach dem Sprung über pickInspectKey bekommt das Tastenfeld den Fokus.
        boolean focusKey = pickInspectKey;
        // Cleared right after reading, so the focus jump happens only once.
        pickInspectKey = false;
        // warned changes the hint of the switch and of the key row.
        boolean warned = inspectKeyMissing(config);
        fold.add(toggle(menu, "inspectAnimation", "Anschau-Animation",
                warned ? "Taste fehlt – jetzt wählen ↓" : "", config.inspectAnimation(), true));
        // With the animation off, only the key field is added, followed by a return, so there is
        // no grid, pool or preview button.
        if (!config.inspectAnimation().get()) {
            // This picker writes through menu.act, whereas keyField below writes directly.
            var pick = new KeybindWidget(key -> menu.act(() -> {
                config.inspectKey().set(key);
                menu.settingChanged();
            }));
            pick.key(config.inspectKey().get());
            pick.addId("pw-keybind");
            // Registered with the menu, as keyField does for its widgets.
            menu.keybind(pick);
            // Focus is set only after a jump from pickInspectKey.
            if (focusKey) pick.setFocused(true);
            fold.add(row("inspectKey", "Taste", "Taste wählen schaltet sie ein", pick));
            return;
        }
        var keyField = keyField(menu, config.inspectKey());
        if (focusKey) keyField.setFocused(true);
        fold.add(row("inspectKey", "Taste", warned ? "Taste fehlt – Feld anklicken, Taste drücken" : "", keyField));
        // 50 to 200 percent of the normal duration, in steps of 10.
        fold.add(slider(menu, "inspectLength", "Dauer", "", config.inspectLength(), 50, 200, 10,
                n -> n + " %"));
        fold.add(toggle(menu, "inspectEffects", "Effekte", "Glanz, Runen, Material, Flugspur", config.inspectEffects(), false));
        fold.add(row("", "Gewählt", config.inspectStyle().get().label(),
                Ui.tip(Ui.chip("▶ Ansehen", true, () -> {
            menu.close();
            // Starts inspecting the held item on the next tick after the menu closes.
            Laby.labyAPI().minecraft().executeNextTick(() -> menu.addon().inspect(System.currentTimeMillis()));
        }), "Schließt das Menü und schaut das Item in deiner Hand an")));
        // Inspect styles are filtered the same way as the draw grids.
        grid(fold, query, List.of(InspectStyle.values()),
                style -> hit(query, style.name(), style.label(), INSPECT_HINTS.get(style)),
                list -> inspectStyles(menu, config, list));
        // The pool picker appears only for the random inspect style.
        if (config.inspectStyle().get() == InspectStyle.RANDOM)
            fold.add(randomPool(menu, config.inspectRandomPool(), InspectStyle.class,
                    InspectStyle.playable(), InspectStyle::label));
    }

    /**
     * Tiles are laid out in rows of drawPerRow(menu); each row is a horizontal list added to the
     * vertical grid.
     */
    private static Widget inspectStyles(PreiswaechterMenu menu, PreiswaechterConfig config, List<InspectStyle> styles) {
        var list = new VerticalListWidget<>();
        list.addId("pw-draw-grid");
        HorizontalListWidget row = null;
        int slot = 0, per = drawPerRow(menu);
        InspectStyle chosen = config.inspectStyle().get();
        for (InspectStyle style : styles) {
            // slot++ % per starts a new row at tiles 0, per, 2·per, …; with 3 per row, at 0, 3 and
            // 6.
            if (slot++ % per == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-draw-row");
                list.addChild(row);
            }
            var tile = new DivWidget();
            tile.addId("pw-draw-tile");
            // Adds an id carrying the per-row count, e.g. pw-draw-tile-3.
            tile.addId("pw-draw-tile-" + per);
            if (style == chosen) tile.addId("pw-draw-tile-active");
            tile.addChild(new InspectPreviewWidget(style).addId("pw-draw-preview"));
            // The random tile has no fixed duration and shows none.
            if (style != InspectStyle.RANDOM) tile.addChild(Ui.text(seconds(style.millis()), 0x8A90A0, "pw-draw-time"));
            tile.addChild(Ui.text(style.label(), style == chosen ? 0x3DE0FF : 0xE6E9EF, "pw-draw-name"));
            // Without a hint the tooltip falls back to the label.
            Ui.tip(tile, INSPECT_HINTS.getOrDefault(style, style.label()));
            // A click sets the chosen inspect style through menu.act.
            row.addEntry(Ui.clickable(tile, () -> menu.act(() -> config.inspectStyle().set(style))));
        }
        return list;
    }

    /** Eigene Show je Werkzeugart. */
    private static void arsenal(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {
        // Everything below the switch exists only while arsenal is on; the switch uses changes
        // true.
        Fold fold = fold(folds, "Arsenal der Welten", "netherite_pickaxe", "Jede Werkzeugart mit eigener Show");
        fold.add(toggle(menu, "arsenal", "Arsenal der Welten", "", config.arsenal(), true));
        if (!config.arsenal().get()) return;
        fold.add(arsenalKinds(menu, config));
        fold.add(toggle(menu, "arsenalRepeat", "Erneut auswählen spielt wieder", "",
                config.arsenalRepeat(), false));
        // 0 to 60 seconds in steps of 5; 0 is labelled "keine".
        fold.add(slider(menu, "arsenalCooldown", "Pause dazwischen", "In der Pause spielt der gewählte Stil",
                config.arsenalCooldown(), 0, 60, 5, n -> n == 0 ? "keine" : n + " s"));
        // 70 to 150 percent in steps of 10.
        fold.add(slider(menu, "arsenalLength", "Dauer", "", config.arsenalLength(), 70, 150, 10, n -> n + " %"));
    }

    /** Jede Werkzeugart mit ihrer Show, Klick macht es an oder aus, ▶ spielt sie mit dem Werkzeug in der Hand. */
    private static Widget arsenalKinds(PreiswaechterMenu menu, PreiswaechterConfig config) {
        // Two tool kinds per row, each with a name chip and a play chip, so four chips per row.
        var list = new VerticalListWidget<>();
        list.addId("pw-pool");
        HorizontalListWidget row = null;
        int slot = 0;
        for (ToolKind kind : ToolKind.values()) {
            // Kinds without their own show are skipped and take no slot.
            DrawStyle own = Arsenal.summoningOf(kind);
            if (own == null) continue;
            // A new row starts with the first, third, fifth … listed kind.
            if (slot++ % 2 == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-pool-row");
                list.addChild(row);
            }
            // chosen is the style that the stored choice string gives for this kind; null means
            // the kind is switched off.
            DrawStyle chosen = Arsenal.chosen(kind, config.arsenalChoice().get());
            boolean on = chosen != null;
            // Chip text reads "✔ <kind> · <show>" when on and "<kind> · aus" when off; the active
            // style follows on.
            row.addEntry(Ui.tip(Ui.chip((on ? "✔ " : "") + kind.label() + " · " + (on ? chosen.label() : "aus"),
                    on, () -> menu.act(() -> {
                        // Passes "OFF" when the kind is on and null when it is off; Arsenal.with
                        // rewrites the stored choice string with that value for this kind.
                        config.arsenalChoice().set(Arsenal.with(config.arsenalChoice().get(), kind, on ? "OFF" : null));
                        menu.settingChanged();
                    })), DRAW_HINTS.getOrDefault(own, own.label())));
            // Der Name schaltet, der Pfeil spielt die Show.
            row.addEntry(Ui.tip(Ui.chip("▶", false, () -> {
                menu.close();
                // Plays own, the kind's show from summoningOf, on the next tick after the menu
                // closes.
                Laby.labyAPI().minecraft().executeNextTick(() -> menu.addon().draws().start(own, System.currentTimeMillis()));
            }), "Schließt das Menü und zeigt " + own.label() + " mit dem Werkzeug in deiner Hand"));
        }
        return list;
    }

    /**
     * Built only with shop chests. markets additionally gates the lamp options and the whole
     * Preise section.
     */
    private static void shopSettings(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config, boolean markets) {
        Fold lampen = fold(folds, "Lampen & HUD", "redstone_lamp", "Preis-Lampen, Stil, Sichtweite, Shop-HUD");
        lampen.add(toggle(menu, "showHud", "HUD anzeigen", "", config.showHud(), false));
        // This switch expression has no default, so it has to cover every HudMode constant.
        lampen.add(choice(menu, "hudMode", "HUD-Darstellung", "", config.hudMode(),
                List.of(HudMode.DETAILED, HudMode.COMPACT, HudMode.URGENT_ONLY), m -> switch (m) {
                    case DETAILED -> "Ausführlich";
                    case COMPACT -> "Kompakt";
                    case URGENT_ONLY -> "Nur dringend";
                }));
        // Price lamps, their style and green lamps need the price features.
        if (markets) {
            lampen.add(toggle(menu, "showMarkers", "Preis-Lampen", "", config.showMarkers(), false));
            lampen.add(choice(menu, "lampStyle", "Lampen-Stil", "", config.lampStyle(),
                    List.of(LampStyle.FRAME, LampStyle.PLATE),
                    m -> m == LampStyle.FRAME ? "Leuchtrahmen" : "Plakette"));
            lampen.add(toggle(menu, "showGreenMarkers", "Auch grüne Lampen", "", config.showGreenMarkers(), false));
        }
        lampen.add(toggle(menu, "seeThroughWalls", "Durch Wände sichtbar", "", config.seeThroughWalls(), false));
        // 8 to 128 blocks in steps of 8.
        lampen.add(slider(menu, "markerDistance", "Sichtweite", "", config.markerDistance(), 8, 128, 8, n -> n + " Blöcke"));
        if (markets) {
            Fold preise = fold(folds, "Preise", "gold_ingot", "Ampel-Grenzen, Tagespreise, Notbremse, Ankauf");
            // 1 to 25 percent in steps of 1; the yellow slider below goes from 2 to 50, and its
            // hint marks anything above as red.
            preise.add(slider(menu, "greenLimit", "Grün bis", "", config.greenLimit(), 1, 25, 1, n -> n + " %"));
            preise.add(slider(menu, "yellowLimit", "Gelb bis", "darüber rot", config.yellowLimit(), 2, 50, 1, n -> n + " %"));
            preise.add(choice(menu, "priceRhythm", "Preisrhythmus", "", config.priceRhythm(),
                    List.of(PriceRhythm.DAILY, PriceRhythm.LIVE),
                    m -> m == PriceRhythm.DAILY ? "Einmal am Tag" : "Dauernd"));
            // Hours 0 to 23; 6 gives "6 Uhr".
            preise.add(slider(menu, "dailyChangeHour", "Neue Tagespreise ab", "", config.dailyChangeHour(),
                    0, 23, 1, n -> n + " Uhr"));
            preise.add(toggle(menu, "emergencyBrake", "Notbremse", "große Sprünge sofort rot", config.emergencyBrake(), false));
            // 10 to 100 percent in steps of 5.
            preise.add(slider(menu, "emergencyPercent", "Notbremse ab", "", config.emergencyPercent(),
                    10, 100, 5, n -> n + " %"));
            // 1 to 30 minutes; 5 gives "alle 5 Min.".
            preise.add(slider(menu, "refreshMinutes", "Marktpreise abrufen", "", config.refreshMinutes(),
                    1, 30, 1, n -> "alle " + n + " Min."));
            // 50 to 100 percent of the seven-day average, according to the hint.
            preise.add(slider(menu, "purchaseShare", "Ankaufpreis (S)", "vom 7-Tage-Schnitt",
                    config.purchaseShare(), 50, 100, 1, n -> n + " %"));
            // Shown with a leading plus sign, e.g. "+15 %".
            preise.add(slider(menu, "craftSurcharge", "Rezept-Aufschlag", "", config.craftSurcharge(),
                    0, 100, 1, n -> "+" + n + " %"));
        }
        // Built whenever shopSettings runs, regardless of markets.
        Fold bestand = fold(folds, "Bestand & Bücher", "chest", "Leere Kisten, Ton, Buch-Villager finden");
        bestand.add(toggle(menu, "showStockMarkers", "Rahmen um leere Kisten", "", config.showStockMarkers(), false));
        bestand.add(toggle(menu, "notifyStock", "Bestand melden", "", config.notifyStock(), false));
        bestand.add(toggle(menu, "soundOnEmpty", "Ton bei leerer Kiste", "Lautstärke unter Allgemein", config.soundOnEmpty(), false));
        // Two keys step through the book villagers forwards and back.
        bestand.add(key(menu, "villagerKey", "Taste Buch-Villager", "Leerstes Buch, dann das nächste …",
                config.villagerKey()));
        bestand.add(key(menu, "villagerBackKey", "Taste zurück", "Zum Buch davor", config.villagerBackKey()));
    }

    private static void otherSettings(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {
        // Every switch in this section uses changes false and has no dependent rows.
        Fold tooltips = fold(folds, "Tooltips & Werte", "spyglass", "Preise im Tooltip, Kistenwert, /sell, Vorschau");
        tooltips.add(toggle(menu, "tooltipPrices", "Marktpreis", "Shift = ×64", config.tooltipPrices(), false));
        tooltips.add(toggle(menu, "tooltipAbc", "SW-ABC-Preis", "Preisliste von Moosgrund", config.tooltipAbc(), false));
        tooltips.add(toggle(menu, "tooltipRecipe", "Rezeptpreis", "", config.tooltipRecipe(), false));
        tooltips.add(toggle(menu, "tooltipAdvice", "Verkaufs-Tipp", "Block oder einzeln, Erz oder verarbeitet", config.tooltipAdvice(), false));
        tooltips.add(toggle(menu, "tooltipAuction", "Auktionshaus", "", config.tooltipAuction(), false));
        tooltips.add(toggle(menu, "tooltipShards", "Shardhändler", "", config.tooltipShards(), false));
        tooltips.add(toggle(menu, "containerValue", "Kisten- und Shulkerwert", "", config.containerValue(), false));
        tooltips.add(toggle(menu, "inventoryPanel", "Inventarwert und Speed", "", config.inventoryPanel(), false));
        tooltips.add(toggle(menu, "sellMarks", "/sell markieren", "grün, was der Markt kauft", config.sellMarks(), false));
        tooltips.add(toggle(menu, "speedTooltip", "Speed im Tooltip", "", config.speedTooltip(), false));
        tooltips.add(toggle(menu, "itemPreviews", "Inhaltsvorschau", "Rucksack, Filter, Komprimierer", config.itemPreviews(), false));
        Fold buttons = fold(folds, "Inventar-Knöpfe", "chest", "Befehle als Knöpfe neben dem Inventar");
        // The position and button choice rows exist only while the buttons are on.
        buttons.add(toggle(menu, "inventoryButtons", "Knöpfe am Inventar", "", config.inventoryButtons(), true));
        if (config.inventoryButtons().get()) {
            // Resetting offsets and choosing a side both live in buttonSide.
            buttons.add(row("inventoryButtonSide", "Position", "oder im Inventar an einem Knopf ziehen", buttonSide(menu, config)));
            buttons.add(buttonChoice(menu, config));
        }
        Fold tool = fold(folds, "Jobs & Werkzeug", "iron_pickaxe", "Job-HUD, Bruch-Warnung und -Sperre, Shardkurse");
        tool.add(toggle(menu, "showJobHud", "Job-HUD", "", config.showJobHud(), true));
        // The size slider, the label and the parts exist only while the job HUD is on.
        if (config.showJobHud().get()) {
            tool.add(jobHudSize(menu));
            tool.add(Ui.text(PreiswaechterMenu.gray("Im Job-HUD zeigen:"), "pw-calm"));
            tool.add(jobHudParts(menu, config));
        }
        // 3 to 60 seconds.
        tool.add(slider(menu, "jobPauseSeconds", "Job-Uhr pausiert nach", "", config.jobPauseSeconds(),
                3, 60, 1, n -> n + " s"));
        tool.add(toggle(menu, "toolWarning", "Bruch-Warnung", "", config.toolWarning(), true));
        // The threshold slider (3 to 30 percent) exists only while warnings are on.
        if (config.toolWarning().get())
            tool.add(slider(menu, "toolWarningPercent", "Warnen ab", "", config.toolWarningPercent(),
                    3, 30, 1, n -> n + " %"));
        tool.add(toggle(menu, "toolLock", "Bruch-Sperre", "kein Werkzeug geht mehr kaputt", config.toolLock(), true));
        // Rest from 1 to 100, shown as e.g. "noch 5".
        if (config.toolLock().get())
            tool.add(slider(menu, "toolLockRest", "Sperren bei Rest", "Abbauen, Schlagen, Benutzen",
                    config.toolLockRest(), 1, 100, 1, n -> "noch " + n));
        tool.add(toggle(menu, "showShardHud", "Shardkurse-HUD", "", config.showShardHud(), false));
        // The build sections are inserted here, between Jobs & Werkzeug and Chat; buildSettings
        // adds nothing without a build helper.
        buildSettings(menu, folds, config);
        Fold chat = fold(folds, "Chat", "writable_book", "Namen anklicken, Link-Schutz");
        chat.add(toggle(menu, "chatNameLinks", "Klick auf Namen", "öffnet deine Schnellnachrichten", config.chatNameLinks(), false));
        chat.add(toggle(menu, "linkProtection", "Link-Schutz", "", config.linkProtection(), false));
        chat.add(toggle(menu, "adGuard", "Werbe-Schutz", "Werbung höchstens alle 15 Min.", config.adGuard(), false));
        // Input and protection switches; only the drop lock has dependent rows.
        Fold helpers = fold(folds, "Eingaben & Schutz", "shield", "Beträge, /sign, Shop-Helfer, Offhand, Drop");
        helpers.add(toggle(menu, "amountShortcuts", "Betrags-Eingabe", "Feld startet leer · 1,5k → 1500", config.amountShortcuts(), false));
        helpers.add(toggle(menu, "shopHelper", "Shop-Helfer", "Karte am Schild-Editor einer Kiste · füllt nur aus", config.shopHelper(), false));
        helpers.add(toggle(menu, "signConfirm", "/sign bestätigen", "", config.signConfirm(), false));
        helpers.add(toggle(menu, "renameConfirm", "/rename bestätigen", "", config.renameConfirm(), false));
        helpers.add(toggle(menu, "offhandBlocker", "Offhand-Sperre", "", config.offhandBlocker(), false));
        helpers.add(toggle(menu, "dropLock", "Drop-Sperre", "OP-Items bleiben · Shift wirft doch", config.dropLock(), true));
        // The extra drop-lock options exist only while the lock is on.
        if (config.dropLock().get()) {
            helpers.add(toggle(menu, "dropLockEnchanted", "Auch Verzaubertes", "Werkzeug, Waffe, Rüstung", config.dropLockEnchanted(), false));
            // 0 to 500 in steps of 5; 0 is labelled "aus", other values read e.g. "25k $".
            helpers.add(slider(menu, "dropLockValue", "Auch ab Marktwert", "ganzer Stapel, Kiste mit Inhalt",
                    config.dropLockValue(), 0, 500, 5, n -> n == 0 ? "aus" : n + "k $"));
        }
        // The last regular section of the settings page; only the search-time jump list can follow
        // it.
        Fold rtp = fold(folds, "Random Teleport", "ender_pearl", "RTP-Fenster, Taste, HUD, Ton");
        rtp.add(toggle(menu, "rtpMenu", "/rtp öffnet RTP-Fenster", "", config.rtpMenu(), false));
        rtp.add(key(menu, "rtpKey", "Taste RTP-Fenster", "", config.rtpKey()));
        rtp.add(toggle(menu, "showRtpHud", "RTP-HUD", "", config.showRtpHud(), false));
        rtp.add(toggle(menu, "rtpSound", "Ton bei „bereit“", "", config.rtpSound(), false));
    }

    private static void tradeSettings(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {}

    private static void bundleSettings(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {}

    /** Teile des Job-HUD einzeln ein- und ausblenden. */
    private static Widget jobHudParts(PreiswaechterMenu menu, PreiswaechterConfig config) {
        // Parts in rows of six chips, followed by the treasure chip.
        var list = new VerticalListWidget<>();
        list.addId("pw-button-choice");
        HorizontalListWidget row = null;
        // Read once for the chip states; each part reports through shown() whether it is visible.
        String hidden = config.jobHudHidden().get();
        int slot = 0;
        for (JobHudWidget.Part part : JobHudWidget.Part.values()) {
            // A new row starts at slots 0, 6, 12, …
            if (slot++ % 6 == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-button-row");
                list.addChild(row);
            }
            row.addEntry(Ui.chip(part.label(), part.shown(hidden), menu.acting(() -> {
                // Reads the stored string again when clicked, so the toggle applies to the current
                // value, not the one seen when the page was built.
                config.jobHudHidden().set(part.toggle(config.jobHudHidden().get()));
                menu.settingChanged();
            })));
        }
        // Der Jobschatz-Zähler ist eine eigene Einstellung, kein Teil der Liste.
        row.addEntry(Ui.tip(Ui.chip("Jobschatz", config.jobTreasure().get(), menu.acting(() -> {
            config.jobTreasure().set(!config.jobTreasure().get());
            menu.settingChanged();
        })), "Jobschatz-Zähler, ab dem ersten Schatz"));
        return list;
    }

    private static Widget jobHudSize(PreiswaechterMenu menu) {
        // This slider edits the scale kept by the HUD registry, not a config value.
        JobHudWidget hud = menu.addon().jobHud();
        HudWidgetRegistry registry = Laby.labyAPI().hudWidgetRegistry();
        // A throwaway property seeded from the registry; a scale of 1.25 becomes 125.
        ConfigProperty<Integer> scale = new ConfigProperty<>(Math.round(registry.scale(hud) * 100));
        // Each change is written back as a factor: 150 becomes 1.5f. The cast selects the
        // Consumer<Integer> form of the listener.
        scale.addChangeListener((Consumer<Integer>) percent -> registry.scale(hud, percent / 100f));
        // Built with slider(), so each moved step also calls settingChanged.
        return Ui.tip(slider(menu, "jobHudSize", "Größe", "des Job-HUD", scale, 50, 200, 10,
                n -> n + " %"), "Wie im HUD-Editor mit dem Mausrad oder an der Ecke");
    }

    /** Was der Streaming-Modus trotzdem stehen lässt. */
    private static Widget streamKeeps(PreiswaechterMenu menu) {
        // A single row holding every keep option.
        var column = new VerticalListWidget<>();
        column.addId("pw-button-choice");
        var list = new HorizontalListWidget();
        list.addId("pw-button-row");
        column.addChild(list);
        for (StreamMode.Keep keep : StreamMode.Keep.values()) {
            // A kept option shows a tick and the active chip style; a click asks StreamMode to
            // toggle it.
            boolean kept = StreamMode.keeps(keep);
            list.addEntry(Ui.chip((kept ? "✔ " : "") + keep.label(), kept,
                    menu.acting(() -> StreamMode.toggleKeep(keep))));
        }
        return column;
    }

    private static Widget buttonChoice(PreiswaechterMenu menu, PreiswaechterConfig config) {
        var column = new VerticalListWidget<>();
        column.addId("pw-button-choice");
        HorizontalListWidget row = null;
        // The current selection is parsed once, for the chip states.
        var chosen = InventoryButton.parse(config.inventoryButtonList().get());
        int slot = 0;
        for (InventoryButton button : InventoryButton.values()) {
            // Six buttons per row.
            if (slot++ % 6 == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-button-row");
                column.addChild(row);
            }
            row.addEntry(Ui.tip(Ui.chip(button.label(), chosen.contains(button), menu.acting(() -> {
                // Toggles the clicked button in the list string read at click time.
                config.inventoryButtonList().set(InventoryButton.toggle(config.inventoryButtonList().get(), button));
                menu.settingChanged();
            })), "/" + button.command()));
        }
        return column;
    }

    /**
     * A switch that shows the negation of a boolean: displayed on means stored false.
     */
    private static Widget inverted(PreiswaechterMenu menu, String key, String label, String hint, ConfigProperty<Boolean> value) {
        var toggle = SwitchWidget.create(on -> {
            // Writes !on through menu.act; settingChanged follows outside that call.
            menu.act(() -> value.set(!on));
            menu.settingChanged();
        });
        // Shown inverted, so a stored true appears as off.
        toggle.setValue(!value.get());
        toggle.addId("pw-switch");
        return row(key, label, hint, toggle);
    }

    /**
     * Standard switch row. With changes true, the write goes through menu.act; that is passed for
     * switches such as workMode or dropLock, whose value decides which further rows this file
     * builds.
     */
    static Widget toggle(PreiswaechterMenu menu, String key, String label, String hint, ConfigProperty<Boolean> value, boolean changes) {
        var toggle = SwitchWidget.create(on -> {
            if (changes) menu.act(() -> value.set(on));
            else value.set(on);
            menu.settingChanged();
        });
        // The start state comes from the property.
        toggle.setValue(value.get());
        toggle.addId("pw-switch");
        return row(key, label, hint, toggle);
    }

    static Widget slider(PreiswaechterMenu menu, String key, String label, String hint, ConfigProperty<Integer> value,
                                 int min, int max, int step, IntFunction<String> formatter) {
        // Wraps the bare slider from sliderWidget in a settings row.
        return row(key, label, hint, sliderWidget(menu, value, min, max, step, formatter));
    }

    /** Lautstärke der ChronoKit-Töne mit Test-Knopf. */
    private static Widget volume(PreiswaechterMenu menu, PreiswaechterConfig config) {
        // The test chip plays a sound through the add-on's sound player; the slider sits in the
        // same group.
        var group = new HorizontalListWidget();
        group.addId("pw-control-group");
        group.addEntry(Ui.tip(Ui.chip("Test", false, () -> menu.addon().sounds().play()),
                "Spielt einen Ton in dieser Lautstärke"));
        // 10 to 100 percent in steps of 10.
        group.addEntry(sliderWidget(menu, config.soundVolume(), 10, 100, 10, n -> n + " %"));
        return row("soundVolume", "Lautstärke aller ChronoKit-Töne", "unabhängig von der Spiel-Lautstärke", group);
    }

    static SliderWidget sliderWidget(PreiswaechterMenu menu, ConfigProperty<Integer> value, int min, int max, int step,
                                     IntFunction<String> formatter) {
        // Created with a no-op interaction; the real one is attached only after setValue, so
        // setting the start value writes nothing back.
        var slider = new SliderWidget(SliderInteraction.NOOP).range(min, max).steps(step);
        slider.setValue(value.get());
        // Slider values are floats; the label shows the rounded int, e.g. 49.6 → 50 → "50 %".
        slider.withFormatter(f -> Component.text(formatter.apply(Math.round(f))));
        slider.setInteraction(f -> {
            int rounded = Math.round(f);
            // Writes and notifies only when the rounded value changes, so moving within the same
            // step writes nothing.
            if (rounded != value.get()) {
                value.set(rounded);
                menu.settingChanged();
            }
        });
        slider.addId("pw-slider");
        return slider;
    }

    private static <E extends Enum<E>> Widget choice(PreiswaechterMenu menu, String key, String label, String hint,
                                                             ConfigProperty<E> value, List<E> options,
                                                             Function<E, String> name) {
        // Segmented control; the pick is written through menu.act and then notified.
        return row(key, label, hint, Ui.segmented(options, value.get(), name,
                choice -> menu.act(() -> {
                    value.set(choice);
                    menu.settingChanged();
                })));
    }

    private static Widget key(PreiswaechterMenu menu, String key, String label, String hint, ConfigProperty<Key> value) {
        // A key row: row() around a field from keyField().
        return row(key, label, hint, keyField(menu, value));
    }

    /** Tastenfeld ohne Zeile; jede gewählte Taste wird sofort gespeichert. */
    private static KeybindWidget keyField(PreiswaechterMenu menu, ConfigProperty<Key> value) {
        // Every pressed key is stored right away and then notified.
        var widget = new KeybindWidget(key -> {
            value.set(key);
            menu.settingChanged();
        });
        widget.key(value.get());
        widget.addId("pw-keybind");
        // Registered with the menu.
        menu.keybind(widget);
        return widget;
    }

    private static Widget marketAmounts(PreiswaechterMenu menu, PreiswaechterConfig config) {
        var field = new TextFieldWidget();
        field.addId("pw-text");
        field.placeholder(Component.text("1, 10, 16, 32, 64", NamedTextColor.DARK_GRAY));
        // Shows the stored list.
        field.setText(config.marketAmounts().get());
        // Leer fällt auf die Standardmengen zurück.
        menu.commitOnLeave(field, () -> {
            var parsed = AmountList.parse(field.getText());
            // Input that parses to nothing falls back to the default list 1, 10, 16, 32, 64. The
            // formatted result is what gets compared and stored.
            String saved = AmountList.format(parsed.isEmpty()
                    ? AmountList.parse("1, 10, 16, 32, 64") : parsed);
            // Nothing is written when the normalized text equals the stored one.
            if (!saved.equals(config.marketAmounts().get())) {
                menu.act(() -> config.marketAmounts().set(saved));
                menu.settingChanged();
            }
        });
        return row("marketAmounts", "Mengen", "Angebote direkt, sonst Anzahl vorausgefüllt", field);
    }

    private static Widget owners(PreiswaechterMenu menu, PreiswaechterConfig config) {
        var field = new TextFieldWidget();
        field.addId("pw-text");
        // The placeholder shows the player's own name, matching the hint that empty means the
        // player's own shop.
        field.placeholder(Component.text(menu.addon().labyAPI().getName(), NamedTextColor.DARK_GRAY));
        field.setText(config.ownerName().get());
        menu.commitOnLeave(field, () -> {
            // Trimmed before it is compared and stored.
            String value = field.getText().trim();
            if (!value.equals(config.ownerName().get())) {
                menu.act(() -> config.ownerName().set(value));
                menu.settingChanged();
            }
        });
        return row("ownerName", "Shop von", "leer = dein Shop", field);
    }

    /**
     * 1 gives "1 Reihe", 3 gives "3 Reihen".
     */
    private static String rowsLabel(int n) { return n == 1 ? "1 Reihe" : n + " Reihen"; }
    /**
     * 1 gives "1 Bahn", 2 gives "2 Bahnen".
     */
    private static String lanesLabel(int n) { return n == 1 ? "1 Bahn" : n + " Bahnen"; }
    /**
     * 0 gives "aus", 16 gives "16 Blöcke".
     */
    private static String blocksLabel(int n) { return n == 0 ? "aus" : n + " Blöcke"; }
    private static String millisLabel(int n) { return n + " ms"; }
    private static String percentLabel(int n) { return n + " %"; }

    private static String speedLabel(TradeSpeed speed) {
        // Any speed other than INSTANT is labelled "Langsam".
        return speed == TradeSpeed.INSTANT ? "Sofort" : "Langsam";
    }

    /** Platzwart und Sprühdosen; beide brauchen den Bauhelfer, vieles davon auch Litematica. */
    private static void buildSettings(PreiswaechterMenu menu, List<Fold> folds, PreiswaechterConfig config) {
        // Without a build helper, neither Platzwart nor Sprühdosen is added.
        BuildAssist assist = menu.addon().buildAssist();
        if (assist == null) return; // ohne Bauhelfer nichts anbieten
        // Decides which notices and which preview options appear in both sections.
        boolean litematica = assist.litematica();
        Fold placement = fold(folds, "Platzwart", "bricks", "Was beim Bauen weg kann, Markierungen, Karte");
        // Without it, the info widgets are added first, one by one, so they sit at the top of the
        // section.
        if (!litematica) Ui.info(menu, "Litematica fehlt", "Nur „lange nicht gesetzt“ wird gezählt",
                "Ohne Litematica weiß ChronoKit nicht, was dein Schematic noch braucht. Es zählt nur, wie viele Blöcke du seit dem letzten Setzen eines Blocks gesetzt hast.")
                .forEach(placement::add);
        placement.add(toggle(menu, "buildMarks", "Markierungen im Inventar",
                "rot = fertig verbaut · Zahl = lange nicht gesetzt", config.buildMarks(), false));
        placement.add(toggle(menu, "buildHint", "Karte bei vollem Inventar", "unten rechts", config.buildHint(), false));
        // 50 to 3000 blocks in steps of 50.
        placement.add(slider(menu, "buildThreshold", "Lange nicht gesetzt ab", "gesetzte Blöcke",
                config.buildThreshold(), 50, 3000, 50, n -> n + " Blöcke"));
        // The 3D preview options need litematica; its size and corner appear only while the
        // preview is on.
        if (litematica) {
            placement.add(Ui.tip(toggle(menu, "planPreview", "3D-Vorschau",
                    "dein Bauplan klein in der Ecke, außer Map-Arts", config.planPreview(), true),
                    "Groß, zum Drehen und mit Liste: Baupläne › Aktueller Bau"));
            if (config.planPreview().get()) {
                // 64 to 224 pixels in steps of 16.
                placement.add(slider(menu, "planPreviewSize", "Größe", "der 3D-Vorschau", config.planPreviewSize(), 64, 224, 16, n -> n + " px"));
                // The choices are all HudCorner values, with their own labels.
                placement.add(choice(menu, "planPreviewCorner", "Ecke", "der 3D-Vorschau", config.planPreviewCorner(), List.of(HudCorner.values()), HudCorner::label));
            }
        }
        placement.add(toggle(menu, "marketJump", "Markt-Sprung", "fehlt Easy Place ein Block, öffnet sich der Markt damit", config.marketJump(), true));
        // The key row exists only while the market jump is on.
        if (config.marketJump().get()) placement.add(key(menu, "marketJumpKey", "Taste Markt-Sprung", "sucht den Block im Blick im Markt", config.marketJumpKey()));

        Fold spray = fold(folds, "Sprühdosen", "magenta_dye", "Färben nach Plan, Malmodus, Karten-Vorschau");
        if (!litematica) Ui.info(menu, "Litematica fehlt", "Ohne Schematic gibt es nichts zu zeigen",
                "Die Sprühdosen und die Karten-Vorschau arbeiten mit deiner Litematica-Platzierung. Läuft Litematica nicht neben ChronoKit, ruhen sie.")
                .forEach(spray::add);
        // The hint depends on whether assist.opmatica() reports true.
        spray.add(toggle(menu, "sprayEnabled", "Sprühen nach Plan",
                assist.opmatica() ? "Opmatica ist installiert und sprüht selbst"
                : "der Block im Fadenkreuz bekommt seine Farbe", config.sprayEnabled(), false));
        spray.add(key(menu, "sprayKey", "Sprühen (halten)", "mit Sprühdose in der Hand", config.sprayKey()));
        spray.add(key(menu, "sprayToggleKey", "Taste an/aus", "", config.sprayToggleKey()));
        spray.add(toggle(menu, "sprayHints", "Hinweis bei fehlender Dose", "", config.sprayHints(), false));
        spray.add(toggle(menu, "sprayPaint", "Malmodus", "jeder gefärbte Block bekommt die Malfarbe", config.sprayPaint(), true));
        spray.add(key(menu, "sprayModeKey", "Taste Plan/Malen", "", config.sprayModeKey()));
        // Colour and colour keys exist only while paint mode is on.
        if (config.sprayPaint().get()) {
            // Colour index 0 to 15, named by SprayPaint.name.
            spray.add(slider(menu, "sprayPaintColor", "Malfarbe", "", config.sprayPaintColor(), 0, 15, 1, SprayPaint::name));
            spray.add(key(menu, "sprayColorNextKey", "Taste nächste Farbe", "", config.sprayColorNextKey()));
            spray.add(key(menu, "sprayColorPrevKey", "Taste vorige Farbe", "", config.sprayColorPrevKey()));
        }
        spray.add(toggle(menu, "sprayPreview", "Karten-Vorschau", "auf einer Platzierung", config.sprayPreview(), true));
        // The key, size and corner exist only while the preview is on.
        if (config.sprayPreview().get()) {
            spray.add(key(menu, "sprayPreviewKey", "Taste Vorschau", "", config.sprayPreviewKey()));
            // 64 to 256 pixels in steps of 16.
            spray.add(slider(menu, "sprayPreviewSize", "Größe", "", config.sprayPreviewSize(), 64, 256, 16, n -> n + " px"));
            spray.add(choice(menu, "sprayPreviewCorner", "Ecke", "", config.sprayPreviewCorner(), List.of(HudCorner.values()), HudCorner::label));
        }
    }

    /**
     * Einstellungszeile aus Beschriftung, Hinweis und Bedienelement. Steht in der Sprachdatei eine Beschreibung
     * zum Schlüssel, wird sie Tooltip und Suchwort.
     */
    static Widget row(String key, String label, String hint, Widget equip) {
        var row = new DivWidget();
        row.addId("pw-set");
        // Without a hint, the label gets an extra single-line id.
        if (hint.isEmpty()) row.addChild(Ui.text(label, 0xE6E9EF, "pw-set-label").addId("pw-set-label-single"));
        else {
            row.addChild(Ui.text(label, 0xE6E9EF, "pw-set-label"));
            row.addChild(Ui.text(hint, 0x7C8291, "pw-set-hint"));
        }
        equip.addId("pw-set-control");
        // Every control except a switch makes the row wide.
        if (!equip.hasId("pw-switch")) row.addId("pw-set-wide");
        // A wide segmented control also marks the row as a choice row.
        if (equip.hasId("pw-segmented-wide")) row.addId("pw-set-choice");
        row.addChild(equip);
        // Example: key "drawSpeed" looks up "preiswaechter.settings.drawSpeed.description".
        String help = "preiswaechter.settings." + key + ".description";
        String words = label + " " + hint;
        // Only a non-empty key with that translation gets a tooltip and the extra search words.
        if (!key.isEmpty() && I18n.has(help)) {
            Ui.tip(row, I18n.translate(help));
            words += " " + I18n.translate(help);
        }
        // The lowercased words stay in rowWords until the next Fold.add takes them. Building a
        // second row before adding the first overwrites them.
        rowWords = words.toLowerCase(Locale.ROOT);
        return row;
    }

    /**
     * Two-hand style grid, laid out like the inspect grid, with a NEU badge for new styles.
     */
    private static Widget akimboStyles(PreiswaechterMenu menu, PreiswaechterConfig config, List<AkimboStyle> styles) {
        var list = new VerticalListWidget<>();
        list.addId("pw-draw-grid");
        HorizontalListWidget row = null;
        // In single-hand mode no tile is marked as chosen.
        AkimboStyle chosen = config.twoHands().get() ? config.akimboStyle().get() : null;
        int slot = 0, per = drawPerRow(menu);
        for (AkimboStyle style : styles) {
            if (slot++ % per == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-draw-row");
                list.addChild(row);
            }
            var tile = new DivWidget();
            tile.addId("pw-draw-tile");
            tile.addId("pw-draw-tile-" + per);
            if (style == chosen) tile.addId("pw-draw-tile-active");
            tile.addChild(new AkimboPreviewWidget(style).addId("pw-draw-preview"));
            // Styles in NEW_STYLES get a yellow "NEU" badge.
            if (NEW_STYLES.contains(style.name())) tile.addChild(Ui.text("NEU", 0xFFD84A, "pw-draw-new"));
            tile.addChild(Ui.text(style.label(), style == chosen ? 0x3DE0FF : 0xE6E9EF, "pw-draw-name"));
            Ui.tip(tile, AKIMBO_HINTS.getOrDefault(style, style.label()));
            // Picking a tile also switches to two-hand mode.
            row.addEntry(Ui.clickable(tile, () -> menu.act(() -> {
                config.akimboStyle().set(style);
                config.twoHands().set(true);
            })));
        }
        return list;
    }

    /** Auswahl, aus welchen Stilen der Zufall zieht; ohne Haken aus allen. */
    private static <E extends Enum<E>> Widget randomPool(PreiswaechterMenu menu, ConfigProperty<String> pool,
                                                         Class<E> type, E[] choices, Function<E, String> name) {
        // The stored pool string is parsed into the picked constants of the given enum type.
        var picked = RandomPool.parse(type, pool.get());
        var list = new VerticalListWidget<>();
        list.addId("pw-pool");
        var head = new HorizontalListWidget();
        head.addId("pw-pool-head");
        // Counts only picks that are among the offered choices.
        long count = Arrays.stream(choices).filter(picked::contains).count();
        // Example: 3 of 20 picked gives "Zufällig aus 3 von 20"; with none picked, the note says
        // the draw uses all of them.
        head.addEntry(Ui.text(PreiswaechterMenu.gray(count == 0
                ? "Zufällig aus allen · ankreuzen, welche nur kommen sollen"
                : "Zufällig aus " + count + " von " + choices.length), "pw-pool-note"));
        // The "Alle" chip appears only when something is picked; it clears the pool string.
        if (count > 0)
            head.addEntry(Ui.tip(Ui.chip("Alle", false, () -> menu.act(() -> {
                pool.set("");
                menu.settingChanged();
            })), "Wieder aus allen Stilen"));
        list.addChild(head);
        HorizontalListWidget row = null;
        for (int i = 0; i < choices.length; i++) {
            E choice = choices[i];
            // Five chips per row.
            if (i % 5 == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-pool-row");
                list.addChild(row);
            }
            boolean on = picked.contains(choice);
            row.addEntry(Ui.chip((on ? "✔ " : "") + name.apply(choice), on, () -> menu.act(() -> {
                // Toggles this constant in the string read at click time.
                pool.set(RandomPool.toggle(type, pool.get(), choice));
                menu.settingChanged();
            })));
        }
        return list;
    }

    /** Kacheln je Rasterzeile nach Listenbreite, zwei bis vier. */
    private static int drawPerRow(PreiswaechterMenu menu) {
        // Tiles per row from the list width: 380 or more gives 4, otherwise (width + 4) / 84, held
        // between 2 and 4. Examples: 300 → 304 / 84 = 3; 340 → 4; 100 → 1, raised to 2.
        int width = Ui.listWidth(menu.single());
        return width >= 380 ? 4 : Math.max(2, Math.min(4, (width + 4) / 84));
    }

    /**
     * Draw style grid. Here slot is increased at the end of the loop and is also passed to each
     * preview.
     */
    private static Widget drawStyles(PreiswaechterMenu menu, PreiswaechterConfig config, List<DrawStyle> styles) {
        var list = new VerticalListWidget<>();
        list.addId("pw-draw-grid");
        HorizontalListWidget row = null;
        // In two-hand mode no draw tile is marked as chosen.
        DrawStyle chosen = config.twoHands().get() ? null : config.drawStyle().get();
        int slot = 0;
        for (DrawStyle style : styles) {
            // A new row starts at slot 0, per, 2·per, …, with per taken from drawPerRow on each
            // pass.
            if (slot % drawPerRow(menu) == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-draw-row");
                list.addChild(row);
            }
            var tile = new DivWidget();
            tile.addId("pw-draw-tile");
            tile.addId("pw-draw-tile-" + drawPerRow(menu));
            if (style == chosen) tile.addId("pw-draw-tile-active");
            // Each preview gets its tile index along with the style.
            var preview = new DrawPreviewWidget(style, slot);
            // Zufallskacheln wechseln in der Vorschau durch die Stile, aus denen gezogen wird.
            if (style == DrawStyle.RANDOM)
                preview.cycling(RandomPool.choices(DrawStyle.randomChoices(),
                        RandomPool.parse(DrawStyle.class, config.drawRandomPool().get())));
            else if (style == DrawStyle.BUDDY_RANDOM)
                preview.cycling(RandomPool.choices(DrawStyle.buddies(),
                        RandomPool.parse(DrawStyle.class, config.buddyRandomPool().get())));
            tile.addChild(preview.addId("pw-draw-preview"));
            // The random tiles have no fixed duration.
            if (style != DrawStyle.RANDOM && style != DrawStyle.BUDDY_RANDOM)
                tile.addChild(Ui.text(seconds(style.millis()), 0x8A90A0, "pw-draw-time"));
            tile.addChild(Ui.text(style.label(), style == chosen ? 0x3DE0FF : 0xE6E9EF, "pw-draw-name"));
            if (NEW_STYLES.contains(style.name())) tile.addChild(Ui.text("NEU", 0xFFD84A, "pw-draw-new"));
            Ui.tip(tile, DRAW_HINTS.getOrDefault(style, style.label()));
            // Picking a tile also switches to single-hand mode.
            row.addEntry(Ui.clickable(tile, () -> menu.act(() -> {
                config.drawStyle().set(style);
                config.twoHands().set(false);
            })));
            slot++;
        }
        return list;
    }

    /** Seite der Inventar-Knöpfe; sind sie verschoben, kommt ein Knopf zum Zurücksetzen dazu. */
    private static Widget buttonSide(PreiswaechterMenu menu, PreiswaechterConfig config) {
        // Side selector, with a reset chip in front when the buttons have been moved.
        var group = new HorizontalListWidget();
        group.addId("pw-control-group");
        // The chip appears only while a manual offset exists.
        if (config.inventoryButtonX().get() != 0 || config.inventoryButtonY().get() != 0) {
            group.addEntry(Ui.tip(Ui.chip("Zurück", false, menu.acting(() -> {
                // Setting both offsets back to 0 returns the buttons to the chosen side.
                config.inventoryButtonX().set(0);
                config.inventoryButtonY().set(0);
                menu.settingChanged();
            })), "Verschoben – zurück an die gewählte Seite"));
        }
        group.addEntry(Ui.segmented(List.of(ButtonLayout.Side.values()), config.inventoryButtonSide().get(),
                ButtonLayout.Side::label, side -> menu.act(() -> {
                    config.inventoryButtonSide().set(side);
                    config.inventoryButtonX().set(0);
                    config.inventoryButtonY().set(0);
                    menu.settingChanged();
                })));
        return group;
    }

    /** Eine zuklappbare Sektion mit ihren Zeilen, deren Suchworten und Gewichten. */
    private static final class Fold {
        /**
         * The title also serves as the key in OPEN and TOOL_FOLDS.
         */
        private final String title;
        private final String icon;
        private final String about;
        /**
         * widgets, words and weights are parallel lists: index i in each belongs to the same row.
         */
        private final List<Widget> widgets = new ArrayList<>();
        private final List<String> words = new ArrayList<>();
        private final List<Integer> weights = new ArrayList<>();
        /**
         * Optional header text; null makes the header show the row count.
         */
        private String count;

        private Fold(String title, String icon, String about) {
            this.title = title;
            this.icon = icon;
            this.about = about;
        }

        /**
         * Plain rows weigh 1.
         */
        private void add(Widget widget) { add(widget, 1); }

        /**
         * Stores the widget with the current rowWords and the weight, then clears rowWords so the
         * next widget does not inherit them.
         */
        private void add(Widget widget, int weight) {
            widgets.add(widget);
            words.add(rowWords);
            weights.add(weight);
            rowWords = "";
        }
    }

    /** Eine Einstellung, die auf einer anderen Seite lebt. */
    private record Elsewhere(String key, String label, String where, String words, MenuPage page, Runnable before) {}
}
