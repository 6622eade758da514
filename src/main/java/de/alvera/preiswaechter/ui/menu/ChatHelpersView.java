/*
 * Builds three settings pages of the menu: the chat clock, the text replacement and the reply
 * buttons, each as a static method that appends widgets to the given PreiswaechterMenu. Clicks run
 * through view.act or view.acting, and changes to the configuration are followed by
 * view.settingChanged. The shortcut and reply editors keep their state in static fields: an
 * editing index (null for none, -1 for a new entry, otherwise the row number) and draft values.
 * Text fields write their drafts on every change, and saving hands the drafts to
 * ChatHelpers.putShortcut or putReply with the editing index, then clears it.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.addon.AddonService;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.component.serializer.legacy.LegacyComponentSerializer;
import de.alvera.labyshim.client.gui.icon.catalog.IconsCommon;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.chat.ChatClock;
import de.alvera.preiswaechter.chat.ChatHelpers;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Consumer;

/**
 * The chat helpers: the chat clock, the reply buttons, and the text replacement.
 */
final class ChatHelpersView {

    /**
     * Only static members; the class is never instantiated.
     */
    private ChatHelpersView() {}

    /* The common time formats offered as a choice. */
    private static final List<String> FORMATS = List.of("HH:mm", "HH:mm:ss");

    /** The length limit of a chat message. */
    private static final int CHAT_MAX = 256;

    /* Which entry is being edited: null means none, -1 means a new one, 0.. the row number.
     * Static, so it survives rebuilding the page. */
    private static Integer editingShortcut;
    /**
     * Drafts of the shortcut editor; the text fields overwrite them on every change and Speichern
     * reads them, so they hold whatever was typed last.
     */
    private static String draftFrom = "", draftTo = "";

    /**
     * Edit state of the reply list, using the same encoding as editingShortcut: null, -1 for a new
     * entry, or the row number.
     */
    private static Integer editingReply;
    private static String draftName = "", draftTrigger = "", draftAnswer = "";
    /**
     * Reset to CONTAINS whenever a new reply is started; Ändern copies the match of the edited
     * reply instead.
     */
    private static ChatHelpers.Match draftMatch = ChatHelpers.Match.CONTAINS;
    /**
     * Flipped by the Ton chip in the editor and stored in the reply only on Speichern.
     */
    private static boolean draftSound;

