package de.alvera.preiswaechter.tools;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.world.ItemStackTooltipEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.items.ItemFacts;

/**
 * Bruch-Warnung: ein Werkzeug oder eine Waffe, deren Haltbarkeit unter den eingestellten Anteil
 * gefallen ist, bekommt im Tooltip eine rote Warnzeile.
 */
public final class ToolWarning {

    /** Warnfarbe. */
    private static final int WARN = 0xFF4D4D;
    /** Gedämpfter Text. */
    private static final int QUIET = 0xA9B0BE;

    private final PreiswaechterAddon addon;
    private final ItemFacts facts;

    public ToolWarning(PreiswaechterAddon addon, ItemFacts facts) {
        this.addon = addon;
        this.facts = facts;
    }

    @Subscribe
    public void onTooltip(ItemStackTooltipEvent event) {
        // The event may carry no stack at all.
        var item = event.itemStack();
        // Only while connected to a server, like the other tooltip lines.
        if (item == null || item.isAir() || addon.activeServer() == null
                || !addon.configuration().toolWarning().get() || !facts.toolOrWeapon(item)) {
            return;
        }
        // {remaining, max}, or null for items that cannot be damaged.
        int[] durability = facts.durability(item);
        // A max of zero or less would divide by zero in the percentage below.
        if (durability == null || durability[1] <= 0) {
            return;
        }
        // The limit check below multiplies in long so large durabilities cannot overflow.
        int left = durability[0];
        int max = durability[1];
        // Example: 20 of 250 left is 8 %, so a limit of 10 % warns.
        if (left * 100L > (long) max * addon.configuration().toolWarningPercent().get()) {
            return;
        }
        // Rounded down, so the shown percent never exceeds the limit that triggered the warning;
        // 20 of 250 shows 8 %.
        int percent = (int) Math.floor(left * 100.0 / max);
        event.getTooltipLines().add(Component.text("Bruch-Warnung  ", TextColor.color(WARN))
                .append(Component.text("noch " + left + " von " + max + " \u00b7 " + percent + " %",
                        TextColor.color(QUIET))));
    }
}
