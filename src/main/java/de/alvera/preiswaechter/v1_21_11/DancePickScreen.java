/*
 * Shows a picker for a dance song and difficulty level, either for solo play or, when a target
 * player is given, for a battle invitation to that player. List index 0 is the player's own music
 * (song id "dein") and index i+1 stands for songs.get(i), so the list has one more row than there
 * are songs. The drawing method paints the list and the details pane, and the click handler
 * recomputes the same layout to find what was hit, so the two must change together. A short audio
 * sample of a fixed song is advanced from the drawing method and cleared when the song changes, a
 * level button is clicked, another button is pressed or the screen is torn down.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.games.DanceGame;
import de.alvera.preiswaechter.games.DanceLevel;
import de.alvera.preiswaechter.games.DanceLive;
import de.alvera.preiswaechter.games.DanceMusic;
import de.alvera.preiswaechter.games.DancePractice;
import de.alvera.preiswaechter.games.DanceRun;
import de.alvera.preiswaechter.games.DanceSong;
import de.alvera.preiswaechter.games.DanceSongs;
import de.alvera.preiswaechter.games.DanceSteps;
import de.alvera.preiswaechter.games.MimiGames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Auswahl von Lied und Stufe zum Tanzen, allein oder als Einladung an einen anderen Spieler.
 */
public final class DancePickScreen extends class_437 {

    private static final int PANEL = -334622182;
    private static final int EDGE = -13984331;
    private static final int TEXT = -1644049;
    private static final int GRAY = -7695453;
    private static final int DIM = -10722187;
    private static final int ROW = 18;
    /**
     * Length of a sample in milliseconds, counted from listenStart, after which listen() clears
     * it.
     */
    private static final long LISTEN_MS = 9000;

    /**
     * Null means solo play; otherwise the title names targetName and the button row gains
     * "Einladen".
     */
    private final UUID target;
    private final String targetName;
    private final List<DanceSong> songs = DanceSongs.all();
    /**
     * Ranges over 0..songs.size(); 0 is "Dein Lied", any other value points at songs.get(selected
     * - 1).
     */
    private int selected;
    private DanceLevel level;
    /**
     * Index of the first visible list row, clamped to 0..songs.size() + 1 - rows.
     */
    private int scroll;
    /**
     * Step lists keyed by song id and level ordinal, built once per pair and kept for the life of
     * the screen.
     */
    private final Map<String, List<DanceSteps.Step>> charts = new HashMap<>();
    /**
     * Non-null while a sample plays; listenStart holds the wall-clock millisecond at which it
     * began.
     */
    private DanceGame listening;
    private long listenStart;

    /**
     * Panel geometry, set in method_25426 and read by drawing and hit tests alike.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    /**
     * Starts from the last practised level and song from DancePractice.last().
     */
    private DancePickScreen(final UUID target, final String targetName) {
        super(class_2561.method_43470("Tanz wählen"));
        this.target = target;
        this.targetName = targetName;
        final var last = DancePractice.last();
        this.level = last.level();
        this.selected = 0; // "Dein Lied" steht ganz oben
        // The loop does not stop at a match, so with duplicate ids the last one wins; with no
        // match "Dein Lied" stays selected.
        for (int i = 0; i < this.songs.size(); i++) {
            if (this.songs.get(i).id().equals(last.song())) {
                this.selected = i + 1;
            }
        }
    }

    /**
     * The screen is created and passed to method_1507 inside a task handed to execute().
     */
    public static void open(final UUID target, final String targetName) {
        final var minecraft = class_310.method_1551();
        minecraft.execute(() -> minecraft.method_1507(new DancePickScreen(target, targetName)));
    }