    /**
     * The chat clock settings.
     */
    static void clock(PreiswaechterMenu view) {
        PreiswaechterAddon addon = view.addon();
        PreiswaechterConfig settings = addon.configuration();

        view.add(Ui.section("Uhrzeit im Chat"));

        /* While ChatTime runs, ChronoKit shows no clock of its own, and says so here. */
        if (ChatClock.chatTimeAddon()) {
            Ui.info(view, "ChatTime ist noch aktiv",
                            "Schalte es in LabyMod aus – ChronoKit hat deinen Stil übernommen",
                            "ChronoKit sieht ChatTime laufen und zeigt solange keine eigene "
                                            + "Uhrzeit. LabyMod › Addons › ChatTime ausschalten, dann "
                                            + "übernimmt ChronoKit – mit Kopieren per Klick.")
                    .forEach(view::add);
        } else if (AddonService.labyMod()) {
            /* Hint for LabyMod users who might still run ChatTime. */
            view.add(Ui.text(PreiswaechterMenu.gray("Nutzt du ChatTime, schalte es in LabyMod aus – ChronoKit macht das schon (sonst stehen zwei Uhrzeiten da)."), "pw-calm"));
        }

        view.add(SettingsView.toggle(view, "chatTime", "Uhrzeit bei jeder Nachricht", "Klick auf die Uhrzeit kopiert die Nachricht", settings.chatTime(), true));

        /* The remaining settings only matter while the clock is on. */
        if (!settings.chatTime().get())
            return;

        /* Where the time shows: before each message or only when the mouse is on the message. */
        ChatClock.Place place = ChatClock.Place.of(settings.chatTimePlace().get());
        // The setting is stored as the enum name and read back through Place.of, so the segmented
        // control offers every Place value. The description under "Wo" follows the current place,
        // and picking one writes v.name() and reports the change.
        view.add(Ui.tip(SettingsView.row("chatTimePlace", "Wo", place == ChatClock.Place.HOVER ? "nur wenn die Maus auf der Nachricht ist" : "vor jeder Nachricht", Ui.segmented(List.of(ChatClock.Place.values()), place, ChatClock.Place::label, v -> view.act(() -> {
            settings.chatTimePlace().set(v.name());
            view.settingChanged();
        }))), "Beim Drüberfahren: keine Uhrzeit vor den Nachrichten, sie erscheint, wenn die Maus auf einer Nachricht ruht (Chat offen). Ein Klick kopiert sie wie gewohnt."));

        /* A live sample of the current settings. */
        LocalDateTime now = LocalDateTime.now();
        // Sample message using the player's own name, so the preview looks like a real chat line.
        Component playerSample = Component.text("Spieler | ", NamedTextColor.GRAY).append(Component.text(addon.labyAPI().getName(), NamedTextColor.WHITE)).append(Component.text(" » ", NamedTextColor.DARK_GRAY)).append(Component.text("So sieht es aus!", NamedTextColor.WHITE));
        // In HOVER mode no stamp is prepended; an arrow hint follows the sample instead. Otherwise
        // the clock's stamp for the current time comes first, so the preview follows the chosen
        // style and format.
        view.add(Ui.text(place == ChatClock.Place.HOVER ? Component.text("").append(playerSample).append(Component.text("   ← Maus drauf: Uhrzeit", NamedTextColor.DARK_GRAY)) : addon.chatClock().stamp(now, null).append(playerSample), "pw-calm"));

        /* The predefined looks as chips, each rendered as it appears in the chat. */
        HorizontalListWidget choices = new HorizontalListWidget();
        choices.addId("pw-control-group");
        String chosen = settings.chatTimeStyle().get();
        // Starts true and is cleared by any look whose style equals the stored one. If the stored
        // style matches the second look, it ends false and no extra chip is added.
        boolean ownStyle = true;
        for (ChatClock.Look look : ChatClock.LOOKS) {
            boolean selected = look.style().equals(chosen);
            ownStyle &= !selected;
            // A click stores the look's style string itself, so the selection test above matches
            // it on the next build.
            choices.addEntry(Ui.tip(Ui.chip(sample(look.style()), selected, view.acting(() -> {
                settings.chatTimeStyle().set(look.style());
                view.settingChanged();
            })), look.name()));
        }
        if (ownStyle) {
            /* A custom style gets its own chip, so the current choice stays visible. */
            choices.addEntry(Ui.tip(Ui.chip(sample(chosen), true, () -> {}), "Dein eigener Stil"));
        }
        view.add(SettingsView.row("chatTimeStyle", "Stil", "", choices));

        /* The two common formats; any other format leaves both unselected. */
        String timeNow = FORMATS.stream().filter(settings.chatTimeFormat().get()::equals).findFirst().orElse(null);
        // The labels are fixed sample times, not the current time. When timeNow is null because
        // the stored format is neither entry, no segment is highlighted.
        view.add(SettingsView.row("chatTimeFormat", "Format", "", Ui.segmented(FORMATS, timeNow, f -> f.equals("HH:mm") ? "14:45" : "14:45:12", f -> view.act(() -> {
            settings.chatTimeFormat().set(f);
            view.settingChanged();
        }))));

        TextFieldWidget styleField = new TextFieldWidget();
        styleField.addId("pw-text-wide");
        // Caps the custom style at 64 characters, shorter than the chat limit used elsewhere.
        styleField.maximalLength(64);
        styleField.setText(chosen);
        // The check runs in the callback handed to commitOnLeave. Typing "&7[%time%]" over a
        // different stored style saves it, while "[12:00]" lacks the placeholder and is dropped
        // without a message; the field still shows the typed text.
        view.commitOnLeave(styleField, () -> {
            String typed = styleField.getText();
            /* Only a changed style containing the %time% placeholder is saved. */
            if (!typed.equals(settings.chatTimeStyle().get()) && typed.contains("%time%")) {
                view.act(() -> settings.chatTimeStyle().set(typed));
                view.settingChanged();
            }
        });
        view.add(SettingsView.row("chatTimeStyle", "Eigener Stil", "", styleField));

        /* An optional copy button behind each message. */
        view.add(SettingsView.toggle(view, "chatCopyButton", "Kopier-Knopf", "[Kopieren] hinter jeder Nachricht", settings.chatCopyButton(), false));
    }

