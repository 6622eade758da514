/*
 * Builds the catalog tab of the menu, with five sub-tabs: browse cards, browse partner shops,
 * submit a card or shop, list your own submissions, and link the account. All view state lives in
 * static fields, so it outlasts every widget rebuild. fill reads that state and adds widgets, and
 * click actions change the state through menu.act, menu.acting or menu.rebuild. Network work goes
 * through three API clients with success and error callbacks, which write volatile fields such as
 * note, mine or account and bump revision; state() folds revision together with the catalog
 * revision. A submission first uploads its image or logo and then creates the entry with the
 * returned key, and busy blocks a second send until a callback clears it.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.bk.BkCatalog;
import de.alvera.preiswaechter.bk.api.Card;
import de.alvera.preiswaechter.bk.api.ModAuthClient;
import de.alvera.preiswaechter.bk.api.PartnerShop;
import de.alvera.preiswaechter.bk.api.PartnerShopLocation;
import de.alvera.preiswaechter.bk.api.PartnerShopLocationDraftValidator;
import de.alvera.preiswaechter.bk.api.PartnerShopSubmissionApiClient;
import de.alvera.preiswaechter.bk.api.SubmissionApiClient;
import de.alvera.preiswaechter.bk.config.BkmpCardBrowserConfig;
import de.alvera.preiswaechter.bk.teleport.ShopTeleportValidator;
import de.alvera.preiswaechter.ui.Look;
import de.alvera.preiswaechter.v1_21_11.bk.BkCapture;
import de.alvera.preiswaechter.v1_21_11.bk.BkTeleport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * "Karten" — all communication with bkinvestment.de goes through this tab, grouped by
 * what the user wants to do: browse, submit, track, manage the account.
 */
final class CardsView {

    /**
     * The sub-tabs in display order; Ui.segmented in fill renders values() as the tab row and
     * shows each label.
     */
    private enum Tab {
        CARDS("Karten"), SHOPS("Partner-Shops"), SUBMIT("Einreichen"),
        MINE("Meine"), ACCOUNT("Konto");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Survives closing and reopening the menu because it is static; open and preview overwrite it.
     */
    private static Tab tab = Tab.CARDS;

    /** Opened card or shop; null is the overview with search. */
    private static String cardId;
    /**
     * Like cardId, a non-null value switches the Shops tab from the grid to one shop's page;
     * shops() drops the id again when the catalog no longer has that shop.
     */
    private static String shopId;

    /**
     * Empty string means no category filter; any other value is compared case-insensitively with
     * the catalog categories.
     */
    private static String category = "";
    /**
     * Empty string means all CityBuilds; the CB row maps it back to the catalog's own spelling for
     * highlighting.
     */
    private static String cb = "";
    /**
     * Each sort chip sets this and sends the user back to the first page.
     */
    private static BkCatalog.Sort sort = BkCatalog.Sort.NEWEST;
    /**
     * Zero-based; cards() clamps it into 0..pages-1 on every build, so a stale value after a
     * filter change cannot point past the results.
     */
    private static int page;
    /**
     * When false, categoryChips shows only the first ten catalog categories.
     */
    private static boolean allCategories;
    /**
     * The search text of the previous build, used to notice a changed query and reset page to 0.
     */
    private static String lastQuery = "";
    /**
     * Limits the partner shop grid to shops marked as favourites in the saved settings.
     */
    private static boolean favoritesOnly;

    /** Card draft: name, category, series, cb, shop warp, seller, price, creator, description. */
    private static final String[] cardForm = new String[9];
    /**
     * Field labels in the same index order as cardForm; submitCardForm builds one row per label
     * and picks its hint by index.
     */
    private static final String[] CARD_FIELDS = {
        "Kartenname", "Kategorie", "Serie", "CityBuild", "Shop-Warp", "Verkäufer", "Preis",
        "Ersteller", "Beschreibung"
    };

    /** Shop draft: name, category, description. */
    private static final String[] shopForm = {null, "Karten", null};
    /**
     * Choices for the shop category row; shopForm[1] starts on the first one and is reset to it
     * after a successful send.
     */
    private static final List<String> SHOP_CATEGORIES = List.of(
            "Karten", "Bücher", "Baumaterialien", "Werkzeuge", "Deko", "Ankauf", "Sonstiges");
    /**
     * Choices for a new shop location's CityBuild; an empty locationCb is shown and added as CB1.
     */
    private static final List<String> CITYBUILDS = List.of("CB1", "CB2", "CB3", "CB4", "CB5", "CB6");
    /**
     * Locations collected for the shop draft, at most six; addLocation appends, the remove chips
     * delete, and a successful send clears it.
     */
    private static final List<PartnerShopLocation> shopLocations = new ArrayList<>();
    /**
     * The CB picked for the next location; empty means the CB1 default.
     */
    private static String locationCb = "";
    /**
     * Warp text typed for the next location; sendShop adds it as a location first when it is not
     * blank.
     */
    private static String locationWarp = "";

    /** Code from the website for account linking. */
    private static String pairingCode = "";

    /**
     * The three clients are shared by all builds, so their requests outlive the widgets that
     * started them.
     */
    private static final SubmissionApiClient SUBMISSIONS = new SubmissionApiClient();
    private static final PartnerShopSubmissionApiClient SHOP_SUBMISSIONS = new PartnerShopSubmissionApiClient();
    private static final ModAuthClient AUTH = new ModAuthClient();

    /** Feedback line; written by the HTTP callbacks, read by the render thread only. */
    private static volatile Component note;
    /**
     * True while an upload, submission or pairing call is in flight; send chips show "Sende …" and
     * ignore clicks until a callback clears it.
     */
    private static volatile boolean busy;

    /**
     * Null means not loaded yet (mine() then shows "Lade …"); an empty list means loaded with no
     * entries.
     */
    private static volatile List<SubmissionApiClient.SubmissionResult> mine;
    private static volatile List<PartnerShopSubmissionApiClient.MyShopResult> myShops;
    /**
     * Holds the error text of whichever list request failed last; loadMine clears it before asking
     * again.
     */
    private static volatile String mineError;
    /**
     * Last status from the auth client; null when unlinked or not fetched yet, and the account
     * page then falls back to the saved display name.
     */
    private static volatile ModAuthClient.AccountStatus account;
    /**
     * Bumped by every callback and message that changes what the view shows, and folded into
     * state().
     */
    private static volatile int revision;
    /**
     * Set once the submission lists have been requested; sendCard clears it so the Meine tab
     * reloads on its next build.
     */
    private static boolean mineAsked;
    /**
     * Lets account() refresh the status only on its first build; opening the tab through the tab
     * row refreshes it again.
     */
    private static boolean accountAsked;

    /** Screenshot preview flag: render as if linked, without touching the real config. */
    private static boolean pretendLinked;

    private CardsView() {
    }

    /**
     * Combines the catalog revision and the local one into one number, e.g. catalog 2 and local 5
     * give 2 * 31 + 5 = 67; a change in either one changes the result.
     */
    static int state() {
        return BkCatalog.revision() * 31 + revision;
    }

    /**
     * While the catalog has no cards it shows a fixed tagline; after that it shows counts, e.g.
     * "120 Karten · 14 Partner-Shops". The addon argument is not read.
     */
    static Component subtitle(PreiswaechterAddon addon) {
        int cards = BkCatalog.cards().size();
        return PreiswaechterMenu.gray(cards == 0
                ? "Die Kartendatenbank von bkinvestment.de"
                : cards + " Karten · " + BkCatalog.shops().size() + " Partner-Shops");
    }

    /** Whether the search box is live in the current view. */
    static boolean searching() {
        // Only the overview grids filter by the search box; an opened card or shop page and the
        // other tabs ignore it.
        switch (tab) {
            case CARDS:
                return cardId == null;
            case SHOPS:
                return shopId == null;
            default:
                return false;
        }
    }

    /**
     * The hint follows the tab; every tab other than Shops gets the card hint, even where
     * searching() is false.
     */
    static String searchHint() {
        return tab == Tab.SHOPS ? "Shop suchen …" : "Karte, Verkäufer, Serie …";
    }

