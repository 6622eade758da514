/*
 * Builds the companion ("Mimi") section of the menu by adding widgets to a PreiswaechterMenu. A
 * tab bar switches between three tabs: the card list with its editor, a games tab handed to
 * GamesView, and a behaviour tab of settings. Selection, pending delete, open tab, sub-tab and
 * look tab live in static fields, so they persist from one build to the next. Click handlers
 * change those fields or the Friends store inside menu.act or menu.acting, and fill and side read
 * them back when they next build. fill calls beside(menu) before it lays anything out, because
 * across and editor read the cached beside flag.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SwitchWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.ScrollWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.friends.FriendBonds;
import de.alvera.preiswaechter.friends.FriendHat;
import de.alvera.preiswaechter.friends.FriendKind;
import de.alvera.preiswaechter.friends.FriendSize;
import de.alvera.preiswaechter.friends.FriendSkins;
import de.alvera.preiswaechter.friends.FriendWings;
import de.alvera.preiswaechter.friends.Friends;
import de.alvera.preiswaechter.v1_21_11.FriendHatPicture;

final class FriendsView {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private FriendsView() {}

    static void show(String name) {
        // The name is lowercased with the root locale, so "Aussehen" becomes "aussehen" and opens
        // MIMIS on the LOOK sub-tab. Any unknown name falls back to MIMIS with BASICS. GAMES and
        // BEHAVIOUR leave part as it was.
        switch (name.toLowerCase(java.util.Locale.ROOT)) {
        case "spiele" -> tab = Tab.GAMES;
        case "verhalten" -> tab = Tab.BEHAVIOUR;
        case "aussehen" -> { tab = Tab.MIMIS; part = Part.LOOK; }
        case "art" -> { tab = Tab.MIMIS; part = Part.KIND; }
        default -> { tab = Tab.MIMIS; part = Part.BASICS; }
        }
    }

    /** H\u00f6chstens so viele Karten pro Reihe; across() nimmt weniger, wenn es eng wird. */
    private static final int CARDS_PER_ROW = 5;
    /**
     * Upper bound for kind tiles per row, passed to across together with a 108-wide cell in
     * kindGroup.
     */
    private static final int KINDS_PER_ROW = 4;
    /**
     * Accent RGB shared by the "+" of the new card, the kind label on the stage and the place line
     * in the side panel.
     */
    private static final int ACCENT = 0x3DE0FF;

    /** Zellen pro Reihe f\u00fcr diese Zellbreite, nach Fensterbreite; steht die Figur daneben, bleibt gut die H\u00e4lfte. */
    private static int across(int cellWidth, int maxPerRow) {
        // Usable width is 96 % of the window width, capped at 860, minus 160. For a width of 1000
        // this gives min(960, 860) - 160 = 700.
        int available = (int) Math.min(net.minecraft.class_310.method_1551().method_22683().method_4486() * 0.96, 860)
                - 160;
        // With the figure beside the list only 56 % remains, less 8. For example, 700 becomes 392
        // - 8 = 384.
        if (beside) available = (int) (available * 0.56) - 8;
        // Each cell counts as cellWidth + 4 and one gap fewer than cells, hence the +4. For 384
        // and 84-wide cards this is 388 / 88 = 4. Without the figure, 704 / 88 = 8 is capped to 5.
        // The result is never below 2, even in a very narrow window.
        return Math.max(2, Math.min(maxPerRow, (available + 4) / (cellWidth + 4)));
    }

    /** True, wenn die Figur rechts daneben steht; merkt sich das f\u00fcr across() und editor(). */
    static boolean beside(PreiswaechterMenu menu) {
        // True only on the MIMIS tab, when MapArtView is not compact and the current set has at
        // least one friend. The value stays in the static field until the next call, so across and
        // editor use whatever was computed last.
        beside = tab == Tab.MIMIS && !MapArtView.compact() && menu.addon().friends().size() > 0;
        return beside;
    }

    /**
     * Cached result of beside(menu); it is false until beside is first called.
     */
    private static boolean beside;

    /**
     * Top-level tabs; label is the text shown in the segmented bar.
     */
    private enum Tab {
        MIMIS("Meine Mimis"),
        GAMES("Spiele & Gokart"),
        BEHAVIOUR("Verhalten");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * selected is an index into the current set's list and starts at 0. Only deleting is
     * initialised to -1, meaning no delete is waiting for confirmation; otherwise it holds the
     * index whose "really delete?" chip is shown.
     */
    private static int selected, deleting = -1;

    /**
     * Sub-tabs of the editor; KIND and LOOK open their own pickers, BASICS holds name, skin, size
     * and visibility.
     */
    private enum Part {
        BASICS("Allgemein"),
        LOOK("Aussehen"),
        KIND("Art");

        private final String label;

        Part(String label) {
            this.label = label;
        }
    }

    /**
     * Stays static across rebuilds, so the menu reopens on the last tab unless show() sets
     * another.
     */
    private static Tab tab = Tab.MIMIS;
    private static Part part = Part.BASICS;

    /**
     * Builds the whole section in this order: the global toggle, the tab bar, then either another
     * tab's content or sets, cards and editor.
     */
    static void fill(PreiswaechterMenu menu) {
        PreiswaechterConfig config = menu.addon().configuration();
        Friends friends = menu.addon().friends();
        FriendSkins skins = menu.addon().references().friendSkins();
        java.util.List<Friends.Friend> list = friends.all();
        // Clamps the selection after the list has shrunk, for example through a switched set or a
        // deletion elsewhere. With 3 friends and selected 5, selected becomes 2; an empty list
        // gives 0.
        if (selected >= list.size()) selected = Math.max(0, list.size() - 1);

        // Must run before the card rows and the editor, which read the cached flag through across
        // and the !beside check.
        beside(menu);

        // The show toggle is added above the tab bar, so it appears on every tab.
        menu.add(SettingsView.toggle(menu, "friendsShow", "Mimis zeigen", "Sie leben in deinem Spiel; andere mit ChronoKit sehen sie, wenn du sie teilst",
                config.friendsShow(), true));

        // Only the MIMIS tab label carries the count, for example "Meine Mimis · 7 / 40".
        HorizontalListWidget t = Ui.segmented(java.util.List.of(Tab.values()), tab,
                x -> x == Tab.MIMIS ? x.label + "  \u00b7  " + list.size() + " / 40" : x.label,
                x -> menu.act(() -> tab = x));
        t.addId("pw-tabs");
        menu.add(t);
        // The other two tabs return early, so the sets, cards and editor below are built only on
        // MIMIS.
        if (tab == Tab.GAMES) { GamesView.fill(menu); return; }
        if (tab == Tab.BEHAVIOUR) { behaviour(menu, config, skins); return; }

        sets(menu, friends);

        menu.add(Ui.section(friends.setName(friends.set()) + "  \u00b7  " + list.size() + " / 40"));
        /* Der Platz, den jedes Mimi gerade bekommt \u2013 weicht er von seiner Art ab, ist der Platz belegt. */
        java.util.List<FriendKind.Place> places = Friends.places(list);
        /* Karten in Reihen, am Ende \u201eNeues Mimi\u201c, solange das Set nicht voll ist. */
        HorizontalListWidget row = null;
        // A trailing "new" cell is added unless the set is full. For example, 7 friends give 8
        // cells, and with 5 per row that makes rows of 5 and 3.
        int cells = list.size() + (friends.full() ? 0 : 1);
        int row_width = across(84, CARDS_PER_ROW);
        for (int i = 0; i < cells; i++) {
            // A new row starts at every multiple of row_width; i = 0 always starts one, so row is
            // never null when used.
            if (i % row_width == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-mimi-row");
                menu.add(row);
            }
            // Indices below the list size become friend cards with their place entry; the one
            // extra index becomes the new card.
            row.addEntry(i < list.size()
                    ? card(menu, skins, list.get(i), i, places.get(i))
                    : newCard(menu, friends));
        }
        // The null check covers an empty set, where the editor has nothing to show.
        Friends.Friend friend = friends.get(selected);
        if (friend == null) {
            menu.add(Ui.text(PreiswaechterMenu.gray("Noch keine Mimis \u2013 \u201eNeues Mimi\u201c erschafft dein erstes."), "pw-calm"));
            return;
        }
        // The clamped selected index picks both the friend and its place entry.
        editor(menu, friends, skins, friend, places.get(selected), list);
    }

    /** Drei Sets zum Umschalten, darunter der Name des aktuellen; ein leeres Set kann ein anderes kopieren. */
    private static void sets(PreiswaechterMenu menu, Friends friends) {
        // Exactly three sets are offered, numbered 0 to 2.
        HorizontalListWidget chips = new HorizontalListWidget();
        chips.addId("pw-tools");
        for (int set = 0; set < 3; set++) {
            // Copied into an effectively final local so each chip's lambda switches to its own
            // set.
            int target = set;
            int count = friends.setSize(set);
            boolean active = set == friends.set();
            // The label shows "leer" for an empty set and the count otherwise. The active chip
            // does nothing; any other chip switches set and resets selected to 0 and deleting to
            // -1, because the old indices belong to the previous set.
            chips.addEntry(Ui.tip(Ui.chip(friends.setName(set) + "  \u00b7  " + (count == 0 ? "leer" : count),
                    active, active ? () -> {} : menu.acting(() -> {
                        friends.switchSet(target);
                        selected = 0;
                        deleting = -1;
                    })), active ? "Dieses Set ist gerade mit dir unterwegs"
                    : "Zu diesem Set wechseln \u2013 die jetzigen Mimis bleiben in ihrem Set gespeichert"));
        }
        menu.add(SettingsView.row("", "Sets", "Bis zu drei Mannschaften, je bis zu 40 Mimis", chips));

        // The set index is captured when the view is built, so the field renames that set when it
        // commits.
        int set = friends.set();
        TextFieldWidget field = field(friends.setName(set), 16, "Set " + (set + 1));
        // The field commits when focus leaves it. The trimmed text is compared with the stored
        // name, so an unchanged name writes nothing.
        menu.commitOnLeave(field, () -> {
            String name = field.getText().trim();
            if (!name.equals(friends.setName(set))) {
                friends.renameSet(set, name);
                // An empty act follows the rename, so the menu's act handling runs without any
                // further state change.
                menu.act(() -> {});
            }
        });
        // A set with friends shows only the name row and stops here; copy offers appear only for
        // an empty set.
        if (friends.size() > 0) {
            menu.add(SettingsView.row("", "Name des Sets", "Zum Wiederfinden", field));
            return;
        }
        /* Leeres Set \u2013 den Platz nutzen: neu anfangen oder eines der anderen \u00fcbernehmen. */
        HorizontalListWidget copies = new HorizontalListWidget();
        copies.addId("pw-tools");
        boolean any = false;
        for (int other = 0; other < 3; other++) {
            int source = other;
            // Skips the current set and sets with no friends. For example, if set 1 is active and
            // empty, set 0 holds 4 and set 2 is empty, exactly one chip copies set 0. any keeps an
            // empty chip row from being added.
            if (other == set || friends.setSize(other) <= 0) continue;
            any = true;
            copies.addEntry(Ui.tip(Ui.chip("Kopie von " + friends.setName(other), false,
                            menu.acting(() -> friends.copySet(source))),
                    "\u00dcbernimmt alle Mimis von dort \u2013 danach kannst du sie hier \u00e4ndern"));
        }
        menu.add(SettingsView.row("", "Name des Sets", "Leeres Set: neu anfangen oder kopieren", field));
        if (any) menu.add(copies);
    }

    /** Die Figur rechts neben der Liste, mit dem gew\u00e4hlten Mimi und seinen Kn\u00f6pfen. */
    static Widget side(de.alvera.preiswaechter.ui.menu.PreiswaechterMenu menu) {
        // The right-hand panel beside the card list, built from the same static selection as fill.
        Friends friends = menu.addon().friends();
        FriendSkins skins = menu.addon().references().friendSkins();
        java.util.List<Friends.Friend> list = friends.all();
        // Clamps and reads selected on its own, so it does not depend on fill having run first.
        if (selected >= list.size()) selected = Math.max(0, list.size() - 1);
        Friends.Friend friend = friends.get(selected);

        DivWidget outer = new DivWidget();
        outer.addId("pw-side");
        DivWidget stage = new DivWidget();
        stage.addId("pw-cos-stage");
        if (friend != null) {
            // The hidden flag is passed as !shown; riding(..., true) matches the editor's big
            // figure, unlike the list card, which passes false.
            stage.addChild(new MimiPreviewWidget(skins, friend.skin(), friend.kind(), !friend.shown())
                    .wearing(picture(friend)).riding(friend, true).addId("pw-dress-figure"));
            if (badge(friend)) stage.addChild(Ui.item(friend.kind().item()).addId("pw-mimi-side-badge"));
        }
        outer.addChild(stage);

        // Every side panel built here shares the one static SIDE session.
        VerticalListWidget body = new VerticalListWidget<>(SIDE);
        body.addId("pw-cos-panel");
        if (friend != null) {
            // Captured at build time, so later clicks act on the friend this panel showed even
            // after selected changes.
            int chosen = selected;
            FriendKind.Place being = Friends.places(list).get(chosen);
            DivWidget head = new DivWidget();
            head.addId("pw-cos-head");
            head.addChild(Ui.text(Component.text(friend.name(), NamedTextColor.WHITE), "pw-cos-head-name"));
            head.addChild(Ui.text(friend.kind().label() + " \u00b7 " + friend.size().label() + " " + friend.size().percent() + " %",
                    ACCENT, "pw-cos-head-place"));
            SwitchWidget toggle = SwitchWidget.create(value -> menu.act(() -> friends.shown(chosen, value)));
            toggle.setValue(friend.shown());
            toggle.addId("pw-cos-head-switch");
            head.addChild(Ui.tip(toggle, friend.shown() ? "Kommt mit \u2013 aus: bleibt in der Liste, ist aber nicht zu sehen"
                    : "Ist ausgeblendet \u2013 an: kommt wieder mit"));
            body.addChild(head);
            body.addChild(Ui.text(PreiswaechterMenu.gray(friend.kind().hint()), "pw-cos-about"));
            // If the friend got a different place than its kind asks for, the place is taken.
            // Otherwise a kind that sits on the player gets the F5 hint. A null place skips the
            // first test. The empty string case adds no line.
            String place = being != null && being != friend.kind().place()
                    ? "Dieser Platz ist schon belegt \u2013 er l\u00e4uft so lange neben dir."
                    : friend.kind().place().onYou() ? "Sitzt auf dir: zu sehen von au\u00dfen (F5)." : "";
            if (!place.isEmpty()) body.addChild(Ui.text(Component.text(place, TextColor.color(0xE0B060)), "pw-cos-about"));
            body.addChild(Ui.text(PreiswaechterMenu.gray(skinStatus(menu, friend.skin())), "pw-cos-about"));

            HorizontalListWidget edit = new HorizontalListWidget();
            edit.addId("pw-cos-variants");
            /* Die Reihenfolge ist die Platz-Priorit\u00e4t: wer weiter vorn steht, bekommt zuerst die Pl\u00e4tze
               auf dir; ist sein Platz belegt, l\u00e4uft er so lange neben dir. */
            if (chosen > 0) edit.addEntry(Ui.tip(Ui.chip("\u25B2 Nach vorn", false, menu.acting(() -> {
                friends.moveUp(chosen);
                selected = chosen - 1;
            })), "Weiter vorn: bekommt zuerst die Pl\u00e4tze auf dir und neben dir"));
            // Hidden when the set is full. duplicate returns a negative index on failure, and then
            // the selection stays where it was.
            if (!friends.full()) edit.addEntry(Ui.tip(Ui.chip("Duplizieren", false, menu.acting(() -> {
                int copy = friends.duplicate(chosen);
                if (copy >= 0) selected = copy;
            })), "Eine Kopie mit gleichem Skin und gleicher Art"));
            // Deleting takes two clicks: the first marks the index, the rebuilt panel then shows
            // confirm and "Nein". Confirming selects the previous friend, so deleting index 3
            // selects 2, and deleting index 0 selects 0.
            if (deleting == chosen) {
                edit.addEntry(Ui.chip(Component.text("Wirklich l\u00f6schen?", NamedTextColor.RED), true, menu.acting(() -> {
                    friends.remove(chosen);
                    deleting = -1;
                    selected = Math.max(0, chosen - 1);
                })));
                edit.addEntry(Ui.chip("Nein", false, menu.acting(() -> deleting = -1)));
            } else edit.addEntry(Ui.chip("L\u00f6schen \u2026", false, menu.acting(() -> deleting = chosen)));
            body.addChild(edit);

            /* Kn\u00f6pfe f\u00fcr alle Mimis auf einmal. */
            body.addChild(Ui.text(Component.text("ALLE MIMIS", TextColor.color(0x6FAFC2)), "pw-cos-label"));
            HorizontalListWidget all = new HorizontalListWidget();
            all.addId("pw-cos-variants");
            // These actions are not wrapped in menu.acting, change no menu state, and do nothing
            // while skins is null. lineUp also closes the menu.
            all.addEntry(Ui.tip(Ui.chip("Jubeln", false, () -> {
                if (skins != null) skins.cheer();
            }), "Alle jubeln einmal \u2013 schau sie dir in F5 an"));
            all.addEntry(Ui.tip(Ui.chip("Foto-Reihe", false, () -> {
                if (skins != null) { skins.lineUp(); menu.close(); }
            }), "Alle L\u00e4ufer und Flieger stellen sich in einer Reihe vor dir auf"));
            body.addChild(all);
        }

        ScrollWidget scroll = new ScrollWidget(body);
        scroll.addId("pw-mimi-side-panel");
        outer.addChild(scroll);
        return outer;
    }

    /**
     * Static, so the same session object serves every side panel and outlives each rebuild.
     */
    private static final de.alvera.labyshim.client.gui.screen.widget.action.ListSession<
            de.alvera.labyshim.client.gui.screen.widget.Widget> SIDE = new de.alvera.labyshim.client.gui.screen.widget.action.ListSession<>();

    /** Zuletzt gew\u00e4hlter Reiter unter Aussehen; null = nach dem, was er gerade tr\u00e4gt. */
    private static Look look;

    /**
     * Sub-tabs of the LOOK part; label is the tab text.
     */
    private enum Look {
        HATS("H\u00fcte"),
        EARS("Ohren"),
        WINGS("Fl\u00fcgel");

        private final String label;

        Look(String label) {
            this.label = label;
        }
    }

    /**
     * Upper bound for wear tiles per row in rows().
     */
    private static final int WEAR_PER_ROW = 5;

    /** Eine Karte in der Liste; ein Klick w\u00e4hlt das Mimi zum Bearbeiten. */
    private static Widget card(PreiswaechterMenu menu, FriendSkins skins, Friends.Friend friend,
                                  int index, FriendKind.Place being) {
        DivWidget card = new DivWidget();
        card.addId("pw-mimi-card");
        // Only the card at the selected index gets the highlight id.
        if (index == selected) card.addId("pw-mimi-card-active");

        card.addChild(new MimiPreviewWidget(skins, friend.skin(), friend.kind(), !friend.shown())
                .wearing(picture(friend)).riding(friend, false).addId("pw-mimi-preview"));
        if (badge(friend)) card.addChild(Ui.item(friend.kind().item()).addId("pw-mimi-badge"));
        card.addChild(Ui.text(friend.name(), friend.shown() ? 0xF0F3F8 : 0x7C8291, "pw-mimi-name"));
        String kind = friend.kind().label();
        // A friend pushed off its kind's place is labelled as walking along instead; a hidden
        // friend shows "ausgeblendet" in either case.
        if (being != null && being != friend.kind().place()) kind = "l\u00e4uft mit (Platz belegt)";
        card.addChild(Ui.text(friend.shown() ? kind : "ausgeblendet", friend.shown() ? 0x7FB8C8 : 0x5A6070, "pw-mimi-kind"));

        // An empty skin name means the player's own skin.
        String tip = friend.name() + " \u00b7 " + friend.kind().label() + " \u00b7 " + friend.size().label()
                + (friend.skin().isEmpty() ? " \u00b7 dein Skin" : " \u00b7 Skin von " + friend.skin())
                + "  \u00b7  Klick: bearbeiten";
        // Clicking selects this card and cancels any pending delete, so a confirm chip never
        // carries over to another friend.
        return Ui.tip(Ui.clickable(card, menu.acting(() -> {
            selected = index;
            deleting = -1;
        })), tip);
    }

    private static Widget newCard(PreiswaechterMenu menu, Friends friends) {
        DivWidget card = new DivWidget();
        card.addId("pw-mimi-card");
        card.addId("pw-mimi-new");
        card.addChild(Ui.text("+", ACCENT, "pw-mimi-plus"));
        card.addChild(Ui.text("Neues Mimi", 0xB8C4D4, "pw-mimi-name"));
        card.addChild(Ui.text("bis zu 40", 0x5A6A7A, "pw-mimi-kind"));
        return Ui.tip(Ui.clickable(card, menu.acting(() -> {
            /* Neu: in deinem Skin, als L\u00e4ufer in Mini-Gr\u00f6\u00dfe. */
            int fresh = friends.add(new Friends.Friend(nextName(friends), "", FriendKind.WALK, FriendSize.MINI));
            // On failure nothing is selected and the current selection stays.
            if (fresh >= 0) {
                selected = fresh;
                deleting = -1;
            }
        })), "Ein neues Mimi in deinem Skin \u2013 danach Name, Skin und Art w\u00e4hlen");
    }

    /** Zeigt das Item der Art als Abzeichen, wenn die Figur sie selbst nicht darstellt oder ausgeblendet ist. */
    private static boolean badge(Friends.Friend mimi) {
        // Returns true when the friend is hidden or when MimiPicture cannot draw its kind, so the
        // kind's item stands in.
        return !mimi.shown() || !de.alvera.preiswaechter.v1_21_11.MimiPicture.shows(mimi.kind());
    }

    /** N\u00e4chsten freien Rufnamen \u2013 \u201eMimi\u201c, dann \u201eMimi 2\u201c \u2026 \u00fcberspringt, was es schon gibt. */
    private static String nextName(Friends friends) {
        // Matching is exact and case-sensitive. With "Mimi", "Mimi 2" and "Mimi 4" taken the
        // result is "Mimi 3". If "Mimi" itself is free it is returned even when numbered names
        // exist.
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (Friends.Friend f : friends.all()) taken.add(f.name());
        if (!taken.contains("Mimi")) return "Mimi";
        int n = 2;
        while (taken.contains("Mimi " + n)) n++;
        return "Mimi " + n;
    }

    /**
     * Editor below the card rows for the selected friend. It shows a stage with preview and action
     * chips, then the Part tabs, then the picker or the basic fields for that part.
     */
    private static void editor(PreiswaechterMenu menu, Friends friends, FriendSkins skins,
                               Friends.Friend friend, FriendKind.Place place, java.util.List<Friends.Friend> list) {
        // Captured once so every lambda below edits this friend's index.
        int chosen = selected;
        menu.add(Ui.section("Bearbeiten \u00b7 " + friend.name()));

        DivWidget stage = new DivWidget();
        stage.addId("pw-mimi-stage");
        stage.addChild(Ui.texture("textures/ui/glow.png").addId("pw-mimi-stage-glow"));
        stage.addChild(new MimiPreviewWidget(skins, friend.skin(), friend.kind(), !friend.shown())
                .wearing(picture(friend)).riding(friend, true).addId("pw-mimi-big"));
        if (badge(friend)) stage.addChild(Ui.item(friend.kind().item()).addId("pw-mimi-stage-badge"));

        stage.addChild(Ui.text(friend.name(), 0xFFFFFF, "pw-mimi-title"));
        stage.addChild(Ui.text(Component.text(friend.kind().label(), TextColor.color(ACCENT))
                .append(Component.text("  \u00b7  " + friend.kind().hint(), NamedTextColor.GRAY)), "pw-mimi-line-1"));
        // The same three-way choice as the side panel: place taken, sits on you, or nothing.
        String place1 = place != null && place != friend.kind().place()
                ? "Dieser Platz ist schon belegt \u2013 er l\u00e4uft so lange neben dir" : friend.kind().place().onYou()
                ? "Sitzt auf dir: zu sehen in der Ansicht von au\u00dfen (F5)" : "";
        stage.addChild(Ui.text(Component.text(friend.size().label() + " \u00b7 " + friend.size().percent() + " % deiner Gr\u00f6\u00dfe",
                TextColor.color(0xB8C4D4)).append(Component.text(place1.isEmpty() ? "" : "   " + place1, TextColor.color(0xE0B060))), "pw-mimi-line-2"));
        stage.addChild(Ui.text(Component.text(skinStatus(menu, friend.skin()), TextColor.color(0x7C8291)), "pw-mimi-line-3"));

        HorizontalListWidget actions = new HorizontalListWidget();
        actions.addId("pw-mimi-actions");
        // The move, duplicate and delete chips mirror side(); both use the same static selected
        // and deleting, so a pending confirm appears in whichever view is built.
        if (chosen > 0) actions.addEntry(Ui.tip(Ui.chip("\u25B2 Nach vorn", false, menu.acting(() -> {
            friends.moveUp(chosen);
            selected = chosen - 1;
        })), "Weiter vorn: bekommt zuerst die Pl\u00e4tze auf dir und neben dir"));
        if (!friends.full()) actions.addEntry(Ui.tip(Ui.chip("Duplizieren", false, menu.acting(() -> {
            int copy = friends.duplicate(chosen);
            if (copy >= 0) selected = copy;
        })), "Eine Kopie mit gleichem Skin und gleicher Art"));
        if (deleting == chosen) {
            actions.addEntry(Ui.chip(Component.text("Wirklich l\u00f6schen?", NamedTextColor.RED), true, menu.acting(() -> {
                friends.remove(chosen);
                deleting = -1;
                selected = Math.max(0, chosen - 1);
            })));
            actions.addEntry(Ui.chip("Nein", false, menu.acting(() -> deleting = -1)));
        } else actions.addEntry(Ui.chip("L\u00f6schen", false, menu.acting(() -> deleting = chosen)));
        stage.addChild(actions);
        /* Steht die Figur rechts daneben, zeigt side() das schon. */
        if (!beside) menu.add(stage);

        // The LOOK tab adds hat and ear labels; at most one of them is non-empty, because worn()
        // puts an ears hat only under EARS. Wings are not part of this label. KIND shows the
        // current kind, for example "Art · <kind label>".
        HorizontalListWidget parts = Ui.segmented(java.util.List.of(Part.values()), part, x -> {
            String word = switch (x) {
                case LOOK -> {
                    String worn = worn(friend, Look.HATS) + worn(friend, Look.EARS);
                    yield worn.isEmpty() ? x.label : x.label + "  \u00b7  " + worn;
                }
                case KIND -> x.label + "  \u00b7  " + friend.kind().label();
                default -> x.label;
            };
            return word;
        }, x -> menu.act(() -> part = x));
        parts.addId("pw-tabs");
        menu.add(parts);

        // LOOK and KIND return after their pickers; only BASICS goes on to name, skin, size and
        // visibility.
        if (part == Part.LOOK) {
            wear(menu, friends, skins, friend, chosen);
            return;
        }
        if (part == Part.KIND) {
            kinds(menu, friends, friend, list);
            return;
        }

        // Names are limited to 16 characters.
        TextFieldWidget name = field(friend.name(), 16, "Name");
        // Commits on leaving the field, and only when the trimmed text differs from the stored
        // name.
        menu.commitOnLeave(name, () -> { var v = name.getText().trim();
            if (!v.equals(friend.name())) {
                friends.rename(chosen, v);
                menu.act(() -> {});
            } });
        menu.add(SettingsView.row("", "Name", "Steht auf der Karte und \u00fcber ihm", name));

        TextFieldWidget skin = field(friend.skin(), 16, "leer = dein Skin");
        // On change the skin is stored. A non-empty name is also passed to the lookup's state();
        // its result is not used here, and skinStatus asks again on the next build.
        menu.commitOnLeave(skin, () -> { var v = skin.getText().trim();
            if (!v.equals(friend.skin())) {
                friends.skin(chosen, v);
                if (!v.isEmpty()) menu.addon().skins().state(v);
                menu.act(() -> {});
            } });
        menu.add(SettingsView.row("", "Skin", "Wessen Skin er tr\u00e4gt (Bedrock-Spieler mit .)", skin));
        HorizontalListWidget presets = new HorizontalListWidget();
        presets.addId("pw-tools");
        // Shown as active while the skin is empty; clicking clears it back to the player's own
        // skin.
        presets.addEntry(Ui.tip(Ui.chip("Mein Skin", friend.skin().isEmpty(), menu.acting(() -> friends.skin(chosen, ""))),
                "Tr\u00e4gt wieder deinen eigenen Skin"));
        // randomOnline returns null without a connection or when no other player qualifies, and
        // then the skin stays unchanged.
        presets.addEntry(Ui.tip(Ui.chip("Zuf\u00e4llig aus der Tab-Liste", false, menu.acting(() -> {
            String player = randomOnline(menu);
            if (player != null) {
                friends.skin(chosen, player);
                menu.addon().skins().state(player);
            }
        })), "Der Skin eines zuf\u00e4lligen Spielers, der gerade online ist"));
        menu.add(presets);

        // Each option reads label plus percent, for example "<label> 50 %".
        HorizontalListWidget size = Ui.segmented(java.util.List.of(FriendSize.values()), friend.size(),
                value -> value.label() + " " + value.percent() + " %", value -> menu.act(() -> friends.size(chosen, value)));
        size.addId("pw-control-group");
        menu.add(SettingsView.row("", "Gr\u00f6\u00dfe", "Wie gro\u00df er neben dir ist", size));

        SwitchWidget shown = SwitchWidget.create(value -> menu.act(() -> friends.shown(chosen, value)));
        shown.setValue(friend.shown());
        shown.addId("pw-switch");
        menu.add(SettingsView.row("", "Kommt mit", "Aus: bleibt in der Liste, ist aber nicht zu sehen", shown));
    }

    /**
     * Short text of what the friend wears under each Look tab; an empty string means nothing worth
     * labelling.
     */
    private static String worn(Friends.Friend friend, Look look) {
        return switch (look) {
            // NONE and ear hats give no hat label; ear hats are reported under EARS instead.
            case HATS -> friend.hat().ears() || friend.hat() == FriendHat.NONE ? "" : friend.hat().label();
            case EARS -> friend.hat().ears() ? friend.hat().label() : "";
            // AUTO wings give no label; other wings are named according to whether the kind flies.
            case WINGS -> friend.wings() == FriendWings.AUTO ? "" : friend.wings().label(friend.kind().winged());
        };
    }

    private static void wear(PreiswaechterMenu menu, Friends friends, FriendSkins skins, Friends.Friend friend, int chosen) {
        // A static look, once picked, stays in effect for every friend. Until then the tab follows
        // the current hat: EARS for an ears hat, HATS otherwise, never WINGS.
        Look look = FriendsView.look != null ? FriendsView.look
                : friend.hat().ears() ? Look.EARS : Look.HATS;

        HorizontalListWidget sub = Ui.segmented(java.util.List.of(Look.values()), look,
                x -> worn(friend, x).isEmpty() ? x.label : x.label + "  \u00b7  " + worn(friend, x),
                x -> menu.act(() -> FriendsView.look = x));
        sub.addId("pw-tabs");
        menu.add(sub);

        // Each case builds tiles for one Look and lays them out through rows().
        switch (look) {
        case HATS -> hats(menu, friends, skins, friend, chosen);
        case EARS -> ears(menu, friends, skins, friend, chosen);
        case WINGS -> wings(menu, friends, skins, friend, chosen);
        }
    }

    /**
     * Lists every hat that is not an ears hat, including NONE. Only NONE gets a tooltip, since
     * tile() skips the tip when about is null.
     */
    private static void hats(PreiswaechterMenu menu, Friends friends, FriendSkins skins, Friends.Friend friend, int chosen) {
        java.util.List<Widget> tiles = new java.util.ArrayList<>();
        for (FriendHat hat : FriendHat.values()) {
            if (hat.ears()) continue;
            tiles.add(tile(head(skins, friend).wearing(FriendHatPicture.of(hat, null)), hat.label(),
                    friend.hat() == hat, hat == FriendHat.NONE ? "Ohne Kopfschmuck" : null,
                    menu.acting(() -> friends.hat(chosen, hat))));
        }
        rows(menu, tiles);
    }

    /**
     * Ear tiles preview each hat in the colour variant chosen from the friend's current hatColour.
     */
    private static void ears(PreiswaechterMenu menu, Friends friends, FriendSkins skins, Friends.Friend friend, int chosen) {
        FriendHat worn = friend.hat();
        java.util.List<Widget> tiles = new java.util.ArrayList<>();
        for (FriendHat hat : FriendHat.values()) {
            // MY_EARS is left out here and appended separately below.
            if (!hat.ears() || hat == FriendHat.MY_EARS) continue;
            String variant = hat.colour(friend.hatColour());
            tiles.add(tile(head(skins, friend).wearing(FriendHatPicture.of(hat, variant)), hat.label(),
                    worn == hat, hat.cosmetic().about(), menu.acting(() -> friends.hat(chosen, hat))));
        }
        // "Wie meine" appears only when HASENOHREN is available, or when the friend already wears
        // MY_EARS so its active tile does not vanish.
        if (Cosmetic.HASENOHREN.available() || worn == FriendHat.MY_EARS)
            tiles.add(tile(head(skins, friend).wearing(FriendHatPicture.of(FriendHat.MY_EARS, null)), "Wie meine",
                    worn == FriendHat.MY_EARS, "Partnerlook: tr\u00e4gt immer die Ohren, die du tr\u00e4gst, in deinen Farben",
                    menu.acting(() -> friends.hat(chosen, FriendHat.MY_EARS))));
        rows(menu, tiles);

        // Warns when the friend copies the player's ears but the player wears no available ears.
        if (worn == FriendHat.MY_EARS && !wearsEars())
            menu.add(Ui.text("Du tr\u00e4gst gerade keine Ohren \u2013 such dir welche unter Cosmetics bei Kopf aus",
                    0xE0B060, "pw-kind-group"));

        // Colour tiles follow whatever hat is worn, ears or not; a hat without variants ends the
        // picker here.
        java.util.List<Cosmetic.Variant> variants = worn.colours();
        if (variants.isEmpty()) return;
        menu.add(Ui.text("Farbe der " + worn.label(), 0x7FB8C8, "pw-kind-group"));
        String current = friend.hatColour();
        java.util.List<Widget> colours = new java.util.ArrayList<>();
        // Each tile previews the worn hat in that variant, and is active when its id equals the
        // stored hatColour.
        for (Cosmetic.Variant variant : variants)
            colours.add(tile(head(skins, friend).wearing(FriendHatPicture.of(worn, variant.id())), variant.label(),
                    variant.id().equals(current), null, menu.acting(() -> friends.hatColour(chosen, variant.id()))));
        rows(menu, colours);
    }

    /** Fl\u00fcgel zum Anziehen; wer als Flieger mitl\u00e4uft, fliegt damit, die anderen flattern nur. */
    private static void wings(PreiswaechterMenu menu, Friends friends, FriendSkins skins, Friends.Friend friend, int chosen) {
        // flies comes from the kind. It changes the wing preview, the label and the tooltip; for
        // example AUTO on a flying kind reads "Seine eigenen Flügel".
        boolean flies = friend.kind().winged();
        java.util.List<Widget> tiles = new java.util.ArrayList<>();
        for (FriendWings wings : FriendWings.values()) {
            tiles.add(tile(new MimiPreviewWidget(skins, friend.skin(), friend.kind(), false)
                            .fromBehind(FriendHatPicture.wings(wings, flies)), wings.label(flies),
                    friend.wings() == wings,
                    wings == FriendWings.AUTO
                            ? (flies ? "Seine eigenen Fl\u00fcgel" : "Ohne Fl\u00fcgel")
                            : wings.label(true) + "-Fl\u00fcgel" + (flies ? ", damit fliegt er" : " \u2013 flattern sanft"),
                    menu.acting(() -> friends.wings(chosen, wings))));
        }
        rows(menu, tiles);
    }

    /**
     * A head-only preview that is never drawn as hidden, used by the hat and ear tiles.
     */
    private static MimiPreviewWidget head(FriendSkins skins, Friends.Friend friend) {
        return new MimiPreviewWidget(skins, friend.skin(), friend.kind(), false).headOnly();
    }

    /**
     * A clickable tile; the active id and white name mark the current choice, and a tooltip is
     * added only when about is non-null.
     */
    private static Widget tile(MimiPreviewWidget picture, String name, boolean chosen, String about, Runnable pick) {
        DivWidget card = new DivWidget();
        card.addId("pw-wear-tile");
        if (chosen) card.addId("pw-wear-tile-active");
        card.addChild(picture.addId("pw-wear-picture"));
        card.addChild(Ui.text(name, chosen ? 0xFFFFFF : 0xC8D0DC, "pw-wear-name"));
        DivWidget clickable = Ui.clickable(card, pick);
        return about == null ? clickable : Ui.tip(clickable, about);
    }

    private static void rows(PreiswaechterMenu menu, java.util.List<Widget> tiles) {
        // Tiles are split into rows of across(84, 5). For example, 7 tiles with 5 per row give
        // slices [0, 5) and [5, 7).
        int per_row = across(84, WEAR_PER_ROW);
        for (int at = 0; at < tiles.size(); at += per_row) {
            HorizontalListWidget line = new HorizontalListWidget();
            line.addId("pw-wear-row");
            for (Widget tile : tiles.subList(at, Math.min(tiles.size(), at + per_row))) line.addEntry(tile);
            menu.add(line);
        }
    }

    /** Ob du selbst gerade verf\u00fcgbare Ohren tr\u00e4gst \u2013 f\u00fcr \u201eWie meine\u201c. */
    private static boolean wearsEars() {
        // Reads the ears piece of the outfit returned by Cosmetics.outfit(null, true).
        de.alvera.preiswaechter.cosmetics.Outfit.Piece ears =
                de.alvera.preiswaechter.cosmetics.Cosmetics.outfit(null, true).ears();
        // True only when there is a piece, its cosmetic counts as ears, and that cosmetic is
        // available.
        return ears != null && ears.cosmetic().ears() && ears.cosmetic().available();
    }

    private static FriendHatPicture.Picture picture(Friends.Friend friend) {
        // Picture of the friend's hat in its stored colour, shared by card, stage and side
        // previews.
        return FriendHatPicture.of(friend.hat(), friend.hatColour());
    }

    /** Ein zuf\u00e4lliger anderer Spieler aus der Tab-Liste; Bedrock-Namen mit f\u00fchrendem Punkt z\u00e4hlen mit. */
    private static String randomOnline(PreiswaechterMenu menu) {
        var game = de.alvera.labyshim.Laby.labyAPI().minecraft();
        var network = game.getClientPacketListener();
        // Without a packet listener there is no player list, so the result is null.
        if (network == null) return null;
        String self = menu.addon().labyAPI().getName();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (var i : network.getNetworkPlayerInfos()) {
            String n = i.profile() == null ? null : i.profile().getUsername();
            // Keeps names of 1 to 16 letters, digits or underscores with an optional leading dot,
            // so ".abc_1" passes and "a-b" does not. The player's own name is excluded, ignoring
            // case.
            if (n != null && n.matches("\\.?[A-Za-z0-9_]{1,16}") && !n.equalsIgnoreCase(self)) names.add(n);
        }
        // A fresh Random is created for each pick; an empty list gives null.
        return names.isEmpty() ? null : names.get(new java.util.Random().nextInt(names.size()));
    }

    /**
     * Text field with the section's style id, a length limit, a dark grey placeholder and a
     * starting text.
     */
    private static TextFieldWidget field(String value, int maxLength, String placeholder) {
        TextFieldWidget field = new TextFieldWidget();
        field.addId("pw-text");
        field.maximalLength(maxLength);
        field.placeholder(Component.text(placeholder, NamedTextColor.DARK_GRAY));
        field.setText(value);
        return field;
    }

    /**
     * Status line for a skin name; an empty name means the player's own skin and needs no lookup.
     */
    private static String skinStatus(PreiswaechterMenu menu, String typed) {
        if (typed.isEmpty()) return "Tr\u00e4gt deinen Skin";
        var lookup = menu.addon().skins();
        var skin = lookup.skin(typed);
        // The switch maps each lookup state to one sentence. FOUND prefers the resolved skin's
        // name and falls back to the typed one. NOT_FOUND words the message differently when
        // SkinLookup.bedrock recognises the name.
        return switch (lookup.state(typed)) {
        case LOADING -> "Skin von " + typed + " wird geladen \u2026";
        case FOUND -> "Tr\u00e4gt den Skin von " + (skin == null ? typed : skin.name());
        case NOT_FOUND -> de.alvera.preiswaechter.draw.SkinLookup.bedrock(typed)
                ? "Bedrock-Spieler " + typed + " bei GeyserMC nicht gefunden"
                : typed + " nicht gefunden";
        case NO_SKIN -> typed + " hat keinen eigenen Skin";
        case FAILED -> "Mojang gerade nicht erreichbar \u2013 wird gleich wieder versucht";
        };
    }

    /**
     * The KIND part shows coat colours first, then kinds grouped by ground, air and on-you places,
     * then the pair button.
     */
    private static void kinds(PreiswaechterMenu menu, Friends friends, Friends.Friend friend, java.util.List<Friends.Friend> list) {
        int chosen = selected;
        menu.add(Ui.section("Wie er mitkommt  \u00b7  " + FriendKind.values().length + " Arten"));
        coats(menu, friends, friend, chosen);
        kindGroup(menu, friends, friend, list, chosen, "Am Boden", FriendKind.Place.GROUND);
        kindGroup(menu, friends, friend, list, chosen, "In der Luft", FriendKind.Place.AIR);
        kindGroup(menu, friends, friend, list, chosen, "Auf dir", null);

        HorizontalListWidget more = new HorizontalListWidget();
        more.addId("pw-tools");
        /* Passen noch zwei ins Set? Sonst sagt der Hinweis, dass kein Platz mehr ist. */
        boolean free = friends.size() <= 38;
        more.addEntry(Ui.tip(Ui.chip("Engel & Teufel als Paar dazu", false, menu.acting(() -> {
                    int engel = friends.addPair();
                    if (engel >= 0) {
                        selected = engel;
                        deleting = -1;
                    }
                })),
                free ? "Zwei neue Mimis in deinem Skin: der Engel links, der Teufel rechts an deinen Schultern \u2013 sie schauen sich an und fl\u00fcstern dir abwechselnd ins Ohr"
                        : "Kein Platz f\u00fcr zwei mehr (h\u00f6chstens 40)"));
        menu.add(more);
    }

    /** Farbvarianten der Art, wenn sie welche hat. */
    private static void coats(PreiswaechterMenu menu, Friends friends, Friends.Friend friend, int chosen) {
        java.util.List<FriendKind.Coat> coats = friend.kind().coats();
        if (coats.isEmpty()) return;
        menu.add(Ui.text("Farbe \u00b7 " + friend.kind().label(), 0x7FB8C8, "pw-kind-group"));
        String current = friend.coat();
        int per_row = across(64, 6);
        HorizontalListWidget now = null;
        for (int i = 0; i < coats.size(); i++) {
            if (i % per_row == 0) {
                now = new HorizontalListWidget();
                now.addId("pw-tools");
                menu.add(now);
            }
            FriendKind.Coat coat = coats.get(i);
            // A chip is active when its id equals the friend's stored coat.
            boolean on = coat.id().equals(current);
            now.addEntry(Ui.chip(Component.text("\u25A0 ", TextColor.color(coat.rgb()))
                            .append(Component.text(coat.label(), on ? NamedTextColor.WHITE : NamedTextColor.GRAY)), on,
                    menu.acting(() -> friends.coat(chosen, coat.id()))));
        }
    }

    /** Reiter Verhalten: Einstellungen, beste Freunde und Kn\u00f6pfe f\u00fcr alle Mimis. */
    private static void behaviour(PreiswaechterMenu menu, PreiswaechterConfig config, FriendSkins skins) {
        menu.add(Ui.section("Verhalten"));
        menu.add(SettingsView.toggle(menu, "friendsFirstPerson", "Auch in der Ego-Sicht",
                "L\u00e4ufer und Flieger siehst du auch aus deinen Augen", config.friendsFirstPerson(), false));
        menu.add(SettingsView.toggle(menu, "friendsReactions", "Reaktionen", "Winken, Jubeln, Einschlafen", config.friendsReactions(), false));
        menu.add(SettingsView.toggle(menu, "friendsNames", "Namen anzeigen", "Klein \u00fcber ihren K\u00f6pfen", config.friendsNames(), false));

        // Distance runs from 1 to 12 in steps of 1; only 1 uses the singular "Block".
        menu.add(SettingsView.slider(menu, "friendsDistance", "Abstand zu dir",
                "So weit bleiben L\u00e4ufer und Flieger weg, bevor sie nachkommen", config.friendsDistance(), 1, 12, 1,
                value -> value == 1 ? "1 Block" : value + " Bl\u00f6cke"));

        menu.add(Ui.section("Mit anderen"));
        menu.add(SettingsView.toggle(menu, "friendsShare", "Mit anderen teilen",
                "\u00dcber den ChronoKit-Server, mit deinem Namen", config.friendsShare(), false));
        menu.add(SettingsView.toggle(menu, "friendsPlay", "Miteinander spielen",
                "Begr\u00fc\u00dfen, Spiele und kleine Szenen: Picknick, Orchester, Gruppenfoto \u2026", config.friendsPlay(), false));
        // Counts 0 when friendShare is null, which selects the "nobody nearby" hint.
        int seen = menu.addon().friendShare() == null ? 0 : menu.addon().friendShare().count();
        menu.add(SettingsView.toggle(menu, "friendsOthers", "Mimis anderer sehen",
                seen == 0 ? "Gerade teilt niemand in deiner N\u00e4he"
                        : seen == 1 ? "Gerade teilt 1 Spieler in deiner N\u00e4he seine Mimis"
                        : "Gerade teilen " + seen + " Spieler in deiner N\u00e4he ihre Mimis",
                config.friendsOthers(), false));
        // The limit slider appears only while seeing others is on. It runs from 20 to 400 in steps
        // of 20, and 400 reads "alle".
        if (config.friendsOthers().get())
            menu.add(SettingsView.slider(menu, "friendsOthersMax", "H\u00f6chstens so viele fremde",
                    "Stehen viele mit vielen Mimis herum: die der n\u00e4chsten Spieler zuerst", config.friendsOthersMax(),
                    20, 400, 20, value -> value >= 400 ? "alle" : Integer.toString(value)));

        /* Ab dem f\u00fcnften Treffen steht der Name in Pink, mit Herz davor. */
        FriendBonds bonds = menu.addon().friendBonds();
        // The section is added only when best(1) has an entry; the list then shows the entries of
        // best(5).
        if (bonds != null && !bonds.best(1).isEmpty()) {
            menu.add(Ui.section("Beste Freunde deiner Mimis"));
            for (FriendBonds.Bond bond : bonds.best(5)) {
                // Five or more meetings switch the bullet to a heart, turn the name pink and add
                // the best-friends note.
                boolean best = bond.meetings() >= 5;
                menu.add(Ui.text(Component.text((best ? "\u2764 " : "\u2022 ") + bond.name(),
                                TextColor.color(best ? 0xFF8FB8 : 0xE6E9EF))
                                .append(PreiswaechterMenu.gray("  \u00b7  " + bond.meetings() + (bond.meetings() == 1 ? " Treffen" : " Treffen")
                                        + (best ? "  \u00b7  beste Freunde" : ""))),
                        "pw-para"));
            }
        }

        HorizontalListWidget events = new HorizontalListWidget();
        events.addId("pw-tools");
        // Same two group actions as in side(); cheer needs skins, and the line-up also closes the
        // menu.
        events.addEntry(Ui.tip(Ui.chip("Jetzt jubeln lassen", true, () -> {
            if (skins != null) skins.cheer();
        }), "Alle jubeln einmal \u2013 schau sie dir in F5 an"));
        events.addEntry(Ui.tip(Ui.chip("F\u00fcr ein Foto aufstellen", false, () -> {
            if (skins != null) {
                skins.lineUp();
                menu.close();
            }
        }), "Alle L\u00e4ufer und Flieger stellen sich in einer Reihe vor dir auf"));
        menu.add(events);
        menu.add(Ui.text(PreiswaechterMenu.gray(
                        "Sie haben ihren eigenen Kopf: Bist du nah, bleiben sie stehen, bummeln herum und schauen sich um. "
                                + "Erst wenn du ein paar Bl\u00f6cke weg bist, kommen sie hinterher. "
                                + "Duck dich und schau einen an: Herzchen. "
                                + "Bei Level-Aufstieg und seltenen Funden jubeln sie, Spielern in der N\u00e4he winken sie, nach 45 Sekunden ohne Bewegung schlafen sie ein."),
                "pw-calm"));
    }

    /**
     * Filter: a null group takes every kind whose place is on the player; otherwise only kinds
     * with exactly that place.
     */
    private static void kindGroup(PreiswaechterMenu menu, Friends friends, Friends.Friend friend,
                                  java.util.List<Friends.Friend> list, int chosen,
                                  String title, FriendKind.Place group) {
        java.util.List<FriendKind> kinds = new java.util.ArrayList<>();
        for (FriendKind kind : FriendKind.values())
            if (group == null ? kind.place().onYou() : kind.place() == group) kinds.add(kind);
        menu.add(Ui.text(title + "  \u00b7  " + kinds.size(), 0x7FB8C8, "pw-kind-group"));
        // At most four 108-wide tiles per row, fewer when across finds less room.
        int per_row = across(108, KINDS_PER_ROW);
        HorizontalListWidget now = null;
        for (int i = 0; i < kinds.size(); i++) {
            if (i % per_row == 0) {
                now = new HorizontalListWidget();
                now.addId("pw-kind-row");
                menu.add(now);
            }
            FriendKind kind = kinds.get(i);
            DivWidget card = new DivWidget();
            card.addId("pw-kind-tile");
            if (kind == friend.kind()) card.addId("pw-kind-tile-active");
            card.addChild(Ui.item(kind.item()).addId("pw-kind-icon"));
            // Kinds declared after UNICYCLE count as new: they get a gold name and a "Neu ·"
            // tooltip prefix unless they are the current kind.
            boolean fresh = kind.ordinal() > FriendKind.UNICYCLE.ordinal();
            card.addChild(Ui.text(kind.label(), kind == friend.kind() ? 0xFFFFFF : fresh ? 0xFFD98A : 0xC8D0DC, "pw-kind-name"));
            String tip = (fresh ? "Neu \u00b7 " : "") + kind.hint() + taken(kind, list, chosen);
            // Clicking sets the kind of the friend captured in chosen.
            now.addEntry(Ui.tip(Ui.clickable(card, menu.acting(() -> friends.kind(chosen, kind))), tip));
        }
    }

    /** Hinweis, wo die Art sitzt und ob ihr Platz schon von anderen sichtbaren Mimis belegt ist. */
    private static String taken(FriendKind kind, java.util.List<Friends.Friend> list, int self) {
        // Ground and air kinds only report where they go. On-you kinds check the other visible
        // friends, skipping the friend being edited.
        FriendKind.Place where = kind.place();
        if (!where.onYou()) return where == FriendKind.Place.AIR ? "  \u00b7  fliegt" : "  \u00b7  am Boden";
        // holders is how many friends the place seats; others counts visible friends already on
        // exactly that place.
        int holders = where.seats(), others = 0;
        FriendKind.Place clash = null;
        for (int i = 0; i < list.size(); i++) {
            if (i == self || !list.get(i).shown()) continue;
            FriendKind.Place theirs = list.get(i).kind().place();
            if (theirs == where) others++;
            else if (where.clashes(theirs) && clash == null) clash = theirs;
        }
        // A clash outranks a full place. For example, with 2 seats and two other visible friends
        // on the place, and no clash, the result is "… schon belegt".
        if (clash != null) return "  \u00b7  geht nicht zusammen mit " + where(clash) + " (gleicher Platz)";
        if (others >= holders) return "  \u00b7  " + where(where) + " schon belegt";
        // With room left the hint depends on the place and side: HAND is visible in first person,
        // a negative side means the left shoulder, a positive side the right, and 0 sits on the
        // player.
        return where == FriendKind.Place.HAND ? "  \u00b7  auch aus deinen Augen zu sehen"
                : kind.side() < 0 ? "  \u00b7  links an deiner Schulter (F5)"
                : kind.side() > 0 ? "  \u00b7  rechts an deiner Schulter (F5)"
                : "  \u00b7  sitzt auf dir (F5)";
    }

    private static String where(FriendKind.Place place) {
        // German name of each on-you place for the hints; any place not listed falls to
        // "Rucksack".
        return switch (place) {
            case HEAD -> "Kopf";
            case HALO -> "Platz \u00fcber dem Kopf";
            case NECK -> "Halskette";
            case SHOULDER -> "Schultern";
            case HOOD -> "Kapuze";
            case CHEST -> "Bauchtrage";
            case BELLY -> "Bauchtasche";
            case HIP -> "G\u00fcrteltaschen";
            case LEG -> "Beine";
            case FOOT -> "F\u00fc\u00dfe";
            case PIGGYBACK -> "Huckepack";
            case ARM -> "Oberarme";
            case HAND -> "Werkzeug";
            case BESIDE -> "Pl\u00e4tze neben deinem Kopf";
            case CHARM -> "G\u00fcrtelschlaufen";
            default -> "Rucksack";
        };
    }
}
