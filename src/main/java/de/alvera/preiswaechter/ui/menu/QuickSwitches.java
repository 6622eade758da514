/*
 * Builds the quick-switch panel: groups() lists the areas per section in display order, and
 * build() turns them into a heading per section followed by rows of tiles, each row with its
 * search words, while counting areas that are on. Each tile's click runs flip(), which either
 * switches every switch of the area off and records which ones were on, or switches the recorded
 * ones back on. The record is one text property in the config. It is read with parse() and written
 * back with format() on every flip, so entries of other areas survive. groups() is rebuilt on each
 * build, so the only lasting state lives in config properties.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Die Schnellschalter: ein Gitter aus Kacheln, nach Bereichen geordnet.
 *
 * Ausgeschaltet wird echt: jeder Schalter dahinter wird auf "aus" gesetzt.
 * Wieder an heißt: das, was vorher an war, und nicht wieder alles.
 *
 * Gemerkt wird das im Feld {@code quickSwitchMemory}, ein Text. Ist dort
 * nichts Brauchbares gemerkt, werden die Standardwerte eingeschaltet.
 */
final class QuickSwitches {

    /**
     * Only static members; no instances.
     */
    private QuickSwitches() {}

    /** Eine Kachel: benannte Gruppe von Schaltern, die zusammen an/aus sind. */
    private record Area(String key, String label, String icon, String about,
                        List<ConfigProperty<Boolean>> switches) {

        /**
         * An area counts as on as soon as one switch is TRUE; false and null both count as off. So
         * a partly enabled area shows as on, and its click switches it fully off.
         */
        boolean on() {
            for (var sw : switches) {
                if (Boolean.TRUE.equals(sw.get())) return true;
            }
            return false;
        }
    }

    /** Eine Zeile plus ihr Suchtext. */
    record Line(Widget widget, String words) {}

    /** Der fertige Streifen: die Zeilen, die Zahl der eingeschalteten und aller Kacheln. */
    record Panel(List<Line> lines, int on, int total) {}

    /**
     * Kacheln je Reihe, wenn die Liste breit genug ist; sonst zwei.
     */
    private static final int PER_ROW = 3;

    /**
     * Die Bereiche in der Reihenfolge, in der sie erscheinen.
     */
    private static Map<String, List<Area>> groups(PreiswaechterAddon addon, PreiswaechterConfig cfg) {
        // Insertion order is kept, and build() walks this map, so the put order below is the order
        // of the sections on screen.
        Map<String, List<Area>> may = new LinkedHashMap<>();

        List<Area> inventory = new ArrayList<>();
        // Starts as a mutable list so more switches can be appended, then List.copyOf freezes it.
        // flip() stores switch positions, so the order of switches in every area matters:
        // inserting or reordering would make remembered positions point at other switches.
        List<ConfigProperty<Boolean>> priceTips = new ArrayList<>(List.of(
                cfg.tooltipPrices(), cfg.tooltipAbc(), cfg.tooltipRecipe(), cfg.tooltipAdvice()));
        priceTips.add(cfg.tooltipAuction());
        priceTips.add(cfg.tooltipShards());
        inventory.add(new Area("tooltips", "Preise im Tooltip", "gold_ingot",
                "Markt-, ABC-, Rezept-, Auktions- und Shardpreise", List.copyOf(priceTips)));
        inventory.add(area("values", "Inventarwerte", "shulker_box",
                "Kisten- und Inventarwert, /sell markieren, Speed",
                cfg.containerValue(), cfg.inventoryPanel(), cfg.sellMarks(), cfg.speedTooltip()));
        inventory.add(area("previews", "Inhaltsvorschau", "ender_chest",
                "Rucksack, Filter, Komprimierer", cfg.itemPreviews()));
        inventory.add(area("buttons", "Inventar-Knöpfe", "crafting_table",
                "Befehle als Knöpfe neben dem Inventar", cfg.inventoryButtons()));
        inventory.add(area("inputs", "Eingabe-Hilfen", "shield",
                "Betrags-Eingabe, /sign und /rename bestätigen",
                cfg.amountShortcuts(), cfg.signConfirm(), cfg.renameConfirm()));
        may.put("Inventar", inventory);

        may.put("Chat", List.of(
                area("chatTime", "Chat-Uhrzeit", "clock",
                        "Uhrzeit bei jeder Nachricht", cfg.chatTime()),
                area("replies", "Antwort-Knöpfe", "writable_book",
                        "Knöpfe hinter passenden Nachrichten", cfg.chatReplies()),
                area("shortcuts", "Textersatz", "paper",
                        "Ein Kürzel wird beim Senden zum ganzen Text", cfg.chatShortcuts()),
                area("names", "Namen anklicken", "name_tag",
                        "Öffnet deine Schnellnachrichten", cfg.chatNameLinks()),
                area("links", "Link-Schutz", "iron_bars",
                        "Nachrichten mit Links erst beim zweiten Mal", cfg.linkProtection())));

        may.put("Animationen", List.of(
                area("draw", "Zieh-Animation", "iron_sword",
                        "Wenn ein Werkzeug in die Hand kommt", cfg.drawAnimation()),
                area("inspect", "Anschauen", "spyglass",
                        "Anschau-Animationen auf Tastendruck", cfg.inspectAnimation()),
                area("arsenal", "Arsenal der Welten", "netherite_pickaxe",
                        "Die großen Shows deiner Werkzeuge", cfg.arsenal()),
                area("friends", "Mimis", "player_head",
                        "Deine Mimis kommen mit", cfg.friendsShow())));

        List<Area> gameHelp = new ArrayList<>();
        gameHelp.add(area("rtp", "Random Teleport", "ender_pearl",
                "RTP-Fenster, RTP-HUD, Ton bei „bereit“",
                cfg.rtpMenu(), cfg.showRtpHud(), cfg.rtpSound()));
        gameHelp.add(area("jobs", "Job-HUD", "experience_bottle",
                "Job-HUD, Jobschatz-Zähler, Shardkurse",
                cfg.showJobHud(), cfg.jobTreasure(), cfg.showShardHud()));
        gameHelp.add(area("tools", "Bruch-Schutz", "iron_pickaxe",
                "Bruch-Warnung und Bruch-Sperre", cfg.toolWarning(), cfg.toolLock()));
        gameHelp.add(area("drop", "Drop-Sperre", "dropper",
                "OP-Items bleiben bei der Drop-Taste", cfg.dropLock()));
        // Die Bau-Kacheln gibt es nur, wenn die Bauhilfe vorhanden ist.
        if (addon.buildAssist() != null) {
            gameHelp.add(area("platzwart", "Platzwart", "bricks",
                    "Markierungen und Karte beim Bauen",
                    cfg.buildMarks(), cfg.buildHint()));
            gameHelp.add(area("spray", "Sprühdosen", "magenta_dye",
                    "Färben nach Plan oder mit Malfarbe",
                    cfg.sprayEnabled(), cfg.sprayHints()));
            gameHelp.add(area("mapPreview", "Karten-Vorschau", "filled_map",
                    "Was auf deiner Map-Art schon liegt", cfg.sprayPreview()));
        }
        may.put("Spielhilfen", gameHelp);
        return may;
    }