    /**
     * Either the screenshot flag or the real saved link state counts; loadMine and refreshAccount
     * check the real state instead.
     */
    private static boolean linked() {
        return pretendLinked || BkmpCardBrowserConfig.get().isLinked();
    }

    /** Screenshot preview: opens this view pre-set up. */
    static void preview(String scene) {
        // The scene is a keyword plus at most one argument, e.g. "karte 3"; keywords karte, shop
        // and bild need that argument.
        String[] parts = scene.split(" ", 2);
        switch (parts[0]) {
            case "karte" -> {
                tab = Tab.CARDS;
                // Opens the result at that index of the current card search with an empty query,
                // so "karte 0" is the first card under the current filters and sort.
                cardId = BkCatalog.find("", category, cb, sort).get(Integer.parseInt(parts[1])).id;
            }
            case "shop" -> {
                tab = Tab.SHOPS;
                shopId = BkCatalog.findShops("").get(Integer.parseInt(parts[1])).id;
            }
            case "partner" -> {
                tab = Tab.SUBMIT;
                // Set after the tab so the submit view shows the shop form; open("einreichen")
                // would reset it to the card form.
                submitShop = true;
            }
            case "verknuepft" -> pretendLinked = true;
            // Loads the picture from the given file path as if the user had captured it, so the
            // submit form shows it.
            case "bild" -> BkCapture.fromPath(Path.of(parts[1]));
            // Any other keyword is treated as a view name, e.g. "meine" opens the Meine tab.
            default -> open(parts[0]);
        }
        // Marks the view as changed so anything comparing state() sees the preview set-up.
        revision++;
    }

    /**
     * Opens a sub-tab by name and always lands on its overview; unknown names go to the Cards tab.
     */
    static void open(String view) {
        cardId = null;
        shopId = null;
        tab = switch (view) {
            case "shops" -> Tab.SHOPS;
            case "einreichen" -> Tab.SUBMIT;
            case "meine" -> Tab.MINE;
            case "account" -> Tab.ACCOUNT;
            default -> Tab.CARDS;
        };
        // Entering the submit tab this way always starts in card mode.
        if (tab == Tab.SUBMIT) {
            submitShop = false;
        }
    }

    static void fill(PreiswaechterMenu menu) {
        // Started here on every build; cards() and shops() show loading placeholders until data
        // arrives.
        BkCatalog.ensureLoaded();

        // Only shows a hint when a mod with this id is also loaded; nothing else in this class
        // depends on it.
        if (FabricLoader.getInstance().isModLoaded("bkmpcardbrowser")) {
            // What the user came for is now built in here, so the old mod is dead weight.
            menu.add(Ui.text(Component.text(
                    "Die alte OPBK-Mod ist auch installiert. Sie kann jetzt raus: "
                            + "ChronoKit hat alles, was sie konnte.",
                    TextColor.color(0xF26A1B)), "pw-calm"));
        }

        // Switching tabs leaves any opened card or shop and clears the feedback line, so an old
        // message does not show up under another tab.
        HorizontalListWidget tabs = Ui.segmented(List.of(Tab.values()), tab, t -> t.label, t -> menu.act(() -> {
            tab = t;
            cardId = null;
            shopId = null;
            note = null;
            if (t == Tab.MINE) {
                // The lists and the account status are fetched again on each switch to their tab,
                // not only on the first visit.
                loadMine();
            }
            if (t == Tab.ACCOUNT) {
                refreshAccount();
            }
        }));
        tabs.addId("pw-tabs");
        menu.add(tabs);

        // One body builder per tab; each adds its widgets below the tab row.
        switch (tab) {
            case CARDS -> cards(menu);
            case SHOPS -> shops(menu);
            case SUBMIT -> submit(menu);
            case MINE -> mine(menu);
            case ACCOUNT -> account(menu);
        }
    }

    // == Karten ================================================================

    private static void cards(PreiswaechterMenu menu) {
        // A card id that no longer resolves, e.g. after the catalog reloaded without it, falls
        // through to the grid with the id cleared.
        if (cardId != null) {
            Card card = BkCatalog.byId(cardId);
            if (card != null) {
                cardPage(menu, card);
                return;
            }
            cardId = null;
        }

        // An empty catalog is either failed (error text shown) or still loading; neither case
        // builds filters.
        if (BkCatalog.cards().isEmpty()) {
            menu.add(BkCatalog.error() != null
                    ? Ui.empty("barrier", "Nicht erreichbar", BkCatalog.error())
                    : Ui.empty("filled_map", "Lade die Kartendatenbank …", "Einen Moment"));
            return;
        }

        String query = menu.query();
        // A new search text starts again on the first page, so results are not hidden behind a
        // now-empty later page.
        if (!query.equals(lastQuery)) {
            lastQuery = query;
            page = 0;
        }

        // == Filters =====================================================
        List<String> cbs = new ArrayList<>();
        // The empty entry stands for "all CBs" and is listed first.
        cbs.add("");
        cbs.addAll(BkCatalog.cbs());
        // The stored cb may differ in case from the catalog entry; the selection is mapped to the
        // catalog spelling so the matching segment is highlighted, or to "" if nothing matches.
        HorizontalListWidget cbRow = Ui.segmented(cbs,
                cb.isEmpty() ? "" : cbs.stream().filter(c -> c.equalsIgnoreCase(cb)).findFirst().orElse(""),
                v -> v.isEmpty() ? "Alle CBs" : v, v -> menu.act(() -> {
                    cb = v;
                    page = 0;
                }));
        cbRow.addId("pw-tools");
        menu.add(cbRow);

        HorizontalListWidget sortRow = Ui.segmented(
                List.of(BkCatalog.Sort.values()), sort, BkCatalog.Sort::label,
                s -> menu.act(() -> {
                    sort = s;
                    page = 0;
                }));
        sortRow.addId("pw-tools");
        menu.add(sortRow);

        categoryChips(menu);

        // == Result + pages ==============================================
        List<Card> found = BkCatalog.find(query, category, cb, sort);
        int columns = perRow();
        int rows = 4;
        int perPage = columns * rows;
        int pages = Math.max(1, (found.size() + perPage - 1) / perPage);
        // Clamps a page number left over from a larger result set, e.g. page 4 with 3 pages
        // becomes 2.
        page = Math.max(0, Math.min(page, pages - 1));

        // The reset chip appears only when a category, CB or search text narrows the list; the
        // sort does not count as a filter.
        boolean filtered = !category.isEmpty() || !cb.isEmpty() || !query.isEmpty();
        HorizontalListWidget info = new HorizontalListWidget();
        info.addId("pw-tools");
        info.addEntry(Ui.text(Component.text(found.size() + (found.size() == 1 ? " Karte" : " Karten"),
                NamedTextColor.WHITE), "pw-chip-text"));
        if (filtered) {
            info.addEntry(Ui.chip("Filter zurücksetzen", false, menu.acting(() -> {
                category = "";
                cb = "";
                page = 0;
                // Clearing the search text through PreiswaechterMenu.search also resets the query
                // that the next build compares with lastQuery.
                PreiswaechterMenu.search("");
            })));
        }
        menu.add(info);

        if (found.isEmpty()) {
            menu.add(Ui.empty("map", "Keine Karte gefunden", "Anderer Suchbegriff oder weniger Filter?"));
            return;
        }

        // Only the current page is built, e.g. page 1 with perPage 20 takes items 20 up to 39 or
        // the last one.
        List<Card> visible = found.subList(page * perPage, Math.min(found.size(), (page + 1) * perPage));
        HorizontalListWidget row = null;
        for (int i = 0; i < visible.size(); i++) {
            // Starts a new row every columns tiles, so the last row may be shorter.
            if (i % columns == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-bk-row");
                menu.add(row);
            }
            row.addEntry(cardTile(menu, visible.get(i), columns));
        }

        if (pages > 1) {
            HorizontalListWidget nav = new HorizontalListWidget();
            nav.addId("pw-tools");
            // At the ends the chip keeps its place but gets an empty action, so the bar layout
            // does not shift.
            nav.addEntry(Ui.chip("‹ Zurück", false, page > 0 ? menu.acting(() -> page--) : () -> {
            }));
            nav.addEntry(Ui.text(PreiswaechterMenu.gray("Seite " + (page + 1) + " von " + pages), "pw-chip-text"));
            nav.addEntry(Ui.chip("Weiter ›", false, page < pages - 1 ? menu.acting(() -> page++) : () -> {
            }));
            menu.add(nav);
        }
    }

