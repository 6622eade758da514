/*
 * Builds the minigame section of the menu as rows of chips, reading state from the addon's
 * MimiGames, KartTracks and GameBoards. fill adds rows in a fixed order: pending invites, the
 * current unended match, players returned by nearby, then the dance, gokart and leaderboard
 * entries. Most chip actions are wrapped in menu.act; the match open chip and the gokart and
 * leaderboard open chips call their targets directly. state joins the three revision counters into
 * one key so the caller can tell when fill must run again. quick is a separate entry that offers
 * every game against a player known only by name.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.games.GameBoards;
import de.alvera.preiswaechter.games.GameCommand;
import de.alvera.preiswaechter.games.MimiGame;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.kart.KartTracks;
import de.alvera.preiswaechter.v1_21_11.DancePickScreen;
import de.alvera.preiswaechter.v1_21_11.GameBoardScreen;
import de.alvera.preiswaechter.v1_21_11.GokartScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * The minigame section of the menu: invites, the running match,
 * nearby ChronoKit players, solo dance, gokart and the leaderboards.
 */
final class GamesView {
    /**
     * GOLD colours the "1." marker before each board leader; YOU colours the viewer's own place,
     * or the leader's name when the viewer is first.
     */
    private static final int GOLD = 0xFFC83D;
    private static final int YOU = 0x3DE0FF;

    private GamesView() {
    }

    /** Changes when the pages need a rebuild. */
    static String state(PreiswaechterMenu menu) {
        // Returns "" without touching KartTracks or GameBoards when there is no MimiGames;
        // otherwise revisions 5, 2 and 9 give "5:2:9", and any change to one of them changes the
        // key.
        MimiGames games = menu.addon().games();
        return games == null ? "" : games.revision() + ":"
                + KartTracks.get().revision() + ":" + GameBoards.get().revision();
    }

    static void fill(PreiswaechterMenu menu) {
        MimiGames games = menu.addon().games();
        // With no MimiGames nothing is added, not even the dance, gokart or leaderboard sections.
        if (games == null) return;
        menu.add(Ui.section("Mimi-Spiele"));
        // Both chips answer the invite by invite.match(), true to accept and false to decline.
        for (MimiGames.Invite invite : games.invites()) {
            HorizontalListWidget answers = new HorizontalListWidget();
            answers.addId("pw-control-group");
            answers.addEntry(Ui.chip("Annehmen", true, () -> menu.act(() -> games.answer(invite.match(), true))));
            answers.addEntry(Ui.chip("Nein danke", false, () -> menu.act(() -> games.answer(invite.match(), false))));
            menu.add(SettingsView.row("", invite.fromName() + " lädt dich ein",
                    invite.label() + "  ·  " + invite.game().about(), answers));
        }
        MimiGames.Match match = games.match();
        if (match != null && !match.ended()) {
            HorizontalListWidget chips = new HorizontalListWidget();
            chips.addId("pw-control-group");
            if (match.playing() && match.game() != MimiGame.SOCCER && match.game() != MimiGame.KART)
                chips.addEntry(Ui.chip("Öffnen", true, games::open));
            // While match.invited() is true this chip withdraws the pending invite, otherwise it
            // gives up the match; both cases call games.leave.
            chips.addEntry(Ui.chip(match.invited() ? "Zurücknehmen" : "Aufgeben", false,
                    () -> menu.act(games::leave)));
            // A pending invite shows a waiting line; a started match shows the opponent and the
            // text games.score returns for it.
            String detail = match.invited()
                    ? "Warte auf " + match.opponentName() + " …"
                    : "Gegen " + match.opponentName() + "  ·  " + games.score(match);
            menu.add(SettingsView.row("", match.game().label(), detail, chips));
        }
        List<class_1657> near = nearby(menu);
        if (near.isEmpty())
            menu.add(Ui.text(PreiswaechterMenu.gray(
                    "Spieler mit ChronoKit in deiner Nähe erscheinen hier."), "pw-calm"));
        for (class_1657 player : near) {
            String name = player.method_7334().name();
            // The number shown is Math.round of method_5739 measured against the client's
            // field_1724, so 12.6 shows as 13.
            menu.add(SettingsView.row("", name,
                    "Hat ChronoKit  ·  " + Math.round(player.method_5739(
                            class_310.method_1551().field_1724)) + " Blöcke weg",
                    gameChips(menu, games, player.method_5667(), name)));
        }
        dance(menu);
        kart(menu);
        board(menu);
    }

