/*
 * Defines the fixed set of menu pages, each carrying a short label, a longer title, an icon name
 * and a prices flag, plus two derived checks. shop() and listsSigns() are computed by excluding
 * named constants, so they stay in step with the constant list only when edited by hand.
 */
package de.alvera.preiswaechter.ui.menu;

public enum MenuPage {
    /**
     * Constructor arguments in order are label, title, icon name and prices flag; ADJUST, EMPTY,
     * FULL, ALL, NO_PRICE and HIDDEN are the only pages with the flag set.
     */
    HOME("Übersicht", "Übersicht", "compass", false),
    ADJUST("Anpassen", "Preise anpassen", "gold_ingot", true),
    EMPTY("Leer", "Leere Kisten", "chest", true),
    BOOKS("Bücher", "Bücher", "enchanted_book", false),
    FULL("Voll", "Volle Kisten", "barrel", true),
    ALL("Alle", "Alle Schilder", "oak_sign", true),
    NO_PRICE("Ohne Preis", "Ohne Marktpreis", "name_tag", true),
    HIDDEN("Ausgeblendet", "Ausgeblendet", "ender_eye", true),
    RTP("RTP", "Random Teleport", "ender_pearl", false),
    DROPS("Jobs", "Jobstatistik", "experience_bottle", false),
    BUILD("Baupläne", "Baupläne", "bricks", false),
    MAPART("Map-Art", "Map-Art-Werkstatt", "filled_map", false),
    CHAT("Chat", "Chat", "writable_book", false),
    SIGN("Signieren", "Sign-Generator", "name_tag", false),
    CARDS("BK-Karten", "BK-Kartendatenbank", "item_frame", false),
    QUICK("Nachricht", "Schnellnachricht", "paper", false),
    SETTINGS("Einstellungen", "Einstellungen", "comparator", false),
    TOOLS("Animationen", "Animationen", "firework_rocket", false),
    MIMIS("Mimis", "Mimis", "player_head", false),
    COSMETICS("Cosmetics", "Cosmetics", "armor_stand", false),
    EMOTES("Emotes", "Emotes", "totem_of_undying", false),
    MUSIC("Musik", "Musik", "jukebox", false),
    NEWS("Neuigkeiten", "Was ist neu", "knowledge_book", false);

    private final String label;
    private final String title;
    private final String icon;
    private final boolean prices;

    MenuPage(final String label, final String title, final String icon, final boolean prices) {
        this.label = label;
        this.title = title;
        this.icon = icon;
        this.prices = prices;
    }

    public String label() {
        return label;
    }

    public String title() {
        return title;
    }

    public String icon() {
        return icon;
    }

    public boolean prices() {
        return prices;
    }

    /**
     * True for the seven pages ADJUST, EMPTY, BOOKS, FULL, ALL, NO_PRICE and HIDDEN; because it
     * works by exclusion, any newly added constant counts as a shop page until it is added to this
     * list.
     */
    public boolean shop() {
        return this != HOME && this != SETTINGS && this != RTP
                && this != TOOLS && this != DROPS && this != BUILD && this != MAPART
                && this != CHAT && this != QUICK && this != SIGN && this != MIMIS
                && this != COSMETICS && this != EMOTES && this != NEWS && this != CARDS && this != MUSIC;
    }

    /**
     * Uses the same exclusion list as shop() plus BOOKS, leaving six pages, the same set whose
     * prices flag is true; the two are kept separately, so a new page needs both updated.
     */
    public boolean listsSigns() {
        return this != HOME && this != BOOKS && this != RTP && this != SETTINGS
                && this != TOOLS && this != DROPS && this != BUILD && this != MAPART
                && this != CHAT && this != QUICK && this != SIGN && this != MIMIS
                && this != COSMETICS && this != EMOTES && this != NEWS && this != CARDS && this != MUSIC;
    }
}
