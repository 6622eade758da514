/*
 * Declares what a shop implementation supplies to the addon. start receives the addon and a HUD
 * widget category. Several methods fill or describe PreiswaechterMenu pages and the home screen.
 * Others look up prices by item name, compute a trade profit from a name-to-count map, and list
 * offers, signs, book names and villager colors. The rest step forward or back through books,
 * reset trades, or run dev actions.
 */
package de.alvera.preiswaechter;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.hud.binding.category.HudWidgetCategory;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.preiswaechter.chat.ShopOffer;
import de.alvera.preiswaechter.prices.ItemPricing;
import de.alvera.preiswaechter.ui.menu.MenuPage;
import de.alvera.preiswaechter.ui.menu.PreiswaechterMenu;
import de.alvera.preiswaechter.watch.SignKey;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public interface ShopLink {

    void start(PreiswaechterAddon addon, HudWidgetCategory category);

    int revision();

    void fillPage(PreiswaechterMenu menu);

    Map<MenuPage, Component> pageCounts();

    Component subtitle(PreiswaechterMenu menu);

    Widget sortChip(PreiswaechterMenu menu);

    void homeCards(PreiswaechterMenu menu);

    void homeProgress(PreiswaechterMenu menu);

    void homeNext(PreiswaechterMenu menu);

    ItemPricing.ShopPrice ownPrice(String name);

    double[] unitPrices(String nameKey);

    double tradeProfit(Map<String, Integer> offeredForWanted);

    List<ShopOffer> radarOffers();

    List<SignKey> bookSigns(Predicate<String> markerFilter);

    int villagerColor(UUID uuid);

    List<String> bookNames();

    void cycleBooks();

    void cycleBack();

    void resetTrades();

    void devShop();

    boolean devCommand(String what, String city);
}