    /** The solo dance: opens the song picker. */
    private static void dance(PreiswaechterMenu menu) {
        HorizontalListWidget chips = new HorizontalListWidget();
        chips.addId("pw-control-group");
        // Passing null for both the UUID and the name opens the picker with no partner, unlike the
        // dance chip in gameChips.
        chips.addEntry(Ui.chip("Lied wählen", true, () -> menu.act(() -> DancePickScreen.open(null, null))));
        menu.add(SettingsView.row("", "Allein tanzen", "13 Lieder oder dein eigenes, Leicht bis Experte",
                chips));
    }

    /** The leaderboard overview: your best place and the leader of each game. */
    private static void board(PreiswaechterMenu menu) {
        menu.add(Ui.section("Bestenliste"));
        GameBoards boards = GameBoards.get();
        // Best own place over all games.
        GameBoards.Kind best = null;
        for (GameBoards.Kind kind : GameBoards.Kind.values()) {
            GameBoards.Mine mine = boards.board(kind).me();
            if (mine.place() > 0 && (best == null || mine.place()
                    < boards.board(best).me().place()))
                best = kind;
        }
        String summary = best == null
                ? "Podest, Statistiken, Wochenliste"
                : "Bester Platz: " + boards.board(best).me().place() + ". " + best.tab();
        HorizontalListWidget chips = new HorizontalListWidget();
        chips.addId("pw-control-group");
        chips.addEntry(Ui.tip(Ui.chip("Öffnen", true, GameBoardScreen::show),
                "Die Bestenliste: auch mit /chronokit spiel bestenliste"));
        menu.add(SettingsView.row("", "Alle Spiele", summary, chips));
        for (GameBoards.Kind kind : GameBoards.Kind.values()) {
            GameBoards.Board board = boards.board(kind);
            List<GameBoards.Entry> top = board.top();
            Component detail = Component.text(kind.tab() + ":  ", NamedTextColor.WHITE);
            int place = board.me().place();
            // Only places from 2 upward get the "du N." prefix; place 1 is shown instead by
            // colouring the leader's name with YOU, and 0 shows nothing.
            if (place > 1)
                detail = detail.append(Component.text("du " + place + ".", TextColor.color(YOU)))
                        .append(PreiswaechterMenu.gray("   ·   "));
            // An empty board says "no points yet" for RACE and "no wins yet" for every other kind.
            if (top.isEmpty()) {
                detail = detail.append(PreiswaechterMenu.gray(kind == GameBoards.Kind.RACE
                        ? "noch keine Punkte" : "noch keine Siege"));
            } else {
                detail = detail.append(Component.text("1. ", TextColor.color(GOLD)))
                        .append(Component.text(top.get(0).name() + " ",
                                place == 1 ? TextColor.color(YOU) : NamedTextColor.WHITE))
                        .append(PreiswaechterMenu.gray(String.valueOf(top.get(0).score())));
            }
            // One row per kind: its icon followed by the coloured detail text.
            DivWidget row = new DivWidget();
            row.addId("pw-mat");
            row.addChild(Ui.item(kind.icon()).addId("pw-mat-icon"));
            row.addChild(Ui.text(detail, "pw-mat-name"));
            menu.add(row);
        }
    }

