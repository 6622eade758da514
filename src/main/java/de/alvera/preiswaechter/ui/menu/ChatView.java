/*
 * Builds the chat page and the quick-send popup from the addon's template store and chat rules,
 * keeping all page state in static fields so it survives each rebuild of the menu. fill draws a
 * tab strip and hands the chosen tab to a private builder here or to ChatHelpersView. The
 * templates tab lists rows from templateRow, swaps the row being edited for the inline editor, and
 * offers one-step undo of a deletion. Button actions run through menu.act or menu.acting and
 * change only the static fields or the template store, which the next fill or fillQuick then
 * reads. fillQuick lists private templates for the clicked player, then public ones, and each
 * quickRow sends through ChatAssistant.send, keeping a refusal text in notice until a send is
 * allowed or resetQuick clears it.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.addon.AddonService;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.icon.catalog.IconsCommon;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.chat.ChatAssistant;
import de.alvera.preiswaechter.chat.ChatRules;
import de.alvera.preiswaechter.chat.QuickTemplates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;

import static de.alvera.preiswaechter.ui.menu.PreiswaechterMenu.gray;

/**
 * Chat page of the menu: the quick-message templates, the chat helper tabs and the quick-send popup.
 */
final class ChatView {

    /** Longest chat message in characters. */
    private static final int CHAT_MAX = 256;

    /** Colour for ad hints. */
    private static final int AD = 0xFFC83D;

    /** Index of the template in edit mode, null when not editing. */
    private static Integer editing;

    /** Editor drafts. */
    private static String draftName = "";
    /**
     * Written on every keystroke by the editor's update listener, so typed text outlasts a rebuild
     * of the page; edit resets it.
     */
    private static String draftMessage = "";
    /**
     * Chosen target mode in the editor; a new template starts as PRIVATE.
     */
    private static QuickTemplates.Mode draftMode = QuickTemplates.Mode.PRIVATE;

    /** A just-deleted template, kept for one undo. */
    private static QuickTemplates.Template deleted;

    /** Where the deleted one stood, so undo puts it back. */
    private static int deletedIndex;

    /** Last refusal, shown over the popup until the next one. */
    private static String notice;

    /** The chat screen's tabs. Radar is never offered in the tab strip. */
    private enum Tab {
        /**
         * RADAR is a valid name for tab(String), but fill falls back to TEMPLATES whenever it is
         * selected.
         */
        TEMPLATES("Vorlagen"), CLOCK("Uhrzeit"), SHORTCUTS("Textersatz"), REPLIES("Antworten"), ADS("Werbung"), NAMES("Namen"), RADAR("Radar");

        /**
         * Caption that Ui.segmented shows as each segment's text.
         */
        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Selected tab, kept across rebuilds; the strip's segment actions and tab(String) set it.
     */
    private static Tab tab = Tab.TEMPLATES;

    /** Cached result of the LabyMod presence check. */
    private static Boolean labyMod;

    /**
     * Private: the class is used only through its static methods.
     */
    private ChatView() {
    }

    /** Selects a tab by its enum name. */
    static void tab(String name) {
        // Tab.valueOf needs the exact constant name such as CLOCK and throws
        // IllegalArgumentException for any other string, a lower-case one included.
        tab = Tab.valueOf(name);
    }

    /** Subtitle: the template count, plus the customers in chat seen by the radar. */
    static Component subtitle(PreiswaechterAddon addon) {
        int count = addon.chat().templates().all().size();
        // A missing radar counts as zero customers, which leaves the coloured second part off.
        int customers = addon.radar() == null ? 0 : addon.radar().customers();
        // Singular only for exactly one: 1 gives "1 Vorlage", while 0 and 2 give the plural.
        Component subtitle = gray(count + (count == 1 ? " Vorlage" : " Vorlagen"));
        if (customers > 0) {
            subtitle = subtitle.append(Component.text(" · " + customers + (customers == 1 ? " Kunde" : " Kunden") + " im Chat", TextColor.color(AD)));
        }
        return subtitle;
    }

