/*
 * Draws a full-screen go-kart hub whose page is picked by the View enum, with a start page of six
 * tiles and one page per task. Each render clears the list of click targets and scroll areas,
 * draws the header and the current page, and lets every drawn chip, button, tile or list row
 * register its rectangle and action. Mouse clicks and wheel events then look up those rectangles
 * from the last drawn frame. The selected track, chosen opponent, status line, per-list scroll
 * offsets and new-race options live in fields that survive page changes. Track storage, racing,
 * scanning and duels are handed to KartTracks, KartRace, KartDriving, KartWatch and MimiGames.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.games.GameCommand;
import de.alvera.preiswaechter.games.KartRace;
import de.alvera.preiswaechter.games.MimiGame;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.kart.Ghost;
import de.alvera.preiswaechter.kart.KartTracks;
import de.alvera.preiswaechter.kart.Race;
import de.alvera.preiswaechter.kart.Track;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Der Mimi-Gokart-Hub: Startseite mit sechs Kacheln und eine Seite je Aufgabe.
 */
public final class GokartScreen extends class_437 {

    /**
     * Colours are ARGB ints with alpha in the top byte. BACKDROP covers the whole screen, WINDOW
     * and BORDER draw the panel, and the rest colour text, status messages and accents on every
     * page.
     */
    private static final int BACKDROP = 0x9604060A;
    private static final int WINDOW = 0xFA0B0E15;
    private static final int BORDER = 0x2878C8FF;
    private static final int ACCENT = 0xFF3DE0FF;
    private static final int TEXT = 0xFFE6E9EF;
    private static final int GRAY = 0xFF8A93A3;
    private static final int DIM = 0xFF5A606E;
    private static final int GREEN = 0xFF3DDC84;
    private static final int RED = 0xFFFF4D4D;
    private static final int YELLOW = 0xFFFFC83D;

    /** Flächen: Kacheln, Listenzeilen, Chips und Hauptknöpfe, je ruhig und unter der Maus. */
    private static final int TILE = 0x10FFFFFF;
    private static final int TILE_HOVER = 0x283DE0FF;
    private static final int ROW = 0x0AFFFFFF;
    private static final int ROW_HOVER = 0x16FFFFFF;
    private static final int ROW_PICKED = 0x303DE0FF;
    private static final int CHIP = 0x24FFFFFF;
    private static final int CHIP_HOVER = 0x3CFFFFFF;
    private static final int PRIMARY = 0x5C3DE0FF;
    private static final int PRIMARY_HOVER = 0x8C3DE0FF;

    /** Zeilenhöhe der Listen, mit ihr rechnen Scrollweite und Klick. */
    private static final int ROW_HEIGHT = 22;

    /**
     * Current page. Only the constructor and go() change it; render, header and boxes() all switch
     * on it.
     */
    private View view;

    /**
     * Each constant needs a case in render's switch and in the header subtitle switch; boxes()
     * falls through to no field for HOME, SOLO, GUIDE and TIMES.
     */
    enum View { HOME, SOLO, DUEL, RACE, SCAN, GUIDE, TRACKS, TIMES }

    /** Klickziel, wird bei jedem Zeichnen neu gesammelt. */
    private record Hit(int x0, int y0, int x1, int y1, Runnable action) {
        /**
         * Half-open test: a point on x1 or y1 is outside, so two targets that touch at an edge
         * never both claim the same pixel.
         */
        boolean contains(final double x, final double y) {
            return x >= this.x0 && x < this.x1 && y >= this.y0 && y < this.y1;
        }
    }

    /** Scrollbarer Bereich. */
    private record Scroller(int x0, int y0, int x1, int y1, int list, int most) {}

    /** Ein anderer Spieler als möglicher Gegner. */
    private record Racer(String name, UUID id, class_8685 skin, boolean chronoKit, int distance) {}

    /**
     * Filled in draw order during each render and cleared at its start. Clicks scan it from the
     * end, so where targets overlap the one drawn last wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Scroll areas registered during the last render; the wheel handler uses the first one that
     * contains the pointer.
     */
    private final List<Scroller> scrollers = new ArrayList<>();
    /**
     * One scroll offset per list, indexed by Scroller.list: 0 solo tracks, 1 opponents, 2 duel
     * tracks, 3 track manager, 4 race host tracks, 5 lobby and result drivers, 6 guide. The
     * offsets are not reset by go(), so a list keeps its position when its page is revisited.
     */
    private final int[] scroll = new int[7];
    /**
     * Panel origin and size, set in method_25426 and read by render.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Pointer position from the latest render; over() compares against it, so hover colours lag
     * one frame behind the mouse.
     */
    private int mouseX;
    private int mouseY;

    /** Gewählte Strecke, gilt für alle Seiten. */
    private String track;
    /** Gewählter Gegner. */
    private String racer;
    /**
     * Message shown on the scan, duel and tracks pages. Set only through say(), cleared by go() so
     * a message never follows the user onto another page.
     */
    private String status;
    private int statusColour = GRAY;
    /** Strecke, deren Name im Namensfeld bearbeitet wird. */
    private String renaming;
    /** Strecke, deren Löschen auf den zweiten Klick wartet. */
    private String removing;
    /**
     * Time of the first delete click, in milliseconds since the epoch; tracks() drops the pending
     * delete after 4000 ms.
     */
    private long removingAt;

    /**
     * The four text fields are recreated by boxes() on every init and page change, so their typed
     * contents do not survive leaving a page.
     */
    private class_342 nameBox;
    private class_342 racerBox;
    private class_342 renameBox;
    private class_342 codeBox;

    // Optionen des neuen Rennens, bleiben über Neubauen der Seite erhalten
    private int raceLaps = 3;
    /**
     * Cycles through 2, 4, 6, 8, 12 and 16 via nextSeats.
     */
    private int raceSeats = 8;
    private boolean raceNear = true;
    /**
     * One of "clear", "rain" or "random"; nextWeather cycles them and weatherLabel turns them into
     * German labels.
     */
    private String raceWeather = "clear";
    private boolean raceItems = true;

    /**
     * racer may be null; when set, the duel page shows that name as the preselected opponent until
     * something is typed in racerBox.
     */
    private GokartScreen(final View view, final String racer) {
        super(class_2561.method_43470("Mimi-Gokart"));
        this.view = view;
        this.racer = racer;
    }

    /** Öffnet den Hub. */
    public static void show() {
        show(View.HOME, null);
    }

    /** Öffnet den Hub direkt im Mehrspieler-Rennen. */
    public static void showRace() {
        show(View.RACE, null);
    }

    /** Öffnet den Hub mit diesem Spieler vorgewählt. */
    public static void raceAgainst(final String racer) {
        show(View.DUEL, racer);
    }