    /** The gokart window entry with the number of known tracks. */
    private static void kart(PreiswaechterMenu menu) {
        menu.add(Ui.section("Mimi-Gokart"));
        List<String> tracks = KartTracks.get().names();
        // One track gives "1 Strecke" and three give "3 Strecken"; with no tracks a hint on how to
        // start is shown.
        String detail = tracks.isEmpty()
                ? "Strecke scannen, allein fahren, Kopf an Kopf"
                : tracks.size() + (tracks.size() == 1 ? " Strecke" : " Strecken")
                        + "  ·  allein fahren oder Kopf an Kopf";
        HorizontalListWidget chips = new HorizontalListWidget();
        chips.addId("pw-control-group");
        chips.addEntry(Ui.tip(Ui.chip("Öffnen", true, GokartScreen::show),
                "Das Gokart-Fenster: auch mit /gokart"));
        menu.add(SettingsView.row("", "Gokart-Fenster", detail, chips));
    }

    /** Game chips for a match against one named player. */
    static void quick(PreiswaechterMenu menu, String who) {
        MimiGames games = menu.addon().games();
        // An empty name or missing MimiGames adds no section at all.
        if (games == null || who.isEmpty()) return;
        menu.add(Ui.section("Mimi-Spiel mit " + who));
        HorizontalListWidget chips = new HorizontalListWidget();
        chips.addId("pw-tools");
        // Offers every MimiGame constant, with about() as the tip, and routes each click through
        // openOrInvite.
        for (MimiGame game : MimiGame.values())
            chips.addEntry(Ui.tip(Ui.chip(game.label(), false,
                    () -> menu.act(() -> openOrInvite(games, who, game))), game.about()));
        menu.add(chips);
    }

    // Kart starts a race directly; every other game sends an invite.
    private static void openOrInvite(MimiGames games, String who, MimiGame game) {
        // Unlike gameChips, DANCE here is sent as an invite by name through GameCommand, not
        // opened in the song picker.
        if (game == MimiGame.KART) GokartScreen.raceAgainst(who);
        else GameCommand.invite(games, who, game);
    }

    /**
     * Builds one chip per game for a listed player. The switch expression has no default, so
     * adding a MimiGame constant without a label here stops compilation.
     */
    private static Widget gameChips(PreiswaechterMenu menu, MimiGames games,
                                    UUID player, String name) {
        HorizontalListWidget chips = new HorizontalListWidget();
        chips.addId("pw-control-group");
        for (MimiGame game : MimiGame.values())
            chips.addEntry(Ui.tip(Ui.chip(
                    switch (game) {
                        case DUEL -> "Schere-Stein-Papier";
                        case FOUR -> "Vier";
                        case SOCCER -> "Fußball";
                        case DANCE -> "Tanz";
                        case KART -> "Gokart";
                    }, false, () -> menu.act(() -> {
                        // KART starts a race by name, DANCE opens the song picker with this
                        // player's UUID and name, and the remaining games send an invite by UUID.
                        if (game == MimiGame.KART) GokartScreen.raceAgainst(name);
                        else if (game == MimiGame.DANCE) DancePickScreen.open(player, name);
                        else games.invite(player, name, game);
                    })), game.label() + ": " + game.about()));
        return chips;
    }

    /**
     * Returns an empty list when client.field_1687 or field_1724 is null or the addon has no
     * friendShare. Each id in friendShare().others() is looked up with method_18470; ids that give
     * null are skipped, and so is the client's own field_1724.
     */
    private static List<class_1657> nearby(PreiswaechterMenu menu) {
        List<class_1657> players = new ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null
                || menu.addon().friendShare() == null) return players;
        for (UUID id : menu.addon().friendShare().others().keySet()) {
            class_1657 player = client.field_1687.method_18470(id);
            if (player != null && player != client.field_1724) players.add(player);
        }
        // Sorted ascending by method_5739 against field_1724, the same value each row shows, so
        // the smallest value comes first.
        players.sort((a, b) -> Float.compare(
                a.method_5739(client.field_1724), b.method_5739(client.field_1724)));
        return players;
    }
}
