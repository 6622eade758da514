/*
 * Builds the home page of the menu from top to bottom by calling menu.add in a fixed order, so the
 * order of calls in fill is the order shown on screen. fill adds a header card with a greeting,
 * the date, the connection status and a tip of the day, then the release notes of the newest
 * version. It then adds a quick-access grid of feature cards, today's earnings, an active
 * highlight bar and the shop's cards, and where these go depends on whether the shop has chests.
 * The methods card, calm and prices are not private; the rest are private helpers used only by
 * fill.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.ComponentWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.render.font.FontSize;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.friends.FriendKind;
import de.alvera.preiswaechter.highlight.Highlighter;
import de.alvera.preiswaechter.jobs.JobListener;
import de.alvera.preiswaechter.jobs.OreTracker;
import de.alvera.preiswaechter.ledger.Earnings;
import de.alvera.preiswaechter.ui.Look;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Die Hauptseite: Begrüßung, Neuigkeiten, Verdienst und die Funktionsübersicht. */
final class HomeView {

    /**
     * Only static methods follow, so the private constructor keeps the class from being
     * instantiated.
     */
    private HomeView() {}

    /**
     * The page is rebuilt from the addon's current state on every call, so counts, times and the
     * news state reflect the moment of the call.
     */
    static void fill(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        ShopLink shop = addon.shop();
        menu.add(hero(addon));
        news(menu);

        // chest is only true when a shop link exists, so every later shop call behind this flag
        // never runs on a null shop.
        boolean chest = shop != null && addon.shopChests();

        // Ohne Shop-Truhen steht der Schnellzugriff oben; mit ihnen kommen zuerst die Shop-Karten,
        // und der Schnellzugriff rutscht ans Ende
        if (!chest) {
            features(menu);
        }
        if (chest) {
            shop.homeCards(menu);
        }
        // The earnings card is added in both layouts, between the features or shop cards above it
        // and the highlight bar below it.
        menu.add(earnings(addon));
        if (chest) {
            shop.homeProgress(menu);
        }
        // The highlight bar is added only while the highlighter reports itself active; otherwise
        // nothing takes its place.
        Highlighter highlighter = addon.highlighter();
        if (highlighter.isActive()) {
            menu.add(highlight(menu, highlighter));
        }
        if (chest) {
            shop.homeNext(menu);
            features(menu);
        }
    }

    // ------------------------------------------------------------------------------------------ hero

    private static final String[] DAYS = {
            "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"
    };
    /**
     * MONTHS is indexed by getMonthValue() - 1 and DAYS by getDayOfWeek().getValue() - 1, because
     * both java.time values start at 1; Monday is 1, so Sunday's 7 maps to index 6.
     */
    private static final String[] MONTHS = {
            "Januar", "Februar", "März", "April", "Mai", "Juni",
            "Juli", "August", "September", "Oktober", "November", "Dezember"
    };

    /**
     * Die Kopfkarte mit Hintergrundbild: Begrüßung, Datum, Verbindungsstatus und der Tagestipp. Der Tipp
     * wechselt mit dem Tag des Jahres.
     */
    private static Widget hero(PreiswaechterAddon addon) {
        // The background texture is added first and the clock, icon and three text lines after it;
        // the pw-hero ids hook each child to its style.
        DivWidget hero = new DivWidget();
        hero.addId("pw-hero");

        hero.addChild(Ui.texture("textures/ui/hero.png").addId("pw-hero-bg"));

        hero.addChild(Ui.texture("textures/ui/hero_clock.png").addId("pw-hero-clock"));

        hero.addChild(Ui.texture("textures/icon.png").addId("pw-hero-icon"));

        // The greeting depends on the hour (see greeting) and is followed by the player's name
        // from the Laby API in white, at scale 1.45.
        hero.addChild(sized(Ui.text(
                Component.text(greeting() + ", ", TextColor.color(0xAEB4C2))
                        .append(Component.text(addon.labyAPI().getName(), NamedTextColor.WHITE)),
                "pw-hero-title"), 1.45f));

        LocalDate today = LocalDate.now();
        // Example: Tuesday, 3 March gives day value 2, so index 1, and month 3, so index 2,
        // producing "Dienstag, 3. März".
        String date = DAYS[today.getDayOfWeek().getValue() - 1] + ", " + today.getDayOfMonth() + ". "
                + MONTHS[today.getMonthValue() - 1];
        // The status depends only on whether activeServer() is null; any non-null server is shown
        // with the same fixed label.
        Component status = addon.activeServer() == null
                ? Component.text("○ nicht verbunden", TextColor.color(0x6A7282))
                : Component.text("● ", TextColor.color(0x3DDC84)).append(
                        Component.text("auf OPSUCHT", TextColor.color(0x8E97A8)));
        hero.addChild(sized(Ui.text(
                Component.text(date + "  ·  ", TextColor.color(0x8E97A8)).append(status),
                "pw-hero-sub"), 0.9f));

        // getDayOfYear runs from 1 to 366, and the modulo of the ten tips wraps it. Day 45 gives
        // index 5, and the first tip appears on days 10, 20, 30 and so on.
        String tip = TIPS[today.getDayOfYear() % TIPS.length];
        hero.addChild(sized(Ui.text(
                Component.text("TIPP  ", TextColor.color(0x3DE0FF))
                        .append(Component.text(tip, TextColor.color(0xAEB4C2))),
                "pw-hero-tip"), 0.9f));
        return hero;
    }