    /** Subtitle for the slim popup. */
    static Component quickSubtitle() {
        String target = PreiswaechterMenu.quickTarget();
        // An empty target means the popup sends to everyone; otherwise the target's name follows
        // "an " in white.
        return target.isEmpty()
                ? gray("Öffentlich in den Chat")
                : gray("an ").append(Component.text(target, NamedTextColor.WHITE));
    }

    /** The chat page: the tab strip and the selected tab. */
    static void fill(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        de.alvera.preiswaechter.PreiswaechterConfig config = addon.configuration();
        ChatAssistant assistant = addon.chat();
        QuickTemplates templates = assistant.templates();
        List<QuickTemplates.Template> all = templates.all();

        // Copied into a mutable list, since List.of is immutable and RADAR has to be removed.
        List<Tab> tabs = new ArrayList<>(List.of(Tab.values()));
        tabs.remove(Tab.RADAR);

        // Only RADAR can fail this, for example after tab("RADAR"); the page then falls back to
        // the template list.
        if (!tabs.contains(tab)) {
            tab = Tab.TEMPLATES;
        }
        HorizontalListWidget tabStrip = new HorizontalListWidget();
        tabStrip.addId("pw-tools");
        // Each segment's click sets the static tab through menu.act, so the next fill draws that
        // tab.
        tabStrip.addEntry(Ui.segmented(tabs, tab, figure -> figure.label,
                figure -> menu.act(() -> tab = figure)));
        menu.add(tabStrip);

        // TEMPLATES lands in the default branch.
        switch (tab) {
            case CLOCK -> ChatHelpersView.clock(menu);
            case SHORTCUTS -> ChatHelpersView.shortcuts(menu);
            case REPLIES -> ChatHelpersView.replies(menu);
            case ADS -> ads(menu, assistant);
            case NAMES -> names(menu, config);
            case RADAR -> addon.radar().fill(menu);
            default -> {
                templates(menu, addon, assistant, templates, all);
            }
        }
    }

