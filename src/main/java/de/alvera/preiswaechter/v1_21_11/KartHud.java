/*
 * Draws the Gokart overlay once per frame from state read off KartDriving and KartWatch, keeping
 * nothing between frames. render takes one of three paths: the spectator overlay from watching, a
 * lone note banner when there is no driving session, or the racing layers. During a race it stacks
 * the start lights or the "LOS!" splash, the facts box from corner, standings and the item box
 * when several drivers race, then either the speed gauge or the finish card, then the pause or
 * note banner and the exit bar. All helpers share the colour constants, and panels are placed
 * below the zones VanillaZones reports. Text that may not fit is either cut one character at a
 * time or shrunk through centered.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.gui.hud.VanillaZones;
import de.alvera.preiswaechter.kart.Ghost;
import de.alvera.preiswaechter.kart.Kart;
import de.alvera.preiswaechter.kart.KartItem;
import de.alvera.preiswaechter.kart.KartSession;
import de.alvera.preiswaechter.kart.Race;
import de.alvera.preiswaechter.kart.Rival;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The Gokart HUD, drawn once per frame: race flow, standings, item box,
 * speed gauge and drift charge while racing — and the spectation overlay
 * while watching a race ({@link KartWatch}).
 */
public final class KartHud {

    /**
     * Shared palette: PANEL backs every box and EDGE marks each box's accent strip, so changing
     * these restyles all panels together.
     */
    private static final int PANEL = 0xB0101418;
    private static final int EDGE = 0xFFE0A23C;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int GRAY = 0xFFA8B0B8;
    private static final int YELLOW = 0xFFFFD84A;
    private static final int GREEN = 0xFF5CE07A;
    private static final int RED = 0xFFFF4A3A;

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private KartHud() {
    }

    /**
     * Called every frame; reads the session and the driver's note first because both the spectator
     * path and the racing path use them.
     */
    public static void render(class_332 gui) {
        var mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        KartSession session = KartDriving.session();
        String note = KartDriving.note();

        // Without a driving session only the spectator overlay or a single banner can show; when
        // both notes exist, the driver's note wins over the watch note.
        if (session == null) {
            if (KartWatch.filming() && !mc.field_1690.field_1842) {
                watching(gui, font);
            } else {
                String watchNote = KartWatch.note();
                if (note != null || watchNote != null) {
                    banner(gui, font, note != null ? note : watchNote, GRAY);
                }
            }
            return;
        }
        // The same mc.field_1690.field_1842 check that suppresses the spectator overlay above also
        // suppresses every racing layer, notes and exit bar included.
        if (mc.field_1690.field_1842) {
            return;
        }

        // One timestamp per frame, so the lights, clocks and lap times all agree within a frame.
        long now = KartDriving.now();
        Race race = session.race();
        Race.State state = race.state(now);
        int width = gui.method_51421();
        int height = gui.method_51443();

        if (state == Race.State.COUNTDOWN) {
            // More than 3000 ms before the start a text banner shows, in the last three seconds
            // the lamps; e.g. start 10000 with now 6500 leaves 3500, a banner, while now 7500
            // leaves 2500, the lights.
            if (race.start() - now > 3000) {
                // The text names the duel rival if there is one, else counts the drivers including
                // the player (three rivals give "4 Fahrer"), else stays plain.
                banner(gui, font,
                        session.rival() != null
                                ? "Gleich geht's los gegen " + session.rival().name + " …"
                                : session.many()
                                        ? "Gleich geht's los · " + (session.rivals().size() + 1)
                                        + " Fahrer …"
                                        : "Gleich geht's los …", GRAY);
            } else {
                bigLights(gui, width, race.lights(now));
            }
        } else if (state == Race.State.RACING && now - race.start() < 900) {
            // The splash lasts the first 900 ms of racing, at scale 4, a third of the way down the
            // screen.
            big(gui, font, "LOS!", width / 2, height / 3, 4f, GREEN);
        }

        corner(gui, font, session, race, now);
        if (session.many()) {
            standings(gui, font, session, width);
            // The item box, only with pickups.
            if (session.pickups() != null && !race.finished()) {
                itemSlot(gui, font, session.kart(), width, height);
            }
        }
        // Every banner lands at the same spot a quarter down the screen, so a later banner this
        // frame paints over this one.
        if (session.carried(now)) {
            banner(gui, font, "Der Hilfsgeist bringt dich zurück …", 0xFFB0E8FF);
        }

        // While racing the gauge shows, once finished the card; never both in one frame.
        if (!race.finished()) {
            gauge(gui, font, session.kart(), width, height);
        } else {
            finish(gui, font, session, race, width, height);
        }

        // The pause message takes priority over the note.
        if (KartDriving.suspended()) {
            banner(gui, font, "Pausiert: /gokart weiter", YELLOW);
        } else if (note != null) {
            banner(gui, font, note, YELLOW);
        }

        // The exit hold-bar, just under the crosshair.
        float leaving = KartDriving.leaving();
        // leaving is the hold progress; the fill is round(80 * leaving), so 0.5 gives a 40 px bar.
        if (leaving > 0f) {
            int barWidth = 80;
            int x = (width - barWidth) / 2;
            int y = height / 2 + 20;
            gui.method_25294(x, y, x + barWidth, y + 4, 0x80000000);
            gui.method_25294(x, y, x + Math.round(barWidth * leaving), y + 4, YELLOW);
            gui.method_25300(font, "Aussteigen …", width / 2, y + 7, TEXT);
        }
    }

