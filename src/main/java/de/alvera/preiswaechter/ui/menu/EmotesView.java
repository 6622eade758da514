/*
 * Builds the emotes page of PreiswaechterMenu. fill adds the tab row, the tile grid, a one-time
 * notice and the key and visibility settings. side builds the stage with the large
 * EmoteFigureWidget and buttons to play, mark as favourite and turn. subtitle gives the header
 * line. The selected tab, picked emote and pending notice are static, so they outlast each
 * rebuild; click handlers change them through menu.act or menu.acting. Favourites are read via
 * Emote.favourites, written back with Emote.save and capped at 9. Tiles per row depend on the
 * window width and on MapArtView.compact(), which also chooses between the stacked and the
 * side-by-side stage.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.KeybindWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.v1_21_11.EmoteControl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/**
 * Die Emote-Seite des Menüs: Reiter, Kacheln und eine große Vorschau daneben.
 */
final class EmotesView {

    /**
     * Colour of the category and behaviour line on the stage.
     */
    private static final int   ACCENT = 0x3DE0FF;
    private static Emote.Category tab;     // null = Favoriten
    /**
     * Null until pick runs. The big figure's supplier reads this field live.
     */
    private static Emote          picked;
    /** Hinweis, der einmal über der Liste erscheint */
    private static String         notice;

    private EmotesView() {
    }

    static Component subtitle(PreiswaechterAddon addon) {
        var config = addon.configuration();
        Key key = config.emoteKey().get();
        // With no key set, or Key.NONE, the subtitle points to the command instead of a key.
        String how = key != null && key != Key.NONE
                ? "Rad auf " + key.getName()
                : "Rad: /chronokit emote";
        return PreiswaechterMenu.gray(
                Emote.values().length + " Emotes · " + how + " · sichtbar für alle mit ChronoKit"
        );
    }

    static void fill(PreiswaechterMenu menu) {
        PreiswaechterConfig config = menu.addon().configuration();
        List<Emote> favourites = Emote.favourites(config.emoteFavourites().get());
        // Ensures picked is set before tiles compare against it.
        pick(favourites);

        /* "Favoriten" ist der erste Reiter, danach folgen die Kategorien. */
        HorizontalListWidget tabs = new HorizontalListWidget();
        tabs.addId("pw-tools");
        var others = new java.util.ArrayList<Emote.Category>();
        // The null entry stands for the favourites tab and is labelled "Favoriten" below.
        others.add(null);
        others.addAll(java.util.List.of(Emote.Category.values()));
        // Choosing a tab also drops any pending notice.
        tabs.addEntry(Ui.segmented(others, tab, category -> category == null ? "Favoriten" : category.label(),
                category -> menu.act(() -> { EmotesView.tab = category; notice = null; })));
        menu.add(tabs);

        List<Emote> shown = tab == null ? favourites : tab.emotes();
        menu.add(Ui.section(tab == null
                ? "Favoriten – die erste Seite deines Rads"
                : tab.label() + " · " + shown.size() + " Emotes"));

        if (notice != null) {
            // A notice appears on one fill only: it is cleared right after it is added. The
            // favourite button on the stage sets it.
            menu.add(Ui.text(Component.text(notice, TextColor.color(0xFFB347)), "pw-calm"));
            notice = null;
        }

        // Shown whenever the chosen list has no emotes, such as before any favourites exist.
        if (shown.isEmpty()) {
            menu.add(Ui.empty("nether_star", "Noch keine Favoriten",
                    "Wähl ein Emote in einer Kategorie und tipp auf „Favorit“"));
        } else {
            List<Widget> tiles = new java.util.ArrayList<>();
            // Stars appear on favourite tiles in every tab, not only in the favourites tab.
            for (Emote emote : shown) tiles.add(tile(menu, emote, favourites.contains(emote)));
            rows(menu, tiles);
        }

        menu.add(Ui.text(PreiswaechterMenu.gray(tab == null
                ? "Die Favoriten sind die erste Seite des Rads (bis zu 9). Mit Mausrad oder 1–6 blätterst du zu den Kategorien; im Rad setzt ein Rechtsklick einen Favoriten."
                : "Fahr mit der Maus über ein Bild, dann bewegt es sich. Ein Klick zeigt es groß."
        ), "pw-calm"));
        menu.add(Ui.section("So verhalten sich Emotes"));
        /* Ist die Taste schon anderweitig belegt, sagt die Zeile mit was. */
        Key bound = config.emoteKey().get();
        // keyTaken receives the key id; a non-null result is the name of the other binding and
        // replaces the description with a warning.
        String stolen = bound == null || bound == Key.NONE
                ? null
                : EmoteControl.keyTaken(bound.getId());
        menu.add(SettingsView.row(
                "emoteKey", "Emote-Rad",
                stolen == null
                        ? "Halten, zeigen, loslassen"
                        : "Auch belegt mit „" + stolen + "“ – wähl eine andere Taste",
                keyField(menu, config)
        ));
        menu.add(SettingsView.toggle(menu, "emotesShare", "Andere sehen meine Emotes",
                "Alle mit ChronoKit auf deinem CityBuild", config.emotesShare(), false));
        menu.add(SettingsView.toggle(menu, "emotesShowOthers", "Emotes anderer zeigen",
                "Nur von Spielern mit ChronoKit", config.emotesShowOthers(), false));
        menu.add(Ui.text(PreiswaechterMenu.gray(
                "Die Kamera bleibt, wie sie ist – mit F5 siehst du dich selbst. "
                        + "Laufen, Springen, Schleichen oder ein Treffer beenden ein Emote. Nur Optik – kein Vorteil, nichts geht an OPSUCHT."
        ), "pw-calm"));
    }