    /**
     * The screen is built and installed inside client.execute, so callers from any thread hand the
     * switch to the client's executor.
     */
    private static void show(final View view, final String racer) {
        final class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(new GokartScreen(view, racer)));
    }

    @Override
    protected void method_25426() {
        // Panel is at most 440 by 286 with a 10-pixel margin on smaller screens. Example: a 427 by
        // 240 window gives a 407 by 220 panel at left 10, top 10.
        this.panelWidth = Math.min(this.field_22789 - 20, 440);
        this.panelHeight = Math.min(this.field_22790 - 20, 286);
        this.left = (this.field_22789 - this.panelWidth) / 2;
        this.top = (this.field_22790 - this.panelHeight) / 2;
        // Fields are rebuilt here so a resize or reinit registers the field belonging to the
        // current view again.
        this.boxes();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Replaces the default background with a single translucent fill over the whole screen.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, BACKDROP);
    }

    @Override
    public void method_25394(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Stored before any drawing so every hover test this frame uses the same pointer position.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Targets and scroll areas from the previous frame are discarded; the page code below
        // registers the current ones, so clicks always match what is on screen.
        this.hits.clear();
        this.scrollers.clear();
        final int x = this.left;
        final int y = this.top;
        final int w = this.panelWidth;
        final int h = this.panelHeight;

        Draw.rounded(graphics, x, y, w, h, 7f, WINDOW);
        Draw.border(graphics, x, y, w, h, 7f, 1f, BORDER);
        // weicher Schimmer unter der Oberkante, nach unten ausblendend
        for (int i = 0; i < 12; i++) {
            // Alpha fades linearly over 12 one-pixel lines: i = 0 gives 14, i = 6 gives 7, i = 11
            // gives (int) 1.17 = 1, each combined with the accent RGB.
            final int ring = (int) (14 * (1f - i / 12f));
            Draw.rect(graphics, x + 7, y + 1 + i, w - 14, 1, (ring << 24) | 0x3de0ff);

        }

        // Header occupies the top 34 pixels; page content starts 42 below the panel top and keeps
        // a 12-pixel margin on the left, right and bottom.
        this.header(graphics, x, y, w);
        final int cx = x + 12;
        final int cy = y + 42;
        final int bottom = y + h - 12;

        // Every page receives the same content rectangle: left, top, right edge and bottom edge in
        // screen pixels.
        switch (this.view) {
            case HOME -> this.home(graphics, cx, cy, x + w - 12, bottom);
            case SOLO -> this.solo(graphics, cx, cy, x + w - 12, bottom);
            case DUEL -> this.duel(graphics, cx, cy, x + w - 12, bottom);
            case RACE -> this.race(graphics, cx, cy, x + w - 12, bottom);
            case SCAN -> this.scan(graphics, cx, cy, x + w - 12, bottom);
            case GUIDE -> this.guide(graphics, cx, cy, x + w - 12, bottom);
            case TRACKS -> this.tracks(graphics, cx, cy, x + w - 12, bottom);
            case TIMES -> this.times(graphics, cx, cy, x + w - 12, bottom);
        }

        // Called last so the registered text fields are drawn on top of the custom page content.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /* ----------------------------------------------------------------- Kopf */

    private void header(final class_332 graphics, final int x, final int y, final int w) {
        final class_327 font = this.field_22793;
        graphics.method_51427(item("minecart"), x + 12, y + 9);
        graphics.method_51433(font, "Mimi-Gokart", x + 34, y + 9, TEXT, false);

        final String subtitle = switch (this.view) {
            case HOME -> "Bahnen aus echten Blöcken · allein, zu zweit oder mit bis zu 16";
            case SOLO -> "Allein fahren";
            case DUEL -> "Kopf an Kopf";
            case RACE -> "Rennen mit vielen";
            case SCAN -> "Strecke scannen";
            case GUIDE -> "So baust du eine Strecke";
            case TRACKS -> "Meine Strecken";
            case TIMES -> "Bestzeiten";
        };
        // The home page shows an 18-pixel close chip, every other page a 62-pixel back chip; the
        // subtitle must leave room for whichever one is present.
        final int backWidth = this.view == View.HOME ? 18 : 62;
        // Room between the 34-pixel icon indent and the chip, minus margins. Example: a 440-pixel
        // panel on a non-home page leaves 440 - 34 - 62 - 12 - 6 = 326 pixels.
        final int subtitleWidth = w - 34 - backWidth - 12 - 6;
        if (font.method_1727(subtitle) <= subtitleWidth) {
            graphics.method_51433(font, subtitle, x + 34, y + 20, GRAY, false);
        } else {
            // Too-long subtitles are shrunk, but never below 0.6. Example: 400 pixels of text in
            // 326 gives scale 0.815; the vertical shift of 4.5 * 0.185 = 0.83 keeps the smaller
            // line centred where the 9-pixel line would sit, and the text is then trimmed to 326 /
            // 0.815 = 400 unscaled pixels.
            final float scale = Math.max(0.6f, subtitleWidth / (float) font.method_1727(subtitle));
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(x + 34, y + 20 + 4.5f * (1f - scale));
            graphics.method_51448().scale(scale, scale);
            graphics.method_51433(font, font.method_27523(subtitle, (int) (subtitleWidth / scale)), 0, 0, GRAY, false);
            graphics.method_51448().popMatrix();
        }

        if (this.view == View.HOME) {
            // On the home page the corner chip closes the screen instead of navigating.
            this.chip(graphics, x + w - 12 - 18, y + 10, 18, "×", false, this::method_25419);
        } else {
            // The guide is reached from the scan page, so its back chip returns there; all other
            // pages go back to the start page.
            this.chip(graphics, x + w - 12 - 62, y + 10, 62, "« Zurück", false,
                () -> this.go(this.view == View.GUIDE ? View.SCAN : View.HOME));
        }
        Draw.rect(graphics, x + 12, y + 33, w - 24, 1, 0x14FFFFFF);
    }

    /* ----------------------------------------------------------------- Start: sechs Kacheln */

    private void home(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Two rows of three tiles with 8-pixel gaps. Example with a 440 by 286 panel: height (274
        // - 42 - 8) / 2 = 112 and width (416 - 16) / 3 = 133, so the second row starts 120 pixels
        // below the first.
        final int gap = 8;
        final int kacheln = (bottom - y - gap) / 2;
        final int breite = (right - x - 2 * gap) / 3;
        final int zeile2 = y + kacheln + gap;
        this.tile(graphics, x, y, breite, kacheln, "minecart",
            "Allein fahren",
            "Strecke wählen, Ampel, los. Deine Bestrunde fährt als Geist mit.",
            View.SOLO);
        this.tile(graphics, x + breite + gap, y, breite, kacheln, null,
            "Kopf an Kopf",
            "Einen Spieler mit ChronoKit einladen und gegeneinander fahren.",
            View.DUEL);
        this.tile(graphics, x + 2 * (breite + gap), y, breite, kacheln, "golden_helmet",
            "Rennen mit vielen",
            "Bis zu 16 Fahrer: Rennen veranstalten oder mitfahren.",
            View.RACE);
        this.tile(graphics, x, zeile2, breite, kacheln, "spyglass",
            "Strecke scannen",
            "An die Startlinie stellen, in Fahrtrichtung schauen, scannen.",
            View.SCAN);
        this.tile(graphics, x + breite + gap, zeile2, breite, kacheln, "filled_map",
            "Meine Strecken",
            "Bestzeit, Tempo, umbenennen, löschen.",
            View.TRACKS);
        this.tile(graphics, x + 2 * (breite + gap), zeile2, breite, kacheln, "clock",
            "Bestzeiten",
            "Deine Bestrunden, Siege und Rennpunkte.",
            View.TIMES);
    }

    /** Eine Startkachel: Symbol, Titel, Satz; ohne Symbol zwei Köpfe gegeneinander. */
    private void tile(final class_332 graphics, final int x, final int y, final int w, final int h,
                      final String icon, final String title, final String text, final View to) {
        // Hover uses the pointer from the last render, and only the hovered tile gets an extra
        // border.
        final boolean hover = this.over(x, y, x + w, y + h);
        Draw.rounded(graphics, x, y, w, h, 6f, hover ? TILE_HOVER : TILE);
        if (hover) {
            Draw.border(graphics, x, y, w, h, 6f, 1f, 0x803DE0FF);
        }
        // niedrige Kacheln: engere Abstände, Symbol in normaler Größe
        final boolean klein = h < 100;
        // A tile without an icon draws the two-head emblem instead; below 100 pixels of height the
        // icon stays at normal size and the layout is tighter.
        if (icon != null) {
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(x + 10, y + (klein ? 7 : 10));
            graphics.method_51448().scale(klein ? 1f : 1.5f, klein ? 1f : 1.5f);
            graphics.method_51427(item(icon), 0, 0);
            graphics.method_51448().popMatrix();
        } else {
            this.headToHead(graphics, x + 10, y + (klein ? 7 : 12));
        }
        final int titleY = y + (klein ? 28 : 42);
        graphics.method_51433(this.field_22793, title, x + 10, titleY, TEXT, false);
        int lineY = titleY + (klein ? 12 : 13);
        final List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(text), w - 20);
        for (int i = 0; i < lines.size(); i++) {
            // A line that would end within 19 pixels of the tile's inner bottom, and is not the
            // last, is cut with an ellipsis and ends the loop. Example: height 112, lines start at
            // y + 55 in steps of 10; the line at y + 95 fails 95 + 19 <= 108, so it is truncated
            // unless it is the final line.
            if (lineY + 19 > y + h - 4 && i < lines.size() - 1) {
                final String line = plain(lines.get(i));
                graphics.method_51433(this.field_22793,
                    this.field_22793.method_27523(line, w - 20 - this.field_22793.method_1727("…")) + "…",
                    x + 10, lineY, GRAY, false);
                break;
            }
            graphics.method_51430(this.field_22793, lines.get(i), x + 10, lineY, GRAY, false);
            lineY += 10;
        }
        // The whole tile is one click target that switches to its page.
        this.hits.add(new Hit(x, y, x + w, y + h, () -> this.go(to)));
    }

    /** Klartext einer gestylten Zeile, für Zeilen die enden müssen, bevor sie ihre Breite sprengen. */
    private static String plain(final class_5481 sequence) {
        // Collects every code point and drops all styling, so the line can be measured and cut as
        // a plain string.
        final StringBuilder out = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** Zwei Köpfe, einer gegen den anderen: Zeichen für "Rennen zu zweit". */
    private void headToHead(final class_332 graphics, final int x, final int y) {
        final class_310 client = class_310.method_1551();
        // Uses the local player's skin when a player exists, otherwise the default skin.
        class_7532.method_52722(graphics,
            client.field_1724 != null ? client.field_1724.method_52814() : class_1068.method_62620(), x, y, 16);
        graphics.method_51433(this.field_22793, "VS", x + 21, y + 4, YELLOW, false);
        // The right-hand head always uses the default skin of a fixed UUID, so it looks the same
        // for every user.
        class_7532.method_52722(graphics,
            class_1068.method_4648(new UUID(0L, 3L)), x + 38, y, 16);
    }

    /* ----------------------------------------------------------------- Rennen: Mehrspieler, bis zu 16 */

    private void race(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Set on every frame the race page is drawn and cleared only in method_25432 when the
        // screen is removed.
        KartRace.watching = true;
        final KartRace.Lobby lobby = KartRace.lobby();
        // das Codefeld nur, solange man in keinem Rennen ist
        this.codeBox.field_22764 = lobby == null;
        // Order matters: a finished lobby shows results even if it also reports running, and only
        // a lobby that is neither done nor running shows the waiting list.
        if (lobby == null) {
            this.raceFind(graphics, x, y, right, bottom);
        } else if (lobby.done()) {
            this.raceResult(graphics, lobby, x, y, right, bottom);
        } else if (lobby.running()) {
            this.raceRunning(graphics, lobby, x, y, right, bottom);
        } else {
            this.raceLobby(graphics, lobby, x, y, right, bottom);
        }

        // A pending note from KartRace is shown in red on the bottom line of every race sub-page,
        // truncated to the content width.
        final String note = KartRace.note();
        if (note != null) {
            graphics.method_51433(this.field_22793, this.fit(note, right - x - 4), x, bottom - 9, RED, false);
        }
    }

    private void raceFind(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Left half lists nearby races and the code entry; right half, from mid + 4, is for
        // hosting.
        final int mid = (x + right) / 2;
        graphics.method_51433(this.field_22793, "Rennen in der Nähe", x, y, GRAY, false);

        final List<KartRace.Open> open = KartRace.nearby();
        int oy = y + 12;
        // The last 52 pixels belong to the code entry, so nearby rows stop above it.
        final int listBottom = bottom - 52;
        if (open.isEmpty()) {
            for (final class_5481 line : this.field_22793.method_1728(
                class_2561.method_43470("Gerade veranstaltet niemand in deiner Nähe ein Rennen. Mit einem Code kannst du von überall mitfahren."),
                mid - 8 - x)) {
                graphics.method_51430(this.field_22793, line, x, oy + 4, DIM, false);
                oy += 10;
            }
        }
        for (final KartRace.Open o : open) {
            // This list has no scrolling: rows that would cross listBottom are simply not drawn.
            if (oy + ROW_HEIGHT > listBottom) {
                break;
            }
            Draw.rounded(graphics, x, oy, mid - 8 - x, ROW_HEIGHT, 4f,
                this.over(x, oy, mid - 8, oy + ROW_HEIGHT) ? ROW_HOVER : ROW);
            final String what = o.hostName() + " · " + o.trackName();
            // Running races show how many drive; open ones show drivers over seats, e.g. "3/8".
            final String who = o.running() ? o.drivers() + " fahren" : o.drivers() + "/" + o.seats();
            graphics.method_51433(this.field_22793, this.fit(what, mid - 8 - x - 90), x + 8, oy + 7, TEXT, false);
            graphics.method_51433(this.field_22793, who, mid - 80 - this.field_22793.method_1727(who), oy + 7, GRAY, false);
            if (o.running()) {
                this.chip(graphics, mid - 74, oy + 3, 62, "Zuschauen", true,
                    () -> KartWatch.film(o.race()));
            } else {
                // A full lobby gets a disabled chip with a null action, which the click handler
                // skips.
                final boolean full = o.drivers() >= o.seats();
                this.chip(graphics, mid - 74, oy + 3, 62, full ? "Voll" : "Mitfahren", !full,
                    full ? null : () -> KartRace.join(o.race()));
            }
            oy += ROW_HEIGHT + 2;
        }

        // Beitritt über den Code eines weiter entfernten Rennens
        graphics.method_51433(this.field_22793, "Mit Code", x, bottom - 46, GRAY, false);
        // The code field is repositioned every frame because boxes() creates it at 0, 0.
        this.codeBox.method_46421(x);
        this.codeBox.method_46419(bottom - 34);
        this.codeBox.method_25358(70);
        final String code = this.codeBox.method_1882().trim();
        // Joining is enabled only for exactly four characters after trimming, matching the maximum
        // length set in boxes().
        this.chip(graphics, x + 76, bottom - 33, 90, "Beitreten", code.length() == 4, code.length() == 4
            ? () -> KartRace.join(code) : null);

        // Rennen veranstalten
        graphics.method_51433(this.field_22793, "Selbst veranstalten", mid + 4, y, GRAY, false);
        // Without any saved track the hosting half shows only a link to scanning and skips the
        // option chips and host button.
        final List<String> names = KartTracks.get().names();
        if (names.isEmpty()) {
            graphics.method_51433(this.field_22793, "Noch keine Strecke:", mid + 4, y + 16, GRAY, false);
            this.chip(graphics, mid + 4, y + 30, 100, "Strecke scannen", false,
                () -> this.go(View.SCAN));
            return;
        }
        // Keeps the shared selection valid: a missing or deleted track falls back to the first
        // name.
        if (this.track == null || !names.contains(this.track)) {
            this.track = names.get(0);
        }
        // Host track list ends 74 pixels above the bottom to leave three rows of option chips.
        final int listBottom2 = bottom - 74;
        // Uses scroll slot 4 so this list scrolls independently of the other track lists.
        this.trackList(graphics, mid + 4, y + 12, right, listBottom2 - 4, names, 4);

        // Two equal columns with a 4-pixel gap. Example: mid 220, right 428 gives (428 - 220 - 8)
        // / 2 = 100 pixels each.
        final int half = (right - mid - 4 - 4) / 2;
        final int b0 = mid + 4;
        final int b1 = b0 + half + 4;
        this.chip(graphics, b0, listBottom2, half, "Runden: " + this.raceLaps, false,
            () -> this.raceLaps = this.raceLaps % 5 + 1);
        this.chip(graphics, b1, listBottom2, half, "Plätze: " + this.raceSeats, false,
            () -> this.raceSeats = nextSeats(this.raceSeats));
        this.chip(graphics, b0, listBottom2 + 18, half, this.raceNear ? "Für: alle in der Nähe" : "Für: nur mit Code", false,
            () -> this.raceNear = !this.raceNear);
        this.chip(graphics, b1, listBottom2 + 18, half, "Wetter: " + weatherLabel(this.raceWeather), false,
            () -> this.raceWeather = nextWeather(this.raceWeather));
        this.chip(graphics, b0, listBottom2 + 36, half, this.raceItems ? "Items: an" : "Items: aus", false,
            () -> this.raceItems = !this.raceItems);
        // While KartRace.busy() is true the button is drawn disabled; when clicked, a track whose
        // text KartDriving cannot supply creates nothing.
        this.button(graphics, b1, listBottom2 + 34, half, "Veranstalten", true,
            KartRace.busy() ? null : () -> {
                final String trackText = KartDriving.trackText(this.track);
                if (trackText != null) {
                    KartRace.create(trackText, this.track, this.raceLaps, this.raceSeats,
                        this.raceNear, this.raceWeather, this.raceItems);
                }
            });
    }

    /** Nächste erlaubte Platzzahl, im Kreis. */
    private static int nextSeats(final int seats) {
        // Returns the first allowed seat count above the current one and wraps to 2. Example: 8
        // gives 12, 16 gives 2, and an unlisted 3 gives 4.
        for (final int offer : new int[] {2, 4, 6, 8, 12, 16}) {
            if (offer > seats) {
                return offer;
            }
        }
        return 2;
    }

    /** Nächstes Wetter im Kreis. */
    private static String nextWeather(final String weather) {
        // Any unknown value, not only "random", leads back to "clear".
        return switch (weather) {
            case "clear" -> "rain";
            case "rain" -> "random";
            default -> "clear";
        };
    }

    /** Wetter beim Namen genannt. */
    private static String weatherLabel(final String weather) {
        // Unknown values are labelled like clear weather.
        return switch (weather) {
            case "rain" -> "Regen";
            case "random" -> "Zufall";
            default -> "klar";
        };
    }

    /** Die Teilnehmerliste vor dem Start. */
    private void raceLobby(final class_332 graphics, final KartRace.Lobby lobby,
                           final int x, final int y, final int right, final int bottom) {
        // Header line with German singular or plural for laps; items and non-clear weather are
        // only mentioned when they apply.
        final String head = "„" + lobby.trackName() + "“ · " + lobby.laps()
            + (lobby.laps() == 1 ? " Runde" : " Runden")
            + " · " + lobby.drivers().size() + "/" + lobby.seats() + " Fahrer"
            + (lobby.items() ? " · Items" : "")
            + ("clear".equals(lobby.weather()) ? "" : " · " + weatherLabel(lobby.weather()));
        graphics.method_51433(this.field_22793, this.fit(head, right - x - 120), x, y + 2, TEXT, false);
        final String code = "Code: " + lobby.code();
        graphics.method_51433(this.field_22793, code, right - 60 - this.field_22793.method_1727(code), y + 2, YELLOW, false);
        // The code is copied to the clipboard and confirmed through the status line.
        this.chip(graphics, right - 54, y - 2, 54, "Kopieren", false, () -> {
            class_310.method_1551().field_1774.method_1455(lobby.code());
            this.say("Code kopiert: " + lobby.code(), GREEN);
        });

        final int listY = y + 16;
        final int listBottom = bottom - 30;
        final boolean mine = lobby.hostIsMe();
        // Drivers scroll in slot 5, shared with the result list because only one of the two is
        // ever drawn.
        int dy = listY - this.scroll[5];
        // Maximum scroll offset is the list height minus the visible height, floored at zero.
        // Example: 10 drivers at 24 pixels each in 180 visible pixels gives 60.
        final int most = Math.max(0, lobby.drivers().size() * (ROW_HEIGHT + 2) - (listBottom - listY));
        this.scroll[5] = Math.max(0, Math.min(most, this.scroll[5]));
        this.scrollers.add(new Scroller(x, listY, right, listBottom, 5, most));
        graphics.method_44379(x, listY, right, listBottom);
        for (final KartRace.Driver driver : lobby.drivers()) {
            // Rows partly inside the clipped area are still drawn; the scissor hides the overflow.
            if (dy + ROW_HEIGHT >= listY && dy <= listBottom) {
                // When the lobby has no own driver the comparison is against an empty string.
                final boolean me = driver.id().equals(lobby.me() == null ? "" : lobby.me().id());
                Draw.rounded(graphics, x, dy, right - x, ROW_HEIGHT, 4f,
                    me ? ROW_PICKED : ROW);
                class_7532.method_52722(graphics, skinOf(driver.name(), driver.id()), x + 5, dy + 3, 16);
                final boolean host = driver.id().equals(lobby.host());
                graphics.method_51433(this.field_22793, driver.name() + (host ? "  · Veranstalter" : ""), x + 27, dy + 7,
                    host ? YELLOW : TEXT, false);
                // The host has no ready state shown; when the viewer hosts, the text moves 22
                // pixels left to make room for the kick chip.
                final String state = host ? "" : (driver.ready() ? "✔ bereit" : "… wartet");
                graphics.method_51433(this.field_22793, state,
                    right - 8 - (mine && !me ? 22 : 0) - this.field_22793.method_1727(state), dy + 7,
                    driver.ready() ? GREEN : GRAY, false);
                // Kick chips appear only for the host, never on the own row, and only for rows
                // fully inside the list, so no target can sit outside the clipped area.
                if (mine && !me && dy >= listY && dy + ROW_HEIGHT <= listBottom) {
                    this.chip(graphics, right - 24, dy + 3, 18, "×", false, () -> KartRace.kick(driver.id()));
                }
            }
            dy += ROW_HEIGHT + 2;
        }
        graphics.method_44380();

        final KartRace.Driver me = lobby.me();
        this.button(graphics, x, bottom - 22, 90, "Verlassen", false, () -> {
            // The driver count is read before leaving so the message can tell whether the host was
            // alone and the race closed.
            final boolean last = lobby.drivers().size() <= 1;
            KartRace.leave();
            this.say(mine && last ? "Rennen geschlossen." : (mine
                ? "Du hast das Rennen verlassen. Ein anderer Fahrer veranstaltet weiter."
                : "Du hast das Rennen verlassen."), GRAY);
        });
        if (mine) {
            // The host can start with two or more drivers; the label only changes between "Start!"
            // and "Trotzdem starten" depending on whether all are ready.
            final boolean ready = lobby.drivers().size() >= 2;
            this.button(graphics, right - 130, bottom - 22, 130,
                ready ? (lobby.allReady() ? "Start!" : "Trotzdem starten") : "Warte auf Fahrer …", ready,
                ready ? KartRace::start : null);
        } else if (me != null) {
            this.button(graphics, right - 130, bottom - 22, 130,
                me.ready() ? "Doch nicht bereit" : "Bereit!", !me.ready(),
                () -> KartRace.ready(!me.ready()));
        }
    }

    /** Laufendes Rennen: weiterfahren oder aufgeben, wer nicht mitfährt, schaut zu. */
    private void raceRunning(final class_332 graphics, final KartRace.Lobby lobby,
                             final int x, final int y, final int right, final int bottom) {
        graphics.method_51433(this.field_22793, "Das Rennen auf „" + lobby.trackName() + "“ läuft.", x, y + 4, TEXT, false);

        // A lobby whose race differs from the one KartDriving is driving means the viewer is not
        // in it; drove() tells a dropout from a track that never arrived.
        if (!lobby.race().equals(KartDriving.raceId())) {
            // nicht oder nicht mehr dabei: Stand der anderen zeigen und Zuschauen anbieten
            graphics.method_51433(this.field_22793, KartDriving.drove(lobby.race())
                ? "Du bist ausgestiegen. Schau zu, wie es weitergeht."
                : "Die Strecke kam nicht an, du fährst nicht mit.", x, y + 18, GRAY, false);
            this.driversNow(graphics, lobby, x, y + 36, right, bottom - 30);
            this.button(graphics, x, bottom - 22, 120, "Verlassen", false, () -> {
                KartRace.leave();
                this.say("Du hast das Rennen verlassen.", GRAY);
            });
            this.button(graphics, right - 120, bottom - 22, 120, "Zuschauen", true,
                () -> KartWatch.film(lobby.race()));
            return;
        }

        graphics.method_51433(this.field_22793, "Schließ das Fenster und fahr los – die Ampel zeigt den Start.", x, y + 18, GRAY, false);
        // Giving up stops the drive before closing the screen.
        this.button(graphics, x, bottom - 22, 120, "Aufgeben", false, () -> {
            KartDriving.stop("Aufgegeben.");
            this.method_25419();
        });
        // Continuing only closes the screen; the race keeps running.
        this.button(graphics, right - 120, bottom - 22, 120, "Weiterfahren", true, this::method_25419);
    }

    /** Fahrer und, wer schon im Ziel ist, mit seiner Zeit; nach Platzierung, sonst nach Startplatz. */
    private void driversNow(final class_332 graphics, final KartRace.Lobby lobby,
                            final int x, final int y, final int right, final int bottom) {
        final List<KartRace.Driver> rows = new ArrayList<>(lobby.drivers());
        // Finished drivers sort by place, everyone else gets 99 and lands below; ties keep
        // start-slot order. Example: places 2 and 1 plus one driver still racing in slot 0 give
        // place 1, place 2, then the racer.
        rows.sort(Comparator.<KartRace.Driver>comparingInt(d -> d.finished() ? d.place() : 99)
            .thenComparingInt(KartRace.Driver::slot));
        int dy = y;
        for (final KartRace.Driver driver : rows) {
            // Rows are 12 pixels high with no scrolling; rows past the bottom are dropped.
            if (dy + 12 > bottom) {
                break;
            }
            // The slot colour is made fully opaque by forcing the alpha byte to 0xff.
            graphics.method_25294(x, dy + 1, x + 6, dy + 7, 0xff000000 | KartWorld.colour(driver.slot()));
            graphics.method_51433(this.field_22793, this.fit(driver.name(), right - x - 90), x + 10, dy, TEXT, false);
            final String state = driver.finished()
                ? driver.place() + ". · " + Race.clock(driver.time()) : "unterwegs";
            graphics.method_51433(this.field_22793, state, right - this.field_22793.method_1727(state), dy,
                driver.finished() ? GREEN : GRAY, false);
            dy += 12;
        }
    }

    /** Ergebnis: Platzierung, Zeit, Bestzeit. */
    private void raceResult(final class_332 graphics, final KartRace.Lobby lobby,
                            final int x, final int y, final int right, final int bottom) {
        graphics.method_51433(this.field_22793, "Ergebnis · „" + lobby.trackName() + "“", x, y + 2, YELLOW, false);
        final List<KartRace.Driver> sorted = new ArrayList<>(lobby.drivers());
        // Drivers without a positive place sort after every ranked driver.
        sorted.sort(Comparator.comparingInt(d -> d.place() <= 0 ? 99 : d.place()));
        final int listY = y + 16;
        final int listBottom = bottom - 30;
        final int most = Math.max(0, sorted.size() * (ROW_HEIGHT + 2) - (listBottom - listY));
        this.scroll[5] = Math.max(0, Math.min(most, this.scroll[5]));
        this.scrollers.add(new Scroller(x, listY, right, listBottom, 5, most));
        graphics.method_44379(x, listY, right, listBottom);
        int dy = listY - this.scroll[5];
        final String me = lobby.me() == null ? "" : lobby.me().id();
        for (final KartRace.Driver driver : sorted) {
            if (dy + ROW_HEIGHT >= listY && dy <= listBottom) {
                final boolean mine = driver.id().equals(me);
                // Places 1 to 3 get their own tints; the own-row highlight only shows from fourth
                // place down.
                Draw.rounded(graphics, x, dy, right - x, ROW_HEIGHT, 4f,
                    driver.place() == 1 ? 0x40FFD24A : driver.place() == 2 ? 0x30C8D2DC : driver.place() == 3 ? 0x30D08A4A : mine ? ROW_PICKED : ROW);
                graphics.method_51433(this.field_22793, driver.place() > 0 ? driver.place() + "." : "–", x + 8, dy + 7, TEXT, false);
                class_7532.method_52722(graphics, skinOf(driver.name(), driver.id()), x + 26, dy + 3, 16);
                graphics.method_51433(this.field_22793, driver.name(), x + 48, dy + 7, mine ? YELLOW : TEXT, false);
                final String time = driver.finished() ? Race.clock(driver.time()) : "nicht im Ziel";
                // The best-lap column is left empty when no positive best time exists and is
                // placed 90 pixels from the right, leaving the finishing time its own slot.
                final String best = driver.best() > 0L ? "Beste " + Race.clock(driver.best()) : "";
                graphics.method_51433(this.field_22793, time, right - 8 - this.field_22793.method_1727(time), dy + 7,
                    driver.finished() ? TEXT : DIM, false);
                if (!best.isEmpty()) {
                    graphics.method_51433(this.field_22793, best, right - 90 - this.field_22793.method_1727(best), dy + 7, GRAY, false);
                }
            }
            dy += ROW_HEIGHT + 2;
        }
        graphics.method_44380();
        this.button(graphics, x, bottom - 22, 90, "Verlassen", false, KartRace::leave);
        if (lobby.hostIsMe()) {
            this.button(graphics, right - 130, bottom - 22, 130, "Nochmal!", true, KartRace::again);
        } else {
            graphics.method_51433(this.field_22793, "Der Veranstalter kann „Nochmal“ starten.", right - 210, bottom - 16,
                GRAY, false);
        }
    }

    /** Skin eines Fahrers: aus der Spielerliste, sonst der Standardskin zu seiner ID, sonst der Standardskin. */
    private static class_8685 skinOf(final String name, final String id) {
        final class_310 client = class_310.method_1551();
        // The tab-list entry matching the driver's name wins; this needs a network handler,
        // otherwise the ID is tried.
        if (client.method_1562() != null) {
            final class_640 info = client.method_1562().method_2874(name);
            if (info != null) {
                return info.method_52810();
            }
        }
        // The ID must be 32 hex digits with no dashes: the first 16 form the high half, the next
        // 16 the low half. Shorter strings or non-hex text throw and fall back to the default
        // skin.
        try {
            return class_1068.method_4648(new UUID(
                Long.parseUnsignedLong(id.substring(0, 16), 16),
                Long.parseUnsignedLong(id.substring(16, 32), 16)));
        } catch (final RuntimeException notUuid) {
            return class_1068.method_62620();
        }
    }

    @Override
    public void method_25432() {
        // Clears the flag that race() sets on every frame.
        KartRace.watching = false;
        super.method_25432();
    }

    /* ----------------------------------------------------------------- Allein fahren */

    private void solo(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // An empty track list shows a building hint with a link to scanning instead of the list.
        final List<String> names = KartTracks.get().names();
        if (names.isEmpty()) {
            this.empty(graphics, x, y, right,
                "Noch keine Strecke.",
                "Bau eine aus Straßenblöcken mit einer Startlinie aus schwarzer und weißer Wolle und scanne sie.");
            return;
        }
        // Same fallback as the other track lists: the selection always names an existing track
        // while this page draws.
        if (this.track == null || !names.contains(this.track)) {
            this.track = names.get(0);
        }
        graphics.method_51433(this.field_22793, "Strecke", x, y, GRAY, false);
        this.trackList(graphics, x, y + 12, right, bottom - 30, names, 0);
        // [Fahren] und [Probefahrt]: rechts feste Breiten, links bleibt Platz für den Hinweis
        final int button = 92;
        // Both buttons act on the shared selection; drive() does nothing if it is null.
        this.button(graphics, right - button, bottom - 22, button, "Fahren", true,
            () -> this.drive(this.track, false));
        this.button(graphics, right - 2 * button - 6, bottom - 22, button, "Probefahrt", false,
            () -> this.drive(this.track, true));
        // Hinweis bricht um, statt die Schaltflächen zu überschreiben
        final int hinweiseBreite = right - 2 * button - 14 - x;
        // The hint starts one pixel below the button top and wraps into the width left of both
        // buttons, right - 2 * 92 - 14 - x.
        int hinweisY = bottom - 21;
        for (final class_5481 line : this.field_22793.method_1728(
            class_2561.method_43470("Bei der Probefahrt fährt der Mimi allein, du schaust zu."), hinweiseBreite)) {
            graphics.method_51430(this.field_22793, line, x, hinweisY, DIM, false);
            hinweisY += 10;
        }
    }

    /** @param list welcher Scrollbereich, damit mehrere Listen auf einer Seite sich nicht gegenseitig verwürfeln */
    private void trackList(final class_332 graphics, final int x, final int y, final int right, final int bottom,
                           final List<String> names, final int list) {
        // Scroll area, clipping, drawing and click targets all use the same 24-pixel row pitch.
        final KartTracks tracks = KartTracks.get();
        // Example: 8 tracks at 24 pixels in 150 visible pixels give a maximum offset of 192 - 150
        // = 42.
        final int most = Math.max(0, names.size() * (ROW_HEIGHT + 2) - (bottom - y));
        this.scroll[list] = Math.max(0, Math.min(most, this.scroll[list]));
        this.scrollers.add(new Scroller(x, y, right, bottom, list, most));

        graphics.method_44379(x, y, right, bottom);
        int dy = y - this.scroll[list];
        for (final String name : names) {
            // Rows fully outside the visible range are skipped but still advance dy, so later rows
            // keep their positions.
            if (dy + ROW_HEIGHT < y || dy > bottom) {
                dy += ROW_HEIGHT + 2;
                continue;
            }
            final Track track = tracks.track(name);
            final Ghost ghost = tracks.ghost(name);
            final boolean selected = name.equals(this.track);
            // Hover and click areas are clamped to the visible part of the row, so a half-scrolled
            // row cannot be clicked outside the list.
            final int top = Math.max(dy, y);
            final int bot = Math.min(dy + ROW_HEIGHT, bottom);
            final boolean over = this.over(x, top, right, bot);
            Draw.rounded(graphics, x, dy, right - x, ROW_HEIGHT, 4f,
                selected ? ROW_PICKED : over ? ROW_HOVER : ROW);

            // Tracks without stored data show no info; round tracks say per lap, and a ghost
            // appends the best lap.
            final String info = track == null ? ""
                : (track.round() ? track.length() + " Blöcke je Runde" : track.length() + " Blöcke")
                + (ghost == null ? "" : "  ·  " + Race.clock(ghost.time()));
            // Name und Info müssen in einer Zeile bleiben: passt beides nicht, nur die Kurzform der Info
            final int infoRoom = right - x - 16;
            // If name, info and a 12-pixel gap exceed the row, the info shrinks to the ghost time,
            // else to the length with "Bl.", else empty.
            final String shown = this.field_22793.method_1727(name) + this.field_22793.method_1727(info) + 12 > infoRoom
                ? (ghost != null ? Race.clock(ghost.time()) : track == null ? "" : track.length() + " Bl.")
                : info;
            // The name gets whatever the shown info leaves, minus 10 pixels, and is cut with an
            // ellipsis.
            graphics.method_51433(this.field_22793, this.fit(name, infoRoom - this.field_22793.method_1727(shown) - 10), x + 8, dy + 7, TEXT, false);
            graphics.method_51433(this.field_22793, shown, right - 8 - this.field_22793.method_1727(shown), dy + 7, GRAY, false);
            // A row can clamp to zero height at the list edge; no target is added then.
            if (bot > top) {
                this.hits.add(new Hit(x, top, right, bot, () -> {
                    this.track = name;
                }));
            }
            dy += ROW_HEIGHT + 2;
        }
        graphics.method_44380();
    }

    /**
     * Schließt den Hub und startet eine Fahrt.
     *
     * @param training {@code true} für die Probefahrt: der Mimi allein, der Spieler schaut zu
     */
    private void drive(final String name, final boolean training) {
        // A null name ends here without closing the screen.
        if (name == null) {
            return;
        }
        this.method_25419();
        KartDriving.drive(name, training);
    }

    /* ----------------------------------------------------------------- Kopf an Kopf */

    private void duel(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Duels need MimiGames; without it only a message is shown and no fields or lists are
        // drawn.
        final MimiGames games = MimiGames.get();
        if (games == null) {
            this.empty(graphics, x, y, right, "Kopf an Kopf geht nur auf einem Server.", "");
            return;
        }
        int dy = y;
        // Only kart invites are listed, each in a 28-pixel band; accepting answers the match and
        // closes the screen.
        for (final MimiGames.Invite invite : games.invites()) {
            if (invite.game() != MimiGame.KART) {
                continue;
            }
            Draw.rounded(graphics, x, dy, right - x, ROW_HEIGHT, 4f, 0x283DDC84);
            graphics.method_51433(this.field_22793, invite.fromName() + " lädt dich zum Rennen ein", x + 8, dy + 7, TEXT, false);
            this.chip(graphics, right - 70, dy + 3, 64, "Annehmen", true, () -> {
                games.answer(invite.match(), true);
                this.method_25419();
            });
            dy += 28;
        }
        final MimiGames.Match match = games.match();
        // An ongoing or pending own match is shown above the lists; its chip either withdraws the
        // invite or gives up.
        if (match != null && !match.ended()) {
            final String status = match.invited()
                ? "Warte auf " + match.opponentName() + " …"
                : match.game().label() + " gegen " + match.opponentName() + " läuft";
            Draw.rounded(graphics, x, dy, right - x, ROW_HEIGHT, 4f, ROW_PICKED);
            graphics.method_51433(this.field_22793, status, x + 8, dy + 7, TEXT, false);
            this.chip(graphics, right - 84, dy + 3, 78, match.invited() ? "Zurücknehmen" : "Aufgeben", false,
                games::leave);
            dy += 28;
        }

        final int mid = (x + right) / 2;
        graphics.method_51433(this.field_22793, "Gegner", x, dy, GRAY, false);
        graphics.method_51433(this.field_22793, "Strecke", mid + 4, dy, GRAY, false);

        // links die Gegner mit Namensfeld darunter, rechts die Strecken
        final int listY = dy + 12;
        // Lists end 30 pixels above the bottom; the name field sits in the last 18 pixels of the
        // left list area.
        final int listBottom = bottom - 30;
        final int boxY = listBottom - 18;
        this.racerBox.method_46421(x);
        this.racerBox.method_46419(boxY);
        this.racerBox.method_25358(mid - 6 - x);
        // Made visible each frame because boxes() creates it hidden.
        this.racerBox.field_22764 = true;
        this.racerList(graphics, x, listY, mid - 6, boxY - 4);

        final List<String> names = KartTracks.get().names();
        if (names.isEmpty()) {
            graphics.method_51433(this.field_22793, "Noch keine Strecke:", mid + 4, listY + 4, GRAY, false);
            this.chip(graphics, mid + 4, listY + 18, 100, "Strecke scannen", false,
                () -> this.go(View.SCAN));
        } else {
            if (this.track == null || !names.contains(this.track)) {
                this.track = names.get(0);
            }
            this.trackList(graphics, mid + 4, listY, right, listBottom, names, 2);
        }
        // A typed name takes priority over a picked row; the picked name is used only while the
        // field is blank after trimming.
        final String typed = this.racerBox.method_1882().trim();
        final String opponent = !typed.isEmpty() ? typed : this.racer;
        // Inviting needs a non-blank opponent, an existing track and no match that has not ended.
        final boolean ready = opponent != null && !opponent.isBlank() && this.track != null && !names.isEmpty()
            && (match == null || match.ended());
        this.button(graphics, right - 120, bottom - 22, 120,
            opponent == null ? "Einladen" : "„" + this.fit(opponent, 70) + "“ einladen",
            ready, ready ? () -> this.invite(games, opponent) : null);

        if (this.status != null) {
            graphics.method_51433(this.field_22793, this.fit(this.status, right - x - 130), x, bottom - 16, this.statusColour, false);
        }
    }

    /** Mögliche Gegner: ChronoKit-Freunde oben, dann die übrige Tabliste nach Entfernung. */
    private void racerList(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Without other players only a hint is shown and no scroll area is registered.
        final List<Racer> racers = racers();
        if (racers.isEmpty()) {
            int ry = y;
            for (final class_5481 line : this.field_22793.method_1728(
                class_2561.method_43470("Gerade ist niemand sonst hier. Unten kannst du einen Namen eintippen."), right - x)) {
                graphics.method_51430(this.field_22793, line, x, ry + 4, DIM, false);
                ry += 10;
            }
            return;
        }
        // Opponents use scroll slot 1 with the same 24-pixel pitch as the track lists.
        final int most = Math.max(0, racers.size() * (ROW_HEIGHT + 2) - (bottom - y));
        this.scroll[1] = Math.max(0, Math.min(most, this.scroll[1]));
        this.scrollers.add(new Scroller(x, y, right, bottom, 1, most));

        graphics.method_44379(x, y, right, bottom);
        int dy = y - this.scroll[1];
        for (final Racer racer : racers) {
            if (dy + ROW_HEIGHT < y || dy > bottom) {
                dy += ROW_HEIGHT + 2;
                continue;
            }
            // A row shows as picked only while the name field is empty, because a typed name
            // replaces the pick.
            final boolean picked = racer.name().equalsIgnoreCase(this.racer) && this.racerBox.method_1882().isBlank();
            final boolean over = this.over(x, Math.max(dy, y), right, Math.min(dy + ROW_HEIGHT, bottom));
            Draw.rounded(graphics, x, dy, right - x, ROW_HEIGHT, 4f, picked ? ROW_PICKED : over ? ROW_HOVER : ROW);
            class_7532.method_52722(graphics, racer.skin(), x + 5, dy + 5, 12);
            graphics.method_51433(this.field_22793, this.fit(racer.name(), right - x - 90), x + 22, dy + 7, TEXT, false);
            // ChronoKit players show that label; others show their distance in blocks, or nothing
            // if unknown.
            final String info = racer.chronoKit() ? "ChronoKit" : racer.distance() >= 0 ? racer.distance() + " m" : "";
            graphics.method_51433(this.field_22793, info, right - 6 - this.field_22793.method_1727(info), dy + 7,
                racer.chronoKit() ? ACCENT : DIM, false);
            // Picking a row clears the name field so the pick takes effect.
            if (Math.min(dy + ROW_HEIGHT, bottom) > Math.max(dy, y)) {
                this.hits.add(new Hit(x, Math.max(dy, y), right, Math.min(dy + ROW_HEIGHT, bottom), () -> {
                    this.racer = racer.name();
                    this.racerBox.method_1852("");
                }));
            }
            dy += ROW_HEIGHT + 2;
        }
        graphics.method_44380();
    }

    /** Alle anderen Spieler der Tabliste: ChronoKit zuerst, dann nach Entfernung, dann nach Namen. */
    private static List<Racer> racers() {
        final List<Racer> out = new ArrayList<>();
        final class_310 client = class_310.method_1551();
        // Outside a world or without a player the list is empty.
        if (client.method_1562() == null || client.field_1724 == null) {
            return out;
        }
        final PreiswaechterAddon mod = PreiswaechterAddon.get();
        // ChronoKit friends are the keys of the friend-share map; without the addon or its share,
        // nobody is marked.
        final Set<UUID> friends = mod == null || mod.friendShare() == null
            ? new HashSet<>() : mod.friendShare().others().keySet();
        final UUID mine = client.field_1724.method_5667();
        // Every tab-list entry except the local player becomes a racer, including players far
        // away.
        for (final class_640 entry : client.method_1562().method_2880()) {
            final UUID id = entry.method_2966().id();
            if (id.equals(mine)) {
                continue;
            }
            // Distance is -1 when the player is not loaded in the world; otherwise it is rounded
            // to whole blocks.
            final class_1657 player = client.field_1687 == null ? null : client.field_1687.method_18470(id);
            out.add(new Racer(entry.method_2966().name(), id, entry.method_52810(), friends.contains(id),
                player == null ? -1 : Math.round(player.method_5739(client.field_1724))));
        }
        // ChronoKit first; then two known distances by distance; then known before unknown; two
        // unknowns by name ignoring case. Two equal known distances compare as equal, without a
        // name tiebreak.
        out.sort((a, b) -> a.chronoKit() != b.chronoKit() ? (a.chronoKit() ? -1 : 1)
            : a.distance() >= 0 && b.distance() >= 0 ? Integer.compare(a.distance(), b.distance())
            : a.distance() >= 0 ? -1 : b.distance() >= 0 ? 1 : a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    private void invite(final MimiGames games, final String name) {
        // The name must resolve to a player on the server before the invite is sent with the
        // selected track.
        if (GameCommand.player(name) == null) {
            this.say(name + " ist gerade nicht auf diesem Server.", RED);
            return;
        }
        GameCommand.inviteKart(games, name, this.track);
        this.say("Einladung an " + name + " geschickt: „" + this.track + "“.", GREEN);
    }

    /* ----------------------------------------------------------------- Scannen */

    private void scan(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // links eine kleine Zeichnung: Straße mit Startlinie, der Spieler daneben; rechts die Schritte
        final int cardLeft = x;
        // The 120 by 92 card on the left holds a sketch; the steps are placed to its right.
        final int cardTop = y + 2;
        final int cardWidth = 120;
        final int cardHeight = 92;
        Draw.rounded(graphics, cardLeft, cardTop, cardWidth, cardHeight, 5f, 0x18FFFFFF);

        // The road is a 32-pixel strip centred in the card.
        final int barLeft = cardLeft + 44;
        final int barTop = cardTop + 6;
        // die Straße, quer darüber die Startlinie als Schachbrett
        Draw.rect(graphics, barLeft, barTop, 32, cardHeight - 12, 0xFF3A3F48);
        // Start line as a 4 by 2 checkerboard of 8 by 4 cells; cells whose column plus row is even
        // use the light colour.
        for (int yy = 0; yy < 2; yy++) {
            for (int xx = 0; xx < 4; xx++) {
                Draw.rect(graphics, barLeft + xx * 8, barTop + 46 + yy * 4, 8, 4,
                    (xx + yy) % 2 == 0 ? 0xFFF2F2F2 : 0xFF16171A);
            }
        }
        // der Spieler neben der Linie
        Draw.rect(graphics, barLeft + 44, cardTop + 60, 8, 8, ACCENT);
        graphics.method_51433(this.field_22793, "Du", barLeft + 55, cardTop + 60, ACCENT, false);
        // seine Blickrichtung
        arrow(graphics, cardLeft + 92, cardTop + 44, 12, ACCENT);
        // die Fahrtrichtung auf der Straße
        arrow(graphics, cardLeft + 60, cardTop + 12, 26, 0x903DE0FF);

        // Steps wrap into the width right of the card, with 3 extra pixels between steps.
        final int textX = cardLeft + cardWidth + 12;
        final int textWidth0 = right - textX;
        int textY = y + 2;
        final String[] steps = {
            "1. Bau eine Straße aus Beton, Terrakotta, glattem Stein oder Brettern.",
            "2. Leg eine Startlinie aus schwarzer und weißer Wolle quer darüber, 1 Block dick.",
            "3. Stell dich neben die Linie und schau in Fahrtrichtung.",
            "4. Namen eingeben, scannen. Fertig."};
        for (final String step : steps) {
            for (final class_5481 line : this.field_22793.method_1728(class_2561.method_43470(step), textWidth0)) {
                graphics.method_51430(this.field_22793, line, textX, textY, TEXT, false);
                textY += 10;
            }
            textY += 3;
        }

        this.chip(graphics, textX, textY + 1, 124, "Bausteine & Tipps »", false,
            () -> this.go(View.GUIDE));
        final String also = "Boost, Sprungschanze, Looping …";
        // The extra hint is drawn only if it fits right of the guide chip.
        if (textX + 132 + this.field_22793.method_1727(also) <= right) {
            graphics.method_51433(this.field_22793, also, textX + 132, textY + 5, DIM, false);
        }
        textY += 20;

        // The name field sits below whichever is lower, the card or the wrapped steps.
        final int boxY = Math.max(y + cardHeight + 14, textY + 6);
        graphics.method_51433(this.field_22793, "Name der Strecke", x, boxY, GRAY, false);
        this.nameBox.method_46421(x);
        this.nameBox.method_46419(boxY + 12);
        this.nameBox.method_25358(170);
        this.nameBox.field_22764 = true;
        this.button(graphics, x + 178, boxY + 11, 110, "Jetzt scannen", true, this::scanNow);

        if (this.status != null) {
            int statusY = boxY + 38;
            for (final class_5481 line : this.field_22793.method_1728(
                class_2561.method_43470(this.status), right - x - 100)) {
                // Status lines stop once they would reach more than 8 pixels past the content
                // bottom.
                if (statusY + 9 > bottom + 8) {
                    break;
                }
                graphics.method_51430(this.field_22793, line, x, statusY, this.statusColour, false);
                statusY += 10;
            }
            // bei Erfolg gleich fahren, statt nur die Bestätigung stehen zu lassen
            if (this.statusColour == GREEN && this.track != null) {
                // Shown only after a green status, meaning a successful scan that also set the
                // selected track.
                this.button(graphics, right - 90, boxY + 36, 90, "Gleich fahren", true,
                    () -> this.drive(this.track, false));
            }
        }
    }

    /* ----------------------------------------------------------------- Anleitung */

    /** Eine Zeile der Anleitung: Überschrift, Baustein mit Name oder nur Text. */
    private record Guide(String heading, String icon, String name, String text) {
        /**
         * Each factory fills one mode: heading only, icon with name and text, or text only;
         * drawing and height checks go by which field is non-null.
         */
        static Guide heading(final String text) { return new Guide(text, null, null, null); }
        static Guide block(final String icon, final String name, final String text) { return new Guide(null, icon, name, text); }
        static Guide line(final String text) { return new Guide(null, null, null, text); }
    }

    /**
     * Fixed guide content drawn by guide(); its order is the display order.
     */
    private static final List<Guide> GUIDE = List.of(
        Guide.heading("Schritt für Schritt"),
        Guide.line("1. Bau eine Straße, am besten 6 bis 10 Blöcke breit, mit Wänden oder Gras am Rand."),
        Guide.line("2. Leg eine Startlinie aus schwarzer und weißer Wolle quer über die ganze Straße: 1 Block dick, auf einer Geraden."),
        Guide.line("3. Lass hinter der Linie mindestens 12 Blöcke gerade Straße: dort stehen die Karts am Start, bis zu 16."),
        Guide.line("4. Für einen Rundkurs führt die Straße von hinten wieder an die Linie, sonst wird es eine Strecke von A nach B."),
        Guide.line("5. Stell dich neben die Linie, schau in Fahrtrichtung und scanne."),

        Guide.heading("Bausteine"),
        Guide.block("black_wool", "Startlinie",
            "Schwarze und weiße Wolle: Start und Ziel. Sonst nirgends auf der Strecke verwenden."),
        Guide.block("gray_concrete", "Straße",
            "Beton, Terrakotta, glatter Stein, Bretter, Ziegel, Quarz, Kupfer, bunte Wolle, Teppich."),
        Guide.block("polished_blackstone_stairs", "Treppe und Stufe",
            "Eine Treppe ist eine Rampe einen Block hoch, eine Stufe einen halben."),
        Guide.block("magenta_glazed_terracotta", "Boost",
            "Magenta glasierte Keramik schiebt in Pfeilrichtung. Beim Setzen in Fahrtrichtung schauen."),
        Guide.block("sea_lantern", "Sprungschanze",
            "Seelaterne vor einer Lücke: das Kart fliegt mit Gleitschirm 2 bis 12 Blöcke geradeaus hinüber."),
        Guide.block("crying_obsidian", "Looping",
            "Weinender Obsidian quer über die Straße. Steht darüber ein selbst gebauter Ring, auch ein Korkenzieher in eine andere Spur, fährt das Kart genau den. Sonst zeichnet die Mod einen: 3 Reihen sind 10 Blöcke hoch."),
        Guide.block("amethyst_block", "Itemboxen",
            "Amethystblock: im Rennen mit Items gibt es dort Itemboxen."),
        Guide.block("emerald_block", "Smaragde",
            "Smaragdblock: jeder Smaragd macht etwas schneller, bis zu 10."),
        Guide.block("blue_ice", "Eis",
            "Schnell, aber rutschig."),
        Guide.block("slime_block", "Schleim",
            "Das Kart springt beim Landen ab."),
        Guide.block("honey_block", "Honig und Seelensand",
            "Bremsen stark."),
        Guide.block("grass_block", "Gras, Erde, Sand, Kies",
            "Neben der Straße befahrbar, aber langsam (2 Blöcke breit, auf Straßenhöhe)."),
        Guide.block("glass", "Wand",
            "Alles andere, Wasser und Lava, und alles, was einen ganzen Block über die Straße ragt."),

        Guide.heading("Gut zu wissen"),
        Guide.line("• Größe: bis 540 Blöcke in jede Richtung von der Startlinie. Lange Strecken fahren schneller (bis 2×) und haben weniger Runden; das Tempo stellst du unter „Meine Strecken“ um."),
        Guide.line("• Steigung: pro Block eine Stufe (½ Block) oder eine Treppe (1 Block) hoch, bis 1½ Blöcke herunter."),
        Guide.line("• Keine Brücke und kein Tunnel über oder unter der eigenen Strecke. Über der Straße 3 Blöcke Luft lassen."),
        Guide.line("• Straßen nebeneinander durch eine Wand trennen, sonst wird es eine Abkürzung."),
        Guide.line("• Looping: auf einer Geraden, mindestens 30 Blöcke nach der Startlinie. Ein gebauter Ring wird beim Scannen vermessen: das Feld an seinen Fuß legen, wo das Kart hineinfährt."),
        Guide.line("• Auf einem Server liest die Mod nur, was geladen ist: eine große Strecke einmal abfliegen, sie liest mit."));

    /** Die Bauanleitung als scrollbare Liste, mit Bildlaufleiste am rechten Rand. */
    private void guide(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Block rows indent text 22 pixels to clear the item icon.
        final int indent = x + 22;
        final int textWidth = right - indent - 6;
        int total = 0;
        for (final Guide line : GUIDE) {
            // Total height is measured first so the scroll range and thumb match the content
            // before drawing.
            total += guideHeight(line, right - x - 6, textWidth);
        }
        // Guide scrolls in slot 6; the maximum is the content height minus the visible height.
        final int most = Math.max(0, total - (bottom - y));
        this.scroll[6] = Math.max(0, Math.min(most, this.scroll[6]));
        this.scrollers.add(new Scroller(x, y, right, bottom, 6, most));

        graphics.method_44379(x, y, right, bottom);
        int ly = y - this.scroll[6];
        for (final Guide line : GUIDE) {
            final int h = guideHeight(line, right - x - 6, textWidth);
            // Entries fully outside the view only advance ly.
            if (ly + h < y || ly > bottom) {
                ly += h;
                continue;
            }
            if (line.heading() != null) {
                graphics.method_51433(this.field_22793, line.heading(), x, ly + 6, ACCENT, false);
            } else if (line.icon() != null) {
                // Block rows get a background 3 pixels shorter than their slot, leaving a gap
                // before the next row.
                Draw.rounded(graphics, x - 2, ly, right - x - 4, h - 3, 4f, ROW);
                graphics.method_51427(item(line.icon()), x + 1, ly + 2);
                graphics.method_51433(this.field_22793, line.name(), indent, ly + 3, TEXT, false);
                int tyy = ly + 13;
                for (final class_5481 wrapped : this.field_22793.method_1728(
                    class_2561.method_43470(line.text()), textWidth)) {
                    graphics.method_51430(this.field_22793, wrapped, indent, tyy, GRAY, false);
                    tyy += 10;
                }
            } else {
                int tyy = ly;
                for (final class_5481 wrapped : this.field_22793.method_1728(
                    class_2561.method_43470(line.text()), right - x - 6)) {
                    graphics.method_51430(this.field_22793, wrapped, x, tyy, TEXT, false);
                    tyy += 10;
                }
            }
            ly += h;
        }
        graphics.method_44380();

        if (most > 0) {
            // Thumb height scales with the visible share, at least 16. Example: 220 visible in 880
            // total gives 55; with most 660 and scroll 330 the thumb starts (220 - 55) * 330 / 660
            // = 82 pixels down.
            final int thumb = Math.max(16, (bottom - y) * (bottom - y) / total);
            final int thumbTop = y + (int) ((long) (bottom - y - thumb) * this.scroll[6] / most);
            Draw.rect(graphics, right - 2, thumbTop, 2, thumb, 0x603DE0FF);
        }
    }

    /**
     * Heights: heading 20; block 13 for the name plus 10 per wrapped line plus 5; plain text 10
     * per line plus 4. Must match the drawing code or the scroll range is wrong.
     */
    private int guideHeight(final Guide line, final int width, final int textWidth) {
        if (line.heading() != null) {
            return 20;
        }
        if (line.icon() != null) {
            return 13 + 10 * this.field_22793.method_1728(class_2561.method_43470(line.text()), textWidth).size() + 5;
        }
        return 10 * this.field_22793.method_1728(class_2561.method_43470(line.text()), width).size() + 4;
    }

    private void scanNow() {
        // The reading message shows until KartDriving reports back through the callback.
        this.say("Lese die Strecke …", GRAY);
        KartDriving.scan(this.nameBox.method_1882(), scanned -> {
            // Green on success; a failure whose text starts with "Die Strecke reicht" shows
            // yellow, all other failures red.
            this.say(scanned.text(), scanned.ok() ? GREEN
                : scanned.text().startsWith("Die Strecke reicht") ? YELLOW : RED);
            if (scanned.ok()) {
                this.track = scanned.name();
                // After a successful scan the new track becomes the selection and the field gets
                // the next free default name.
                this.nameBox.method_1852(KartTracks.get().freeName("Bahn " + (KartTracks.get().names().size() + 1)));
            }
        });
    }

    /* ----------------------------------------------------------------- Strecken */

    private void tracks(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Track manager rows are 22 high at a 26-pixel pitch, with their own scroll slot 3.
        final KartTracks tracks = KartTracks.get();
        final List<String> names = tracks.names();
        if (names.isEmpty()) {
            this.empty(graphics, x, y, right, "Noch keine Strecke.", "Scanne zuerst eine.");
            return;
        }
        // A pending delete expires once it is older than four seconds; this is only checked while
        // the page draws.
        if (this.removing != null && System.currentTimeMillis() - this.removingAt > 4000) {
            this.removing = null;
        }

        // unter der Liste bleibt eine Zeile für den Status
        final int most = Math.max(0, names.size() * 26 - (bottom - y - 14));
        // The list area stops 14 pixels above the bottom so the status line stays visible.
        this.scroll[3] = Math.max(0, Math.min(most, this.scroll[3]));
        this.scrollers.add(new Scroller(x, y, right, bottom - 14, 3, most));
        // Hidden first each frame; only the row being renamed shows it again, so it vanishes when
        // that row scrolls away.
        this.renameBox.field_22764 = false;

        graphics.method_44379(x, y, right, bottom - 14);
        int dy = y - this.scroll[3];
        for (final String name : names) {
            if (dy + 22 < y || dy > bottom - 14) {
                dy += 26;
                continue;
            }
            final Track track = tracks.track(name);
            final Ghost ghost = tracks.ghost(name);
            Draw.rounded(graphics, x, dy, right - x, 22, 4f, ROW);

            // von rechts bauen: die Knöpfe in fester Breite, Name und Info teilen sich den Rest
            int buttonsRight = right - 6;
            // Renaming replaces the row with the field and Fertig and Abbrechen chips.
            if (name.equals(this.renaming)) {
                this.renameBox.method_46421(x + 6);
                this.renameBox.method_46419(dy + 3);
                this.renameBox.method_25358(150);
                // The field shows only when the whole row is inside the list area.
                this.renameBox.field_22764 = dy >= y && dy + 22 <= bottom - 14;
                buttonsRight -= 70;
                this.chip(graphics, buttonsRight, dy + 3, 70, "Abbrechen", false,
                    () -> this.renaming = null);
                buttonsRight -= 54;
                this.chip(graphics, buttonsRight, dy + 3, 50, "Fertig", true, () -> this.rename(name));
            } else {
                // A second click on the delete chip while this row is armed removes the track.
                final boolean armed = name.equals(this.removing);
                // von links nach rechts: [Tempo][Fahren][Umbenennen][Löschen]
                final int tempo = 34;
                final int drive = 54;
                final int rename = 76;
                final int delete = 66;
                // Platz der Knöpfe samt Abständen und Rand
                final int buttons = 248;
                // Names take at most 120 pixels, then the info text starts 10 pixels after them.
                final int nameWidth = Math.min(this.field_22793.method_1727(name), 120);
                graphics.method_51433(this.field_22793, this.fit(name, nameWidth), x + 8, dy + 7, TEXT, false);
                final String text = ghost == null
                    ? (track == null ? "" : track.round() ? track.length() + " je Runde" : track.length() + " Blöcke")
                    : "Bestrunde " + Race.clock(ghost.time());
                // Info fills the gap between name and buttons. Buttons need 248: 34 + 54 + 76 + 66
                // = 230 plus three 4-pixel gaps and a 6-pixel margin.
                final int roomLeft = x + 18 + nameWidth;
                final int roomRight = right - buttons - 10;
                graphics.method_51433(this.field_22793, this.fit(text, roomRight - roomLeft), roomLeft, dy + 7, GRAY, false);

                // von rechts nach links: Löschen, Umbenennen, Fahren, Tempo
                buttonsRight -= delete;
                // Rightmost chip; it turns primary and asks for confirmation once armed.
                this.chip(graphics, buttonsRight, dy + 3, delete, armed ? "Wirklich?" : "Löschen", armed,
                    () -> this.remove(name));
                buttonsRight -= rename + 4;
                this.chip(graphics, buttonsRight, dy + 3, rename, "Umbenennen", false, () -> {
                    this.renaming = name;
                    this.renameBox.method_1852(name);
                    this.method_25395(this.renameBox);
                });
                buttonsRight -= drive + 4;
                this.chip(graphics, buttonsRight, dy + 3, drive, "Fahren", false,
                    () -> this.drive(name, false));
                buttonsRight -= tempo + 4;
                // Tempo chip is highlighted when the tempo differs from 1; missing track data
                // counts as 1.
                final float speed = track == null ? 1f : track.tempo();
                this.chip(graphics, buttonsRight, dy + 3, tempo, KartDriving.tempoText(speed),
                    speed != 1f, () -> KartDriving.tempo(name, null));
            }
            dy += 26;
        }
        graphics.method_44380();
        // The bottom line shows the status, or a note on where deleted tracks go.
        graphics.method_51433(this.field_22793, this.status != null ? this.status
            : "Gelöschte Strecken kommen in den Ordner gokart/alt.", x, bottom - 9,
            this.status != null ? this.statusColour : DIM, false);
    }

    private void rename(final String name) {
        // rename returns false when the name is taken; in either case renaming mode ends.
        final String next = this.renameBox.method_1882();
        if (KartTracks.get().rename(name, next)) {
            this.say("„" + name + "“ heißt jetzt „" + KartTracks.clean(next) + "“.", GREEN);
        } else {
            this.say("Den Namen gibt es schon.", RED);
        }
        this.renaming = null;
    }

    private void remove(final String name) {
        // First click arms the delete and records the time; only a second click on the same name
        // removes it.
        if (!name.equals(this.removing)) {
            this.removing = name;
            this.removingAt = System.currentTimeMillis();
            return;
        }
        KartTracks.get().remove(name);
        this.removing = null;
        this.say("„" + name + "“ gelöscht (liegt noch in gokart/alt).", GRAY);
    }

    /* ----------------------------------------------------------------- Bestzeiten */

    private void times(final class_332 graphics, final int x, final int y, final int right, final int bottom) {
        // Two columns without scrolling: own best laps on the left, kart win leaderboard on the
        // right.
        final int mid = (x + right) / 2;
        graphics.method_51433(this.field_22793, "Deine Bestrunden", x, y, ACCENT, false);
        final KartTracks tracks = KartTracks.get();
        int dy = y + 14;
        final List<String> names = tracks.names();
        if (names.isEmpty()) {
            graphics.method_51433(this.field_22793, "Noch keine Strecke.", x, dy, DIM, false);
        }
        for (final String name : names) {
            // Rows stop at the bottom edge; later tracks are not shown.
            if (dy + 12 > bottom) {
                break;
            }
            final Ghost ghost = tracks.ghost(name);
            graphics.method_51433(this.field_22793, this.fit(name, mid - x - 70), x, dy, TEXT, false);
            final String time = ghost == null ? "–" : Race.clock(ghost.time());
            graphics.method_51433(this.field_22793, time, mid - 12 - this.field_22793.method_1727(time), dy,
                ghost == null ? DIM : YELLOW, false);
            dy += 13;
        }

        graphics.method_51433(this.field_22793, "Siege Kopf an Kopf", mid + 4, y, ACCENT, false);
        final MimiGames games = MimiGames.get();
        // Without MimiGames the board is empty and shows the no-wins note.
        final List<MimiGames.Leader> board = games == null ? List.of() : games.board(MimiGame.KART);
        int sy = y + 14;
        if (board.isEmpty()) {
            graphics.method_51433(this.field_22793, "Noch keine Siege.", mid + 4, sy, DIM, false);
        }
        // The leader in first place is numbered in yellow, the others in gray.
        for (int i = 0; i < board.size() && sy + 12 <= bottom; i++) {
            final MimiGames.Leader leader = board.get(i);
            graphics.method_51433(this.field_22793, (i + 1) + ".", mid + 4, sy, i == 0 ? YELLOW : GRAY, false);
            graphics.method_51433(this.field_22793, this.fit(leader.name(), right - mid - 60), mid + 22, sy, TEXT, false);
            final String wins = String.valueOf(leader.wins());
            graphics.method_51433(this.field_22793, wins, right - this.field_22793.method_1727(wins), sy, GRAY, false);
            sy += 13;
        }
    }

    /* ----------------------------------------------------------------- Bauteile */

    private void empty(final class_332 graphics, final int x, final int y, final int right,
                       final String heading, final String hint) {
        // Shared empty-state layout: heading, wrapped hint, then a primary chip to the scan page.
        graphics.method_51433(this.field_22793, heading, x, y + 6, TEXT, false);
        int dy = y + 20;
        for (final class_5481 line : this.field_22793.method_1728(class_2561.method_43470(hint), right - x)) {
            graphics.method_51430(this.field_22793, line, x, dy, GRAY, false);
            dy += 10;
        }
        this.chip(graphics, x, dy + 8, 110, "Strecke scannen", true, () -> this.go(View.SCAN));
    }

    private void chip(final class_332 graphics, final int x, final int y, final int width,
                      final String text, final boolean primary, final Runnable click) {
        // Chips are 16 high with text centred by its pixel width.
        final int h = 16;
        final boolean over = this.over(x, y, x + width, y + h);
        Draw.rounded(graphics, x, y, width, h, 4f,
            primary ? over ? PRIMARY_HOVER : PRIMARY : over ? CHIP_HOVER : CHIP);
        graphics.method_51433(this.field_22793, text, x + (width - this.field_22793.method_1727(text)) / 2, y + 4, TEXT, false);
        // A target is added even when click is null, but the click handler skips null actions, so
        // a disabled chip lets clicks fall through to targets beneath.
        this.hits.add(new Hit(x, y, x + width, y + h, click));
    }

    private void button(final class_332 graphics, final int x, final int y, final int width,
                        final String text, final boolean primary, final Runnable click) {
        // Buttons are 20 high; without an action they look disabled, never hover and register no
        // target.
        final int h = 20;
        final boolean over = click != null && this.over(x, y, x + width, y + h);
        Draw.rounded(graphics, x, y, width, h, 5f,
            click == null ? TILE : primary
                ? (over ? PRIMARY_HOVER : PRIMARY)
                : (over ? CHIP_HOVER : CHIP));
        graphics.method_51433(this.field_22793, text, x + (width - this.field_22793.method_1727(text)) / 2, y + 6,
            click == null ? DIM : TEXT, false);
        if (click != null) {
            this.hits.add(new Hit(x, y, x + width, y + h, click));
        }
    }

    /**
     * Same half-open test as Hit.contains, against the pointer from the last render.
     */
    private boolean over(final int x0, final int y0, final int x1, final int y1) {
        return this.mouseX >= x0 && this.mouseX < x1 && this.mouseY >= y0 && this.mouseY < y1;
    }

    private String fit(final String text, final int width) {
        // Text that fits is returned unchanged; otherwise it is cut to leave room for the
        // ellipsis, never to a negative width.
        if (this.field_22793.method_1727(text) <= width) {
            return text;
        }
        return this.field_22793.method_27523(text, Math.max(0, width - this.field_22793.method_1727("…"))) + "…";
    }

    private void say(final String text, final int colour) {
        // The message persists until the next say() or a page change.
        this.status = text;
        this.statusColour = colour;
    }

    private void go(final View view) {
        // Changing pages clears status, rename and delete state and rebuilds the fields;
        // selection, opponent, race options and scroll offsets stay.
        this.view = view;
        this.status = null;
        this.renaming = null;
        this.removing = null;
        this.boxes();
    }

    /** Felder neu bauen; nur das Feld der aktuellen Seite kommt auf den Bildschirm. */
    private void boxes() {
        // All four fields are recreated hidden; only the current page's field is registered, and
        // its page makes it visible while drawing.
        this.method_37067();
        this.nameBox = new class_342(this.field_22793, 0, 0, 170, 18, class_2561.method_43470("Name"));
        this.nameBox.method_1880(24);
        this.nameBox.method_1852(KartTracks.get().freeName("Bahn " + (KartTracks.get().names().size() + 1)));
        this.nameBox.field_22764 = false;
        this.racerBox = new class_342(this.field_22793, 0, 0, 120, 18, class_2561.method_43470("Spieler"));
        this.racerBox.method_1880(16);
        this.racerBox.method_47404(class_2561.method_43470("oder Namen eintippen"));
        this.racerBox.field_22764 = false;
        this.renameBox = new class_342(this.field_22793, 0, 0, 150, 16, class_2561.method_43470("Neuer Name"));
        this.renameBox.method_1880(24);
        this.renameBox.field_22764 = false;
        this.codeBox = new class_342(this.field_22793, 0, 0, 70, 18, class_2561.method_43470("Code"));
        this.codeBox.method_1880(4);
        this.codeBox.method_47404(class_2561.method_43470("K7QF"));
        this.codeBox.field_22764 = false;
        switch (this.view) {
            case SCAN -> this.method_37063(this.nameBox);
            case DUEL -> this.method_37063(this.racerBox);
            case TRACKS -> this.method_37063(this.renameBox);
            case RACE -> this.method_37063(this.codeBox);
            default -> {
            }
        }
    }

    @Override
    public boolean method_25402(final class_11909 event, final boolean doubled) {
        // Registered widgets get the click first; only unhandled clicks with button 0 reach the
        // hit list.
        if (super.method_25402(event, doubled)) {
            return true;
        }
        if (event.method_74245() != 0) {
            return false;
        }
        // Walks from the last drawn target back, so the topmost one handles the click.
        for (int i = this.hits.size() - 1; i >= 0; i--) {
            final Hit hit = this.hits.get(i);
            // Targets with a null action are passed over; a match plays a sound, runs its action
            // and consumes the click.
            if (hit.contains(event.comp_4798(), event.comp_4799()) && hit.action() != null) {
                class_310.method_1551().method_1483()
                    .method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(final double x, final double y, final double dx, final double dy) {
        // The first registered area under the pointer takes the event. Each wheel step moves 16
        // pixels, clamped to 0 and most: dy = -1 adds 16 to the offset.
        for (final Scroller scroller : this.scrollers) {
            if (x >= scroller.x0 && x < scroller.x1 && y >= scroller.y0 && y < scroller.y1) {
                this.scroll[scroller.list] = Math.max(0, Math.min(scroller.most,
                    this.scroll[scroller.list] - (int) Math.round(dy * 16)));
                return true;
            }
        }
        return super.method_25401(x, y, dx, dy);
    }

    @Override
    public boolean method_25404(final class_11908 event) {
        // 257 Enter, 335 Enter im Ziffernblock
        if (event.comp_4795() == 257 || event.comp_4795() == 335) {
            // Enter scans only while the name field has focus; on the tracks page it confirms an
            // open rename; on the race page it joins with a four-character code.
            if (this.view == View.SCAN && this.nameBox.method_25370()) {
                this.scanNow();
                return true;
            }
            if (this.view == View.TRACKS && this.renaming != null) {
                this.rename(this.renaming);
                return true;
            }
            if (this.view == View.RACE && this.codeBox.method_25370() && this.codeBox.method_1882().trim().length() == 4) {
                KartRace.join(this.codeBox.method_1882().trim());
                return true;
            }
        }
        // 256 Escape: zurück zur Startseite
        if (event.comp_4795() == 256 && this.view != View.HOME) {
            // Escape on any other page goes home and is consumed; on the home page it is passed
            // on.
            this.go(View.HOME);
            return true;
        }
        return super.method_25404(event);
    }

    /** Ein Pfeil nach oben, die Spitze bei {@code (x, y)}. */
    private static void arrow(final class_332 graphics, final int x, final int y,
                              final int height, final int colour) {
        // Shaft is 2 pixels wide from 3 below the tip; the head has four rows of 2, 4, 6 and 8
        // pixels. Example: height 12 gives a 9-pixel shaft.
        Draw.rect(graphics, x - 1, y + 3, 2, height - 3, colour);
        for (int row = 0; row < 4; row++) {
            Draw.rect(graphics, x - 1 - row, y + row, 2 + 2 * row, 1, colour);
        }
    }

    private static class_1799 item(final String name) {
        // Names are given without namespace and get the "minecraft:" prefix before the lookup.
        return ArsenalStage.item("minecraft:" + name);
    }
}