    /** The spectation overlay: title and status, the scoreboard, the
     * followed driver's lap times and a camera line. */
    private static void watching(class_332 gui, class_327 font) {
        // watch is null until a race is available to show, and the early return below keeps every
        // later step from touching it.
        KartWatch.Watch watch = KartWatch.shown();
        int width = gui.method_51421();
        int height = gui.method_51443();
        String note = KartWatch.note();
        if (watch == null) {
            banner(gui, font,
                    note != null ? note : "Zuschauen: das Rennen kommt …", GRAY);
            return;
        }

        // elapsed is negative before the start and drives the countdown text.
        long elapsed = KartWatch.elapsed(watch);
        List<Integer> order = watch.order();
        int followedNow = KartWatch.followedNow();
        String title = "Zuschauen · " + KartWatch.trackName(watch);
        String status;
        // The leader's lap, capped by the race length.
        Rival leaderRival = order.isEmpty() ? null : watch.rivals().get(order.get(0));
        int laps = KartWatch.laps(watch);
        // Before the start the seconds count up by one: elapsed -2500 gives 2 + 1 = 3, and -2000
        // gives 3 as well. While racing the shown lap is min(max(1, laps), leader lap), so with 3
        // laps a leader on lap 4 shows 3; with laps at 0 it shows 1 and drops the "/laps" suffix.
        status = elapsed < 0
                ? "Start in " + (-elapsed / 1000 + 1) + " s"
                : KartWatch.over(watch) ? "Ziel · Endstand"
                : "Runde " + (leaderRival == null ? 1
                        : Math.min(Math.max(1, laps), leaderRival.lap))
                        + (laps > 0 ? "/" + laps : "") + " · " + Race.clock(elapsed);

        // The title box is as wide as the wider of its two lines plus 14 px of padding.
        int titleWidth = Math.max(font.method_1727(title), font.method_1727(status)) + 14;
        gui.method_25294(6, 6, 6 + titleWidth, 32, PANEL);
        gui.method_25294(6, 6, 8, 32, EDGE);
        gui.method_25303(font, title, 12, 10, TEXT);
        gui.method_25303(font, status, 12, 21, KartWatch.over(watch) ? GREEN : GRAY);

        // The scoreboard under the effect icons.
        int shown = Math.min(order.size(), Math.max(3, (height - 170) / 11));
        int panelWidth = 132;
        int x0 = width - panelWidth - 6;
        // The scoreboard starts under the effect icons, never above y 6.
        int y0 = Math.max(6, VanillaZones.effectsBottom(width, height) + 2);
        gui.method_25294(x0, y0, x0 + panelWidth, y0 + 6 + shown * 11, PANEL);
        gui.method_25294(x0 + panelWidth - 2, y0, x0 + panelWidth, y0 + 6 + shown * 11, EDGE);
        int y = y0 + 4;
        for (int place = 0; place < shown; place++) {
            int slot = order.get(place);
            Rival r = watch.rivals().get(slot);
            // followedNow is a slot index, compared against the slot rather than the place.
            boolean followed = slot == followedNow;
            if (followed) {
                gui.method_25294(x0 + 1, y - 2, x0 + panelWidth - 3, y + 9, 0x40FFFFFF);
                gui.method_25294(x0 + 1, y - 2, x0 + 3, y + 9, TEXT);
            }
            // The swatch colour comes from the slot, with its top byte forced to full so it is
            // drawn opaque.
            gui.method_25294(x0 + 5, y + 1, x0 + 11, y + 7, 0xFF000000 | KartWorld.colour(slot));
            // A finish of 0 or more shows the time, -2 shows "raus", a driver not yet seen shows a
            // dash, and anyone else shows the lap with an optional "/laps".
            String time = r.finish >= 0 ? Race.clock(r.finish)
                    : r.finish == -2 ? "raus" : !r.seen ? "–" : "R" + r.lap
                    + (laps > 0 ? "/" + laps : "");
            String name = (place + 1) + ". " + r.name;
            // The name gets what remains after 20 px for the swatch, the time width and a 4 px
            // gap; trimming stops at four characters, so a very long name can still run past the
            // budget.
            int budget = panelWidth - 20 - font.method_1727(time) - 4;
            while (font.method_1727(name) > budget && name.length() > 4) {
                name = name.substring(0, name.length() - 1);
            }
            gui.method_25303(font, name, x0 + 14, y, TEXT);
            gui.method_25303(font, time, x0 + panelWidth - 6 - font.method_1727(time), y,
                    r.finish >= 0 ? GREEN : GRAY);
            y += 11;
        }

        // The followed driver's lap times: the last five, the fastest in green.
        Rival followed = followedNow < 0 ? null : watch.rivals().get(followedNow);
        if (followed != null) {
            List<Long> times = watch.lapTimes(followedNow);
            // best is -1 when there are no laps, but then the loop below draws nothing, so it is
            // never compared.
            long best = times.stream().mapToLong(Long::longValue).min().orElse(-1);
            int top = Math.min(times.size(), 5);
            int y1 = y0 + 6 + shown * 11 + 4;
            String header = followed.name + " · Rundenzeiten";
            while (font.method_1727(header) > panelWidth - 12 && header.length() > 4) {
                header = header.substring(0, header.length() - 1);
            }
            // The box keeps room for at least one row, so "noch keine Runde" fits when the list is
            // empty.
            int boxHeight = 14 + Math.max(1, top) * 10;
            gui.method_25294(x0, y1, x0 + panelWidth, y1 + boxHeight, PANEL);
            gui.method_25294(x0 + panelWidth - 2, y1, x0 + panelWidth, y1 + boxHeight, EDGE);
            gui.method_25303(font, header, x0 + 6, y1 + 3, YELLOW);
            if (times.isEmpty()) {
                gui.method_25303(font, "noch keine Runde", x0 + 6, y1 + 14, GRAY);
            }
            // Starting at size minus top shows only the last five laps, still numbered by their
            // real lap; with 7 laps, laps 3 to 7 fill rows 0 to 4.
            for (int lap = Math.max(0, times.size() - top); lap < times.size(); lap++) {
                long lapTime = times.get(lap);
                gui.method_25303(font, (lap + 1) + ". " + Race.clock(lapTime), x0 + 6,
                        y1 + 14 + (lap - Math.max(0, times.size() - top)) * 10,
                        lapTime == best && times.size() > 1 ? GREEN : TEXT);
            }
        }

        // The controls lead.
        String controls = "F5 Kamera: " + KartWatch.mode().label()
                + "  ·  A/D Fahrer  ·  Schleichen halten: zurück";
        // The backing strip stops 4 px short of each screen edge; centered shrinks the text if it
        // is still too wide.
        int hintWidth = Math.min(width - 8, font.method_1727(controls) + 16);
        gui.method_25294((width - hintWidth) / 2, height - 34,
                (width + hintWidth) / 2, height - 20, PANEL);
        centered(gui, font, controls, width / 2, height - 30, width - 16, GRAY);
        if (note != null) {
            banner(gui, font, note, YELLOW);
        }

        // The exit hold-bar, under the crosshair.
        float leaving = KartWatch.leaving();
        // The same hold-bar as while driving, here for leaving the spectator view.
        if (leaving > 0f) {
            int barWidth = 80;
            int bx = (width - barWidth) / 2;
            int by = height / 2 + 20;
            gui.method_25294(bx, by, bx + barWidth, by + 4, 0x80000000);
            gui.method_25294(bx, by, bx + Math.round(barWidth * leaving), by + 4, YELLOW);
            gui.method_25300(font, "Zurück …", width / 2, by + 7, TEXT);
        }
    }

