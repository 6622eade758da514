/*
 * Handles the typed gokart command. With no argument or with "rennen", it opens a Gokart screen on
 * the next tick. "zuschauen" starts or stops the kart camera, and "beitreten" joins a lobby by
 * code and then shows the race screen. Every other input goes, prefixed with "kart", to
 * GameCommand.run, and tab completion offers the matching entries of WORDS.
 */
package de.alvera.preiswaechter.games;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.chat.command.Command;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.v1_21_11.GokartScreen;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import java.util.List;
import java.util.Locale;

/** {@code /gokart} - opens the Gokart screens, handles the racing lobby and hands everything else on to the
 *  kart game command. */
public final class GokartCommand extends Command {

    /** What a player can type. */
    public static final List<String> WORDS = List.of("rennen", "beitreten", "scannen", "fahren", "probe",
            "liste", "entfernen", "stopp", "weiter", "kamera", "zuschauen");

    private final PreiswaechterAddon addon;

    public GokartCommand(PreiswaechterAddon addon) {
        super("gokart");
        this.addon = addon;
    }

    @Override
    public boolean execute(String prefix, String[] args) {
        // Every path returns true, so the command always counts as handled, even for unknown words
        // that the kart game command must deal with.
        if (args.length == 0) {
            Laby.labyAPI().minecraft().executeNextTick(GokartScreen::show);
            return true;
        }
        String head = args[0];
        if (head.equalsIgnoreCase("rennen")) {
            Laby.labyAPI().minecraft().executeNextTick(GokartScreen::showRace);
            return true;
        }
        if (head.equalsIgnoreCase("zuschauen")) { // "aus" or "stopp" ends the camera, anything else names who to film
            final boolean stop = args.length > 1
                    && (args[1].equalsIgnoreCase("aus") || args[1].equalsIgnoreCase("stopp"));
            // With no second word, film receives null; a second word of "aus" or "stopp" never
            // reaches film.
            final String spectate = args.length > 1 && !stop ? args[1] : null;
            Laby.labyAPI().minecraft().executeNextTick(() -> {
                if (stop) {
                    KartWatch.stopCamera();
                } else {
                    KartWatch.film(spectate);
                }
            });
            return true;
        }
        if (head.equalsIgnoreCase("beitreten")) {
            // Without a code, only the usage hint is shown and nothing is sent.
            if (args.length < 2) {
                KartRace.say(Component.text("Beitreten: /gokart beitreten <Code>", NamedTextColor.GRAY));
                return true;
            }
            // join only posts the request, so the race screen opens while the server's answer may
            // still be outstanding.
            KartRace.join(args[1]);
            Laby.labyAPI().minecraft().executeNextTick(GokartScreen::showRace);
            return true;
        }
        // For example, /gokart liste 3 arrives as [liste, 3] and is forwarded as [kart, liste, 3].
        final String[] tail = new String[args.length + 1]; // everything else goes to the kart game command
        tail[0] = "kart";
        System.arraycopy(args, 0, tail, 1, args.length);
        GameCommand.run(addon, tail);
        return true;
    }

    @Override
    public List<String> complete(String[] args) {
        if (args.length <= 1) {
            // The typed word is lower-cased because WORDS is all lower case, so "REN" still offers
            // "rennen"; from the second word on, nothing is offered.
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return WORDS.stream().filter(word -> word.startsWith(prefix)).toList();
        }
        return List.of();
    }
}