    // ------------------------------------------------------------ Funktionen als Quick actions

    /** Setzt die Schriftgröße eines Textes und gibt ihn zurück. */
    private static ComponentWidget sized(ComponentWidget widget, float scale) {
        // This changes the given widget in place and returns the same instance, so it can wrap the
        // creation call inline.
        widget.fontSize().set(FontSize.custom(scale));
        return widget;
    }

    /**
     * One quick-access card: the page it opens, the Minecraft item id used as its icon, its title,
     * and a short gray subtitle.
     */
    private record Feature(MenuPage page, String item, String name, String about) {}

    /**
     * Jede Funktion als klickbare Karte, je nach Listenbreite zwei oder drei pro Zeile.
     * <p>
     * Die RTP-Karte öffnet ein neues Menüfenster auf der RTP-Seite.
     */
    private static void features(PreiswaechterMenu menu) {
        // A style counts as a follower if buddy() is true, and as a show only otherwise and if
        // show() is true, so no style is counted twice. Styles with neither flag are not counted.
        int visuals = 0;
        int followers = 0;
        for (DrawStyle style : DrawStyle.values()) {
            if (style.buddy()) {
                followers++;
            } else if (style.show()) {
                visuals++;
            }
        }
        // The list order is the card order in the grid. Subtitles with counts are built into
        // strings here, so they only change when the page is built again.
        List<Feature> features = List.of(
                new Feature(MenuPage.RTP, "ender_pearl", "Random Teleport",
                        "Preise, Wartezeit, Favoriten"),
                new Feature(MenuPage.DROPS, "experience_bottle", "Jobstatistik",
                        "Jobgeld, XP, Erze"),
                new Feature(MenuPage.BUILD, "bricks", "Baupläne",
                        "Pläne, Kosten, Platzwart"),
                new Feature(MenuPage.MAPART, "filled_map", "Map-Art",
                        "Bild rein, Bauplan raus"),
                new Feature(MenuPage.CHAT, "writable_book", "Chat",
                        "Uhrzeit, Vorlagen, Antworten"),
                new Feature(MenuPage.SIGN, "name_tag", "Sign-Generator",
                        "Name, Lore, Farben"),
                new Feature(MenuPage.CARDS, "item_frame", "BK-Karten",
                        "Karten, Shops, Einreichen"),
                new Feature(MenuPage.TOOLS, "firework_rocket", "Animationen",
                        visuals + " Shows · " + followers + " Begleiter"),
                new Feature(MenuPage.MIMIS, "player_head", "Mimis",
                        menu.addon().friends().size() + " Mimis · "
                                + FriendKind.values().length + " Arten"),
                new Feature(MenuPage.COSMETICS, "armor_stand", "Cosmetics",
                        "Flügel, Kronen, Auren"),
                new Feature(MenuPage.EMOTES, "totem_of_undying", "Emotes",
                        Emote.values().length + " Emotes · Rad auf "
                                + emoteKey(menu)),
                new Feature(MenuPage.SETTINGS, "comparator", "Einstellungen", "Alles an einem Ort"));

        menu.add(Ui.section("Schnellzugriff"));
        // Bei schmaler Liste nur zwei Karten pro Zeile
        int perRow = Ui.listWidth(false) < 400 ? 2 : 3;
        // row starts as null, but index 0 always satisfies i % perRow == 0, so a row exists before
        // the first addEntry. With twelve features this gives four rows of three, or six rows of
        // two.
        HorizontalListWidget row = null;
        for (int i = 0; i < features.size(); i++) {
            if (i % perRow == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-feature-row");
                menu.add(row);
            }
            row.addEntry(feature(menu, features.get(i)));
        }
    }