    /**
     * Needed for a generic varargs parameter of ConfigProperty<Boolean>; the array is only copied
     * into a list.
     */
    @SafeVarargs
    private static Area area(String key, String label, String icon, String about,
                             ConfigProperty<Boolean>... switches) {
        // The varargs position becomes the index that flip() remembers. List.of rejects null
        // elements, so every config accessor passed here must return a property.
        return new Area(key, label, icon, about, List.of(switches));
    }

    /**
     * Die Reihen, die Überschriften je Bereich dazwischen.
     */
    static Panel build(PreiswaechterMenu menu) {
        PreiswaechterAddon addon = menu.addon();
        PreiswaechterConfig cfg = addon.configuration();
        // Recomputed on every build, so whether the build tiles exist follows the addon's current
        // buildAssist.
        Map<String, List<Area>> may = groups(addon, cfg);

        List<Line> lines = new ArrayList<>();
        int on = 0;
        int all = 0;
        for (var group : may.entrySet()) {
            // The heading line is searchable by the section name in lower case.
            lines.add(new Line(Ui.section(group.getKey()), group.getKey().toLowerCase(Locale.ROOT)));
            // Stays null only until i is 0, which always satisfies i % perRow == 0, so a row
            // exists before the first addEntry.
            HorizontalListWidget row = null;
            StringBuilder words = new StringBuilder();
            List<Area> areas = group.getValue();
            // Under 400 of list width two tiles per row, otherwise three.
            int perRow = Ui.listWidth(menu.single()) < 400 ? 2 : PER_ROW;
            for (int i = 0; i < areas.size(); i++) {
                Area area = areas.get(i);
                if (i % perRow == 0) {
                    row = new HorizontalListWidget();
                    row.addId("pw-qs-row");
                    words.setLength(0);
                }
                row.addEntry(tile(menu, cfg, area));
                words.append(area.label()).append(' ').append(area.about()).append(' ');
                // Counts areas, not single switches; all counts every area shown.
                if (area.on()) on++;
                all++;

                // Closes a row when it is full or holds the last area. With five Chat areas and
                // perRow 3, rows close after i = 2 and i = 4, giving rows of three and two; with
                // perRow 2 after i = 1, 3 and 4.
                if (i % perRow == perRow - 1 || i == areas.size() - 1) {
                    lines.add(new Line(row, words.toString().toLowerCase(Locale.ROOT)));
                }
            }
            // Fehlt die Anschau-Taste, steht der Hinweis gleich unter den Animationen.
            if (group.getKey().equals("Animationen") && SettingsView.inspectKeyMissing(cfg)) {
                lines.add(new Line(SettingsView.row(
                        "", "Anschauen: Taste fehlt – jetzt wählen",
                        "Ohne Taste startet keine Anschau-Animation",
                        Ui.chip("Taste wählen", true, () -> SettingsView.pickInspectKey(menu))),
                        "anschauen taste fehlt"));
            }
        }
        // Lines hold headings, tile rows and the optional key hint; on and all cover every
        // section.
        return new Panel(lines, on, all);
    }

