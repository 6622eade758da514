/*
 * the buttons of the inventory bar, each carrying an id for the settings string, a display label,
 * the command it runs and an item icon name. parse reads a comma-separated id string into buttons
 * and toggle writes one back; both go by id, not by constant name, and both emit buttons in
 * declaration order, so the stored string never depends on click order.
 */
package de.alvera.preiswaechter.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * die buttons in der spielerinventar-leiste. die reihenfolge der konstanten
 * ist die katalog-reihenfolge.
 */
public enum InventoryButton {

    BANK("bank", "Bank", "bank", "gold_ingot"),
    AH("ah", "Auktionshaus", "ah", "gold_block"),
    MARKT("markt", "Markt", "markt", "emerald"),
    MERCHANT("merchant", "Shardhändler", "merchant", "amethyst_shard"),
    QUESTS("quests", "Quests", "quests", "writable_book"),
    TRESOR("tresor", "Tresor", "tresor", "vault"),
    EC("ec", "Endertruhe", "ec", "ender_chest"),
    REWARD("belohnung", "Belohnung", "belohnung", "cake"),
    FRIENDS("friend", "Freunde", "friend", "player_head"),
    PETS("pets", "Pets", "pets", "bone"),
    MINIONS("minion", "Minions", "minion", "armor_stand"),
    /**
     * id and command are separate fields because the command may differ from the id and may hold a
     * space, as here.
     */
    PLOTS("plot", "Plots", "plot menu", "grass_block"),
    HOME("home", "Homes", "home", "red_bed"),
    NAV("nav", "Navigation", "nav", "compass"),
    CRAFT("craft", "Werkbank", "craft", "crafting_table"),
    ANVIL("anvil", "Amboss", "anvil", "anvil");

    private final String id;
    private final String label;
    private final String command;
    private final String icon;

    InventoryButton(String id, String label, String command, String icon) {
        this.id = id;
        this.label = label;
        this.command = command;
        this.icon = icon;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public String command() {
        return command;
    }

    public String icon() {
        return icon;
    }

    /** kommaseparierte liste, fremde/leere ids werden ignoriert. */
    public static List<InventoryButton> parse(String csv) {
        // ids are trimmed and lowercased, so " AH" matches "ah"; the set drops repeats, and empty
        // or unknown pieces simply never match an id.
        Set<String> ids = new LinkedHashSet<>();
        if (csv != null)
            for (String p : csv.split(","))
                ids.add(p.trim().toLowerCase(Locale.ROOT));
        List<InventoryButton> out = new ArrayList<>();
        // walking values() instead of the input makes the result catalog-ordered with each button
        // at most once, e.g. "pets, BANK,pets" gives [BANK, PETS].
        for (InventoryButton b : values())
            if (ids.contains(b.id))
                out.add(b);
        return out;
    }

    /** schaltet einen button um; ergebnis hält die katalog-reihenfolge. */
    public static String toggle(String csv, InventoryButton b) {
        List<InventoryButton> current = parse(csv);
        // remove returns false when the button was absent, so it is added instead; a single call
        // flips it either way.
        if (!current.remove(b))
            current.add(b);
        List<String> ids = new ArrayList<>();
        // the result is rebuilt from values() because add appended at the end, e.g. toggle("pets",
        // BANK) gives "bank,pets", not "pets,bank"; unknown ids in the input are dropped.
        for (InventoryButton x : values())
            if (current.contains(x))
                ids.add(x.id);
        return String.join(",", ids);
    }
}