    /**
     * Each card has an icon, a title and a subtitle, plus a tooltip naming the target page's
     * title.
     */
    private static Widget feature(PreiswaechterMenu menu, Feature feature) {
        DivWidget card = new DivWidget();
        card.addId("pw-feature");
        card.addChild(Ui.item(feature.item()).addId("pw-feature-icon"));
        card.addChild(Ui.text(feature.name(), 0xFFFFFF, "pw-feature-name"));
        card.addChild(Ui.text(feature.about(), 0x8E97A8, "pw-feature-about"));
        Ui.tip(card, "Öffnet „" + feature.page().title() + "“");
        // RTP does not navigate inside the current menu: it opens a fresh PreiswaechterMenu screen
        // set to the RTP page, while every other page goes through menu.go.
        if (feature.page() == MenuPage.RTP) {
            return Ui.clickable(card, () -> menu.addon().labyAPI().minecraft().minecraftWindow()
                    .displayScreen(new PreiswaechterMenu(menu.addon(), MenuPage.RTP)));
        }
        return Ui.clickable(card, () -> menu.go(feature.page()));
    }

    // ---------------------------------------------------------------------- Neuerungen im Hauptmenü

    private static final int NEWS_NOTES = 4;

    /**
     * Zeigt die Neuerungen der neuesten Version, solange sie weder ausgeblendet noch schon gesehen wurden.
     * Es stehen höchstens {@link #NEWS_NOTES} Einträge hier, der Rest wird nur gezählt.
     */
    private static void news(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        NewsView.Entry latest = NewsView.newest();
        // Nothing is shown when there is no newest entry or it has no items, so an empty release
        // adds no header.
        if (latest == null || latest.items().isEmpty()) {
            return;
        }
        PreiswaechterConfig config = addon.configuration();
        // The notes stay hidden if the newest version matches either stored value; either config
        // entry alone is enough to suppress them.
        if (latest.version().equals(config.newsSeen().get())
                || latest.version().equals(config.lastSeenNews().get())) {
            return;
        }

        HorizontalListWidget header = new HorizontalListWidget();
        header.addId("pw-tools");
        header.addEntry(Ui.text(Component.text("NEU IN " + latest.version() + "  ",
                TextColor.color(0xFFC83D)), "pw-tools-note"));
        header.addEntry(Ui.chip("Alle Neuigkeiten →", true, () -> menu.go(MenuPage.NEWS)));
        // Hiding stores the current version in newsSeen and signals the change, so the next fill
        // returns at the version check above. A newer version shows again because its version
        // string differs.
        header.addEntry(Ui.tip(Ui.chip("Ausblenden", false, menu.acting(() -> {
            config.newsSeen().set(latest.version());
            menu.settingChanged();
        })), "Blendet diese Neuigkeiten hier aus; unter Neuigkeiten stehen sie weiter"));
        menu.add(header);

        List<String> notes = latest.items();
        // Example: six notes show four and leave two, giving "… und 2 weitere Neuerungen"; five
        // notes leave one and use the singular. Four or fewer add no line.
        int shown = Math.min(NEWS_NOTES, notes.size());
        for (int i = 0; i < shown; i++) {
            menu.add(NewsView.note(notes.get(i), true));
        }
        if (notes.size() > shown) {
            int left = notes.size() - shown;
            menu.add(Ui.text(PreiswaechterMenu.gray("… und " + left
                    + (left == 1 ? " weitere Neuerung" : " weitere Neuerungen") + " unter Neuigkeiten"), "pw-calm"));
        }
    }

    // ------------------------------------------------------------------------------- Arbeitspanel

    /** Eine ruhige graue Zeile mit grünem Haken davor. */
    static Widget calm(String text) {
        // A green check mark followed by the text in the menu's gray style, under the pw-calm
        // style id.
        return Ui.text(Component.text("✔ ", TextColor.color(0x3DDC84)).append(PreiswaechterMenu.gray(text)), "pw-calm");
    }

    /** Der Gruß passend zur Uhrzeit. */
    private static String greeting() {
        // Only the hour counts. Hours 0–4 give "Gute Nacht", 5–10 "Guten Morgen", 11–17 "Hallo"
        // and 18–23 "Guten Abend", so 17:59 still gives "Hallo".
        int hour = LocalTime.now().getHour();
        if (hour < 5) return "Gute Nacht";
        if (hour < 11) return "Guten Morgen";
        if (hour < 18) return "Hallo";
        return "Guten Abend";
    }