    /** A style as it appears in the chat, with a trailing reset code removed. */
    private static Component sample(String look) {
        // For "&7[%time%]&r " the placeholder becomes 14:45, the trailing &r and its spaces are
        // cut, case-insensitively, and trim gives "&7[14:45]". The result is parsed with &-colour
        // codes.
        String text = look.replace("%time%", "14:45").replaceAll("(?i)&r\\s*$", "").trim();
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /**
     * The text replacement: a short word is expanded to the full text when sending.
     */
    static void shortcuts(PreiswaechterMenu view) {
        PreiswaechterAddon addon = view.addon();
        ChatHelpers helpers = addon.chatHelpers();

        view.add(Ui.section("Textersatz"));
        view.add(SettingsView.toggle(view, "chatShortcuts", "Textersatz", "Ein Kürzel wird beim Senden zum ganzen Text", addon.configuration().chatShortcuts(), false));

        // Rows are drawn in list order; the row whose index equals editingShortcut is replaced by
        // the editor, so it has no delete button of its own.
        List<ChatHelpers.Shortcut> rows = helpers.shortcuts();
        for (int i = 0; i < rows.size(); i++) {
            /* The editor takes the place of the row being edited. */
            if (editingShortcut != null && editingShortcut == i) {
                shortcutEditor(view, helpers);
                continue;
            }

            // Copies for the lambdas, which run on a later click after the loop has moved on.
            final int index = i;
            final ChatHelpers.Shortcut shortcut = rows.get(i);
            HorizontalListWidget actions = new HorizontalListWidget();
            actions.addId("pw-control-group");
            actions.addEntry(Ui.chip("Ändern", false, view.acting(() -> {
                // Ändern loads the row's current values into the drafts before the editor shows
                // them.
                editingShortcut = index;
                draftFrom = shortcut.from();
                draftTo = shortcut.to();
            })));
            actions.addEntry(Ui.iconButton(IconsCommon.TRASH, "Löschen", view.acting(() -> {
                // After removing a row, a row being edited further down shifts up by one. Editing
                // row 3 and deleting row 1 moves editingShortcut to 2, so the editor stays on the
                // same entry.
                helpers.removeShortcut(index);
                if (editingShortcut != null && editingShortcut > index)
                    editingShortcut--;
            })));
            view.add(Ui.tip(SettingsView.row("", shortcut.from(), "→ " + shortcut.to(), actions), shortcut.from() + " → " + shortcut.to()));
        }

        // A new entry (-1) gets its editor below the list. The add button appears only when
        // nothing is being edited, so no second editor can be opened while one is open.
        if (editingShortcut != null && editingShortcut < 0) {
            shortcutEditor(view, helpers);
        } else if (editingShortcut == null) {
            // The example hint is shown only while the list is empty.
            if (rows.isEmpty())
                view.add(Ui.text(PreiswaechterMenu.gray("Zum Beispiel :shop → /p h DeinPlot. Das Kürzel muss als eigenes Wort dastehen."), "pw-calm"));
            HorizontalListWidget add = new HorizontalListWidget();
            add.addId("pw-tools");
            add.addEntry(Ui.chip("+ Neuer Textersatz", false, view.acting(() -> {
                // Starts a new entry with empty drafts, so text from an earlier edit does not
                // carry over.
                editingShortcut = -1;
                draftFrom = "";
                draftTo = "";
            })));
            view.add(add);
        }
    }

    private static void shortcutEditor(PreiswaechterMenu view, ChatHelpers helpers) {
        // The shortcut is limited to 24 characters; the expansion may use the full chat length.
        view.add(SettingsView.row("", "Kürzel", "ein Wort, z. B. :shop", text(view, "pw-text", 24, ":shop", draftFrom, v -> draftFrom = v)));
        view.add(SettingsView.row("", "Wird zu", "", text(view, "pw-text-wide", CHAT_MAX, "/p h DeinPlot", draftTo, v -> draftTo = v)));
        HorizontalListWidget actions = new HorizontalListWidget();
        actions.addId("pw-tools");
        actions.addEntry(Ui.chip("Speichern", true, view.acting(() -> {
            String from = draftFrom.trim();
            // A trimmed, non-empty shortcut without a space and a non-blank target are required;
            // ":shop" → "/p h DeinPlot" is saved, while ": shop" is discarded. The editor closes
            // either way, and for a new entry putShortcut receives -1.
            if (!from.isEmpty() && !from.contains(" ") && !draftTo.isBlank())
                helpers.putShortcut(editingShortcut, new ChatHelpers.Shortcut(from, draftTo.trim()));
            editingShortcut = null;
        })));
        actions.addEntry(Ui.chip("Abbrechen", false, view.acting(() -> editingShortcut = null)));
        // The warning is decided when the editor is built, from the draft at that moment.
        if (draftFrom.trim().contains(" "))
            actions.addEntry(Ui.text(Component.text("Das Kürzel muss ein Wort sein.", TextColor.color(0xF26A1B)), "pw-tools-note"));
        view.add(actions);
    }

    /**
     * The reply buttons: a matching message gets a button behind it, and a click sends the answer.
     */
    static void replies(PreiswaechterMenu view) {
        PreiswaechterAddon addon = view.addon();
        ChatHelpers helpers = addon.chatHelpers();

        view.add(Ui.section("Antwort-Knöpfe"));
        view.add(Ui.text(PreiswaechterMenu.gray("Kommt eine passende Nachricht, steht ein Knopf dahinter. Dein Klick sendet die Antwort – von allein geht nichts raus, und Werbe- und Spam-Schutz gelten wie bei den Vorlagen."), "pw-calm"));

        /* While Chat Utilities runs, ChronoKit shows no buttons, and says so here. */
        if (ChatHelpers.chatUtilitiesAddon()) {
            // Ui.info returns several widgets, and each of them is added to the page in order.
            Ui.info(view, "Chat Utilities ist noch aktiv", "Es antwortet von allein; schalte es in LabyMod aus",
                    "ChronoKit sieht Chat Utilities laufen und zeigt solange keine Knöpfe, damit nichts doppelt kommt. Deine Einträge von dort sind hier schon übernommen.").forEach(view::add);
        } else if (AddonService.labyMod()) {
            /* Hint for LabyMod users who might still run Chat Utilities. */
            view.add(Ui.text(PreiswaechterMenu.gray("Nutzt du Chat Utilities, schalte es in LabyMod aus – ChronoKit macht das schon (sonst kommt alles doppelt)."), "pw-calm"));
        }
        view.add(SettingsView.toggle(view, "chatReplies", "Antwort-Knöpfe", "", addon.configuration().chatReplies(), false));

        // Same pattern as the shortcut list: the edited row is replaced by the editor in place.
        List<ChatHelpers.Reply> rows = helpers.replies();
        for (int i = 0; i < rows.size(); i++) {
            if (editingReply != null && editingReply == i) {
                replyEditor(view, helpers);
                continue;
            }
            view.add(replyRow(view, helpers, rows.get(i), i));
        }

        // -1 puts the editor below the list, and the add button appears only while nothing is
        // being edited.
        if (editingReply != null && editingReply < 0) {
            replyEditor(view, helpers);
        } else if (editingReply == null) {
            HorizontalListWidget add = new HorizontalListWidget();
            add.addId("pw-tools");
            add.addEntry(Ui.chip("+ Neuer Antwort-Knopf", false, view.acting(() -> {
                // A new reply starts from empty texts, CONTAINS and no sound.
                editingReply = -1;
                draftName = "";
                draftTrigger = "";
                draftMatch = ChatHelpers.Match.CONTAINS;
                draftAnswer = "";
                draftSound = false;
            })));
            view.add(add);
        }
    }

    /**
     * The row number i is captured by the toggle, edit and delete actions, and ChatHelpers
     * addresses entries by it.
     */
    private static Widget replyRow(PreiswaechterMenu view, ChatHelpers helpers, ChatHelpers.Reply reply, int i) {
        HorizontalListWidget actions = new HorizontalListWidget();
        actions.addId("pw-control-group");
        /* The on/off state is spelled out as "An" or "Aus". */
        actions.addEntry(Ui.tip(Ui.chip(reply.enabled() ? "An" : "Aus", reply.enabled(), view.acting(() -> helpers.toggleReply(i))), "Knopf an- oder ausschalten"));
        // Copies all five fields of the reply into the drafts, so Abbrechen leaves the stored
        // reply untouched.
        actions.addEntry(Ui.chip("Ändern", false, view.acting(() -> {
            editingReply = i;
            draftName = reply.name();
            draftTrigger = reply.trigger();
            draftMatch = reply.match();
            draftAnswer = reply.answer();
            draftSound = reply.sound();
        })));
        actions.addEntry(Ui.iconButton(IconsCommon.TRASH, "Löschen", view.acting(() -> {
            // As with shortcuts, an edited row below the deleted one moves up by one to keep
            // pointing at the same reply.
            helpers.removeReply(i);
            if (editingReply != null && editingReply > i)
                editingReply--;
        })));

        /* The rule shown in the row: trigger, comparison and answer. */
        String rule = "„" + reply.trigger() + "“ (" + reply.match().label() + ") → " + reply.answer();
        // The label gets "· Ton" when the reply plays a sound; the tooltip spells out the rule
        // over two lines.
        return Ui.tip(SettingsView.row("", reply.name() + (reply.sound() ? "  · Ton" : ""), rule, actions),
                "Wenn die Nachricht " + reply.match().label() + ": " + reply.trigger() + "\nKnopf sendet: " + reply.answer());
    }

    private static void replyEditor(PreiswaechterMenu view, ChatHelpers helpers) {
        view.add(SettingsView.row("", "Name", "steht auf dem Knopf", text(view, "pw-text", 24, "Fliegen", draftName, v -> draftName = v)));
        view.add(SettingsView.row("", "Wenn die Nachricht", "", text(view, "pw-text-wide", CHAT_MAX, "Du kannst nun nicht mehr fliegen!", draftTrigger, v -> draftTrigger = v)));

        // Choosing a comparison changes only the draft, so no settingChanged is reported here.
        view.add(SettingsView.row("", "Vergleich", "", Ui.segmented(List.of(ChatHelpers.Match.values()), draftMatch, ChatHelpers.Match::label, v -> view.act(() -> draftMatch = v))));
        view.add(SettingsView.row("", "Knopf sendet", "Befehl mit /, sonst Chat", text(view, "pw-text-wide", CHAT_MAX, "/fly", draftAnswer, v -> draftAnswer = v)));

        HorizontalListWidget actions = new HorizontalListWidget();
        actions.addId("pw-tools");
        actions.addEntry(Ui.chip("Speichern", true, view.acting(() -> {
            // Trigger and answer must be non-blank, while the name may be empty. All texts are
            // trimmed before the reply is stored, and the editor closes even when nothing was
            // saved.
            if (!draftTrigger.isBlank() && !draftAnswer.isBlank())
                helpers.putReply(editingReply, new ChatHelpers.Reply(draftName.trim(), draftTrigger.trim(), draftMatch, draftAnswer.trim(), draftSound));
            editingReply = null;
        })));
        actions.addEntry(Ui.chip("Abbrechen", false, view.acting(() -> editingReply = null)));
        /* Toggles the sound played when the button appears. */
        actions.addEntry(Ui.tip(Ui.chip("Ton", draftSound, view.acting(() -> draftSound = !draftSound)), "Ein Ton, wenn der Knopf erscheint"));
        // Speichern, Abbrechen and the Ton chip form a single row below the fields.
        view.add(actions);
    }

    /** A text field that passes every change to the given consumer and is tracked by the menu. */
    private static TextFieldWidget text(PreiswaechterMenu view, String id, int max, String placeholder, String value, Consumer<String> onChange) {
        // Shared by both editors: the width comes from the id, the length cap from max, and a dark
        // grey placeholder shows the example.
        TextFieldWidget field = new TextFieldWidget();
        field.addId(id);
        field.maximalLength(max);
        field.placeholder(Component.text(placeholder, NamedTextColor.DARK_GRAY));
        field.setText(value);
        // Every change is passed to onChange, which writes the matching draft field, and the field
        // is then registered with the menu through trackField.
        field.updateListener(onChange);
        view.trackField(field);
        return field;
    }

}