    private static void categoryChips(PreiswaechterMenu menu) {
        // Number of catalog categories shown before the "Alle … Kategorien" toggle is needed.
        final int shown = 10;
        List<String> all = BkCatalog.categories();
        // The catalog list decides which ten come first; the toggle shows all of them.
        List<String> categories = allCategories ? all : all.subList(0, Math.min(shown, all.size()));

        List<String> chips = new ArrayList<>();
        chips.add("");
        chips.addAll(categories);
        // Example: with allCategories false and category set to the twelfth catalog entry, that
        // entry is added as an extra chip so it stays visible and selected.
        if (!category.isEmpty() && chips.stream().noneMatch(c -> c.equalsIgnoreCase(category))) {
            // A category off the main list must still be shown and resettable.
            chips.add(category);
        }
        // The given width does not hold more than 6 in a row.
        HorizontalListWidget row = null;
        final int perRow = 6;
        for (int i = 0; i < chips.size(); i++) {
            // With "" plus ten categories there are eleven chips, giving one row of six and one of
            // five.
            if (i % perRow == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-tools");
                menu.add(row);
            }
            String c = chips.get(i);
            row.addEntry(Ui.chip(c.isEmpty() ? "Alle Kategorien" : c, c.equalsIgnoreCase(category), menu.acting(() -> {
                category = c;
                page = 0;
            })));
        }

        // The toggle exists only when the catalog has more categories than the short list shows.
        if (all.size() > shown) {
            HorizontalListWidget toggle = new HorizontalListWidget();
            toggle.addId("pw-tools");
            toggle.addEntry(Ui.chip(allCategories ? "Weniger Kategorien" : "Alle " + all.size() + " Kategorien",
                    false, menu.acting(() -> allCategories = !allCategories)));
            menu.add(toggle);
        }
    }

    /** Columns fitting into the modal width, matching the tiles. */
    private static int perRow() {
        // Worked example: method_4486() at 900 gives width min(864, 860) = 860 and usable 860 -
        // 128 - 24 - 8 + 5 = 705, so 705 / 140 = 5 columns; at 500 it gives 480, usable 325 and 2
        // columns.
        var window = class_310.method_1551().method_22683();
        int width = (int) Math.min(window.method_4486() * 0.96, 860);
        int usable = width - 128 - 24 - 8 + 5; // gap 5 could follow the last tile
        // The result is always 2 to 5, and the tile style ids carry that count.
        return Math.max(2, Math.min(5, usable / 140));
    }

    /**
     * Builds one grid tile: image, name, place, and a green price only when the card has one; the
     * columns count picks the width style.
     */
    private static Widget cardTile(PreiswaechterMenu menu, Card card, int columns) {
        DivWidget tile = new DivWidget();
        tile.addId("pw-bk-tile");
        tile.addId("pw-bk-tile-" + columns);

        CardImageWidget image = new CardImageWidget(imageOf(card));
        image.addId("pw-bk-tile-img");
        tile.addChild(image);
        tile.addChild(Ui.text(Component.text(card.displayName(), NamedTextColor.WHITE), "pw-bk-tile-name"));
        tile.addChild(Ui.text(PreiswaechterMenu.gray(placeOf(card)), "pw-bk-tile-place"));
        if (card.hasPrice()) {
            tile.addChild(Ui.text(Component.text(Look.money(card.price.doubleValue()) + " $",
                    TextColor.color(0x3DDC84)), "pw-bk-tile-price"));
        }

        // The hover text adds the category after the name when there is one.
        Ui.tip(tile, card.displayName()
                + (card.hasCategory() ? " · " + card.category : ""));
        // Clicking opens the card page by setting cardId; the next build of cards() shows it.
        return Ui.clickable(tile, menu.acting(() -> cardId = card.id));
    }

    /**
     * Detail page of one card: a back chip, the image unless it sits in the side column, a list of
     * facts, the description, and shop actions.
     */
    private static void cardPage(PreiswaechterMenu menu, Card card) {
        HorizontalListWidget back = new HorizontalListWidget();
        back.addId("pw-tools");
        back.addEntry(Ui.chip("‹ Alle Karten", false, menu.acting(() -> cardId = null)));
        menu.add(back);

        // When the image sits beside the column, the side view shows it instead.
        if (!beside()) {
            menu.add(stage(new CardImageWidget(card.detailImage())));
        }
        menu.add(Ui.text(Component.text(card.displayName(), NamedTextColor.WHITE), "pw-bk-title"));

        // Each fact is a label/value pair; only the shop line is always there, and it reads "kein
        // Shop angegeben" when nothing is known.
        List<String[]> facts = new ArrayList<>();
        if (card.hasCategory()) {
            facts.add(new String[]{ "Kategorie", card.category });
        }
        if (card.hasSeries()) {
            facts.add(new String[]{ "Serie", card.series });
        }
        if (card.hasMapFormat()) {
            facts.add(new String[]{ "Format", card.mapFormatLine() });
        }
        if (card.hasPrice()) {
            facts.add(new String[]{ "Preis", Look.money(card.price.doubleValue()) + " $" });
        }
        facts.add(new String[]{ "Shop", placeOf(card) });
        if (card.hasSeller()) {
            facts.add(new String[]{ "Verkäufer", card.seller });
        }
        if (card.hasCreator()) {
            facts.add(new String[]{ "Ersteller", card.creator });
        }
        if (card.hasTeleportCount()) {
            facts.add(new String[]{ "Beliebt", card.teleportCount + " Teleports" });
        }
        for (String[] fact : facts) {
            menu.add(fact(fact[0], fact[1]));
        }

        if (card.description != null && !card.description.isBlank()) {
            menu.add(Ui.text(PreiswaechterMenu.gray(card.description.trim()), "pw-para"));
        }

        HorizontalListWidget where = new HorizontalListWidget();
        where.addId("pw-tools");
        // Teleport counts as possible only when CB and warp pass the validator; otherwise the chip
        // is shown inactive with an empty action and an explaining tip.
        boolean hasShop = ShopTeleportValidator.validate(BkCatalog.cbOf(card), card.shop) != null;
        where.addEntry(Ui.tip(Ui.chip("Zum Shop", hasShop, hasShop
                ? () -> {
                    menu.close();
                    // The menu closes before the teleport starts; the card id is handed on with CB
                    // and warp.
                    BkTeleport.go(BkCatalog.cbOf(card), card.shop, card.id);
                }
                : () -> {
                }),
                hasShop
                        ? "Bist du auf dem richtigen CB, geht es direkt hin. Sonst wechselt ein Klick den CB, und im Chat wartet dann der Knopf zum Shop."
                        : "Für diese Karte ist kein vollständiger Shop (CB und /sw) hinterlegt."));
        // The copy chip exists only when the warp can be formatted for display.
        String warp = ShopTeleportValidator.formatShopWarpForDisplay(card.shop);
        if (warp != null && !warp.isBlank()) {
            where.addEntry(Ui.tip(Ui.chip("Warp kopieren", false, () -> {
                menu.addon().labyAPI().minecraft().setClipboard(warp);
                // Uses shout instead of answer so the confirmation shows at once through a
                // rebuild.
                shout(menu, Component.text("✔ Kopiert: " + warp, TextColor.color(0x3DDC84)));
            }), warp));
        }
        menu.add(where);

        noteLine(menu);
    }

    /**
     * A detail image in its frame inside the column. Callers skip this when the image
     * sits beside the column instead (see {@link #side}).
     */
    private static Widget stage(CardImageWidget image) {
        // Wraps the image in the stage frame; cardPage, shopPage and both submit forms call this
        // only when beside() is false.
        DivWidget div = new DivWidget();
        div.addId("pw-bk-stage");
        image.addId("pw-bk-stage-img");
        div.addChild(image);
        return div;
    }

