package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.chat.command.Command;
import de.alvera.preiswaechter.PreiswaechterAddon;

import java.util.Arrays;
import java.util.List;

/** /opbk link CODE links the account straight from chat. Plain /opbk opens the cards page,
 *  /opbk link without a code opens its account tab. */
public final class OpbkCommand extends Command {

    private final PreiswaechterAddon addon;

    public OpbkCommand(PreiswaechterAddon addon) {
        super("opbk");
        this.addon = addon;
    }

    @Override
    public boolean execute(String used, String[] args) {
        if (args.length >= 2 && args[0].equalsIgnoreCase("link")) {
            // Everything after "link" is rejoined with single spaces, so a code typed with spaces
            // arrives as one string.
            CardsView.linkFromChat(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            return true;
        }
        // Plain "/opbk link" with no code falls through here and opens the account tab, while any
        // other argument opens the cards page on its default tab.
        open(addon, args.length > 0 && args[0].equalsIgnoreCase("link") ? "account" : "");
        return true;
    }

    /** Opens the menu on the cards page, optionally on a given tab. */
    public static void open(PreiswaechterAddon addon, String tab) {
        // Open on the next tick.
        Laby.labyAPI().minecraft().executeNextTick(() -> {
            CardsView.open(tab);
            PreiswaechterMenu.show(MenuPage.CARDS);
            Laby.labyAPI().minecraft().minecraftWindow().displayScreen(new PreiswaechterMenu(addon));
        });
    }

    @Override
    public List<String> complete(String[] args) {
        // Suggests "link" only for the first argument.
        return args.length <= 1 ? List.of("link") : List.of();
    }
}
