package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.fabric.Updater;
import de.alvera.preiswaechter.highlight.Highlighter;
import de.alvera.preiswaechter.v1_21_11.StreamKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

/**
 * The left navigation rail: brand/status, the grouped page links, the tool rows and the version line.
 * The home link is always there; the shop entries only when the server offers what they work on.
 */
final class Sidebar {

    private record Nav(MenuPage page, String label, String icon, String group) {}

    private Sidebar() {}

    /** True when the rail may show {@code page}. */
    static boolean shown(PreiswaechterAddon addon, MenuPage page) {
        // RTP and QUICK are never listed in the rail, whatever the addon offers.
        if (page == MenuPage.RTP || page == MenuPage.QUICK) return false;
        // Shop and price pages are hidden when the addon does not offer the matching feature.
        if (page.shop() && !addon.shopChests()) return false;
        if (page.prices() && !addon.priceFeatures()) return false;
        return true;
    }

    /** The visible sidebar pages, in order — the source for the 1..0 page keys. */
    static List<MenuPage> pages(PreiswaechterAddon addon) {
        List<MenuPage> out = new ArrayList<>();
        // The order here must stay the same as the order build() numbers its rows, because both
        // walk nav() from the start and the key numbers come from that order.
        for (Nav nav : nav(addon)) out.add(nav.page());
        return out;
    }

    private static List<Nav> nav(PreiswaechterAddon addon) {
        List<Nav> nav = new ArrayList<>();
        nav.add(new Nav(MenuPage.HOME, MenuPage.HOME.label(), MenuPage.HOME.icon(), null));
        if (shown(addon, MenuPage.ADJUST))  // the signs entry mirrors the last opened signs page
            nav.add(new Nav(PreiswaechterMenu.lastSignPage(), "Schilder", "oak_sign", "Shop"));
        if (shown(addon, MenuPage.BOOKS))
            nav.add(new Nav(MenuPage.BOOKS, MenuPage.BOOKS.label(), MenuPage.BOOKS.icon(), "Shop"));
        for (MenuPage p : List.of(MenuPage.DROPS, MenuPage.BUILD, MenuPage.MAPART))
            nav.add(new Nav(p, p.label(), p.icon(), "Farmen & Bauen"));
        nav.add(new Nav(MenuPage.CHAT, MenuPage.CHAT.label(), MenuPage.CHAT.icon(), "Community"));
        nav.add(new Nav(MenuPage.SIGN, MenuPage.SIGN.label(), MenuPage.SIGN.icon(), "Community"));
        nav.add(new Nav(MenuPage.CARDS, MenuPage.CARDS.label(), MenuPage.CARDS.icon(), "Community"));
        for (MenuPage p : List.of(MenuPage.TOOLS, MenuPage.MIMIS, MenuPage.COSMETICS, MenuPage.EMOTES, MenuPage.MUSIC))
            nav.add(new Nav(p, p.label(), p.icon(), "Spaß & Stil"));
        // Settings and whats-new come last, after a plain separator instead of a group label.
        for (MenuPage p : List.of(MenuPage.SETTINGS, MenuPage.NEWS))
            nav.add(new Nav(p, p.label(), p.icon(), ""));
        return nav;
    }

