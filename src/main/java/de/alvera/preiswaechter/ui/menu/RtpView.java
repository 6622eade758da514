/*
 * Fills the RTP tab of the menu and builds its subtitle. fill() reads the tracker's current world
 * and drops the per-type world pre-selection when that world changed. It then picks the first tab
 * and adds the tab bar, followed either by favourite tiles grouped by world type or by a world
 * row, a target box and biome tiles. State is static and lasts across calls: the selected tab, the
 * pre-selected world number per type with the world it was made in, and the armed tile key with
 * its time. The armed key and time give paid biomes in the current world a two-click confirmation.
 * The destination world is resolved through target(), which hands the pre-selection or the
 * tracker's own target to the tracker's choose().
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.hud.RtpHudWidget;
import de.alvera.preiswaechter.rtp.RtpBiome;
import de.alvera.preiswaechter.rtp.RtpBiomes;
import de.alvera.preiswaechter.rtp.RtpListener;
import de.alvera.preiswaechter.rtp.RtpTracker;
import de.alvera.preiswaechter.rtp.RtpWorld;
import de.alvera.preiswaechter.rtp.RtpWorldType;
import de.alvera.preiswaechter.ui.Look;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Der RTP-Reiter: oben eine Leiste für Farmwelt, Nether und Favoriten,
 * darunter die Weltwahl, das Ziel und die Biom-Kacheln.
 */
final class RtpView {

    /** Kacheln je Reihe, wenn die Liste breit genug ist; sonst zwei. */
    private static final int TILES_PER_ROW = 3;

    private RtpView() {}

    /**
     * The tabs in the order shown in the segmented bar; label is the shown text.
     */
    private enum Tab {
        FARM("Farmwelt"),
        NETHER("Nether"),
        FAVORITES("Favoriten");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /** Der gewählte Reiter; null, bis das Fenster zum ersten Mal gefüllt wird. */
    private static Tab tab;

    // -- Die Vorwahl der Welt --------------------------------------------

    /**
     * Die vorgewählte Welt je Welttyp. Wird geleert, sobald du in einer
     * anderen Welt bist.
     */
    private static final Map<RtpWorldType, Integer> chosen = new EnumMap<>(RtpWorldType.class);

    /** Die Welt, in der die Vorwahl getroffen wurde. */
    private static RtpWorld chosenIn;

    /**
     * So lange bleibt eine Kachel mit Preis nach dem ersten Klick scharf;
     * erst der zweite Klick teleportiert.
     */
    private static final long ARM_MS = 4000L;

    /** Schlüssel der scharfen Kachel aus Biom und Welt, und wann sie scharf wurde. */
    private static String armed;
    /**
     * Milliseconds from System.currentTimeMillis, compared against ARM_MS and SECOND_CLICK_MS.
     */
    private static long armedAt;

    /**
     * Ein zweiter Klick so kurz nach dem Scharfmachen gilt als Doppelklick,
     * nicht als Bestätigung.
     */
    private static final long SECOND_CLICK_MS = 400L;

    // -- Die Kopfzeile ---------------------------------------------------

    static Component subtitle(PreiswaechterAddon addon) {
        RtpWorld current = addon.rtp().tracker().current();
        Component where = current != null
                ? Component.text("Du bist in " + current.label(), NamedTextColor.GRAY)
                : Component.text("Du bist in keiner Farmwelt", NamedTextColor.GRAY);

        // A click acts directly when you are in a world and either no tab is set yet, the
        // favourites tab is open, or the tab's world type matches the current one. For example,
        // standing in a Nether world with the Farmwelt tab open gives the two-step hint.
        boolean direct = current != null && (tab == null || tab == Tab.FAVORITES
                || (tab == Tab.NETHER) == (current.type() == RtpWorldType.NETHER));
        Component how = Component.text(direct
                ? "  ·  Klick = teleportieren, mit Preis zweimal"
                : "  ·  1. Klick: Welt wechseln, 2. Klick: los", TextColor.color(7238789));
        return where.append(how);
    }

    // -- Inhalt ----------------------------------------------------------