    /**
     * Eine Übersichts Karte: Überschrift, große Zahl, eine Zeile Erklärendes. Ein Klick öffnet die
     * zugehörige Seite.
     */
    static Widget card(PreiswaechterMenu menu, String title, int count, int color,
                       String noun, String text, MenuPage page) {
        DivWidget card = new DivWidget();
        card.addId("pw-card");
        // Locale.ROOT keeps the uppercase title from depending on the default locale, for example
        // the Turkish dotted i.
        card.addChild(Ui.text(title.toUpperCase(Locale.ROOT), 0x7C8291, "pw-card-title"));
        // The number is drawn in the caller's color and the noun after it in a fixed gray, both on
        // one line.
        card.addChild(Ui.text(Component.text(String.valueOf(count), TextColor.color(color))
                .append(Component.text(" " + noun, TextColor.color(0xAEB4C2))), "pw-card-number"));
        card.addChild(Ui.text(text, 0x7C8291, "pw-card-detail"));
        card.addChild(Ui.text("→", 0x50566A, "pw-card-arrow"));
        Ui.tip(card, "Öffnet „" + page.title() + "“");
        return Ui.clickable(card, () -> menu.go(page));
    }

    /** Die Preise, mit denen die Verdienstrechnung die Tage bewertet. */
    static Earnings.Prices prices(PreiswaechterAddon addon) {
        JobListener jobs = addon.jobs();
        // The shop is looked up on every call to trades rather than captured here, so a shop that
        // appears or disappears later is picked up.
        return new Earnings.Prices() {
            /** Nur Erze haben einen Kaufpreis. */
            @Override public double find(String ore) {
                // Names that are not in OreTracker.ORES return NaN instead of a buy price, so only
                // ores get a value through this method.
                return OreTracker.ORES.containsKey(ore) ? jobs.buyPrice(ore) : Double.NaN;
            }
            @Override public double sell(String ore) {
                return jobs.sellPrice(ore);
            }
            /** Handel ist der Saldo zum Marktpreis von heute. */
            @Override public double trades(Map<String, Integer> received) {
                ShopLink shop = addon.shop();
                return shop == null ? 0 : shop.tradeProfit(received);
            }
        };
    }

    /**
     * Verdient heute, mit Balken gegen den besten Tag der letzten Woche; die einzelnen Tage stehen im Tooltip.
     */
    private static Widget earnings(PreiswaechterAddon addon) {
        JobListener jobs = addon.jobs();
        Earnings.Prices prices = prices(addon);
        // The indexing below uses get(6) as today and get(5) as yesterday, so the list is expected
        // to hold seven days ending with the given date.
        List<Earnings.Day> week = jobs.earnings().last(7, LocalDate.now());
        List<Earnings.Totals> values = new ArrayList<>();
        // top starts at 0, so days with a negative total never raise it, and a week with no
        // positive day leaves it at 0.
        double top = 0;
        for (Earnings.Day day : week) {
            Earnings.Totals value = Earnings.value(day, prices);
            values.add(value);
            top = Math.max(top, value.total());
        }
        Earnings.Totals today = values.get(6);
        Earnings.Totals yesterday = values.get(5);

        DivWidget card = new DivWidget();
        card.addId("pw-wide");
        card.addChild(Ui.text("VERDIENT HEUTE", 0x7C8291, "pw-wide-title"));
        Component headline;
        // A total of zero or below shows the gray placeholder, and no breakdown is shown then.
        if (today.total() <= 0) {
            headline = PreiswaechterMenu.gray("Heute noch nichts verdient");
        } else {
            headline = Component.text(Look.money(today.total()) + " $", NamedTextColor.WHITE);
            // Job wages and ore values are listed only when positive, while trades below show any
            // non-zero balance.
            if (today.wages() > 0) {
                headline = headline.append(PreiswaechterMenu.gray(
                        "  ·  Jobs " + Look.money(today.wages())));
            }
            if (today.finds() > 0) {
                headline = headline.append(PreiswaechterMenu.gray(
                        "  ·  Erze " + Look.money(today.finds())));
            }
            // Handel ist ein Saldo und darf ins Minus gehen
            if (today.trades() != 0) {
                headline = headline.append(PreiswaechterMenu.gray(
                        "  ·  Handel " + Look.money(today.trades())));
            }
        }
        card.addChild(Ui.text(headline, "pw-wide-text"));
        // Yesterday's line only appears when yesterday's total was positive.
        if (yesterday.total() > 0) {
            card.addChild(Ui.text("gestern " + Look.money(yesterday.total()) + " $", 0x7C8291, "pw-wide-meta"));
        }

        // Der Balken zeigt heute gegen den besten Tag der Woche. Endet er voll, war heute der Rekord.
        boolean record = today.total() > 0 && today.total() >= top;
        // The bar shows today divided by the best day. Example: 300 today against a best of 1200
        // gives 0.25 in cyan, and a today equal to the best gives 1.0 in green. The top <= 0 check
        // avoids dividing by zero.
        card.addChild(Ui.bar(top <= 0 ? 0 : today.total() / top, record ? "green" : "cyan", "pw-wide-bar"));

        // Die einzelnen Tage der Woche stehen im Tooltip.
        StringBuilder body = new StringBuilder("Letzte 7 Tage:");
        // Index 6 is labelled "heute" and the other days by their short weekday name. Non-breaking
        // spaces keep each label, amount and $ sign together when the tooltip wraps.
        for (int i = 0; i < week.size(); i++) {
            body.append(i == 0 ? " " : "  ·  ")
                    .append(i == 6 ? "heute" : WEEKDAYS[week.get(i).date().getDayOfWeek().getValue() - 1])
                    .append('\u00a0').append(Look.money(values.get(i).total())).append("\u00a0$");
        }
        // The closing text explains how the three parts of a total are valued, matching the Prices
        // methods above.
        body.append("  —  Jobs = ausgezahlter Lohn, Erze zum Marktkaufpreis,"
                + " Handel zum heutigen Marktpreis");
        return Ui.tip(card, body.toString());
    }