    /**
     * Whether the detail image moves out of the column into the space beside it.
     */
    static boolean beside() {
        // The compact layout keeps the column, there is no side space to move into.
        return !MapArtView.compact() && sideImage() != null;
    }

    /**
     * The detail image for the side column, depending on what the tab has open; null if
     * there is none.
     */
    private static CardImageWidget sideImage() {
        // Only an opened card, an opened shop, or a captured picture in the submit tab gives a
        // side image; the other tabs and the overviews return null.
        return switch (tab) {
            case CARDS -> {
                Card card = cardId == null ? null : BkCatalog.byId(cardId);
                yield card == null ? null : new CardImageWidget(card.detailImage());
            }
            case SHOPS -> {
                PartnerShop shop = shopId == null ? null : BkCatalog.shopById(shopId);
                yield shop == null ? null : new CardImageWidget(shop.imageUrl);
            }
            case SUBMIT -> {
                if (!linked()) {
                    yield null;
                }
                // Shop mode shows the chosen logo and card mode the captured picture; not being
                // linked hides both, matching the gate in submit().
                BkCapture.Picture picture = submitShop ? BkCapture.logo() : BkCapture.picture();
                yield picture == null ? null
                        : new CardImageWidget(picture.preview(), picture.width(), picture.height());
            }
            default -> null;
        };
    }

    /**
     * The side column: frame plus detail image, if there is one.
     */
    static Widget side(PreiswaechterMenu menu) {
        // The frame is always returned, empty when there is no image, so the layout keeps the side
        // column either way.
        DivWidget side = new DivWidget();
        side.addId("pw-side");
        DivWidget div = new DivWidget();
        div.addId("pw-bk-side-stage");
        CardImageWidget image = sideImage();
        if (image != null) {
            image.addId("pw-bk-side-img");
            div.addChild(image);
        }
        side.addChild(div);
        return side;
    }

    /**
     * Reads CB and /sw warp from a free-text location. Null unless both are there and valid.
     */
    static String[] legacyPlace(String location) {
        if (location == null) {
            return null;
        }
        // The CB pattern allows spaces and leading zeros, e.g. "cb 06" gives group "6"; the warp
        // needs "/sw" followed by word characters.
        Matcher cb = Pattern.compile("(?i)\\bcb\\s*0*(\\d+)").matcher(location);
        Matcher warp = Pattern.compile("(?i)/sw\\s+([A-Za-z0-9_]+)").matcher(location);
        // Worked example: "Shop auf CB 06, /sw hikari" gives {"CB6", "hikari"} if the validator
        // accepts that pair; text with only one of the two parts gives null.
        if (cb.find() && warp.find()) {
            String citybuild = "CB" + cb.group(1);
            return ShopTeleportValidator.validate(citybuild, warp.group(1)) == null
                    ? null : new String[]{ citybuild, warp.group(1) };
        }
        return null;
    }

    private static Widget fact(String label, String value) {
        // Gray label, three spaces, then the value in white; used for card and shop facts.
        return Ui.text(
                Component.text(label + "   ", TextColor.color(0x7C8291))
                        .append(Component.text(value, NamedTextColor.WHITE)),
                "pw-bk-fact");
    }

    /**
     * Formats where a card is sold. Examples: CB6 and warp "hikari" give "CB6 · <formatted warp>";
     * no CB gives just the warp; neither gives "kein Shop angegeben".
     */
    static String placeOf(Card card) {
        String cb = BkCatalog.cbOf(card);
        String warp = ShopTeleportValidator.formatShopWarpForDisplay(card.shop);
        // When the validator cannot format the warp, the trimmed raw shop text is shown instead,
        // so a free-text shop is still visible.
        if (warp == null || warp.isBlank()) {
            warp = card.shop == null ? "" : card.shop.trim();
        }
        if (cb.isEmpty() && warp.isEmpty()) {
            return "kein Shop angegeben";
        }
        if (cb.isEmpty()) {
            return warp;
        }
        if (warp.isEmpty()) {
            return cb;
        }
        return cb + " · " + warp;
    }

    private static String imageOf(Card card) {
        return card.thumbnailOrImage();
    }

    // == Partner-Shops =========================================================

    private static void shops(PreiswaechterMenu menu) {
        // Same fallback as cards(): a shop id that no longer resolves is dropped and the grid is
        // shown.
        if (shopId != null) {
            PartnerShop shop = BkCatalog.shopById(shopId);
            if (shop != null) {
                shopPage(menu, shop);
                return;
            }
            shopId = null;
        }

        BkmpCardBrowserConfig.Settings settings = BkmpCardBrowserConfig.get();
        HorizontalListWidget filter = new HorizontalListWidget();
        filter.addId("pw-tools");
        filter.addEntry(Ui.chip("Alle", !favoritesOnly, menu.acting(() -> favoritesOnly = false)));
        filter.addEntry(Ui.chip("★ Favoriten", favoritesOnly, menu.acting(() -> favoritesOnly = true)));
        menu.add(filter);

        List<PartnerShop> shown = new ArrayList<>();
        // Search results are narrowed to favourites when favoritesOnly is set; favourite ids come
        // from the saved settings.
        for (PartnerShop shop : BkCatalog.findShops(menu.query())) {
            if (!favoritesOnly || settings.isFavoritePartnerShop(shop.id)) {
                shown.add(shop);
            }
        }

        // Checked after filtering: an empty catalog counts as still loading, while an empty
        // filtered list gets its own message.
        if (BkCatalog.shops().isEmpty()) {
            menu.add(Ui.empty("emerald", "Lade die Partner-Shops …", "Einen Moment"));
            return;
        }
        if (shown.isEmpty()) {
            menu.add(Ui.empty("emerald",
                    favoritesOnly ? "Noch keine Favoriten" : "Kein Shop gefunden",
                    favoritesOnly ? "Einen Shop öffnen und ☆ klicken" : "Anderer Suchbegriff?"));
            return;
        }

        int columns = perRow();
        HorizontalListWidget row = null;
        for (int i = 0; i < shown.size(); i++) {
            if (i % columns == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-bk-row");
                menu.add(row);
            }
            row.addEntry(shopTile(menu, shown.get(i), settings, columns));
        }
    }

    /**
     * Builds one shop tile; the name gets a star for favourites, the place line the category and a
     * check note, the price line the location count (empty for none).
     */
    private static Widget shopTile(PreiswaechterMenu menu, PartnerShop shop,
            BkmpCardBrowserConfig.Settings settings, int columns) {
        DivWidget tile = new DivWidget();
        tile.addId("pw-bk-tile");
        tile.addId("pw-bk-tile-" + columns);

        CardImageWidget image = new CardImageWidget(shop.imageUrl);
        image.addId("pw-bk-tile-img");
        tile.addChild(image);

        tile.addChild(Ui.text(Component.text(
                (settings.isFavoritePartnerShop(shop.id) ? "★ " : "")
                        + (shop.name == null ? "?" : shop.name), NamedTextColor.WHITE), "pw-bk-tile-name"));
        tile.addChild(Ui.text(PreiswaechterMenu.gray(
                (shop.category == null ? "" : shop.category)
                        + (shop.verified ? "  ✔ geprüft" : "")), "pw-bk-tile-place"));
        int locations = shop.locations == null ? 0 : shop.locations.size();
        tile.addChild(Ui.text(PreiswaechterMenu.gray(
                locations == 0 ? "" : locations == 1 ? "1 Standort" : locations + " Standorte"),
                "pw-bk-tile-price"));

        // Opening a shop also records it as recent and saves the settings at once.
        return Ui.clickable(tile, menu.acting(() -> {
            shopId = shop.id;
            settings.recordRecentPartnerShop(shop.id);
            BkmpCardBrowserConfig.save(settings);
        }));
    }