    static void fill(PreiswaechterMenu menu) {
        RtpTracker tracker = menu.addon().rtp().tracker();
        // One timestamp for the whole fill keeps every remaining time in the view consistent.
        long now = System.currentTimeMillis();

        // In einer anderen Welt gilt die alte Vorwahl nicht mehr.
        RtpWorld current = tracker.current();
        // A null current world keeps the pre-selection. The first non-null world only records
        // chosenIn, because the map is still empty then.
        if (current != null && !current.equals(chosenIn)) {
            chosen.clear();
            chosenIn = current;
        }

        if (tab == null) {
            // Beim ersten Mal mit dem Reiter der aktuellen Welt anfangen.
            tab = current != null && current.type() == RtpWorldType.NETHER
                    ? Tab.NETHER : Tab.FARM;
        }

        HorizontalListWidget top = new HorizontalListWidget();
        top.addId("pw-rtp-top");
        // Choosing a tab sets the static tab inside menu.act.
        top.addEntry(Ui.segmented(List.of(Tab.values()), tab,
                t -> t.label, t -> menu.act(() -> tab = t)));
        menu.add(top);

        if (tab == Tab.FAVORITES) {
            List<RtpBiome> favorites = tracker.favorites();
            if (favorites.isEmpty()) {
                menu.add(Ui.empty("nether_star", "Noch keine Favoriten",
                        "Klick bei einem Biom auf ○, dann steht es hier."));
                return;
            }

            // Je Welttyp eine Überschrift mit dessen Ziel, darunter die Kacheln.
            for (RtpWorldType type : RtpWorldType.values()) {
                List<RtpBiome> own = favorites.stream()
                        .filter(f -> f.type() == type).toList();
                if (own.isEmpty()) continue;

                menu.add(Ui.section(type.label() + "  →  "
                        + target(tracker, type, now).label()));
                tiles(menu, own, target(tracker, type, now), now);
            }
            return;
        }

        // Every tab other than NETHER maps to the farm world type here.
        RtpWorldType type = tab == Tab.NETHER ? RtpWorldType.NETHER : RtpWorldType.FARM;
        menu.add(worlds(menu, tracker, type, now));

        RtpWorld world = target(tracker, type, now);
        menu.add(status(menu, tracker, type, world, now));
        tiles(menu, RtpBiomes.of(type), world, now);
    }

    /** Die vorgewählte Welt oder das Ziel des Trackers, über den Tracker ausgewählt. */
    private static RtpWorld target(RtpTracker tracker, RtpWorldType type, long now) {
        // A pre-selected number overrides the tracker's target; the tracker's choose() has the
        // last word, so the result may differ from the preference.
        Integer pick = chosen.get(type);
        RtpWorld preferred = pick != null ? new RtpWorld(type, pick) : tracker.target(type);
        return tracker.choose(preferred, now);
    }

    // -- Die Welt wählen -------------------------------------------------

    /** Eine Reihe mit einem Knopf je Welt. */
    private static Widget worlds(PreiswaechterMenu menu, RtpTracker tracker, RtpWorldType type, long now) {
        HorizontalListWidget row = new HorizontalListWidget();
        row.addId("pw-rtp-worlds");

        RtpWorld target = target(tracker, type, now);

        // World numbers run from 1 to the type's count inclusive.
        for (int number = 1; number <= type.count(); number++) {
            RtpWorld world = new RtpWorld(type, number);
            // Remaining wait in milliseconds; a positive value switches label colour and tooltip
            // to the countdown.
            long wait = tracker.remaining(world, now);
            boolean here = world.equals(tracker.current());

            Component label = Component.text((here ? "● " : "") + number,
                    wait > 0 ? TextColor.color(15886875) : NamedTextColor.WHITE);

            String how = world.label()
                    + (here ? " · hier bist du" : "")
                    + (wait > 0 ? " · noch " + RtpHudWidget.clock(wait) : " · frei")
                    + "  ·  Klick: hier teleportieren";
            // Copies the loop counter into a local the lambda can capture.
            int at = number;
            // Highlighted when this world is the resolved target; a click only stores the number
            // as this type's pre-selection.
            DivWidget chip = Ui.chip(label, world.equals(target),
                    () -> menu.act(() -> chosen.put(type, at)));
            chip.addId("pw-rtp-world");
            row.addEntry(Ui.tip(chip, how));
        }

        return row;
    }

    // -- Das große Ziel --------------------------------------------------