    static Widget build(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        ShopLink shop = addon.shop();

        DivWidget side = new DivWidget();
        side.addId("pw-sidebar");
        // Adaptive height: never spend more than ~92% of the screen height, cap at our design height.
        int screenH = class_310.method_1551().method_22683().method_4502();
        int height = (int) Math.min(screenH * 0.92, 520);
        // The compact id follows the same 340 threshold that decides full layout and the short
        // version text.
        if (height < 340) side.addId("pw-sidebar-compact");
        // De-cluttering, most effective first: group labels -> tools share a row -> tighter rows -> hide footer.
        boolean full = height >= 260 && (height >= 340 || fitsWithGroups(addon, height));
        boolean footer = true;
        if (!full) {
            int[] fit = density(addon, height);
            // fit[2] is 0 only when no row height fit with the footer, so the footer is left out.
            footer = fit[2] != 0;
            // 14 is the normal row height, so only smaller heights get a row-height id.
            if (fit[0] < 14) side.addId("pw-nav-h-" + fit[0]);
            if (fit[1] != 0) side.addId("pw-sidebar-tight");
        }

        // A fine decorative line along the rail.
        DivWidget line = new DivWidget();
        line.addId("pw-side-line");
        side.addChild(line);

        // Brand.
        DivWidget brand = new DivWidget();
        brand.addId("pw-brand");
        brand.addChild(Ui.texture("textures/icon.png").addId("pw-brand-icon"));
        brand.addChild(Ui.text("ChronoKit", 0xFFFFFF, "pw-brand-title"));
        Component serverLine;
        if (addon.activeServer() != null) {
            serverLine = Component.text("● ", TextColor.color(0x3DDC84)).append(Component.text("OPSUCHT", NamedTextColor.GRAY));
        } else {
            serverLine = Component.text("○ nicht verbunden", NamedTextColor.DARK_GRAY);
        }
        // Shop chests without price features leave only the books entry in the Shop group, and
        // this note says so.
        if (addon.shopChests() && !addon.priceFeatures()) // shop chests without price features: books only
            serverLine = serverLine.append(Component.text(" · nur Bücher", TextColor.color(0xF26A1B)));
        // On tight rails the status line is left out.
        if (!side.hasId("pw-sidebar-tight")) {
            brand.addChild(Ui.text(serverLine, "pw-brand-status"));
        }
        side.addChild(brand);

        // Nav: one row per page, with group labels (or separators) between the topics.
        VerticalListWidget<Widget> menuList = new VerticalListWidget<>();
        menuList.addId("pw-nav");
        // Without a shop link the map is empty, so every lookup below gives null and no count is
        // drawn.
        Map<MenuPage, Component> counts = shop == null ? Map.of() : shop.pageCounts();
        int key = 1;
        String lastGroup = null;
        for (Nav entry : nav(addon)) {
            // A null group (home) never gets a label or a separator. An empty group always gets a
            // plain separator. A named group gets a separator instead of its label when the layout
            // is not full.
            if (entry.group() != null && !entry.group().equals(lastGroup)) {
                if (!entry.group().isEmpty() && full) {
                    menuList.addChild(Ui.text(entry.group().toUpperCase(Locale.ROOT), 0x4F7A8A, "pw-nav-group"));
                } else {
                    DivWidget sep = new DivWidget(); sep.addId("pw-nav-sep"); menuList.addChild(sep);
                }
                lastGroup = entry.group();
            }
            // Counts: the signs entry reflects the whole sign family; a few items show a live value.
            Component count = entry.page().listsSigns() ? counts.get(MenuPage.ADJUST) : counts.get(entry.page());
            // The "neu" marker is hidden while the news page is open.
            if (entry.page() == MenuPage.NEWS && menu.page() != MenuPage.NEWS && NewsView.unseen(addon))
                count = Component.text("neu", TextColor.color(0x3DDC84));
            // The chat count comes only from the radar and replaces any shop count; zero
            // customers, or no radar, shows nothing.
            if (entry.page() == MenuPage.CHAT) {
                int cust = addon.radar() == null ? 0 : addon.radar().customers();
                count = cust == 0 ? null : Component.text(String.valueOf(cust), TextColor.color(0xFFC83D));
            }
            menuList.addChild(item(menu, entry, count, key++));
        }
        DivWidget sep = new DivWidget(); sep.addId("pw-nav-sep");
        menuList.addChild(sep);
        // When space is short, the two tools share one row; otherwise each gets a row.
        if (!full) {
            DivWidget tools = new DivWidget();
            tools.addId("pw-nav-tools");
            // In the shared row the streaming entry is built compact, with icon and tooltip only,
            // so both tools fit side by side.
            tools.addChild(hudEditor(menu).addId("pw-nav-tools-main"));
            tools.addChild(streaming(menu, true).addId("pw-nav-tools-stream"));
            menuList.addChild(tools);
        } else {
            menuList.addChild(hudEditor(menu));
            menuList.addChild(streaming(menu, false));
        }
        side.addChild(menuList);

        // Bottom: highlight chip (only when a highlight is active) and the version line.
        VerticalListWidget<Widget> foot = new VerticalListWidget<>();
        foot.addId("pw-side-foot");
        Highlighter hl = addon.highlighter();
        if (hl.isActive()) {
            Widget chip = Ui.chip(Component.text("Leuchtet: " + (hl.isSearch() ? "„" + hl.target() + "“" : hl.target())),
                    true, menu.acting(hl::clear));
            foot.addChild(Ui.tip(chip, "Leuchtet gerade. Klick schaltet es aus.").addId("pw-side-chip"));
        }
        // Version line in fine type; the full legal notice is its hover tip.
        String update = "";
        foot.addChild(Ui.tip(Ui.text(
                height < 340 ? "v" + Updater.current() + update
                        : "ChronoKit " + Updater.current() + update + " · © Lindenhof Studio",
                0x4F5868, "pw-keys"),
                "© 2026 Lindenhof Studio. Alle Rechte vorbehalten. ChronoKit darf nur mit Erlaubnis von Lindenhof Studio genutzt und weitergegeben werden. Kein offizielles Produkt von Mojang, Microsoft oder OPSUCHT."));
        if (footer) side.addChild(foot);
        return side;
    }

    /**
     * Whether the rail fits WITH group labels and the normal row height (the roomiest layout).
     */
    private static boolean fitsWithGroups(PreiswaechterAddon addon, int height) {
        List<Nav> nav = nav(addon);
        int groups = 0;
        String lastGroup = null;
        for (Nav entry : nav) {
            if (entry.group() != null && !entry.group().equals(lastGroup)) {
                groups += 1;
                lastGroup = entry.group();
            }
        }
        // Without a highlight chip this is 15, so the version term is 19.
        int footH = (addon.highlighter().isActive() ? 1 : 0) * 15 + 12 + 3;
        int version = footH + 4;
        // The home entry has a null group, so it is not counted. With all 16 entries and 5 groups,
        // and no highlight, this needs 32 + 18*14 + 45 + 5 + 19 = 353. That is above the 339
        // ceiling this is ever asked about, so only a shorter nav keeps its labels below 340.
        return 32 + (nav.size() + 2) * 14 + groups * 9 + 5 + version <= height;
    }