    /** Das Tastenfeld für das Emote-Rad; eine Änderung wird sofort gespeichert. */
    private static Widget keyField(PreiswaechterMenu menu, PreiswaechterConfig config) {
        // Each new key is saved at once, and settingChanged is signalled.
        KeybindWidget field = new KeybindWidget(key -> {
            config.emoteKey().set(key);
            menu.settingChanged();
        });
        field.key(config.emoteKey().get());
        field.addId("pw-keybind");
        menu.keybind(field);
        return field;
    }

    private static void pick(List<Emote> favourites) {
        // Only fills an empty choice, so a pick survives rebuilds. The default is the first
        // favourite, or GRIDDY when there are none.
        if (picked == null) picked = favourites.isEmpty() ? Emote.GRIDDY : favourites.get(0);
    }

    /* ----------------- Kacheln ----------------- */

    /** Eine Emote-Kachel: die stehende Figur, der Name, der Stern. */
    private static Widget tile(PreiswaechterMenu menu, Emote emote, boolean favourite) {
        // Identity comparison with the static pick decides the highlight and the name colour.
        boolean active = emote == picked;

        DivWidget tile = new DivWidget();
        tile.addId("pw-emote-tile");
        if (active) tile.addId("pw-emote-tile-active");

        // Each tile's figure has a fixed emote and small mode, so it shows a still frame until
        // hovered.
        tile.addChild(new EmoteFigureWidget(() -> emote, false).addId("pw-emote-figure"));
        tile.addChild(Ui.text(emote.label(), active ? 0xFFFFFF : 0xC8D0DC, "pw-emote-name"));
        if (favourite) tile.addChild(Ui.text("★", 0xFFC83D, "pw-emote-star"));

        // A click makes this emote the pick through menu.acting; the tooltip joins the label and
        // hint.
        return Ui.tip(Ui.clickable(tile, menu.acting(() -> picked = emote)), emote.label() + ": " + emote.hint());
    }

    /** So viele Emotes eine Zeile trägt, wie die Breite es hergibt (≤ gewünscht). */
    private static void rows(PreiswaechterMenu menu, List<Widget> tiles) {
        // Tiles are 76 wide and at most 6 fit in a row.
        int across = across(76, 6);
        for (int start = 0; start < tiles.size(); start += across) {
            HorizontalListWidget row = new HorizontalListWidget();
            row.addId("pw-emote-row");
            // Cuts the tiles into runs of across; for example, 14 tiles at 4 across give rows of
            // 4, 4, 4 and 2.
            for (Widget tile : tiles.subList(start, Math.min(tiles.size(), start + across))) {
                row.addEntry(tile);
            }
            menu.add(row);
        }
    }

    private static int across(int kachel, int maximum) {
        // Example: a width of 1000 gives min(960, 860) - 160 = 700. In the wide layout that
        // becomes 392; minus 20 is 372, and 372 / 80 gives 4 per row.
        int content = (int) Math.min(class_310.method_1551().method_22683().method_4486() * 0.96, 860) - 160;
        /* Im breiten Menü teilt sich die Breite mit der Bühne daneben. */
        content = MapArtView.compact() ? content : (int) (content * 0.56);
        int inner = content - 20;
        // At least 2 per row even when the width is tiny, and never more than maximum; for
        // example, 680 / 80 = 8 is capped to 6.
        return Math.max(2, Math.min(maximum, inner / (kachel + 4)));
    }

    /* ----------------- Die Bühne daneben ----------------- */