    /**
     * Wo du landen willst, und wann es geht, in einer Breite.
     */
    private static Widget status(PreiswaechterMenu menu, RtpTracker tracker,
                                 RtpWorldType type, RtpWorld world, long now) {
        DivWidget box = new DivWidget();
        box.addId("pw-wide");
        box.addId("pw-rtp-status");

        box.addChild(Ui.text("ZIEL", 8159889, "pw-wide-title"));

        Integer pick = chosen.get(type);
        // wanted is the preference before choose(), while world is the resolved target. Comparing
        // them picks the line below: a countdown when they match, a notice when the tracker chose
        // another world, "ready" when no wait remains and world is the current one, and otherwise
        // a hint to switch worlds first.
        RtpWorld wanted = pick != null ? new RtpWorld(type, pick) : tracker.target(type);
        long wait = tracker.remaining(wanted, now);

        Component head = Component.text(world.label(), NamedTextColor.WHITE);

        Component tail;
        if (wait > 0 && world.equals(wanted)) {
            // Milliseconds rounded up to whole seconds: a wait of 1500 shows 2 s, a wait of 1
            // shows 1 s.
            tail = head.append(Component.text("  ·  bereit in "
                    + Math.max(1, (wait + 999) / 1000) + " s – dann im Chat bestätigen",
                    TextColor.color(15886875)));
        } else if (wait > 0) {
            tail = Component.text(wanted.label() + " wartet noch " + RtpHudWidget.clock(wait),
                            TextColor.color(15886875))
                    .append(Component.text("  →  Klick nimmt " + world.label(), NamedTextColor.GRAY));
        } else if (world.equals(tracker.current())) {
            tail = head.append(Component.text("  ·  bereit", TextColor.color(4054148)));
        } else {
            tail = head.append(Component.text(
                    "  ·  Klick wechselt erst dorthin, dort im Chat bestätigen", NamedTextColor.GRAY));
        }
        box.addChild(Ui.text(tail, "pw-wide-text"));

        // A pending request replaces the neighbour offer. A request not yet READY only shows a
        // line, while a READY request gets a button that calls go() and closes the menu.
        RtpTracker.Request pending = tracker.request();
        if (pending != null) {
            String what = (pending.name() != null ? pending.name() : "Teleport")
                    + " in " + pending.world().label();

            if (pending.phase() != RtpTracker.Phase.READY) {
                box.addChild(Ui.text(Component.text("Unterwegs: " + what, TextColor.color(4055295)),
                        "pw-wide-meta"));
                return box;
            }

            // Die Anfrage ist bereit: ein Knopf schickt sie direkt ab.
            HorizontalListWidget row = new HorizontalListWidget();
            row.addId("pw-rtp-actions");
            row.addEntry(Ui.tip(Ui.chip("Jetzt teleportieren: " + what + " →", true, () -> {
                menu.addon().rtp().go();
                menu.close();
            }), "Sendet /" + pending.command()));
            box.addChild(row);

            return box;
        }

        // Bei längerer Sperre hier die nächste freie Welt anbieten.
        RtpWorld neighbor = tracker.nextFree(tracker.current() != null
                && tracker.current().type() == type ? tracker.current() : world, now);

        HorizontalListWidget row = new HorizontalListWidget();
        row.addId("pw-rtp-actions");
        // Offered only when a different free world exists and the current world's remaining wait
        // exceeds 30 000 ms, i.e. 30 s.
        if (neighbor != null && !neighbor.equals(tracker.current())
                && tracker.currentRemaining(now) > 30_000) {
            row.addEntry(Ui.tip(Ui.chip("Nächste freie: " + neighbor.label() + " →", false, () -> {
                menu.addon().rtp().travel(neighbor);
                menu.close();
            }), "Wechselt nur die Welt, ohne Teleport"));
        }
        // The row is added even when it stays empty.
        box.addChild(row);

        return box;
    }

    // -- Die Kacheln -----------------------------------------------------

    /**
     * Die Biom-Kacheln in Reihen, zwei oder drei je nach Breite.
     */
    private static void tiles(PreiswaechterMenu menu, List<RtpBiome> biomes, RtpWorld world, long now) {
        // Under 412 of list width two tiles per row, otherwise three.
        int perRow = Ui.listWidth(true) < 412 ? 2 : TILES_PER_ROW;

        HorizontalListWidget row = null;
        for (int i = 0; i < biomes.size(); i++) {
            // A new row is added to the menu first and filled by the following iterations; i is 0
            // on the first pass, so row is never null at addEntry.
            if (i % perRow == 0) {
                row = new HorizontalListWidget();
                row.addId("pw-rtp-row");
                menu.add(row);
            }
            row.addEntry(tile(menu, biomes.get(i), world));
        }
    }