    /**
     * Detail page of one partner shop: back and favourite chips, image, name, category,
     * description, locations with teleport chips, and report chips for linked users.
     */
    private static void shopPage(PreiswaechterMenu menu, PartnerShop shop) {
        BkmpCardBrowserConfig.Settings settings = BkmpCardBrowserConfig.get();

        HorizontalListWidget top = new HorizontalListWidget();
        top.addId("pw-tools");
        top.addEntry(Ui.chip("‹ Alle Shops", false, menu.acting(() -> shopId = null)));
        boolean favorite = settings.isFavoritePartnerShop(shop.id);
        // Toggling saves the settings immediately, and menu.acting lets the next build show the
        // new star.
        top.addEntry(Ui.chip(favorite ? "★ Favorit" : "☆ Favorit", favorite, menu.acting(() -> {
            settings.toggleFavoritePartnerShop(shop.id);
            BkmpCardBrowserConfig.save(settings);
        })));
        menu.add(top);

        if (!beside()) {
            menu.add(stage(new CardImageWidget(shop.imageUrl)));
        }
        menu.add(Ui.text(Component.text((shop.name == null ? "?" : shop.name)
                        + (shop.verified ? "  ✔" : ""), NamedTextColor.WHITE),
                "pw-bk-title"));
        if (shop.category != null && !shop.category.isBlank()) {
            menu.add(fact("Kategorie", shop.category));
        }
        if (shop.description != null && !shop.description.isBlank()) {
            menu.add(Ui.text(PreiswaechterMenu.gray(shop.description.trim()), "pw-para"));
        }

        menu.add(Ui.section("Standorte"));
        // Shops with a location list use it; older entries fall back to parsing the free-text
        // location.
        if (shop.locations == null || shop.locations.isEmpty()) {
            // Without locations, fall back to the free-text location if it names CB and warp.
            String[] place = legacyPlace(shop.legacyLocation);
            if (place != null) {
                menu.add(SettingsView.row("", place[0] + " / " + place[1], "",
                        Ui.chip("Hinfahren", true, () -> {
                            menu.close();
                            // The "shop:" prefix plus id is handed to BkTeleport.go in place of a
                            // card id.
                            BkTeleport.go(place[0], place[1], "shop:" + shop.id);
                        })));
            } else {
                menu.add(Ui.text(PreiswaechterMenu.gray(
                        shop.legacyLocation == null || shop.legacyLocation.isBlank()
                                ? "Noch kein Standort hinterlegt."
                                : shop.legacyLocation), "pw-calm"));
            }
        } else {
            for (var location : shop.locations) {
                // Each location gets its own chip; one that fails validation keeps an inactive
                // chip with an empty action.
                boolean reachable = ShopTeleportValidator.validate(
                        location.citybuild, location.shopWarp) != null;
                menu.add(SettingsView.row("", location.displayLine(), "",
                        Ui.chip("Hinfahren", reachable, reachable
                                ? () -> {
                                    menu.close();
                                    BkTeleport.go(location.citybuild, location.shopWarp,
                                            "shop:" + shop.id);
                                }
                                : () -> {
                                })));
            }
        }

        // Reporting needs a linked account; the labels and type codes are paired by index.
        if (linked()) {
            menu.add(Ui.section("Melden"));
            HorizontalListWidget reports = new HorizontalListWidget();
            reports.addId("pw-tools");
            for (int i = 0; i < REPORT_LABELS.length; i++) {
                String type = REPORT_TYPES[i];
                // Each report is sent with a null third argument; the result is only shown as the
                // feedback line and does not change busy.
                reports.addEntry(Ui.chip(REPORT_LABELS[i], false, () -> SHOP_SUBMISSIONS.reportShop(
                        shop.id, type, null,
                        ok -> answer(menu, Component.text("✔ Danke, wurde gemeldet.", TextColor.color(0x3DDC84))),
                        error -> answer(menu, Component.text(error, TextColor.color(0xF26A1B))))));
            }
            menu.add(reports);
        }

        noteLine(menu);
    }

    /**
     * Parallel to REPORT_TYPES: both arrays must keep the same length and order.
     */
    private static final String[] REPORT_LABELS = { "Warp geht nicht", "Falsche Angaben", "Sonstiges" };
    private static final String[] REPORT_TYPES = { "broken_warp", "wrong_information", "other" };

    // == Einreichen ============================================================

    private static boolean submitShop;

    /**
     * Mode row first, so the user can switch even when unlinked; the forms themselves need a
     * linked account.
     */
    private static void submit(PreiswaechterMenu menu) {
        HorizontalListWidget mode = Ui.segmented(List.of(false, true), submitShop,
                s -> s ? "Partner-Shop" : "Karte", s -> menu.act(() -> {
                    submitShop = s;
                    note = null;
                }));
        mode.addId("pw-tools");
        menu.add(mode);

        if (!linked()) {
            menu.add(Ui.empty("name_tag", "Erst den BK-Account verknüpfen",
                    "Einreichen geht mit deinem Account von bkinvestment.de (Reiter „Account“)."));
            return;
        }

        // submitShop is false for cards and true for partner shops.
        if (submitShop) {
            submitShopForm(menu);
        } else {
            submitCardForm(menu);
        }
    }

    // == Karte ======================================================================

    private static void submitCardForm(PreiswaechterMenu menu) {
        // == Image ===================================================================
        menu.add(Ui.section("Bild"));
        HorizontalListWidget addRow = new HorizontalListWidget();
        addRow.addId("pw-tools");
        addRow.addEntry(Ui.tip(Ui.chip("Aus der Hand", false, () -> {
            // fromHand returns null on success; otherwise its text becomes the feedback line. A
            // null note also clears an older message.
            String problem = BkCapture.fromHand();
            answer(menu, problem == null ? null : Component.text(problem, TextColor.color(0xF26A1B)));
        }), "Die Map-Art in deiner Hand (eine Karte)"));
        addRow.addEntry(Ui.tip(Ui.chip("Wand scannen", false, () -> {
            // The menu closes once the scan has started.
            String problem = BkCapture.startWall();
            if (problem == null) {
                menu.close();
            } else {
                answer(menu, Component.text(problem, TextColor.color(0xF26A1B)));
            }
        }), "Schau vorher auf eine Karte im Rahmen: ChronoKit liest die ganze Wand"));
        // The false argument picks the card image, as opposed to the shop logo in submitShopForm;
        // an empty or null result clears the note.
        addRow.addEntry(Ui.tip(Ui.chip("Bilddatei", false, () -> BkCapture.fromFile(false,
                file -> answer(menu, file == null || file.isEmpty() ? null : Component.text(file,
                        TextColor.color(0xF26A1B))))), "Ein Bild von deinem PC (PNG oder JPG)"));
        menu.add(addRow);

        BkCapture.Picture picture = BkCapture.picture();
        if (picture != null) {
            if (!beside()) {
                menu.add(stage(new CardImageWidget(picture.preview(), picture.width(), picture.height())));
            }
            // Example: a 3 × 2 wall gives "Bild <source> · 3 × 2 (6 Karten)"; a picture without
            // map counts shows only the source.
            String info = "Bild " + picture.source()
                    + (picture.mapsWide() == null ? ""
                            : " · " + picture.mapsWide() + " × " + picture.mapsHigh()
                                    + " (" + picture.mapsTotal()
                                    + (picture.mapsTotal() == 1 ? " Karte)" : " Karten)"));
            if (picture.preview() == null) {
                info += " · keine Vorschau, wird trotzdem eingereicht";
            }
            menu.add(Ui.text(PreiswaechterMenu.gray(info), "pw-calm"));
        }

        // == Fields =================================================================
        menu.add(Ui.section("Angaben"));
        BkmpCardBrowserConfig.Settings settings = BkmpCardBrowserConfig.get();
        // cardForm[3] is still null only before the first build, so the last submission's CB, warp
        // and seller are filled in once; after a send these three fields are kept.
        if (cardForm[3] == null) {
            // Prefill CB, warp and seller from the last submission.
            cardForm[3] = settings.submissionTemplateCb == null ? "" : settings.submissionTemplateCb;
            cardForm[4] = settings.submissionTemplateWarp == null ? "" : settings.submissionTemplateWarp;
            cardForm[5] = settings.submissionTemplateSeller == null ? "" : settings.submissionTemplateSeller;
        }
        for (int i = 0; i < CARD_FIELDS.length; i++) {
            int index = i;
            // Name and category are required ("muss"); CB, warp and price get format examples.
            String hint = (i == 0 || i == 1) ? "muss" : i == 3 ? "z. B. CB6"
                    : i == 4 ? "z. B. /sw hikari" : i == 6 ? "in $" : "";
            menu.add(SettingsView.row("", CARD_FIELDS[i], hint,
                    field(menu, cardForm[i], 200, v -> cardForm[index] = v)));
            // Under the category field the first eight catalog categories appear as chips in rows
            // of four; tapping one sets the category.
            if (i == 1) {
                // Autocomplete-Ersatz: häufige Kategorien zum Antippen.
                List<String> known = BkCatalog.categories();
                HorizontalListWidget row = null;
                for (int c = 0; c < Math.min(8, known.size()); c++) {
                    if (c % 4 == 0) {
                        row = new HorizontalListWidget();
                        row.addId("pw-tools");
                        menu.add(row);
                    }
                    String value = known.get(c);
                    boolean active = value.equalsIgnoreCase(
                            cardForm[1] == null ? "" : cardForm[1].trim());
                    row.addEntry(Ui.chip(value, active, menu.acting(() -> cardForm[1] = value)));
                }
            }
        }

        HorizontalListWidget send = new HorizontalListWidget();
        send.addId("pw-tools");
        // While busy the chip is shown inactive with "Sende …", and sendCard also returns early.
        send.addEntry(Ui.chip(busy ? "Sende …" : "Karte einreichen", !busy, () -> sendCard(menu)));
        menu.add(send);

        menu.add(Ui.text(PreiswaechterMenu.gray(
                "Jede Einreichung prüft das BK-Team, bevor sie in der Datenbank steht."), "pw-calm"));
        noteLine(menu);
    }