    /**
     * Die gewählte Figur groß, ihr Name, was sie tut, und Knöpfe zum Abspielen,
     * Favorisieren und Drehen.
     */
    static Widget side(PreiswaechterMenu menu) {
        PreiswaechterConfig config = menu.addon().configuration();
        boolean compact = MapArtView.compact();

        List<Emote> favourites = Emote.favourites(config.emoteFavourites().get());
        // Repeats pick in case side runs before fill.
        pick(favourites);
        // The buttons capture this emote when built, while the big figure reads picked live.
        Emote emote = picked;
        boolean favourite = favourites.contains(emote);

        /* Schmal steht die Auswahl oben, breit als Bühne neben dem Gitter. */
        DivWidget frame = new DivWidget();
        frame.addId(compact ? "pw-top" : "pw-side");
        if (compact) frame.addId("pw-top-tall");
        DivWidget pane = new DivWidget();
        pane.addId(compact ? "pw-top-stage" : "pw-emote-stage");
        // The supplier reads the static pick on each render, so the figure follows a new choice
        // immediately.
        pane.addChild(new EmoteFigureWidget(() -> EmotesView.picked, true).addId("pw-dress-figure"));
        frame.addChild(pane);

        VerticalListWidget<Widget> info = new VerticalListWidget<>();
        info.addId(compact ? "pw-top-info": "pw-emote-info");
        info.addChild(Ui.text(Component.text(emote.label(), NamedTextColor.WHITE), compact ? "pw-top-title" : "pw-emote-title"));
        info.addChild(Ui.text(PreiswaechterMenu.gray(emote.hint()), compact ? "pw-top-line" : "pw-emote-hint"));
        // Emotes that allow walking take precedence, then looping ones; all others play once.
        info.addChild(Ui.text(Component.text(emote.category().label()
                + (emote.moves() ? " · laufen geht, Springen beendet es" : emote.loops() ? " · bis du dich bewegst" : " · einmal"), TextColor.color(ACCENT)), compact ? "pw-top-line" : "pw-emote-hint"));

        /* Abspielen und Favorit nebeneinander. */
        HorizontalListWidget tools = new HorizontalListWidget();
        tools.addId("pw-tools");
        // The menu closes before the emote starts.
        tools.addEntry(Ui.tip(Ui.chip("Abspielen", true, () -> { menu.close(); EmoteControl.play(emote); }),
                "Schließt das Menü und spielt es ab"));
        tools.addEntry(Ui.tip(Ui.chip(favourite ? "★ Favorit" : "☆ Favorit", favourite, menu.acting(() -> {
            // Rereads the favourites from the configuration at click time instead of using the
            // list from build time.
            java.util.List<Emote> current = new java.util.ArrayList<>(Emote.favourites(config.emoteFavourites().get()));
            // remove returns true when the emote was a favourite, so a second click takes it off.
            if (current.remove(emote)) {
                notice = emote.label() + " ist kein Favorit mehr.";
            } else if (current.size() >= 9) {
                notice = "Das Rad hat 9 Plätze für Favoriten – nimm erst einen weg (Reiter Favoriten).";
                // Returns before saving, so at 9 favourites the list stays unchanged and only the
                // notice is set.
                return;
            } else {
                current.add(emote);
                notice = emote.label() + " liegt jetzt auf der ersten Seite deines Rads.";
            }
            // Saves the edited list and signals the setting change.
            config.emoteFavourites().set(Emote.save(current));
            menu.settingChanged();
        })), favourite ? "Von der ersten Seite des Rads nehmen" : "Auf die erste Seite des Rads legen"));
        info.addChild(tools);

        /* Nur im breiten Layout: Knöpfe zum Drehen der Figur. */
        if (!compact) {
            HorizontalListWidget turn = new HorizontalListWidget();
            turn.addId("pw-tools");
            // Positive deltas turn left and negative ones turn right, in 45 degree steps.
            turn.addEntry(Ui.tip(Ui.chip("←", false, () -> EmoteFigureWidget.turn(45F)), "Nach links drehen"));
            // The fixed views -25 (front), -90 (side) and 155 (back) also reset the tilt to -6 via
            // face.
            turn.addEntry(Ui.chip("Vorne", false, () -> EmoteFigureWidget.face(-25F)));
            turn.addEntry(Ui.chip("Seite", false, () -> EmoteFigureWidget.face(-90F)));
            turn.addEntry(Ui.chip("Hinten", false, () -> EmoteFigureWidget.face(155F)));
            turn.addEntry(Ui.tip(Ui.chip("→", false, () -> EmoteFigureWidget.turn(-45F)), "Nach rechts drehen"));
            info.addChild(turn);
        }
        frame.addChild(info);

        // The divider line is added only in the stacked layout.
        if (compact) {
            DivWidget rule = new DivWidget();
            rule.addId("pw-top-rule");
            frame.addChild(rule);
        }
        return frame;
    }


}
