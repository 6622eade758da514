/*
 * Adds one line to an item's tooltip while a server is active: for stacks of the checked item type
 * that carry a name, that name is looked up in the card catalog. The line joins the card's build,
 * its display-formatted shop warp and its price, and leaves out each part that is empty. Nothing
 * is added when there is no name or no matching card.
 */
package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.world.ItemStackTooltipEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.bk.BkCatalog;
import de.alvera.preiswaechter.bk.api.Card;
import de.alvera.preiswaechter.bk.teleport.ShopTeleportValidator;
import de.alvera.preiswaechter.ui.Look;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_9334;

/**
 * Adds a BK card line to the tooltip of a named map that the card catalog knows. Nothing is
 * added when the lookup misses.
 */
public final class BkTooltip {

    private static final int ACCENT = 4055295;

    /**
     * Used only to check for an active server before each tooltip is handled.
     */
    private final PreiswaechterAddon addon;

    public BkTooltip(PreiswaechterAddon addon) {
        this.addon = addon;
    }

    @Subscribe
    public void onTooltip(ItemStackTooltipEvent event) {
        // Only while connected to a server.
        if (event.itemStack() == null || addon.activeServer() == null) {
            return;
        }
        if (!(event.itemStack().vanilla() instanceof class_1799 stack)
                || !stack.method_31574(class_1802.field_8204)) {
            return;
        }
        // The card is looked up by the map's custom name.
        class_2561 mapName = stack.method_58694(class_9334.field_49631);
        if (mapName == null) {
            return;
        }
        // Runs on every matching tooltip, before the name lookup.
        BkCatalog.ensureLoaded();
        Card card = BkCatalog.byName(mapName.getString());
        if (card == null) {
            return;
        }
        String build = BkCatalog.cbOf(card);
        String warp = ShopTeleportValidator.formatShopWarpForDisplay(card.shop);
        var place = new StringBuilder();
        if (!build.isEmpty()) {
            place.append(build);
        }
        if (warp != null && !warp.isBlank()) {
            // A separator goes in only if text comes before it. For example, build "CB3" with warp
            // "shop" gives "CB3 · shop", and with no build the warp stands alone.
            place.append(place.length() == 0 ? "" : " · ").append(warp);
        }
        if (card.hasPrice()) {
            place.append(place.length() == 0 ? "" : " · ").append(Look.money(card.price.doubleValue())).append(" $");
        }

        // If the card has no build, warp or price, the line falls back to a plain catalog mention.
        event.getTooltipLines().add(Component.text("BK-Karte  ", TextColor.color(ACCENT))
                .append(Component.text(place.length() == 0 ? "in der Kartendatenbank" : place.toString(),
                        TextColor.color(0xA9B0BE))));
    }
}