    /**
     * Checks the draft, saves CB, warp and seller as the template for the next form, then uploads
     * the picture and, with the returned key, creates the submission.
     */
    private static void sendCard(PreiswaechterMenu menu) {
        BkCapture.Picture picture = BkCapture.picture();
        if (busy) {
            return;
        }
        if (picture == null) {
            answer(menu, Component.text("Erst ein Bild: aus der Hand, von der Wand oder als Datei.",
                    TextColor.color(0xF26A1B)));
            return;
        }

        SubmissionApiClient.Draft draft = new SubmissionApiClient.Draft();
        draft.cardName = text(0);
        draft.category = text(1);
        draft.series = text(2);
        // The CB text is normalised, e.g. "6" becomes "CB6" before normalizeCitybuild; an empty
        // field stays null.
        draft.server = text(3) == null ? null : cityBuild(text(3));
        draft.warp = text(4) == null ? null : ShopTeleportValidator.formatShopWarpForDisplay(text(4));
        draft.seller = text(5);
        // Uses number(), so "150k" becomes 150000.0; text that cannot be read gives null and is
        // caught below.
        draft.price = number(text(6));
        draft.creator = text(7);
        draft.description = text(8);
        draft.widthMaps = picture.mapsWide();
        draft.heightMaps = picture.mapsHigh();
        draft.totalMaps = picture.mapsTotal();

        if (draft.cardName == null || draft.category == null) {
            answer(menu, Component.text("Kartenname und Kategorie brauchen eine Angabe.",
                    TextColor.color(0xF26A1B)));
            return;
        }
        // A price field with text that number() rejected stops the send, while an empty price
        // field is allowed.
        if (text(6) != null && draft.price == null) {
            answer(menu, Component.text("Der Preis: eine Zahl, z. B. 150000, 150.000 oder 150k.",
                    TextColor.color(0xF26A1B)));
            return;
        }

        // The next submission starts from this one.
        BkmpCardBrowserConfig.Settings settings = BkmpCardBrowserConfig.get();
        settings.submissionTemplateCb = draft.server;
        settings.submissionTemplateWarp = draft.warp;
        settings.submissionTemplateSeller = draft.seller;
        BkmpCardBrowserConfig.save(settings);

        // Set only after every check passed; each callback path clears it again through onGame or
        // failed.
        busy = true;
        String minecraftName = menu.addon().labyAPI().getName();
        answer(menu, Component.text("Lade das Bild hoch …", NamedTextColor.GRAY));
        // Two steps: the image upload passes its key to createSubmission, and an error in either
        // step ends up in failed.
        SUBMISSIONS.uploadImage(picture.bytes(),
                key -> SUBMISSIONS.createSubmission(key, minecraftName, draft,
                        created -> onGame(() -> {
                            busy = false;
                            BkCapture.clear();
                            // Only name, category, series, price, creator and description are
                            // cleared; CB, warp and seller (indices 3 to 5) stay for the next
                            // card.
                            Arrays.fill(cardForm, 0, 3, null);
                            Arrays.fill(cardForm, 6, 9, null);
                            // Makes the Meine tab fetch the lists again on its next build, so the
                            // new entry shows up.
                            mineAsked = false;
                            answer(menu, Component.text("✔ Eingereicht! Den Stand siehst du unter „Meine“.",
                                    TextColor.color(0x3DDC84)));
                        }), error -> onGame(() -> failed(menu, error))),
                error -> onGame(() -> failed(menu, error)));
    }

    // == Partner-Shop ==========================================================

    private static void submitShopForm(PreiswaechterMenu menu) {
        menu.add(Ui.section("Logo (freiwillig)"));
        HorizontalListWidget logoRow = new HorizontalListWidget();
        logoRow.addId("pw-tools");
        logoRow.addEntry(Ui.chip(BkCapture.logo() == null ? "Logo wählen" : "Anderes Logo", false,
                () -> BkCapture.fromFile(true, file -> answer(menu,
                        file == null || file.isEmpty() ? null : Component.text(file,
                                TextColor.color(0xF26A1B))))));
        if (BkCapture.logo() != null) {
            logoRow.addEntry(Ui.chip("Ohne Logo", false, menu.acting(BkCapture::clearLogo)));
        }
        menu.add(logoRow);
        BkCapture.Picture logo = BkCapture.logo();
        if (logo != null && !beside()) {
            menu.add(stage(new CardImageWidget(logo.preview(), logo.width(), logo.height())));
        }

        menu.add(Ui.section("Angaben"));
        menu.add(SettingsView.row("", "Name", "muss", field(menu, shopForm[0], 300, v -> shopForm[0] = v)));
        HorizontalListWidget category = Ui.segmented(SHOP_CATEGORIES, shopForm[1], v -> v,
                v -> menu.act(() -> shopForm[1] = v));
        category.addId("pw-tools");
        menu.add(category);
        menu.add(SettingsView.row("", "Beschreibung", "", field(menu, shopForm[2], 300, v -> shopForm[2] = v)));

        menu.add(Ui.section("Standorte"));
        // A copy is iterated; the remove actions change shopLocations itself.
        for (var added : new ArrayList<>(shopLocations)) {
            menu.add(SettingsView.row("", added.displayLine(), "", Ui.chip("Entfernen", false,
                    menu.acting(() -> shopLocations.remove(added)))));
        }
        // At six locations the CB row, warp field and add chip are hidden; addLocation also
        // refuses a seventh.
        if (shopLocations.size() < 6) {
            HorizontalListWidget cb = Ui.segmented(CITYBUILDS, locationCb.isEmpty() ? "CB1" : locationCb,
                    v -> v, v -> menu.act(() -> locationCb = v));
            cb.addId("pw-tools");
            menu.add(cb);
            menu.add(SettingsView.row("", "Shop-Warp", "nur der Name, z. B. artwork",
                    field(menu, locationWarp, 40, v -> locationWarp = v)));
            HorizontalListWidget add = new HorizontalListWidget();
            add.addId("pw-tools");
            add.addEntry(Ui.chip("+ Standort", false, () -> addLocation(menu)));
            menu.add(add);
        }

        HorizontalListWidget send = new HorizontalListWidget();
        send.addId("pw-tools");
        send.addEntry(Ui.chip(busy ? "Sende …" : "Shop einreichen", !busy, () -> sendShop(menu)));
        menu.add(send);
        menu.add(Ui.text(PreiswaechterMenu.gray(
                "Das BK-Team prüft jeden Shop, bevor er bei den Partner-Shops steht."), "pw-calm"));
        noteLine(menu);
    }