    /** Big three-lamp start lights. */
    private static void bigLights(class_332 gui, int width, int lit) {
        int lampSize = 22;
        int gap = 8;
        // The frame is 3 * 22 + 2 * 8 + 16 = 98 px wide: three lamps, two gaps and 8 px padding
        // per side.
        int total = 3 * lampSize + 2 * gap + 16;
        int x = (width - total) / 2;
        // The frame sits just under the boss bars, never higher than y 30.
        int y = Math.max(30, VanillaZones.bossBarsBottom(width, gui.method_51443()) + 4);
        gui.method_25294(x, y, x + total, y + lampSize + 16, 0xE0101010);
        gui.method_25294(x, y + lampSize + 16, x + total, y + lampSize + 17, EDGE);
        for (int i = 0; i < 3; i++) {
            int lx = x + 8 + i * (lampSize + gap);
            int ly = y + 8;
            // lit 4 turns all three lamps green; otherwise lamps below index lit are red and the
            // rest dark, so lit 2 gives two red lamps and one dark.
            lamp(gui, lx, ly, lampSize, lit == 4 ? GREEN
                    : i < lit ? RED : 0xFF3A1818);
        }
    }

    /** One octagonal-ish lamp. */
    private static void lamp(class_332 gui, int x, int y, int size, int color) {
        // Three overlapping rectangles clip the corners: one tall, one wide and one inset half as
        // far; with size 22 the inset is 5. The last rectangle adds a small highlight near the top
        // left.
        int inset = size / 4;
        gui.method_25294(x + inset, y, x + size - inset, y + size, color);
        gui.method_25294(x, y + inset, x + size, y + size - inset, color);
        gui.method_25294(x + inset / 2, y + inset / 2, x + size - inset / 2,
                y + size - inset / 2, color);
        gui.method_25294(x + inset, y + inset, x + inset * 2, y + inset * 2, 0x60FFFFFF);
    }