    private static Widget tile(PreiswaechterMenu menu, PreiswaechterConfig cfg, Area area) {
        // The tile's look is fixed from the state at build time.
        boolean on = area.on();
        // Anschauen ist an, aber ohne Taste: der Name wird als Warnung gefärbt.
        boolean incomplete = on && area.key().equals("inspect")
                && SettingsView.inspectKeyMissing(cfg);

        DivWidget tile = new DivWidget();
        tile.addId("pw-qs-tile");
        // Marks the on state with an extra id for styling.
        if (on) tile.addId("pw-qs-tile-on");

        tile.addChild(Ui.item(area.icon()).addId("pw-qs-icon"));
        tile.addChild(Ui.text(area.label(),
                incomplete ? 15886875 : on ? 16777215 : 9080992,
                "pw-qs-name"));

        // Der Schalter unter dem Namen.
        DivWidget track = new DivWidget();
        track.addId("pw-qs-track");
        DivWidget knob = new DivWidget();
        knob.addId("pw-qs-knob");
        if (on) {
            track.addId("pw-qs-track-on");
            knob.addId("pw-qs-knob-on");
        }
        track.addChild(knob);
        tile.addChild(track);

        // The tooltip is the area's description plus the key warning when incomplete, and a hint
        // for what the click will do in the current state.
        String how = area.about()
                + (incomplete ? " · Taste fehlt – jetzt wählen: „Taste wählen“ darunter" : "")
                + (on ? " · Klick schaltet alles davon aus"
                : " · Klick schaltet es wieder ein, wie es vorher war");
        Ui.tip(tile, how);

        // flip() runs through menu.act, and settingChanged follows after that call.
        return Ui.clickable(tile, () -> {
            menu.act(() -> flip(cfg, area));
            menu.settingChanged();
        });
    }

    /**
     * Schaltet alles aus und merkt sich, was an war, oder schaltet das
     * Gemerkte wieder ein.
     */
    private static void flip(PreiswaechterConfig cfg, Area area) {
        // The whole memory is parsed, changed for this area only, and written back, so entries of
        // other areas are kept.
        Map<String, String> memory = parse(cfg.quickSwitchMemory().get());
        List<ConfigProperty<Boolean>> list = area.switches();

        // A partly on area is treated as on and goes off completely.
        if (area.on()) {
            // Merken, was an war, dann all das aus.
            StringBuilder was = new StringBuilder();
            // Collects positions of switches that are on as a comma list, e.g. switches true,
            // false, true give "0,2".
            for (int i = 0; i < list.size(); i++) {
                if (Boolean.TRUE.equals(list.get(i).get())) {
                    was.append(was.length() == 0 ? "" : ",").append(i);
                }
            }
            // Replaces any older entry for this area; the list cannot be empty here because on()
            // found at least one TRUE.
            memory.put(area.key(), was.toString());
            for (ConfigProperty<Boolean> sw : list) sw.set(false);
        } else {
            List<Integer> back = new ArrayList<>();
            // Removing consumes the entry, so after switching back on the area has no record until
            // it is switched off again.
            String stored = memory.remove(area.key());
            if (stored != null) {
                // Non-numbers are skipped and positions outside the list are dropped. With three
                // switches, "0,5,x" yields only 0. A repeated position just sets the same switch
                // twice.
                for (String token : stored.split(",")) {
                    try {
                        int at = Integer.parseInt(token.trim());
                        if (at >= 0 && at < list.size()) back.add(at);
                    } catch (NumberFormatException ignored) {
                        // Kaputter Eintrag wird übersprungen.
                    }
                }
            }
            // Nichts Brauchbares gemerkt: die Standardwerte nehmen.
            if (back.isEmpty()) {
                // Fallback to the switches whose default value is TRUE.
                for (int i = 0; i < list.size(); i++) {
                    if (Boolean.TRUE.equals(list.get(i).defaultValue())) back.add(i);
                }
            }
            // Ohne Standardwert wenigstens den ersten Schalter einschalten.
            if (back.isEmpty()) back.add(0);
            for (int at : back) list.get(at).set(true);
        }
        // Written in both directions, so the removal at switch-on is also stored.
        cfg.quickSwitchMemory().set(format(memory));
    }

    /**
     * Entries are separated by ';' and split at the first '='. Parts without '=' or with an empty
     * key are dropped, and a later duplicate key wins. "tooltips=0,2;values=1" gives tooltips →
     * "0,2" and values → "1".
     */
    private static Map<String, String> parse(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return out;
    }

    /**
     * Inverse of parse(): an empty map gives an empty text, otherwise key=value pairs joined by
     * ';' in map order.
     */
    private static String format(Map<String, String> memory) {
        StringBuilder out = new StringBuilder();
        for (var entry : memory.entrySet()) {
            out.append(out.length() == 0 ? "" : ";")
               .append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.toString();
    }
}