    /** The Quick Messages section, with the coexistence hints. */
    private static void templates(
            PreiswaechterMenu menu,
            PreiswaechterAddon addon,
            ChatAssistant assistant,
            QuickTemplates templates,
            List<QuickTemplates.Template> all) {
        menu.add(Ui.section("Schnellnachrichten"));
        menu.add(Ui.text(gray(
                "Klick im Chat auf einen Namen: deine Vorlagen erscheinen, ein Klick sendet."
                        + " {player} = der Spieler, {me} = du."), "pw-calm"));
        // Two hint variants: a detailed info card when the other quick-message addon is active, a
        // single line when only LabyMod is present, and no hint otherwise.
        if (ChatAssistant.quickMessagesAddon()) {
            Ui.info(
                    menu,
                    "Quick Messages ist auch aktiv",
                    "Gleiche Vorlagen · ein Klick auf Namen öffnet dessen Fenster",
                    "Beide Addons lesen dieselbe Datei. Schaltest du Quick Messages in LabyMod"
                            + " aus, öffnet ein Klick auf einen Namen das ChronoKit-Fenster"
                            + " – mit Werbe- und Spam-Schutz.")
                    .forEach(menu::add);
        } else if (AddonService.labyMod()) {
            menu.add(Ui.text(
                    gray("Nutzt du Quick Messages, schalte es in LabyMod aus"
                            + " – ChronoKit macht das schon (mit Werbe- und Spam-Schutz)."),
                    "pw-calm"));
        }

        // The undo row holds only the most recent deletion, because each delete overwrites
        // deleted.
        if (deleted != null) {
            menu.add(SettingsView.row(
                    "",
                    "„" + deleted.name() + "“ gelöscht",
                    "",
                    Ui.chip("Rückgängig", true, menu.acting(() -> {
                        // Index -1 is the value the editor saves a new template with, so the
                        // restored one goes in as a new entry before being moved back.
                        templates.put(-1, deleted);
                        // Counts down from the last index to one past deletedIndex, calling moveUp
                        // once per step; with five entries after the put and deletedIndex 2 it
                        // calls moveUp(4), then moveUp(3).
                        for (int left = templates.all().size() - 1; left > deletedIndex; left--) {
                            templates.moveUp(left);
                        }
                        // An open editor at or below that place moves down with its template.
                        if (editing != null && editing >= deletedIndex) {
                            editing = editing + 1;
                        }
                        // Clearing it hides the undo row, so a second click cannot insert the
                        // template twice.
                        deleted = null;
                    }))));
        }
        // The row being edited is replaced by the editor in place, so the editor appears where its
        // template stands.
        for (int index = 0; index < all.size(); index++) {
            if (editing != null && editing == index) {
                editor(menu, templates);
            } else {
                menu.add(templateRow(menu, templates, all.get(index), index));
            }
        }
        // A negative editing index means a new template, whose editor goes below the list; the add
        // row shows only while no editor is open.
        if (editing != null && editing < 0) {
            editor(menu, templates);
        } else if (editing == null) {
            HorizontalListWidget addRow = new HorizontalListWidget();
            addRow.addId("pw-tools");
            addRow.addEntry(Ui.chip("+ Neue Vorlage", false, menu.acting(() -> edit(-1, null))));
            addRow.addEntry(Ui.tip(
                    Ui.chip("Fenster ansehen", false, () -> {
                        // Targets the player's own name, so the preview has a real name to fill in
                        // for private templates.
                        PreiswaechterMenu.quickTarget(addon.labyAPI().getName());
                        Laby.labyAPI().minecraft().minecraftWindow()
                                .displayScreen(new PreiswaechterMenu(addon, MenuPage.QUICK));
                    }),
                    "So sieht es aus, wenn du im Chat auf einen Namen klickst (hier: dein eigener)"));
            menu.add(addRow);
        }
    }

    /** The ad guard: its switch and the countdown per host, every one on its own clock. */
    private static void ads(PreiswaechterMenu menu, ChatAssistant assistant) {
        menu.add(Ui.section("Werbung"));
        de.alvera.preiswaechter.PreiswaechterConfig config = menu.addon().configuration();
        menu.add(SettingsView.toggle(
                menu,
                "adGuard",
                "Werbe-Schutz",
                "hält Werbung zurück, bis 15 Min. um sind",
                config.adGuard(),
                true));
        // With the guard off the page stops after the explanation and shows no wait times.
        if (!config.adGuard().get()) {
            menu.add(Ui.text(gray(
                    "Aus: ChronoKit hält keine Nachricht zurück und sperrt keine Vorlage."
                            + " OPSUCHT erlaubt Eigenwerbung höchstens alle 15 Minuten"
                            + " je CityBuild – darauf achtest du dann selbst."), "pw-calm"));
            return;
        }

        // One timestamp for every adWait call below, so the current host and the others are
        // measured against the same instant.
        long now = System.currentTimeMillis();
        String host = assistant.place();
        long wait = assistant.rules().adWait(now, host);
        // A wait of zero or less reads as ready in green; otherwise the remaining time is shown in
        // orange.
        Component state = wait <= 0 ? Component.text("bereit", TextColor.color(0x3DDC84))
                : Component.text("wieder in " + minutes(wait), TextColor.color(0xF26A1B));
        menu.add(Ui.tip(
                SettingsView.row("", "Werbe-Schutz" + ChatRules.where(host), "Höchstens alle 15 Min. je CityBuild", Ui.text(state, "pw-set-state")),
                "Eigenwerbung geht auf jedem CityBuild höchstens alle 15 Minuten raus:"
                        + " einmal auf CB1, einmal auf CB2, jeder wartet für sich."));

        StringBuilder others = new StringBuilder();
        // Copying into a TreeMap lists the hosts in sorted key order, whatever order lastAds
        // returns.
        for (Map.Entry<String, Long> entry : new TreeMap<>(assistant.rules().lastAds()).entrySet()) {
            long remaining = assistant.rules().adWait(now, entry.getKey());
            // Skips hosts whose wait has run out, the current host (already shown in the row
            // above) and an empty host key.
            if (remaining <= 0 || entry.getKey().equals(host) || entry.getKey().isEmpty()) {
                continue;
            }
            // The separator goes only between entries: with hosts b and c still waiting, the line
            // reads "b: noch … · c: noch …".
            others.append(others.length() == 0 ? "" : " · ")
                    .append(entry.getKey()).append(": noch ").append(minutes(remaining));
        }
        if (others.length() > 0) {
            menu.add(Ui.text(gray(others.toString()), "pw-calm"));
        }
        menu.add(Ui.text(gray(
                "Geprüft wird jede öffentliche Nachricht, auch getippte, aus LabyMods"
                        + " Auto-Text oder dem Textersatz. Als Werbung zählt eine Nachricht mit"
                        + " Befehl (/sw …) oder Shop-Wörtern. Kommt sie zu früh, hält ChronoKit"
                        + " sie zurück. Keine Werbung sind Antworten: eine Schnellnachricht nach"
                        + " Klick auf einen Namen oder eine Nachricht, die mit dem Namen von"
                        + " jemandem beginnt, der gerade geschrieben hat (\"Beispiel42 /sw bk\"),"
                        + " und Infobefehle wie /regelwerk oder /hilfe. Dieselbe öffentliche"
                        + " Vorlage geht erst nach 2 Min. wieder raus."), "pw-calm"));
    }