    /**
     * Keeps a half-typed location even if "+ Standort" is never clicked. The matching stays
     * in PartnerShopLocationDraftValidator: here only the messages differ, not the rules.
     */
    private static boolean addLocation(PreiswaechterMenu menu) {
        // The CB defaults to CB1 like the segmented row and runs through the same cityBuild
        // normalisation as the card form.
        String citybuild = cityBuild(locationCb.isEmpty() ? "CB1" : locationCb);
        String warp = PartnerShopLocationDraftValidator.normalizeWarp(locationWarp);
        if (!ShopTeleportValidator.isAllowedCitybuild(citybuild)) {
            answer(menu, Component.text("Diesen CityBuild gibt es nicht (z. B. CB2).",
                    TextColor.color(0xF26A1B)));
            return false;
        }
        // Empty warp, bad format, limit and duplicates are checked by
        // PartnerShopLocationDraftValidator with a limit of 6; each error becomes one message.
        var problem = PartnerShopLocationDraftValidator.validateNewLocation(
                shopLocations, citybuild, warp, 6);
        if (problem != null) {
            // Any error other than the three named ones is shown as an existing location.
            answer(menu, Component.text(problem == PartnerShopLocationDraftValidator.Error.WARP_EMPTY
                            ? "Der Shop-Warp fehlt."
                            : problem == PartnerShopLocationDraftValidator.Error.WARP_INVALID_FORMAT
                                    ? "Der Warp: nur Buchstaben, Ziffern und _ (ohne /sw)."
                                    : problem == PartnerShopLocationDraftValidator.Error.TOO_MANY_LOCATIONS
                                            ? "Höchstens 6 Standorte."
                                            : "Diesen Standort gibt es schon.",
                    TextColor.color(0xF26A1B)));
            return false;
        }
        // A new location has a null first argument; only CB and warp come from the user.
        shopLocations.add(new PartnerShopLocation(null, citybuild, warp));
        locationWarp = "";
        // Clears the warp field and rebuilds so the added row appears; the boolean lets sendShop
        // stop on a rejected location.
        menu.rebuild();
        return true;
    }

    /**
     * Sends the shop draft: name check, adding any typed location, then an optional logo upload
     * before createSubmission.
     */
    private static void sendShop(PreiswaechterMenu menu) {
        if (busy) {
            return;
        }
        BkCapture.Picture logo = BkCapture.logo();
        PartnerShopSubmissionApiClient.Draft draft = new PartnerShopSubmissionApiClient.Draft();
        draft.name = blankless(shopForm[0]);
        draft.category = blankless(shopForm[1]);
        // The description is sent as an empty string rather than null.
        draft.description = shopForm[2] == null ? "" : shopForm[2].trim();
        if (draft.name == null) {
            answer(menu, Component.text("Der Shop braucht einen Namen.", TextColor.color(0xF26A1B)));
            return;
        }
        // Text left in the warp field is added as a location first; if it is rejected the send
        // stops before busy is set.
        if (!locationWarp.isBlank() && !addLocation(menu)) {
            return;
        }
        busy = true;
        // The list is copied before the asynchronous call, so edits made while sending do not
        // change what is sent.
        var locations = new ArrayList<>(shopLocations);
        // The consumer receives the logo key, or null when there is no logo, and creates the
        // submission with it.
        Consumer<String> send = key -> SHOP_SUBMISSIONS.createSubmission(key, draft, locations,
                created -> onGame(() -> {
                    busy = false;
                    BkCapture.clearLogo();
                    shopForm[0] = null;
                    shopForm[1] = "Karten";
                    shopForm[2] = null;
                    shopLocations.clear();
                    // Success resets the form to its defaults and switches to the Meine tab with
                    // fresh lists, so the user sees the review state.
                    tab = Tab.MINE;
                    loadMine();
                    answer(menu, Component.text("✔ Shop eingereicht! Hier siehst du, wie weit er ist.",
                            TextColor.color(0x3DDC84)));
                }), error -> onGame(() -> failed(menu, error)));
        if (logo == null) {
            answer(menu, Component.text("Reiche ein …", NamedTextColor.GRAY));
            send.accept(null);
        } else {
            answer(menu, Component.text("Lade das Logo hoch …", NamedTextColor.GRAY));
            // Logo upload first; its key is handed to the send consumer, and a failure clears busy
            // through failed.
            SHOP_SUBMISSIONS.uploadImage(logo.bytes(), send, error -> onGame(() -> failed(menu, error)));
        }
    }

    // == Meine ==========================================================================

    private static void loadMine() {
        mineAsked = true;
        if (!BkmpCardBrowserConfig.get().isLinked()) {
            // The screenshot preview shows empty lists instead of "Lade …"; without it the lists
            // stay null.
            mine = pretendLinked ? List.of() : null;
            myShops = pretendLinked ? List.of() : null;
            return;
        }
        // Cleared once for both requests; if both fail, the error that arrives last is shown.
        mineError = null;
        SUBMISSIONS.listMine(result -> onGame(() -> {
            mine = result;
            revision++;
        }), error -> onGame(() -> {
            mineError = error;
            revision++;
        }));
        SHOP_SUBMISSIONS.listMine(result -> onGame(() -> {
            myShops = result;
            revision++;
        }), error -> onGame(() -> {
            mineError = error;
            revision++;
        }));
    }

    private static void mine(PreiswaechterMenu menu) {
        // The first build of the tab starts the load; later builds only show what the callbacks
        // stored.
        if (!mineAsked) {
            mineAsked = true;
            loadMine();
        }
        if (!linked()) {
            menu.add(Ui.empty("name_tag", "Erst den BK-Account verknüpfen",
                    "Dann siehst du hier, was du eingereicht hast (Reiter „Account“)."));
            return;
        }

        HorizontalListWidget reload = new HorizontalListWidget();
        reload.addId("pw-tools");
        reload.addEntry(Ui.chip("Neu laden", false, menu.acting(CardsView::loadMine)));
        menu.add(reload);
        if (mineError != null) {
            menu.add(Ui.text(Component.text(mineError, TextColor.color(0xF26A1B)), "pw-calm"));
        }

        menu.add(Ui.section("Karten"));
        // Read once into a local, since a callback may replace the volatile field during the
        // build.
        List<SubmissionApiClient.SubmissionResult> cards = mine;
        if (cards == null) {
            menu.add(Ui.text(PreiswaechterMenu.gray("Lade …"), "pw-calm"));
        } else if (cards.isEmpty()) {
            menu.add(Ui.text(PreiswaechterMenu.gray("Noch nichts eingereicht."), "pw-calm"));
        } else {
            for (SubmissionApiClient.SubmissionResult card : cards) {
                // The second column holds the category plus any rejection reason, e.g. "Deko ·
                // Bild unscharf".
                menu.add(SettingsView.row("", card.cardName == null ? "?" : card.cardName,
                        (card.category == null ? "" : card.category)
                                + (card.rejectionReason == null || card.rejectionReason.isBlank()
                                        ? "" : " · " + card.rejectionReason),
                        Ui.text(status(card.status), "pw-set-state")));
            }
        }

        menu.add(Ui.section("Partner-Shops"));
        List<PartnerShopSubmissionApiClient.MyShopResult> shopResults = myShops;
        if (shopResults == null) {
            menu.add(Ui.text(PreiswaechterMenu.gray("Lade …"), "pw-calm"));
        } else if (shopResults.isEmpty()) {
            menu.add(Ui.text(PreiswaechterMenu.gray("Noch kein Shop eingereicht."), "pw-calm"));
        } else {
            for (PartnerShopSubmissionApiClient.MyShopResult shop : shopResults) {
                menu.add(SettingsView.row("", shop.name == null ? "?" : shop.name,
                        (shop.category == null ? "" : shop.category)
                                + (shop.verified ? " · ✔ geprüft" : "")
                                + ("approved".equals(shop.status) && !shop.active ? " · nicht aktiv" : "")
                                + (shop.reviewMessage == null || shop.reviewMessage.isBlank()
                                        ? "" : " · " + shop.reviewMessage),
                        Ui.text(status(shop.status), "pw-set-state")));
            }
        }
        noteLine(menu);
    }

