/*
 * Builds the head bar for the menu's current page: the title, a subtitle, an optional search
 * field, a close chip in single-page mode and the shop's sort chip when there is one. Whether a
 * page gets the search field is decided per page, and for BUILD and CARDS it also depends on the
 * state of their views. A created field is registered through menu.searchField. Ids such as
 * pw-head-narrow, pw-subtitle-wide and pw-subtitle-sorted mark layout variants. subtitle picks the
 * text per page and falls back to the shop's subtitle, or to an empty gray text when there is no
 * shop.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.fabric.Updater;

/**
 * The page title, the subtitle under it and the search field that
 * goes into the head bar.
 */
final class Header {

    private Header() {
    }

    static Widget build(PreiswaechterMenu menu) {
        MenuPage page = menu.page();
        DivWidget head = new DivWidget();
        head.addId("pw-head");
        // Narrow main area: compact head layout.
        if (Ui.mainWidth(menu.single()) - 24 < 380) head.addId("pw-head-narrow");
        head.addChild(Ui.text(page.title(), 0xFFFFFF, "pw-title"));
        Widget subtitle = Ui.text(subtitle(menu), "pw-subtitle");
        // BUILD gets the field only while BuildView.listing is true, and CARDS only while
        // CardsView.searching is true.
        boolean search = page.listsSigns() || page == MenuPage.BOOKS
                || page == MenuPage.SETTINGS || page == MenuPage.TOOLS
                || (page == MenuPage.BUILD && BuildView.listing(menu.addon()))
                || (page == MenuPage.CARDS && CardsView.searching())
                || page == MenuPage.COSMETICS;
        // Without a search field the subtitle may take the full width.
        if (!search) subtitle.addId("pw-subtitle-wide");
        head.addChild(subtitle);
        if (search) {
            TextFieldWidget field = new TextFieldWidget();
            field.addId("pw-search");
            // The placeholder depends on the page; CARDS takes its hint from CardsView, and every
            // other search page gets the generic text.
            field.placeholder(Component.text(page == MenuPage.TOOLS
                    ? "Animation suchen …"
                    : page == MenuPage.CARDS ? CardsView.searchHint()
                    : page == MenuPage.COSMETICS ? "Cosmetic suchen …"
                    : "Suchen …", NamedTextColor.DARK_GRAY));
            menu.searchField(field);
            head.addChild(field);
        }
        // Single-page mode gets its own close chip.
        if (menu.single())
            head.addChild(Ui.tip(Ui.chip("Schließen", false, menu::close),
                    "Oder Esc").addId("pw-close"));
        // Either the shop or its sortChip may be null; only a real chip is added, and it comes
        // after the close chip.
        ShopLink appendable = menu.addon().shop();
        Widget sort = appendable == null ? null : appendable.sortChip(menu);
        if (sort != null) {
            // The shop's sort chip shares the row with the subtitle.
            head.addChild(sort);
            subtitle.addId("pw-subtitle-sorted");
        }
        return head;
    }

    private static Component subtitle(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        ShopLink shop = addon.shop();
        return switch (menu.page()) {
            // HOME uses the shop's subtitle only when a shop exists and shopChests is enabled.
            case HOME -> shop != null && addon.shopChests()
                    ? shop.subtitle(menu) : PreiswaechterMenu.gray("Was der Tag gebracht hat");
            case COSMETICS -> CosmeticsView.subtitle(addon.wardrobe());
            case EMOTES -> EmotesView.subtitle(addon);
            case MUSIC -> MusicView.subtitle(addon);
            case TOOLS -> PreiswaechterMenu.gray("Wie ein Werkzeug in deine Hand kommt");
            case CHAT -> ChatView.subtitle(addon);
            case QUICK -> ChatView.quickSubtitle();
            case SIGN -> SignView.subtitle(addon);
            case CARDS -> CardsView.subtitle(addon);
            // Shows the friend count out of 40 and whether the friendsShare setting is on.
            case MIMIS -> PreiswaechterMenu.gray("Deine Mimis: " + addon.friends().size() + " von 40"
                    + (addon.configuration().friendsShare().get()
                    ? " · geteilt über den ChronoKit-Server" : " · nur du siehst sie"));
            case RTP -> RtpView.subtitle(addon);
            case DROPS -> JobStatsView.subtitle(addon);
            case BUILD -> BuildView.subtitle(addon);
            case MAPART -> MapArtView.subtitle(addon.mapArt());
            case NEWS -> PreiswaechterMenu.gray("Du hast ChronoKit " + Updater.current()
                    + " · neue Versionen kommen per Chat-Frage");
            case SETTINGS -> PreiswaechterMenu.gray("Änderungen gelten sofort");
            // Pages without their own case take the shop's subtitle, or an empty gray text when
            // there is no shop.
            default -> shop == null ? PreiswaechterMenu.gray("") : shop.subtitle(menu);
        };
    }
}