    /** The top-left facts box. */
    private static void corner(class_332 gui, class_327 font, KartSession session,
            Race race, long now) {
        int x = 6;
        int y0 = 6;
        // Move below vanilla's boss bars when they overlap the box.
        float[] bars = VanillaZones.bossBars(gui.method_51421(), gui.method_51443());
        if (bars != null && x + 132 > bars[0]) {
            y0 = Math.max(y0, (int) Math.ceil(bars[3]) + 2);
        }
        Ghost ghost = session.shownGhost();
        String holder = ghost == null ? null : session.recordHolder();
        String ghostLine = ghost == null ? null
                : (holder == null ? "Geist " : "Rekord ") + Race.clock(ghost.time())
                        + (holder == null ? "" : " · " + holder);
        // The box is at least 132 px wide and widens to fit a long ghost line.
        int panelWidth = Math.max(132, ghostLine == null ? 0 : font.method_1727(ghostLine) + 14);
        Rival rival = session.rival();
        // Three rows (lap, time, best) plus one for the rival or place line plus one for the
        // ghost; the title adds 14 px, so 5 rows give a 69 px box.
        int rows = 3 + (rival == null && !session.many() ? 0 : 1)
                + (ghostLine == null ? 0 : 1);
        int height = 14 + rows * 11;

        gui.method_25294(x, y0, x + panelWidth, y0 + height, PANEL);
        gui.method_25294(x, y0, x + 2, y0 + height, EDGE);

        int line = y0 + 4;
        gui.method_25303(font, (KartDriving.trackName() == null ? "Gokart"
                : KartDriving.trackName()) + (session.autopilot() ? "  ·  Probefahrt" : ""),
                x + 7, line, YELLOW);
        line += 13;
        // A one-lap race shows "Strecke" instead of a lap count.
        String lapLine = race.laps() == 1 ? "Strecke"
                : "Runde " + race.lap() + " / " + race.laps();
        gui.method_25303(font, lapLine, x + 7, line, TEXT);
        line += 11;
        gui.method_25303(font, "Zeit  " + Race.clock(race.time(now)), x + 7, line, TEXT);
        line += 11;
        // The current lap time only runs while the race is unfinished.
        gui.method_25303(font, "Beste " + Race.clock(race.bestLap())
                + (race.finished() ? "" : "  ·  " + Race.clock(race.lapTime(now))),
                x + 7, line, GRAY);
        line += 11;
        if (ghostLine != null) {
            gui.method_25303(font, ghostLine, x + 7, line, holder == null ? GRAY : 0xFFFFD24A);
            line += 11;
        }
        if (rival != null) {
            // Own place against the duel rival: the rival's lap and finish.
            int place = session.place();
            // The divisor is at least 1, so a zero-length track cannot divide by zero.
            int yardstick = Math.max(1, session.track().length());
            // The rival's lap is derived from distance: 2500 on a 1000-long track gives floor(2.5)
            // + 1 = 3, later clamped to between 1 and the race's laps.
            int rivalLap = (int) Math.floor(Math.max(0, rival.distance) / yardstick) + 1;
            String text = place + ". Platz  ·  " + rival.name + ": "
                    + (rival.finishShown() ? "im Ziel " + Race.clock(rival.finish)
                            : "Runde " + Math.max(1, Math.min(rivalLap, race.laps())));
            // Green while leading the duel, red otherwise.
            gui.method_25303(font, text, x + 7, line, place == 1 ? GREEN : RED);
        }
        if (session.many()) {
            // First place green, second and third yellow, any lower place white.
            int place = session.place();
            String text = place + ". Platz von " + (session.rivals().size() + 1);
            gui.method_25303(font, text, x + 7, line, place == 1 ? GREEN
                    : place <= 3 ? YELLOW : TEXT);
        }
    }