    /**
     * Including the world label means the same biome armed in one world is not armed in another.
     */
    private static String armKey(RtpBiome biome, RtpWorld world) {
        return biome.favoriteKey() + "@" + world.label();
    }

    /** Der Schlüssel der scharfen Kachel, leer wenn keine mehr scharf ist. */
    static String armedState(long now) {
        // The key stays valid for ARM_MS: armed at t, it is returned up to t + 3999 and no longer
        // from t + 4000.
        return armed != null && now - armedAt < ARM_MS ? armed : "";
    }

    private static Widget tile(PreiswaechterMenu menu, RtpBiome biome, RtpWorld target) {
        RtpListener addon = menu.addon().rtp();
        RtpTracker tracker = addon.tracker();
        // Only a paid biome in the world you are standing in needs the second click; free biomes
        // and other worlds go on the first click.
        boolean here = biome.price() > 0 && target.equals(tracker.current());

        long now = System.currentTimeMillis();
        boolean armedNow = here && armKey(biome, target).equals(armedState(now));

        DivWidget tile = new DivWidget();
        tile.addId("pw-tile");
        if (armedNow) tile.addId("pw-tile-armed");

        tile.addChild(Ui.item(biome.icon()).addId("pw-tile-icon"));

        Component price = biome.price() == 0
                ? Component.text("gratis", TextColor.color(4054148))
                : Component.text(Look.money(biome.price()) + " $", TextColor.color(16762941));

        // Scharf: statt Name und Preis steht die Rückfrage auf der Kachel.
        if (armedNow) {
            tile.addChild(Ui.text(Component.text("Für " + Look.money(biome.price()) + " $",
                    TextColor.color(16762941)), "pw-tile-name"));
            tile.addChild(Ui.text(Component.text("teleportieren?", TextColor.color(15886875)),
                    "pw-tile-price"));
        } else {
            tile.addChild(Ui.text(biome.name(), 16777215, "pw-tile-name"));
            tile.addChild(Ui.text(price, "pw-tile-price"));
        }

        // Der Stern merkt das Biom als Favorit oder nimmt es wieder heraus.
        boolean fav = tracker.isFavorite(biome);
        // The star toggles the favourite through menu.acting, stamped with the click time.
        DivWidget star = Ui.glyphButton(
                fav ? "★" : "☆",
                fav ? 16762941 : 7238789,
                fav ? "Aus den Favoriten nehmen" : "Zu den Favoriten",
                menu.acting(() -> tracker.toggleFavorite(biome, System.currentTimeMillis())));
        star.addId("pw-tile-fav");
        tile.addChild(star);

        Ui.tip(tile, biome.name() + (biome.price() == 0
                        ? " · gratis"
                        : " · " + Look.money(biome.price()) + " $ (Preis laut Server kann abweichen)")
                + (armedNow
                ? "  ·  Nochmal klicken: teleportieren in " + target.label()
                : here
                ? "  ·  Klick, dann nochmal: teleportieren in " + target.label()
                : "  ·  Klick: teleportieren in " + target.label())
                + (target.equals(tracker.current())
                ? ""
                : " (wechselt erst die Welt, dann im Chat bestätigen)"));

        // The first click on a tile that needs confirmation arms it and returns. A click within
        // 400 ms of arming is ignored. A later click while still armed teleports. For example,
        // armed at 0, a click at 200 does nothing, a click at 1500 teleports, and a click at 5000
        // arms again because the key expired.
        return Ui.clickable(tile, () -> {
            long toggledAt = System.currentTimeMillis();
            String key = armKey(biome, target);

            if (here && !key.equals(armedState(toggledAt))) {
                menu.act(() -> {
                    armed = key;
                    armedAt = toggledAt;
                });
                return;
            }
            // Zu schnell nach dem Scharfmachen: ein Doppelklick, keine Bestätigung.
            if (here && toggledAt - armedAt < SECOND_CLICK_MS) return;

            // The key is cleared before teleporting, so no tile shows as armed when the menu is
            // opened again.
            armed = null;
            addon.teleport(biome, target);
            menu.close();
        });
    }
}