    /**
     * Finds the roomiest layout without group labels that fits: first with the footer, row height 14
     * down to 11 (rows below 13 use the tight padding), then the same without the footer.
     *
     * @return [rowHeight, tight (0|1), footer (0|1)]
     */
    private static int[] density(PreiswaechterAddon addon, int height) {
        List<Nav> nav = nav(addon);
        int groups = 0;
        String lastGroup = null;
        for (Nav entry : nav) {
            if (entry.group() != null && !entry.group().equals(lastGroup)) {
                groups += 1;
                lastGroup = entry.group();
            }
        }
        int foot = (addon.highlighter().isActive() ? 1 : 0) * 15 + 17 + 3; // footer rows + version line
        for (boolean withFooter : new boolean[] {true, false}) {
            for (int h = 14; h >= 11; h--) {
                int pad = h >= 13 ? 32 : 22;
                // Each row costs h, one extra row covers the separator, each group break costs 2
                // pixels, and the footer costs foot + 2 (or 3 without it). With 16 entries, 5
                // groups and no highlight, h = 14 gives 32 + 17*14 + 12 + 22 = 304, so heights
                // from 304 to 339 keep full-height rows.
                int rail = pad + (nav.size() + 1) * h + (groups + 1) * 2 + (withFooter ? foot + 2 : 3);
                if (rail <= height) return new int[] {h, pad == 22 ? 1 : 0, withFooter ? 1 : 0};
            }
        }
        // This is the fallback when even the densest layout is too tall: 11-pixel rows, tight
        // padding and no footer, even if the rail still overflows.
        return new int[] {11, 1, 0};
    }

    private static Widget hudEditor(PreiswaechterMenu menu) {
        DivWidget row = new DivWidget();
        row.addId("pw-nav-item");
        row.addId("pw-nav-tool");
        row.addChild(Ui.item("spyglass").addId("pw-nav-icon"));
        row.addChild(Ui.text("HUD-Editor", 0x3DE0FF, "pw-nav-label"));
        Ui.tip(row, "Alle HUD-Anzeigen verschieben, vergrößern, an- und ausschalten. Auch /chronokit hud");
        return Ui.clickable(row, () -> Laby.labyAPI().hudWidgetRegistry().openEditor());
    }

    private static Widget streaming(PreiswaechterMenu menu, boolean compact) {
        boolean on = StreamMode.on();
        DivWidget row = new DivWidget();
        row.addId("pw-nav-item");
        row.addId(on ? "pw-nav-stream-on" : "pw-nav-stream");
        row.addChild(Ui.item("ender_eye").addId("pw-nav-icon"));
        if (!compact) {
            row.addChild(Ui.text("Streaming", on ? 0xFFFFFF : 0xAEB4C2, "pw-nav-label"));
            row.addChild(Ui.text(Component.text(on ? "an" : "aus", TextColor.color(on ? 0xFFD6D6 : 0x6E7686)), "pw-nav-count"));
        }
        Ui.tip(row, "Streaming-Modus " + (on ? "an" : "aus") + ": blendet alles von ChronoKit aus, z. B. für Videos. Taste "
                + StreamKey.keyName() + ". Was sichtbar bleibt: Einstellungen › Allgemein");
        return Ui.clickable(row, menu.acting(StreamMode::toggle));
    }

    private static Widget item(PreiswaechterMenu menu, Nav entry, Component count, int key) {
        MenuPage page = entry.page();
        // The menu counts as on the signs entry whenever any signs page is open, not only the one
        // the entry points to.
        boolean active = menu.page() == page || (page.listsSigns() && menu.page().listsSigns());
        DivWidget row = new DivWidget();
        row.addId("pw-nav-item");
        if (active) {
            row.addId("pw-nav-active");
            DivWidget bar = new DivWidget();
            bar.addId("pw-nav-bar");
            row.addChild(bar);
        }
        row.addChild(Ui.item(entry.icon()).addId("pw-nav-icon"));
        row.addChild(Ui.text(entry.label(), active ? 0xFFFFFF : 0xAEB4C2, "pw-nav-label"));
        if (count != null) row.addChild(Ui.text(count, "pw-nav-count"));
        // Only the first PAGE_KEYS.length entries get a key hint; key % 10 makes the tenth entry
        // show key 0, matching the 1..0 order of the page keys.
        String keyHint = key > PreiswaechterMenu.PAGE_KEYS.length ? "" : "  (Taste " + (key % 10) + ")";
        Ui.tip(row, (page.listsSigns() ? "Schilder: anpassen, leer, voll, alle …" : page.title()) + keyHint);
        return Ui.clickable(row, () -> menu.go(page));
    }

}