    /** The name links in chat, with a hint on LabyMod's own mention colouring. */
    private static void names(PreiswaechterMenu menu, de.alvera.preiswaechter.PreiswaechterConfig config) {
        menu.add(Ui.section("Namen im Chat"));
        menu.add(SettingsView.toggle(menu, "chatNameLinks", "Klick auf Namen", "öffnet das Schnellnachricht-Fenster", config.chatNameLinks(), false));
        // Uses the cached presence check below rather than AddonService.labyMod(), which the
        // templates tab uses.
        if (labyMod()) {
            menu.add(Ui.text(gray("Deinen Namen färben macht LabyMod schon selbst:"
                    + " Einstellungen › Server › OPSUCHT › Erwähnungen färben."), "pw-calm"));
        }
    }

    /**
     * LabyMod is present at all: loaded as a Fabric mod, or its API class is visible to this class's
     * loader or the current context loader. Used only to choose a hint sentence.
     */
    private static boolean labyMod() {
        // The Boolean stays null until the first call; after that the cached result is returned
        // without checking again.
        if (labyMod == null) {
            boolean found = false;
            try {
                // Fabric's loader is checked first; if its classes are absent the call throws and
                // the catch leaves found false.
                found = FabricLoader.getInstance().isModLoaded("labymod");
            } catch (RuntimeException | LinkageError ignored) {
                // no Fabric here: the loader checks below decide
            }
            // Tries this class's loader, then the thread's context loader; a null loader is
            // skipped, and once found is true the rest are skipped.
            for (ClassLoader loader : new ClassLoader[]{
                    ChatView.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
                if (found || loader == null) {
                    continue;
                }
                try {
                    // initialize=false only looks the class up, without running its static
                    // initialisers.
                    Class.forName("net.labymod.api.Laby", false, loader);
                    found = true;
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // not visible to this loader
                }
            }
            // A negative result is cached as well, so an absent LabyMod is also checked only once.
            labyMod = found;
        }
        return labyMod;
    }

    /** One template row: the mode toggle, move up, edit and delete. */
    private static Widget templateRow(PreiswaechterMenu menu, QuickTemplates templates, QuickTemplates.Template template, int index) {
        HorizontalListWidget actions = new HorizontalListWidget();
        actions.addId("pw-control-group");
        // Marked as an ad only when all three hold: public mode, a message that ChatRules.isAd
        // accepts, and the guard switched on; a private template is never marked.
        boolean gated = template.mode() == QuickTemplates.Mode.PUBLIC
                && ChatRules.isAd(template.message())
                && menu.addon().configuration().adGuard().get();
        // The mode chip rebuilds the template with the same name and message and the other mode,
        // writing it back at the same index.
        actions.addEntry(Ui.tip(
                Ui.chip(template.mode().label(), template.mode() == QuickTemplates.Mode.PUBLIC, menu.acting(() ->
                        templates.put(index, new QuickTemplates.Template(template.name(), template.message(),
                                template.mode() == QuickTemplates.Mode.PUBLIC
                                        ? QuickTemplates.Mode.PRIVATE : QuickTemplates.Mode.PUBLIC)))),
                template.mode() == QuickTemplates.Mode.PUBLIC
                        ? "Geht an alle im Chat. Klick: nur an den Spieler"
                        : "Geht nur an den angeklickten Spieler. Klick: an alle"));
        // The first row gets no move-up button, since there is no place above it.
        if (index > 0) {
            actions.addEntry(Ui.iconButton(IconsCommon.CHEVRON_UP, "Nach oben",
                    menu.acting(() -> templates.moveUp(index))));
        }
        actions.addEntry(Ui.chip("Ändern", false, menu.acting(() -> edit(index, template))));
        actions.addEntry(Ui.iconButton(IconsCommon.TRASH, "Löschen", menu.acting(() -> {
            // Stores the template and its place before removing it so the undo row can restore it;
            // any earlier deletion is dropped.
            ChatView.deleted = template;
            ChatView.deletedIndex = index;
            templates.remove(index);
            // An open editor below the removed row moves up with its template.
            if (editing != null && editing > index) {
                editing = editing - 1;
            }
        })));
        // A blank name shows a placeholder label, and the full message is also the row's tooltip.
        String label = template.name().isBlank() ? "Ohne Namen" : template.name();
        return Ui.tip(SettingsView.row("", gated ? label + "  · Werbung" : label, template.message(), actions), template.message());
    }

    /** Opens the editor on a template (or on a fresh one for the add row). */
    private static void edit(int index, QuickTemplates.Template template) {
        // -1 opens an empty editor for a new template; any other index edits that entry.
        editing = index;
        draftName = template == null ? "" : template.name();
        draftMessage = template == null ? "" : template.message();
        draftMode = template == null ? QuickTemplates.Mode.PRIVATE : template.mode();
    }

    /** The inline template editor. */
    private static void editor(PreiswaechterMenu menu, QuickTemplates templates) {
        TextFieldWidget nameField = new TextFieldWidget();
        nameField.addId("pw-text");
        // The name is capped at 24 characters, the message at CHAT_MAX.
        nameField.maximalLength(24);
        nameField.placeholder(Component.text("z. B. Danke", NamedTextColor.DARK_GRAY));
        nameField.setText(draftName);
        // Each keystroke goes into the static draft, which the next rebuild feeds back through
        // setText.
        nameField.updateListener(value -> draftName = value);
        menu.trackField(nameField);
        menu.add(SettingsView.row("", editing < 0 ? "Neue Vorlage" : "Name", "", nameField));

        TextFieldWidget messageField = new TextFieldWidget();
        messageField.addId("pw-text-wide");
        messageField.maximalLength(CHAT_MAX);
        messageField.placeholder(Component.text("Danke {player}, Grüße von {me}!", NamedTextColor.DARK_GRAY));
        messageField.setText(draftMessage);
        messageField.updateListener(value -> draftMessage = value);
        menu.trackField(messageField);
        menu.add(SettingsView.row("", "Text", "", messageField));

        // The mode choice only changes draftMode; nothing is stored until the save chip is
        // clicked.
        menu.add(SettingsView.row("", "Senden an", "",
                Ui.segmented(List.of(QuickTemplates.Mode.PRIVATE, QuickTemplates.Mode.PUBLIC), draftMode,
                        figure -> figure == QuickTemplates.Mode.PRIVATE ? "Den Spieler" : "Alle",
                        figure -> menu.act(() -> draftMode = figure))));

        HorizontalListWidget actions = new HorizontalListWidget();
        actions.addId("pw-tools");
        actions.addEntry(Ui.chip("Speichern", true, menu.acting(() -> {
            // A blank message stores nothing but still closes the editor, so saving an empty new
            // template discards it.
            if (!draftMessage.isBlank()) {
                // Both fields are trimmed before saving; editing -1 adds a new template.
                templates.put(editing, new QuickTemplates.Template(draftName.trim(), draftMessage.trim(), draftMode));
            }
            editing = null;
        })));
        actions.addEntry(Ui.chip("Abbrechen", false, menu.acting(() -> editing = null)));
        // The same three-part ad test as the rows, applied to the draft as it stood when the page
        // was built.
        if (draftMode == QuickTemplates.Mode.PUBLIC
                && ChatRules.isAd(draftMessage)
                && menu.addon().configuration().adGuard().get()) {
            actions.addEntry(Ui.text(Component.text("Zählt als Werbung: höchstens alle 15 Min.", TextColor.color(AD)),
                    "pw-tools-note"));
        }
        menu.add(actions);
    }

    /** The thin popup: this player's private quick messages over the public ones, one click each. */
    static void fillQuick(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        ChatAssistant assistant = addon.chat();
        String player = PreiswaechterMenu.quickTarget();
        List<QuickTemplates.Template> all = assistant.templates().all();

        // A refusal from an earlier send stays on top until a send is allowed or resetQuick runs.
        if (notice != null) {
            menu.add(Ui.text(Component.text(notice, TextColor.color(0xF26A1B)), "pw-calm"));
        }
        if (all.isEmpty()) {
            menu.add(Ui.empty("writable_book", "Noch keine Vorlagen", "Leg sie unter Chat im ChronoKit-Menü an"));
        }
        // An empty target means public-only mode: the private section and the own-message chip are
        // left out.
        boolean withTarget = !player.isEmpty();

        GamesView.quick(menu, player);

        // The private section appears only with a target and at least one template, with a
        // placeholder line if none of them is private.
        if (withTarget && !all.isEmpty()) {
            menu.add(Ui.section("Nur an " + player));
            boolean any = false;
            for (QuickTemplates.Template template : all) {
                if (template.mode() == QuickTemplates.Mode.PRIVATE) {
                    menu.add(quickRow(menu, assistant, template, player));
                    any = true;
                }
            }
            if (!any) {
                menu.add(Ui.text(gray("Keine private Vorlage."), "pw-calm"));
            }
        }

        long now = System.currentTimeMillis();
        boolean anyPublic = false;
        for (QuickTemplates.Template template : all) {
            if (template.mode() != QuickTemplates.Mode.PUBLIC) {
                continue;
            }
            // The heading is added on the first public template, so no empty heading appears when
            // there are none.
            if (!anyPublic) {
                menu.add(Ui.section("An alle"));
                anyPublic = true;
            }
            menu.add(quickRow(menu, assistant, template, player));
        }
        // The wait for the current host shows only while it is positive; with a target, the line
        // adds that replies go out at once.
        long wait = assistant.rules().adWait(now, assistant.place());
        if (wait > 0) {
            menu.add(Ui.text(Component.text("Werbung" + ChatRules.where(assistant.place()) + " wieder in " + minutes(wait)
                    + (withTarget ? " · Antworten an " + player + " gehen sofort" : ""), TextColor.color(AD)), "pw-calm"));
        }

        HorizontalListWidget footer = new HorizontalListWidget();
        footer.addId("pw-tools");
        if (withTarget) {
            // Command prefix ending in a space, for example "/" + privateCommand + " P " for
            // player P, so the typed text starts after the name.
            String prefix = "/" + assistant.templates().privateCommand() + " " + player + " ";
            footer.addEntry(Ui.tip(
                    Ui.chip("Eigene Nachricht", false, () -> {
                        // Closes the menu first, then runs the suggestion on the next tick through
                        // executeNextTick.
                        menu.close();
                        Laby.labyAPI().minecraft().executeNextTick(() ->
                                Laby.labyAPI().minecraft().chatExecutor().suggestCommand(prefix));
                    }), prefix));
        }
        footer.addEntry(Ui.chip("Vorlagen bearbeiten", false, () -> {
            // Chooses the CHAT page through PreiswaechterMenu.show before a new menu screen is
            // displayed.
            PreiswaechterMenu.show(MenuPage.CHAT);
            Laby.labyAPI().minecraft().minecraftWindow().displayScreen(new PreiswaechterMenu(addon));
        }));
        menu.add(footer);
    }

    /** One quick-send row: the template's name as lead, its wire output as text, one button that sends. */
    private static Widget quickRow(PreiswaechterMenu menu, ChatAssistant assistant, QuickTemplates.Template template, String player) {
        String me = menu.addon().labyAPI().getName();
        boolean published = template.mode() == QuickTemplates.Mode.PUBLIC;
        // A guarded public ad counts as a reply rather than advertising when a player is targeted.
        boolean gated = published
                && ChatRules.isAd(template.message())
                && menu.addon().configuration().adGuard().get();
        // For example, a public template holding an ad reads "· Antwort" when a player is targeted
        // and "· Werbung" without one.
        boolean conversational = gated && !player.isEmpty();
        // Without a target the preview resolves with "…" as the player name.
        String resolved = template.resolve(player.isEmpty() ? "…" : player, me);
        if (published) {
            // Public templates also pass through ChatAssistant.publicLine, so the row shows the
            // line as it goes to everyone.
            resolved = ChatAssistant.publicLine(template, resolved, player);
        }
        // A template that needs a player is disabled without a target, and its click returns at
        // once.
        boolean ready = !template.needsPlayer() || !player.isEmpty();
        DivWidget button = Ui.chip(ready ? "Senden" : "braucht Spieler", ready, () -> {
            if (!ready) {
                return;
            }
            ChatRules.Verdict verdict = assistant.send(template, player);
            // Allowed: the refusal is cleared and the popup closes. Refused: the reason is stored
            // in notice through menu.act, so the rebuilt popup shows it.
            if (verdict.allowed()) {
                notice = null;
                menu.close(); // the message left the box: stop covering it
            } else {
                menu.act(() -> notice = ChatRules.refusal(verdict));
            }
        });
        String caption = template.name().isBlank() ? "Vorlage" : template.name();
        // The tooltip names the recipient and adds the reply note only for conversational rows.
        return Ui.tip(
                SettingsView.row(
                        "",
                        conversational ? caption + "  · Antwort" : gated ? caption + "  · Werbung" : caption,
                        resolved,
                        button),
                (published ? "An alle: " : "An " + player + ": ") + resolved
                        + (conversational ? " – eine Antwort an " + player + ", keine Werbung (zählt nicht zu den 15 Min.)" : ""));
    }

    /** Clears the last refusal. */
    static void resetQuick() {
        // Called from outside this class, so the next popup starts without the earlier refusal.
        notice = null;
    }

    /** Formats a remaining wait as text. */
    static String minutes(long millis) {
        // Formatting is left to ChatRules.waitText; this method only forwards the milliseconds.
        return ChatRules.waitText(millis);
    }
}
