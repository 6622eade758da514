package de.alvera.preiswaechter.games;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.kart.KartTracks;
import de.alvera.preiswaechter.v1_21_11.DancePickScreen;
import de.alvera.preiswaechter.v1_21_11.GameBoardScreen;
import de.alvera.preiswaechter.v1_21_11.GokartScreen;
import de.alvera.preiswaechter.v1_21_11.KartDriving;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_640;

/** Runs Mimis `/chronokit spiel` subcommands: rejoining the current match, answering
 * invites, inviting players, the Gokart subcommands, and opening the board screen and
 * dance picker. */
public final class GameCommand {
    private GameCommand() {
    }

    /** The `/chronokit spiel` entry point. */
    public static void run(PreiswaechterAddon addon, String[] args) {
        MimiGames games = addon.games();
        if (games == null) return;
        switch (args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "") {
            case "" -> {
                // In a running game the bare command rejoins it: the drive for Gokart,
                // a hint for soccer (played outside), the game screen otherwise. Else
                // the first waiting invite is accepted, or the command explains.
                MimiGames.Match current = games.match();
                // The else branches bind to the inner ifs, so the bare command only rejoins when a
                // match is playing; otherwise it falls through to the invite check.
                if (current != null && current.playing())
                    if (current.game() == MimiGame.KART) KartDriving.resume();
                    else if (current.game() == MimiGame.SOCCER)
                        MimiGames.say(Component.text("Fußball spielst du draußen: lauf in den Ball! "
                            + games.score(current), NamedTextColor.GRAY));
                    else Laby.labyAPI().minecraft().executeNextTick(games::open);
                else if (!games.invites().isEmpty())
                    games.answer(games.invites().get(0).match(), true);
                else MimiGames.say(Component.text(
                    "Lade jemanden mit ChronoKit ein: im Menü unter Mimis › Spiele.",
                    NamedTextColor.GRAY));
            }
            case "tanzen", "üben", "ueben" -> DancePickScreen.open(null, null);
            case "annehmen" -> {
                if (args.length > 1) games.answer(args[1], true);
            }
            case "ablehnen" -> {
                if (args.length > 1) games.answer(args[1], false);
            }
            case "aufgeben" -> games.leave();
            case "bestenliste", "rangliste", "top" ->
                Laby.labyAPI().minecraft().executeNextTick(GameBoardScreen::show);
            case "kart", "gokart" -> kart(Arrays.copyOfRange(args, 1, args.length));
            default -> {
                // /chronokit spiel <name> alone shows the game picker; with a game as
                // second word it invites, and for kart the remaining words name the track.
                String name = args[0];
                // A second word that is no known game yields null, so the player is shown the
                // picker instead of an error.
                MimiGame game = args.length > 1 ? MimiGame.of(args[1]) : null;
                if (game == null) choose(name);
                else if (game == MimiGame.KART && args.length > 2)
                    inviteKart(games, name, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                else invite(games, name, game);
            }
        }
    }

    /** The Gokart subcommands: the first word picks the action, the rest is its argument. */
    private static void kart(String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        String rest = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
        switch (sub) {
            case "scannen", "scan" -> KartDriving.scan(rest, scanned -> {});
            case "tempo" -> {
                // A trailing factor like 1,5 or 2x is split off the track name.
                String[] words = rest.trim().split(" +");
                String factor = words.length > 1 ? words[words.length - 1] : "";
                // Accepts forms like 2, 1,5, 1.5 or 2x; a single word is never taken as a factor,
                // so "tempo 2" passes 2 as the track name.
                boolean hasFactor = factor.matches("[0-9]+([.,][0-9]+)?[x\u00d7]?");
                // Cutting the factor's length off the trimmed text keeps the track name's inner
                // spacing as typed.
                KartDriving.tempo(hasFactor ? rest.trim().substring(0, rest.trim().length() - factor.length()).trim()
                    : rest.trim(), hasFactor ? factor : null);
            }
            case "fahren", "start" -> KartDriving.drive(rest, false);
            case "probe", "probefahrt" -> KartDriving.drive(rest, true);
            case "entfernen", "l\u00f6schen" -> KartDriving.remove(rest);
            case "stopp", "stop", "aus" -> KartDriving.stop("Ausgestiegen.");
            case "weiter" -> KartDriving.resume();
            case "kamera" -> KartDriving.nextView();
            case "" -> GokartScreen.show();
            case "liste" -> KartDriving.list();
            default -> MimiGames.say(Component.text(
                "Gokart: /gokart scannen <Name>, fahren [Bahn], probe [Bahn], tempo <Bahn> <1|1,5|2>, liste, entfernen <Bahn>, stopp, weiter, kamera. Gegen jemanden: im Men\u00fc unter Mimis \u203a Spiele.",
                NamedTextColor.GRAY));
        }
    }

    /** Shows a clickable track picker for a kart invite to <name>; with no scanned track,
     * explains how to scan one. */
    public static void kartTracks(String name) {
        List<String> tracks = KartTracks.get().names();
        if (tracks.isEmpty()) {
            MimiGames.say(Component.text(
                "Für Gokart brauchst du zuerst eine Bahn: /gokart scannen <Name> (an der Startlinie aus schwarzer und weißer Wolle).",
                NamedTextColor.GRAY));
            return;
        }
        Component line = Component.text("Gokart mit " + name + " auf welcher Bahn? ", NamedTextColor.WHITE);
        // Clicking a track name runs the invite for that track.
        for (String track : tracks)
            line = line.append(Component.text("[" + track + "]", TextColor.color(0x3DDC84))
                .clickEvent(ClickEvent.runCommand("/chronokit spiel " + name + " kart " + track))
                .hoverEvent(HoverEvent.showText(Component.text("Lädt " + name + " auf „" + track + "“ ein"))))
                .append(Component.text(" "));
        MimiGames.say(line);
    }

    /** A kart invite with the track stated: the invite, or the picker when no track matches. */
    public static void inviteKart(MimiGames games, String to, String words) {
        String track = KartDriving.trackText(words);
        if (track == null) {
            kartTracks(to);
            return;
        }
        UUID opponent = player(to);
        if (opponent == null) {
            MimiGames.say(Component.text(to + " ist gerade nicht auf diesem Server.", NamedTextColor.GRAY));
            return;
        }
        // Compared against the own session's UUID, so self-invites are refused whatever letter
        // case was typed.
        if (opponent.equals(class_310.method_1551().method_1548().method_44717())) {
            MimiGames.say(Component.text("Gegen dich selbst geht es nicht.", NamedTextColor.GRAY));
            return;
        }
        // The tab-list spelling is sent, falling back to the typed name when no match is online.
        games.inviteKart(opponent, exactName(to), track);
    }

    /** Lists every game as a clickable invite to the named player. */
    private static void choose(String name) {
        Component line = Component.text("Mit " + name + " spielen: ", NamedTextColor.WHITE);
        for (MimiGame game : MimiGame.values())
            line = line.append(Component.text("[" + game.label() + "]", TextColor.color(0x3DDC84))
                .clickEvent(ClickEvent.runCommand("/chronokit spiel " + name + " " + game.name().toLowerCase(Locale.ROOT)))
                .hoverEvent(HoverEvent.showText(Component.text(game.about()))))
                .append(Component.text(" "));
        MimiGames.say(line);
    }

    /** Invites <name> to the game: kart shows the track picker, dance opens the dance
     * picker, everything else sends the invite directly. */
    public static void invite(MimiGames games, String name, MimiGame game) {
        if (game == MimiGame.KART) {
            // Kart invites need a track: show the picker.
            kartTracks(name);
            return;
        }
        UUID opponent = player(name);
        if (opponent == null) {
            MimiGames.say(Component.text(name + " ist gerade nicht auf diesem Server.", NamedTextColor.GRAY));
            return;
        }
        if (opponent.equals(class_310.method_1551().method_1548().method_44717())) {
            MimiGames.say(Component.text("Gegen dich selbst geht es nicht.", NamedTextColor.GRAY));
            return;
        }
        // Dance goes through the picker screen first instead of inviting directly.
        if (game == MimiGame.DANCE) DancePickScreen.open(opponent, exactName(name));
        else games.invite(opponent, exactName(name), game);
    }

    /** The UUID of an online player the caller typed in whatever letter case, looked up in
     * the tab list, or null when nobody of that name is around here. */
    public static UUID player(String name) {
        class_640 info = info(name);
        return info == null ? null : info.method_2966().id();
    }

    /** The exact name of an online player the caller typed in whatever letter case, or the
     * typed name when nobody matches. */
    private static String exactName(String name) {
        class_640 info = info(name);
        return info == null ? name : info.method_2966().name();
    }

    private static class_640 info(String name) {
        class_310 client = class_310.method_1551();
        // Without a network connection there is no tab list, so every lookup reports nobody
        // online.
        if (client.method_1562() == null) return null;
        for (class_640 candidate : client.method_1562().method_2880())
            if (candidate.method_2966().name().equalsIgnoreCase(name)) return candidate;
        return null;
    }
}