    /**
     * Maps the server status to a coloured label; null and any unknown value show as still under
     * review.
     */
    static Component status(String status) {
        return switch (status == null ? "" : status) {
            case "approved" -> Component.text("Angenommen", TextColor.color(0x3DDC84));
            case "rejected" -> Component.text("Abgelehnt", TextColor.color(0xFF4D4D));
            case "needs_changes" -> Component.text("Änderung nötig", TextColor.color(0xF26A1B));
            default -> Component.text("Prüfung läuft", TextColor.color(0xE6C84A));
        };
    }

    // == Account ========================================================================

    private static void refreshAccount() {
        // Not linked: the cached status is dropped and no request is made.
        if (!AUTH.isLinked()) {
            account = null;
            return;
        }
        // Both callbacks bump revision, so the page redraws on success and on failure; an error
        // keeps the old account value.
        AUTH.refreshAccountStatus(status -> {
            account = status;
            revision++;
        }, error -> revision++);
    }

    /**
     * Account page: when linked, who is linked and a disconnect chip; otherwise the pairing code
     * field and link chip.
     */
    private static void account(PreiswaechterMenu menu) {
        if (!accountAsked) {
            accountAsked = true;
            refreshAccount();
        }
        BkmpCardBrowserConfig.Settings settings = BkmpCardBrowserConfig.get();

        if (linked()) {
            ModAuthClient.AccountStatus status = account;
            // Prefers the name from the live status and falls back to the name saved at link time.
            String who = status != null && status.bkDisplayName != null ? status.bkDisplayName
                    : settings.bkDisplayName;
            menu.add(SettingsView.row("", "Verknüpft" + (who == null ? "" : " mit " + who),
                    settings.mcNameAtLink == null ? "" : "als " + settings.mcNameAtLink,
                    Ui.chip("Trennen", false, () -> AUTH.disconnect(() -> {
                        account = null;
                        answer(menu, Component.text("Der BK-Account ist getrennt.", NamedTextColor.GRAY));
                    }))));
            menu.add(Ui.text(PreiswaechterMenu.gray(
                    "Mit verknüpftem Account kannst du Karten und Partner-Shops einreichen und melden. "
                    + "Deine Shop-Teleports zählen dann für „Beliebt“ auf bkinvestment.de."), "pw-para"));
        } else {
            menu.add(Ui.text(PreiswaechterMenu.gray(
                    "Verknüpfe ChronoKit mit deinem Account von bkinvestment.de: Dort unter Account "
                    + "einen Mod-Code erstellen, hier eintragen. Das geht auch mit /opbk link <Code>."), "pw-para"));
            menu.add(SettingsView.row("", "Code", "von bkinvestment.de",
                    field(menu, pairingCode, 32, v -> pairingCode = v)));
            HorizontalListWidget link = new HorizontalListWidget();
            link.addId("pw-tools");
            // The chip passes the current pairingCode; blank codes and clicks while busy are
            // ignored inside link.
            link.addEntry(Ui.chip(busy ? "Verknüpfe …" : "Verknüpfen", !busy, () -> link(menu, pairingCode)));
            menu.add(link);
        }

        menu.add(Ui.text(PreiswaechterMenu.gray(
                "Die Kartendatenbank kommt von bkinvestment.de. Ohne Account liest ChronoKit dort nur "
                + "(Karten, Bilder, Shops)."), "pw-calm"));
        noteLine(menu);
    }

    /**
     * Links the account with a code from the website.
     */
    static void link(PreiswaechterMenu menu, String code) {
        // The menu argument is not passed on; results go through answer, which does not use the
        // menu either.
        link(code, false);
    }

    /**
     * The /opbk entry: the result is also said in the chat.
     */
    static void linkFromChat(String code) {
        // Same flow as the menu path, but also reports progress and result in the chat.
        link(code, true);
    }

    /**
     * Exchanges the trimmed code together with the current player name; success stores the
     * account, clears the code and shows a green message.
     */
    private static void link(String code, boolean inChat) {
        // A blank or null code does nothing, and neither does a second call while one is running.
        if (busy || code == null || code.isBlank()) {
            return;
        }
        busy = true;
        if (inChat) {
            BkTeleport.say(Component.text("Verknüpfe den BK-Account …", NamedTextColor.GRAY));
        }
        String minecraftName = PreiswaechterAddon.get().labyAPI().getName();
        AUTH.exchangePairingCode(code.trim(), minecraftName, linked -> {
            busy = false;
            account = linked;
            pairingCode = "";
            Component done = Component.text("✔ Verknüpft"
                    + (linked.bkDisplayName == null ? "" : " mit " + linked.bkDisplayName) + ".",
                    TextColor.color(0x3DDC84));
            // answer and failed do not read their menu argument, so null is passed here.
            answer(null, done);
            if (inChat) {
                BkTeleport.say(done);
            }
        }, error -> {
            failed(null, error);
            if (inChat) {
                // Chat gets the error text in gold, or "Das ging nicht." when it is empty.
                BkTeleport.say(Component.text(error == null || error.isBlank()
                        ? "Das ging nicht." : error, NamedTextColor.GOLD));
            }
        });
    }

    // == Helfer ========================================================================

    private static TextFieldWidget field(PreiswaechterMenu menu, String value, int max, Consumer<String> sink) {
        TextFieldWidget field = new TextFieldWidget();
        field.addId("pw-text-wide");
        field.maximalLength(max);
        field.setText(value == null ? "" : value);
        field.updateListener(sink);
        menu.trackField(field);
        return field;
    }

    /**
     * Passes the task to execute of class_310.method_1551(); the submission and list callbacks
     * wrap their state changes in it.
     */
    private static void onGame(Runnable task) {
        class_310.method_1551().execute(task);
    }

    /** Numbers and CityBuild names for what people actually type in the field. */
    static String cityBuild(String value) {
        String text = value.replace(" ", "");
        if (text.matches("\\d+")) {
            text = "CB" + text;
        }
        return ShopTeleportValidator.normalizeCitybuild(text);
    }

    /**
     * A card draft field by its index in CARD_FIELDS, trimmed, or null when empty or blank.
     */
    private static String text(int field) {
        return blankless(cardForm[field]);
    }

    private static String blankless(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** "150000", "150.000", "150,5", "150k" or "1,5m" as a number. Null when unusable. */
    static Double number(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.toLowerCase(Locale.ROOT).replace("$", "").replace(" ", "").trim();
        double factor = 1;
        // The three-letter suffix "mio" is cut whole; a lone "m" or "k" is cut as one character.
        if (text.endsWith("mio")) {
            factor = 1_000_000;
            text = text.substring(0, text.length() - 3);
        } else if (text.endsWith("m")) {
            factor = 1_000_000;
            text = text.substring(0, text.length() - 1);
        } else if (text.endsWith("k")) {
            factor = 1_000;
            text = text.substring(0, text.length() - 1);
        }
        // With a suffix a dot or comma is a decimal point; without one dots are thousands
        // separators and a comma is the decimal point.
        text = factor > 1 ? text.replace(",", ".") : text.replace(".", "").replace(",", ".");
        try {
            double value = Double.parseDouble(text) * factor;
            // Negative, NaN and infinite results count as unusable, e.g. "-5" gives null.
            return value < 0 || Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Every error path goes through here, so busy is always released and an empty reason still
     * shows a message.
     */
    private static void failed(PreiswaechterMenu menu, String reason) {
        busy = false;
        answer(menu, Component.text(reason == null || reason.isBlank() ? "Das ging nicht." : reason,
                TextColor.color(0xF26A1B)));
    }

    /**
     * Sets the feedback line and bumps revision instead of rebuilding directly; the menu argument
     * is not read.
     */
    private static void answer(PreiswaechterMenu menu, Component line) {
        note = line;
        revision++;
    }

    /**
     * Unlike answer, rebuilds the menu at once; used for the clipboard confirmation.
     */
    private static void shout(PreiswaechterMenu menu, Component line) {
        note = line;
        menu.rebuild();
    }

    /**
     * Read once into a local because the volatile note may change during the build; nothing is
     * added when it is null.
     */
    private static void noteLine(PreiswaechterMenu menu) {
        Component line = note;
        if (line != null) {
            menu.add(Ui.text(line, "pw-calm"));
        }
    }
}