    /**
     * Indexed like DAYS, by getDayOfWeek().getValue() - 1.
     */
    private static final String[] WEEKDAYS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

    /** Das laufende Leuchten im Arbeitspanel, mit Restzeit und einem Knopf zum Ausschalten. */
    private static Widget highlight(PreiswaechterMenu menu, Highlighter highlighter) {
        // The bar takes both the shared pw-wide id and pw-wide-active, alongside the earnings
        // card's style.
        DivWidget bar = new DivWidget();
        bar.addId("pw-wide");
        bar.addId("pw-wide-active");
        bar.addChild(Ui.text("LEUCHTET", 0x7C8291, "pw-wide-title"));
        // In search mode the target is quoted and the sign count is appended; otherwise only the
        // villager count follows.
        bar.addChild(Ui.text(
                Component.text(highlighter.isSearch() ? "„" + highlighter.target() + "“" : highlighter.target(),
                        TextColor.color(0x3DE0FF))
                        .append(PreiswaechterMenu.gray("  ·  " + highlighter.villagerCount() + " Villager"
                                + (highlighter.isSearch() ? " · " + highlighter.signCount() + " Schilder" : ""))),
                "pw-wide-text"));
        // Minutes are rounded up and never shown below 1. 61000 ms gives (61000 + 59999) / 60000 =
        // 2, and 0 ms gives 0, raised to 1.
        bar.addChild(Ui.text("noch " + Math.max(1L, (highlighter.remainingMillis() + 59999L) / 60000L) + " Min.",
                0x7C8291, "pw-wide-meta"));
        // The "Aus" chip runs highlighter.clear wrapped by menu.acting.
        bar.addChild(Ui.chip("Aus", false, menu.acting(highlighter::clear)).addId("pw-wide-action"));
        return bar;
    }

    /**
     * Ten tips, selected by hero as day of year modulo the array length; adding or removing tips
     * shifts which tip falls on each day.
     */
    private static final String[] TIPS = {
            "Die Tasten 1 bis 9 und 0 springen im Menü direkt zu den Seiten.",
            "Strg+F sucht in allen Einstellungen auf einmal.",
            "/rtp öffnet das RTP-Fenster mit Preisen und Wartezeit.",
            "Im Tooltip steht der Marktpreis, mit Shift gleich für 64 Stück.",
            "Die Bruch-Sperre lässt kein Werkzeug mehr kaputtgehen.",
            "„Zufällig“ bei den Begleitern bringt jedes Mal ein anderes Wesen.",
            "Der Arbeitsmodus spart dir die Shows, solange du abbaust oder kämpfst.",
            "Die Seite Jobs zählt, was dir eine Abbau-Runde wirklich gebracht hat.",
            "Der Sign-Generator zeigt dein Item mit Farben, bevor du es umbenennst.",
            "Ein Klick auf die Uhrzeit im Chat kopiert die ganze Nachricht."
    };

    /** Die Taste, auf der das Emote Rad liegt, oder sein Befehl, wenn es keine hat. */
    private static String emoteKey(PreiswaechterMenu menu) {
        // A missing key or Key.NONE shows the word "Befehl"; otherwise the key's name goes into
        // the emote card's subtitle.
        Key key = menu.addon().configuration().emoteKey().get();
        return key == null || key == Key.NONE ? "Befehl" : key.getName();
    }
}