    /**
     * The standings panel: the top five, the local player always visible.
     * Sits below vanilla's status-effect column.
     */
    private static void standings(class_332 gui, class_327 font,
            KartSession session, int width) {
        // The rows come in place order; each row's index plus one is the place shown.
        var rows = session.standings(class_310.method_1551().method_1548().method_1676());
        // mine keeps the last row flagged as the player and stays 0 if none is.
        int mine = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).me()) {
                mine = i;
            }
        }
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < Math.min(5, rows.size()); i++) {
            shown.add(i);
        }
        // A player below fifth replaces the fifth row so they stay visible; mine 7 gives rows 0,
        // 1, 2, 3 and 7, the last labelled "8.".
        if (mine >= 5) {
            shown.set(4, mine);
        }
        int panelWidth = 112;
        int x = width - panelWidth - 6;
        int y0 = Math.max(6, VanillaZones.effectsBottom(
                width, gui.method_51443()) + 2);
        int height = 6 + shown.size() * 11;
        gui.method_25294(x, y0, x + panelWidth, y0 + height, PANEL);
        gui.method_25294(x + panelWidth - 2, y0, x + panelWidth, y0 + height, EDGE);
        int y = y0 + 4;
        for (int place : shown) {
            var standing = rows.get(place);
            // The player's swatch uses one fixed colour instead of the slot colour.
            gui.method_25294(x + 5, y + 1, x + 11, y + 7, standing.me() ? 0xFFE0353F
                    : 0xFF000000 | KartWorld.colour(standing.slot()));
            String name = (place + 1) + ". " + standing.name();
            // Only finished drivers get a time, and an empty time is not drawn.
            String time = standing.finished()
                    ? Race.clock(standing.finish()) : "";
            int nameBudget = panelWidth - 20 - font.method_1727(time) - 4;
            while (font.method_1727(name) > nameBudget && name.length() > 4) {
                name = name.substring(0, name.length() - 1);
            }
            gui.method_25303(font, name, x + 14, y,
                    standing.me() ? YELLOW : TEXT);
            if (!time.isEmpty()) {
                gui.method_25303(font, time,
                        x + panelWidth - 6 - font.method_1727(time), y, GRAY);
            }
            y += 11;
        }
    }

    /**
     * The item box, bottom right: the held item as a big icon with how many
     * uses are left, its name above, or a dimmed "?" when empty. The use
     * button is left-click. Gems show as a line beside the box.
     */
    private static void itemSlot(class_332 gui, class_327 font, Kart kart,
            int width, int height) {
        int size = 34;
        int x = width - size - 10;
        int y = height - size - 34;
        gui.method_25294(x - 3, y - 3, x + size + 3, y + size + 3, PANEL);
        gui.method_25294(x - 3, y + size + 1, x + size + 3, y + size + 3, EDGE);
        KartItem item = kart.item();
        if (item != null) {
            // The icon is drawn at double size inside a push and pop, so the scale does not leak
            // into later drawing; every push needs its pop.
            var pose = gui.method_51448();
            pose.pushMatrix();
            pose.translate(x + 1, y + 1);
            pose.scale(2f, 2f);
            gui.method_51427(icon(item), 0, 0);
            pose.popMatrix();
            // The count only shows when more than one use is left.
            if (kart.uses() > 1) {
                gui.method_25303(font, "×" + kart.uses(),
                        x + size - font.method_1727("×" + kart.uses()),
                        y + size - 8, YELLOW);
            }
            String name = item.label() + "  ·  Linksklick";
            gui.method_25303(font, name, x + size - font.method_1727(name),
                    y - 13, TEXT);
        } else {
            gui.method_25300(font, "?", x + size / 2, y + size / 2 - 4,
                    0xFF5A606E);
        }
        if (kart.gems() > 0) {
            // The gem line sits left of the box, level with its bottom row.
            String line = "◆ " + kart.gems() + "/10";
            gui.method_25303(font, line, x - 6 - font.method_1727(line),
                    y + size - 8, 0xFF3DDC84);
        }
    }

    /** The vanilla icon an item shows as. */
    private static class_1799 icon(KartItem item) {
        // A switch expression over the enum must cover every KartItem constant, so a new item
        // without a case here fails to compile.
        return ArsenalStage.item(switch (item) {
            case ROCKET -> "minecraft:firework_rocket";
            case BEES -> "minecraft:honeycomb";
            case SLIME -> "minecraft:slime_ball";
            case WEB -> "minecraft:cobweb";
            case SUGAR -> "minecraft:sugar";
            case TOTEM -> "minecraft:totem_of_undying";
            case PEARL -> "minecraft:ender_pearl";
            case FROST -> "minecraft:blue_ice";
        });
    }

    /** Speed gauge, drift charge bar and the controls lead, bottom centre. */
    private static void gauge(class_332 gui, class_327 font, Kart kart,
            int width, int height) {
        int barWidth = 120;
        int x = (width - barWidth) / 2;
        int y = height - 30;
        // Speed bar.
        gui.method_25294(x - 4, y - 4, x + barWidth + 4, y + 18, PANEL);
        // Fill is |speed| / 9.5 clamped to 0..1, so reversing fills the same way; speed 4.75 gives
        // 0.5, or 60 of 120 px.
        float fill = Math.max(0f, Math.min(1f, Math.abs(kart.speed) / 9.5f));
        gui.method_25294(x, y, x + barWidth, y + 5, 0x60FFFFFF);
        int speedColor = kart.boost > 0f ? 0xFFFF8A2C : 0xFF4FC3F7;
        gui.method_25294(x, y, x + Math.round(barWidth * fill), y + 5, speedColor);
        // Drift charge bar below: tiers fill their colour as they build.
        if (kart.drifting) {
            // Charge fills at 2.5 and caps there; tier 3 and above share one colour.
            float charge = Math.min(1f, kart.charge / 2.5f);
            int tier = kart.driftTier();
            int chargeColor = tier >= 3 ? 0xFFD070FF : tier == 2 ? 0xFFFFA030 :
                    tier == 1 ? 0xFF4FC3F7 : 0xFFE8F4FF;
            gui.method_25294(x, y + 7, x + Math.round(barWidth * charge), y + 9, chargeColor);
        }
        // The session is read again here and checked for null before its view label or driver
        // count is used.
        KartSession session = KartDriving.session();
        centered(gui, font,
                (session == null ? "" : session.view().label() + " (F5)  ·  ")
                        + ((session != null && session.many())
                                ? "R: zurück auf die Strecke  ·  " : "")
                        + "Shift halten: aussteigen",
                width / 2, y + 10, width - 8, GRAY);
    }

    /**
     * Centres text on x; text wider than maxWidth is scaled down rather than cut.
     */
    private static void centered(class_332 gui, class_327 font, String text,
            int x, int y, int maxWidth, int color) {
        int width = font.method_1727(text);
        if (width <= maxWidth) {
            gui.method_25300(font, text, x, y, color);
        } else {
            // Too wide: shrink instead of cutting.
            float scale = (float) maxWidth / width;
            var pose = gui.method_51448();
            pose.pushMatrix();
            // Shifting down by 4.5 * (1 - scale) keeps the smaller text centred on a line about 9
            // px tall; drawing at the origin after the translate keeps it centred on x.
            pose.translate(x, y + 4.5f * (1 - scale));
            pose.scale(scale, scale);
            gui.method_25300(font, text, 0, 0, color);
            pose.popMatrix();
        }
    }

    /** The finish card. */
    private static void finish(class_332 gui, class_327 font, KartSession session,
            Race race, int width, int height) {
        List<Long> splits = race.lapTimes();
        int w = 170;
        // The card grows 11 px per finished lap.
        int h = 46 + splits.size() * 11;
        int x = (width - w) / 2;
        // A third down the screen; too tall, it pins to the bottom edge.
        int y = Math.max(2, Math.min(height / 3, height - 2 - h));
        gui.method_25294(x, y, x + w, y + h, PANEL);
        gui.method_25294(x, y + h, x + w, y + h + 1, EDGE);
        boolean won = session.place() == 1;
        // Solo runs say "ZIEL!", a duel says won or second, and a race with several drivers names
        // the place.
        String headline = !session.many() ? (session.rival() == null ? "ZIEL!"
                : won ? "GEWONNEN!" : "ZIEL – 2. Platz")
                : won ? "GEWONNEN!" : "ZIEL – " + session.place() + ". Platz";
        long margin = session.closestFinish();
        // A closest finish under 300 ms adds the prefix and strips every "!", so "GEWONNEN!"
        // becomes "FOTOFINISH! GEWONNEN".
        if (margin >= 0 && margin < 300) {
            headline = "FOTOFINISH! " + headline.replace("!", "");
        }
        big(gui, font, headline, width / 2, y + 6, 2f, won ? GREEN : YELLOW);
        gui.method_25300(font, "Zeit " + Race.clock(race.finish()),
                width / 2, y + 26, TEXT);
        long best = race.bestLap();
        for (int i = 0; i < splits.size(); i++) {
            long split = splits.get(i);
            gui.method_25300(font,
                    "Runde " + (i + 1) + ":  " + Race.clock(split),
                    width / 2, y + 40 + i * 11, split == best ? YELLOW : GRAY);
        }
    }

    /** A centred banner a quarter down the screen, for notes. */
    private static void banner(class_332 gui, class_327 font, String text, int color) {
        // The width fits the text plus 16 px but stays 4 px inside each screen edge; centered
        // shrinks text that is still too wide.
        int w = Math.min(gui.method_51421() - 8, font.method_1727(text) + 16);
        int x = (gui.method_51421() - w) / 2;
        int y = gui.method_51443() / 4;
        gui.method_25294(x, y, x + w, y + 16, PANEL);
        gui.method_25294(x, y + 16, x + w, y + 17, EDGE);
        centered(gui, font, text, x + w / 2, y + 4, w - 8, color);
    }

    /**
     * Draws text centred on x at the given scale, with y as its top; the push and pop keep the
     * scale from reaching later drawing.
     */
    private static void big(class_332 gui, class_327 font, String text,
            int x, int y, float scale, int color) {
        var pose = gui.method_51448();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        gui.method_25300(font, text, 0, 0, color);
        pose.popMatrix();
    }
}