    @Override
    protected void method_25426() {
        // With a width of 400 the panel becomes min(384, 480) = 384 wide and left = (400 - 384) /
        // 2 = 8.
        this.panelWidth = Math.min(this.field_22789 - 16, 480);
        this.panelHeight = Math.min(this.field_22790 - 16, 300);
        this.left = (this.field_22789 - this.panelWidth) / 2;
        this.top = (this.field_22790 - this.panelHeight) / 2;
        // listRows depends on panelHeight, so after a resize the scroll position is clamped again.
        keepInView();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private DanceSongs.Choice choice() {
        // Maps the list index to a song id, "dein" for index 0, and pairs it with the current
        // level.
        return new DanceSongs.Choice(this.selected == 0 ? "dein" : this.songs.get(this.selected - 1).id(),
                this.level);
    }

    private int listWidth() {
        // A 384-wide panel gives min(190, 153) = 153; wide panels cap at 190.
        return Math.min(190, this.panelWidth * 2 / 5);
    }

    private int listTop() {
        return this.top + 26;
    }

    private int listRows() {
        // Rows left after the 26-pixel header and 30 pixels of reserve: a 300-high panel gives 244
        // / 18 = 13, never fewer than 3.
        return Math.max(3, (this.panelHeight - 26 - 30) / ROW);
    }

    @Override
    public void method_25394(final class_332 graphics, final int mouseX, final int mouseY,
            final float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Runs before anything is drawn, so the sample advances once per frame and stops with the
        // screen's drawing.
        listen();

        graphics.method_25294(this.left - 1, this.top - 1, this.left + this.panelWidth + 1,
                this.top + this.panelHeight + 1, EDGE);
        graphics.method_25294(this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight, PANEL);

        final var title = this.target == null
                ? "Tanzen: wähle ein Lied" : "Tanz-Battle mit " + this.targetName;
        graphics.method_25303(this.field_22793, title, this.left + 10, this.top + 9, TEXT);
        final var hint = "↑↓ Lied  ·  ←→ Stufe";
        graphics.method_25303(this.field_22793, hint,
                this.left + this.panelWidth - 10 - this.field_22793.method_1727(hint), this.top + 9, DIM);
        graphics.method_25294(this.left + 8, this.top + 21, this.left + this.panelWidth - 8, this.top + 22,
                822083583);

        list(graphics, mouseX, mouseY);
        details(graphics, mouseX, mouseY);
    }

    private void list(final class_332 graphics, final int mouseX, final int mouseY) {
        final int lx = this.left + 8;
        final int lw = listWidth();
        final int rows = listRows();
        for (int row = 0; row < rows; row++) {
            final int index = this.scroll + row;
            // Indices run 0..songs.size(), so rows past the last song are left empty.
            if (index > this.songs.size()) {
                break;
            }
            final int y = listTop() + row * ROW;
            final boolean active = index == this.selected;
            final boolean hover = inside(mouseX, mouseY, lx, y, lw, ROW - 1);
            graphics.method_25294(lx, y, lx + lw, y + ROW - 1,
                    active ? -2144690763 : (hover ? 822083583 : 352321535));
            final var name = index == 0 ? "♪ Dein Lied" : this.songs.get(index - 1).title();
            graphics.method_25303(this.field_22793, DanceView.clip(this.field_22793, name, lw - 40), lx + 5, y + 5,
                    index == 0 ? -4616961 : TEXT);
            // Bester Wert auf der aktuellen Stufe rechts
            final int best = DancePractice.best(index == 0 ? "dein" : this.songs.get(index - 1).id(), this.level);
            if (best > 0) {
                final var stars = DanceRun.stars(best) + "★";
                graphics.method_25303(this.field_22793, stars, lx + lw - 5 - this.field_22793.method_1727(stars),
                        y + 5, -10161);
            }
        }
        // Bildlaufleiste, wenn es mehr Lieder gibt als sichtbar sind
        final int count = this.songs.size() + 1;
        // Example with 20 songs and 13 rows: count 21, barH 233, thumb max(10, 233 * 13 / 21) =
        // 144, and scroll 0..8 moves thumbY from barY to barY + 89.
        if (count > rows) {
            final int barY = listTop();
            final int barH = rows * ROW - 1;
            final int thumb = Math.max(10, barH * rows / count);
            // The max(1, …) guard keeps the division defined when count equals rows.
            final int thumbY = barY + (barH - thumb) * this.scroll / Math.max(1, count - rows);
            graphics.method_25294(lx + lw + 2, barY, lx + lw + 4, barY + barH, 553648127);
            graphics.method_25294(lx + lw + 2, thumbY, lx + lw + 4, thumbY + thumb, -1862270977);
        }
    }

    private void details(final class_332 graphics, final int mouseX, final int mouseY) {
        // The details column starts 12 pixels right of the list and spans to 10 pixels before the
        // panel edge.
        final int x = this.left + 8 + listWidth() + 12;
        final int right = this.left + this.panelWidth - 10;
        final int width = right - x;
        int y = listTop() + 2;

        if (this.selected == 0) {
            big(graphics, "Dein Lied", x, y, 1.4f, -4616961);
            y += 16;
            for (final var line : wrap("Die Pfeile kommen aus dem Lied, das gerade in deiner Musik "
                    + "läuft: jedes gesungene Wort ein Pfeil, lange Wörter gehalten. Jeder tanzt zu seiner "
                    + "eigenen Musik, ChronoKit liefert keine mit.", width)) {
                graphics.method_25303(this.field_22793, line, x, y, GRAY);
                y += 10;
            }
            y += 4;
            // Null means no track is currently reported; it is fetched even when the display is
            // off.
            final DanceLive.Heard heard = DanceMusic.heard();
            for (final var line : wrap(!DanceMusic.on(PreiswaechterAddon.get())
                    ? "Die Musik-Anzeige ist aus: schalte sie im Menü unter Musik ein."
                    : (heard == null ? "Gerade läuft nichts: starte ein Lied (Spotify, YouTube …)."
                    : "Läuft: " + heard.title()
                        + (heard.artist().isEmpty() ? "" : " – " + heard.artist())), width)) {
                // The colour follows only whether a track was heard, not whether the display is
                // on.
                graphics.method_25303(this.field_22793, line, x, y, heard == null ? -890341 : -12723068);
                y += 10;
            }
            if (heard != null) {
                graphics.method_25303(this.field_22793, heard.sung() ? "Liedtext mit Zeiten gefunden"
                        : "Kein Liedtext: die Pfeile kommen im Takt", x, y, GRAY);
                y += 10;
            }
            if (this.target != null) {
                y += 2;
                for (final var line : wrap(this.targetName
                        + " tanzt zu seiner eigenen Musik. Ihr tanzt 90 Sekunden, es zählt, wer besser trifft.",
                        width)) {
                    graphics.method_25303(this.field_22793, line, x, y, DIM);
                    y += 10;
                }
            }
        } else {
            final var song = this.songs.get(this.selected - 1);
            big(graphics, DanceView.clip(this.field_22793, song.title(), Math.round(width / 1.4f)), x, y, 1.4f,
                    TEXT);
            y += 16;
            final var by = song.composer() + (song.years().isEmpty() ? "" : " (" + song.years() + ")");
            graphics.method_25303(this.field_22793, by, x, y, GRAY);
            y += 10;
            graphics.method_25303(this.field_22793, "Gemeinfrei · eigene Fassung für Notenblöcke", x, y, DIM);
            y += 16;

            // Länge und Tempo der gewählten Stufe, plus ein Mini-Chart aus dem echten Tanz
            final var chart = chart(song, this.level);
            final long holds = chart.stream().filter(DanceSteps.Step::hold).count();
            // Length is stretched by the level's tempo factor: a length of 120000 at tempo 1.25
            // gives 96000 / 1000 = 96 seconds, shown as "1:36".
            final long seconds = Math.round(song.length() / this.level.tempo() / 1000d);
            graphics.method_25303(this.field_22793, DanceView.clip(this.field_22793,
                            Math.round(song.tempo() * this.level.tempo()) + " Schläge/min  ·  "
                            + seconds / 60 + ":" + String.format("%02d", seconds % 60) + "  ·  "
                            + chart.size() + " Pfeile" + (holds > 0 ? ", " + holds + " gehalten" : ""), width),
                            x, y, TEXT);
            y += 12;
            miniChart(graphics, x, y, width, chart);
            // 30 pixels for the mini chart plus an 8-pixel gap.
            y += 38;

            for (final var line : wrap("Drück den Pfeil, wenn er die Markierung unten trifft. Lange Balken "
                    + "hältst du bis zum Ende. Perfekt bis 45 ms daneben, Gut bis 90, Ok bis 140.", width)) {
                // Stops wrapping before the text would reach the level label at levelY - 11.
                if (y > this.top + this.panelHeight - 90) {
                    break;
                }
                graphics.method_25303(this.field_22793, line, x, y, DIM);
                y += 10;
            }
        }

        // Schwierigkeit
        final int levelY = this.top + this.panelHeight - 66;
        graphics.method_25303(this.field_22793, "Stufe", x, levelY - 11, GRAY);
        int cx = x;
        for (final var option : DanceLevel.values()) {
            final int w = this.field_22793.method_1727(option.label()) + 12;
            final boolean active = option == this.level;
            final boolean hover = inside(mouseX, mouseY, cx, levelY, w, 15);
            graphics.method_25294(cx, levelY, cx + w, levelY + 15,
                    active ? (0xc0000000 | (option.colour() & 0xffffff)) : (hover ? 1090519039 : 553648127));
            graphics.method_51433(this.field_22793, option.label(), cx + 6, levelY + 4,
                    active ? -15855078 : option.colour(), !active);
            cx += w + 4;
        }
        // The switch names all four levels without a default, so a new DanceLevel constant needs a
        // case here.
        final var hint = switch (this.level) {
            case LEICHT -> "Ruhiger, nur auf dem Schlag";
            case MITTEL -> "Im Lied-Tempo, halbe Schläge, lange Töne halten";
            case SCHWER -> "Schneller, Viertelschläge, Doppelpfeile";
            case EXPERTE -> "Jeder Ton ein Pfeil, ein Viertel schneller";
        };
        graphics.method_25303(this.field_22793, DanceView.clip(this.field_22793, hint, width), x, levelY + 19, DIM);

        // Bestleistung und Buttons
        final int best = DancePractice.best(this.selected == 0 ? "dein" : this.songs.get(this.selected - 1).id(),
                this.level);
        if (best > 0) {
            final var text = "Bestwert " + DanceView.grouped(best);
            graphics.method_25303(this.field_22793, text, right - this.field_22793.method_1727(text) - 60,
                    levelY - 11, GRAY);
            DanceView.stars(graphics, right - 55, levelY - 12, DanceRun.stars(best), 1, -10161);
        }
        final var buttons = buttons();
        // Buttons are laid out right to left from `right`, each text width plus 16 wide with
        // 6-pixel gaps; the click handler repeats exactly this layout.
        final int by = this.top + this.panelHeight - 22;
        int bx = right;
        for (int index = buttons.length - 1; index >= 0; index--) {
            final int w = this.field_22793.method_1727(buttons[index]) + 16;
            bx -= w;
            // The last array entry sits rightmost and is the one Enter and double-click press.
            final boolean primary = index == buttons.length - 1;
            graphics.method_25294(bx, by, bx + w, by + 16,
                    inside(mouseX, mouseY, bx, by, w, 16) ? -534078027
                            : (primary ? -1607819851 : 1090519039));
            graphics.method_25300(this.field_22793, buttons[index], bx + w / 2, by + 4, TEXT);
            bx -= 6;
        }
    }

    /** Die Schaltflächen unten rechts; die letzte ist die Hauptaktion. */
    private String[] buttons() {
        // The listen label flips with the sample state, and press() dispatches on these exact
        // strings.
        final var listen = this.listening != null ? "■ Stopp" : "▶ Anhören";
        if (this.target != null) {
            // "Dein Lied" has no fixed steps to sample, so index 0 gets no listen button.
            return this.selected > 0
                    ? new String[] {listen, "Allein tanzen", "Einladen"}
                    : new String[] {"Allein tanzen", "Einladen"};
        }
        return this.selected > 0 ? new String[] {listen, "Tanzen"} : new String[] {"Tanzen"};
    }

    /** Die Pfeile des Liedes als Balken über die Zeit, beim Anhören mit Abspielmarke. */
    private void miniChart(final class_332 graphics, final int x, final int y, final int width,
            final List<DanceSteps.Step> chart) {
        final int height = 30;
        graphics.method_25294(x, y, x + width, y + height, 553648127);
        // The background is still drawn, so an empty chart shows as a blank strip.
        if (chart.isEmpty()) {
            return;
        }
        // Steps are mapped from 3000 ms to 400 ms past the last step's until() onto the inner
        // width.
        final long start = 3000;
        final long end = chart.get(chart.size() - 1).until() + 400;
        for (final var step : chart) {
            // With width 200, end 10000 and a step at 6000, sx = x + 2 + 196 * 3000 / 7000 = x +
            // 86.
            final int sx = x + 2 + (int) ((width - 4) * (step.at() - start) / Math.max(1, end - start));
            // Each lane gets its own 6-pixel band, 4 pixels high.
            final int sy = y + 3 + step.lane() * 6;
            final int ex = step.hold()
                    ? x + 2 + (int) ((width - 4) * (step.until() - start) / Math.max(1, end - start))
                    : sx + 1;
            graphics.method_25294(sx, sy, Math.max(sx + 1, ex), sy + 4,
                    0xc0000000 | (DanceView.LANE[step.lane()] & 0xffffff));
        }
        if (this.listening != null) {
            // The elapsed sample time matches listen()'s playhead minus 3000, so the cursor lines
            // up with the steps being played.
            final int cursor = x + 2 + (int) ((width - 4)
                    * (System.currentTimeMillis() - this.listenStart + start - start) / Math.max(1, end - start));
            graphics.method_25294(cursor, y, cursor + 1, y + height, -1);
        }
    }

    private List<DanceSteps.Step> chart(final DanceSong song, final DanceLevel level) {
        // computeIfAbsent builds each song-and-level chart only on first request.
        return this.charts.computeIfAbsent(song.id() + ":" + level.ordinal(),
                key -> DanceSteps.of(song, level));
    }

    /** Spielt die laufende Hörprobe weiter und beendet sie nach LISTEN_MS. */
    private void listen() {
        if (this.listening == null) {
            return;
        }
        // The playhead starts at 3000 so it lines up with the chart's start offset.
        final long playhead = System.currentTimeMillis() - this.listenStart + 3000;
        // Ends after LISTEN_MS of elapsed time; clearing the field also stops further pump calls.
        if (playhead - 3000 > LISTEN_MS) {
            this.listening = null;
            return;
        }
        DanceSound.pump(this.listening, playhead);
    }

    private void toggleListen() {
        // A second call stops a running sample, and "Dein Lied" never starts one.
        if (this.listening != null || this.selected == 0) {
            this.listening = null;
            return;
        }
        // Each start builds a fresh DanceGame for the current choice and resets the clock.
        this.listening = DanceGame.of(choice(), false);
        this.listenStart = System.currentTimeMillis();
    }

    private void select(final int index) {
        final int previous = this.selected;
        // Out-of-range indices clamp, so pressing up at row 0 keeps 0 and does not stop the
        // sample.
        this.selected = Math.max(0, Math.min(this.songs.size(), index));
        if (previous != this.selected) {
            this.listening = null;
        }
        keepInView();
    }

    /**
     * Scrolls the least needed to show the selection: with 13 rows, scroll 0 and selected 15,
     * scroll becomes 3.
     */
    private void keepInView() {
        final int rows = listRows();
        if (this.selected < this.scroll) {
            this.scroll = this.selected;
        } else if (this.selected >= this.scroll + rows) {
            this.scroll = this.selected - rows + 1;
        }
        // The outer max keeps scroll at 0 when there are fewer entries than rows and the upper
        // bound would be negative.
        this.scroll = Math.max(0, Math.min(this.scroll, this.songs.size() + 1 - rows));
    }

    private void press(final String button) {
        // The choice is captured before the sample is cleared, though clearing does not change it.
        final var choice = choice();
        // Every button except the one that toggles it stops the sample first. A running sample
        // therefore ends in toggleListen's stop branch when that button is pressed.
        if (!button.equals("■ Stopp") && !button.equals("▶ Anhören")) {
            this.listening = null;
        }
        switch (button) {
            case "Tanzen", "Allein tanzen" -> DanceScreen.open(choice);
            // Saves the choice, sends the invite only when MimiGames.get() returns something, and
            // calls method_25419 either way.
            case "Einladen" -> {
                DancePractice.chosen(choice);
                final var games = MimiGames.get();
                if (games != null) {
                    games.inviteDance(this.target, this.targetName, choice);
                }
                method_25419();
            }
            // Both listen labels land here.
            default -> toggleListen();
        }
    }

    @Override
    public boolean method_25402(final class_11909 click, final boolean doubled) {
        // Only button 0 is handled here; any other button goes straight to the superclass.
        if (click.method_74245() != 0) {
            return super.method_25402(click, doubled);
        }
        final double mx = click.comp_4798();
        final double my = click.comp_4799();
        final int lx = this.left + 8;
        for (int row = 0; row < listRows(); row++) {
            if (inside(mx, my, lx, listTop() + row * ROW, listWidth(), ROW - 1)
                    && this.scroll + row <= this.songs.size()) {
                select(this.scroll + row);
                DanceSound.tap(1);
                // A double-click first selects the row, then presses the primary button for that
                // selection.
                if (doubled) {
                    final var buttons = buttons();
                    press(buttons[buttons.length - 1]);
                }
                return true;
            }
        }
        // Schwierigkeitsbuttons
        final int levelY = this.top + this.panelHeight - 66;
        int cx = this.left + 8 + listWidth() + 12;
        for (final var option : DanceLevel.values()) {
            final int w = this.field_22793.method_1727(option.label()) + 12;
            if (inside(mx, my, cx, levelY, w, 15)) {
                this.level = option;
                // Changing the level by mouse stops a running sample.
                this.listening = null;
                DanceSound.tap(1);
                return true;
            }
            cx += w + 4;
        }
        // Buttons are rebuilt for the current state so labels and widths match what was drawn.
        final var buttons = buttons();
        final int by = this.top + this.panelHeight - 22;
        int bx = this.left + this.panelWidth - 10;
        for (int index = buttons.length - 1; index >= 0; index--) {
            final int w = this.field_22793.method_1727(buttons[index]) + 16;
            bx -= w;
            if (inside(mx, my, bx, by, w, 16)) {
                DanceSound.tap(0);
                press(buttons[index]);
                return true;
            }
            bx -= 6;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(final double mx, final double my, final double dx, final double dy) {
        final int rows = listRows();
        // One row per wheel event whatever its size; the selection stays where it is.
        this.scroll = Math.max(0, Math.min(this.songs.size() + 1 - rows, this.scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public boolean method_25404(final class_11908 key) {
        switch (key.comp_4795()) {
            case 264 -> select(this.selected + 1);           // Pfeil runter
            case 265 -> select(this.selected - 1);           // Pfeil hoch
            // The ordinal is clamped to 0..3 before lookup, so the ends of the level range do not
            // wrap.
            case 262 -> this.level = DanceLevel.of(Math.min(3, this.level.ordinal() + 1));
            case 263 -> this.level = DanceLevel.of(Math.max(0, this.level.ordinal() - 1));
            // Enter presses whichever button buttons() currently puts last.
            case 257, 335 -> { // Enter: Hauptschaltfläche
                final var buttons = buttons();
                press(buttons[buttons.length - 1]);
            }
            case 32 -> toggleListen();                       // Leertaste: Probe anhören
            // Unhandled keys are passed on and their result returned; handled keys report true.
            default -> {
                return super.method_25404(key);
            }
        }
        return true;
    }

    @Override
    public void method_25432() {
        // Clears the sample so no further pump calls happen.
        this.listening = null;
        super.method_25432();
    }

    private void big(final class_332 graphics, final String text, final int x, final int y,
            final float scale, final int colour) {
        // The matrix push and pop keep the translate and scale from affecting later drawing;
        // callers shrink clip width by the same scale.
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x, y);
        graphics.method_51448().scale(scale, scale);
        graphics.method_25303(this.field_22793, text, 0, 0, colour);
        graphics.method_51448().popMatrix();
    }

    /**
     * Greedy word wrap on single spaces: a word wider than width on its own still gets its own
     * unbroken line.
     */
    private List<String> wrap(final String text, final int width) {
        final List<String> lines = new ArrayList<>();
        var line = new StringBuilder();
        for (final var word : text.split(" ")) {
            final var test = line.isEmpty() ? word : line + " " + word;
            // The !line.isEmpty() check keeps a first overlong word from producing an empty line.
            if (this.field_22793.method_1727(test) > width && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static boolean inside(final double mx, final double my, final int x, final int y,
            final int w, final int h) {
        // Right and bottom edges are excluded, so the 1-pixel gap between rows of height ROW - 1
        // hits no row.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
