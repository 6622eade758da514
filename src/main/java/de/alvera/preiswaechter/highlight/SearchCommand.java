/*
 * Handles the /v chat command, which runs a word search through the addon's Highlighter and
 * reports the result in chat. A non-empty query starts a search that marks matches at once, so the
 * counts read right after it come from that search; with no hits, the highlight is switched off
 * again straight away. An empty query turns an active highlight off or, if none is active, prints
 * a usage hint. Tab completion offers the first word of each book name known to the shop link.
 */
package de.alvera.preiswaechter.highlight;

import de.alvera.labyshim.client.chat.command.Command;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ShopLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@code /v <Text>} lässt Villager und Schilder leuchten, an denen dieser Text steht.
 * {@code /v} ohne Text schaltet die Hervorhebung ab.
 */
public final class SearchCommand extends Command {
    
    private static final TextColor ACCENT = TextColor.color(0x3DE0FF);
    
    private final PreiswaechterAddon addon;
    
    public SearchCommand(final PreiswaechterAddon addon) {
        super("v");
        this.addon = addon;
    }
    
    @Override
    public boolean execute(final String alias, final String[] arguments) {
        // Ohne aktiven Server wird der Befehl nicht behandelt.
        if (this.addon.activeServer() == null) {
            // Returning false leaves the command unhandled, so the input is not treated as a /v
            // search.
            return false;
        }
        
        final Highlighter highlighter = this.addon.highlighter();
        // Arguments are joined with single spaces; "/v" alone or "/v   " yields an empty query and
        // takes the off/help branch.
        final String query = String.join(" ", arguments).trim();
        
        if (query.isEmpty()) {
            if (highlighter.isActive()) {
                highlighter.clear();
                say(Component.text("Hervorhebung aus.", NamedTextColor.GRAY));
            } else {
                say(Component.text("/v <Text>", ACCENT).append(Component.text(" lässt Villager und Schilder mit dem Text leuchten, z. B. ", NamedTextColor.GRAY)).append(Component.text("/v rep", ACCENT)).append(Component.text(". Nur ", NamedTextColor.GRAY)).append(Component.text("/v", ACCENT)).append(Component.text(" schaltet wieder aus.", NamedTextColor.GRAY)));
            }
            
            return true;
        }
        
        // search() sets the target and refreshes synchronously, so villagerCount and signCount
        // below already reflect this query.
        highlighter.search(query);
        
        // Both counts are taken before the limit of 150 markers per kind, so the message can
        // report more than are actually marked.
        final int villagers = highlighter.villagerCount();
        final int signs = highlighter.signCount();
        
        // Ohne Treffer wird die Hervorhebung gleich wieder beendet.
        if (villagers == 0 && signs == 0) {
            highlighter.clear();
            say(Component.text("Nichts gefunden für „" + query + "“.", NamedTextColor.GRAY).append(Component.text(" Gesucht wird nur in der Nähe (geladene Chunks).", NamedTextColor.DARK_GRAY)));
            return true;
        }
        
        // Same configuration value that search() used to set the highlight's expiry.
        final int minutes = this.addon.configuration().highlightMinutes().get();
        
        say(Component.text("„" + query + "“: ", ACCENT).append(Component.text(villagers + " Villager · " + signs + (signs == 1 ? " Schild" : " Schilder") + " leuchten", NamedTextColor.WHITE)).append(Component.text(" (" + minutes + " Min., aus mit /v)", NamedTextColor.GRAY)));
        
        return true;
    }
    
    @Override
    public List<String> complete(final String[] arguments) {
        final List<String> suggestions = new ArrayList<>();
        
        // Only the first argument is completed; from the second word on there are no suggestions.
        if (arguments.length > 1) {
            return suggestions;
        }
        
        final String prefix = arguments.length == 0 ? "" : arguments[0].toLowerCase(Locale.ROOT);
        final ShopLink link = this.addon.shop();
        
        // Vorgeschlagen wird nur das erste Wort jedes Buchnamens, ohne Doppelte.
        for (final String name : link == null ? List.<String>of() : link.bookNames()) {
            // For example, "Sharpness V" gives "Sharpness". The prefix test ignores case, but the
            // duplicate check compares exact strings.
            final String token = name.split(" ")[0];
            
            if (token.toLowerCase(Locale.ROOT).startsWith(prefix) && !suggestions.contains(token)) {
                suggestions.add(token);
            }
        }
        
        return suggestions;
    }
    
    private void say(final Component text) {
        displayMessage(Component.text("ChronoKit » ", NamedTextColor.DARK_AQUA).append(text));
    }
    
}
