/*
 * Draws a leaderboard screen and handles its input. Each render call rebuilds the whole panel from
 * the board data fetched through GameBoards: a header, one tab per board kind, a three-place
 * podium, a scrolling list from place four on, and a side card of the player's own figures. While
 * drawing, the parts record clickable areas in hits and set tooltip, so the click handler and the
 * final tooltip draw both act on the layout of the latest frame. The wheel handler relies on the
 * list bounds and scroll limit that list() stores on each frame. Switching board or period through
 * pick() or setWeek() resets the scroll and restarts the grow animations, which are timed from
 * shownAt.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.preiswaechter.fabric.GameRelay;
import de.alvera.preiswaechter.games.GameBoards;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * The leaderboard: the podium for the first three, the rest of the board
 * scrolling underneath, and your own line pinned to the bottom whenever
 * your place lies past the listed rows.
 *
 * Games sit on tabs across the top. {@link #show()} opens on the first
 * board with any history.
 *
 * The side card shows your own figures: place with medal colour, the
 * win-draw-loss bar, small stats, form dots and the gap to the next place.
 */
public final class GameBoardScreen extends class_437 {

    /**
     * Colours are ARGB ints with alpha in the top byte, the same layout the header glow builds
     * with a shift by 24.
     */
    private static final int BACKDROP   = 0x9604060A;
    private static final int WINDOW     = 0xFA0B0E15;
    private static final int BORDER     = 0x2878C8FF;
    private static final int ACCENT     = 0xFF3DE0FF;
    private static final int TEXT       = 0xFFE6E9EF;
    private static final int GRAY       = 0xFF8A93A3;
    private static final int DIM        = 0xFF5A606E;
    private static final int GREEN      = 0xFF3DDC84;
    private static final int RED        = 0xFFFF5C5C;
    private static final int DRAW       = 0xFFB9A86A;
    private static final int CARD       = 0x0EFFFFFF;
    private static final int CHIP       = 0x18FFFFFF;
    private static final int CHIP_HOVER = 0x34FFFFFF;
    private static final int PRIMARY    = 0x5C3DE0FF;
    /** Gold, silver, bronze, in board order. */
    private static final int[] MEDALS = { 0xFFFFC83D, 0xFFC9D3E0, 0xFFD98A4E };

    /** Row pitch of the list below the podium: an 11 px row plus 1 px gap. */
    private static final int ROW_HEIGHT = 12;
    /** The crown over first place, 9 columns × 4 rows. */
    private static final String[] CROWN = {
            "#...#...#", "##.###.##", "#########", "#########",
    };

    /**
     * A clickable rectangle with half-open bounds: x0 and y0 are inside, x1 and y1 are not, so two
     * areas sharing an edge never both claim a point.
     */
    private static final record Hit(int x0, int y0, int x1, int y1, Runnable action) {
        boolean contains(final double x, final double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private final class_437 parent;
    /**
     * Refilled on each render and read by the click handler, so clicks act on the areas of the
     * last frame drawn; later entries lie on top and win.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Cleared at the start of each render; the last part that sets it while drawing wins, and it
     * is drawn after everything else.
     */
    private String tooltip;
    private GameBoards.Kind kind;
    /**
     * False shows all-time figures and true shows this week's; it chooses between the top() and
     * week() lists and between the place and score pairs of Mine throughout.
     */
    private boolean week;
    /** When the opening animation started. */
    private long shownAt;
    /**
     * Pixels the list is scrolled down, kept between 0 and scrollMost, which list() recomputes on
     * each frame and the wheel handler clamps to.
     */
    private int scroll;
    private int scrollMost;
    /**
     * Bounds of the scrolling list from the last frame, which the wheel handler reads to decide
     * whether the wheel is over the list.
     */
    private int listX0;
    private int listY0;
    private int listX1;
    private int listY1;
    /**
     * Panel origin and size, set in method_25426 and read by each render.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Mouse position from the last render, used by over() for all hover tests.
     */
    private int mouseX;
    private int mouseY;

    /**
     * Private, so a screen is only made through show(kind), which also asks for a refresh first.
     */
    private GameBoardScreen(final class_437 parent, final GameBoards.Kind kind) {
        super(class_2561.method_43470("Bestenliste"));
        this.parent = parent;
        this.kind = kind;
    }

    /** Opens on the first leaderboard the player has any history on. */
    public static void show() {
        // Falls back to DUEL when no board shows a place or any games for the player.
        GameBoards.Kind open = GameBoards.Kind.DUEL;
        for (final GameBoards.Kind at : GameBoards.Kind.values()) {
            final GameBoards.Board board = GameBoards.get().board(at);
            // Either an all-time place or played games counts as history; week places are not
            // checked here.
            if (board.me().place() > 0 || board.me().played() > 0) {
                open = at;
                break;
            }
        }
        show(open);
    }

    public static void show(final GameBoards.Kind kind) {
        final class_310 client = class_310.method_1551();
        // Asks for fresh data before the screen exists; until it arrives, render shows the loading
        // or failure message.
        GameBoards.get().refresh(true);
        // Opening is queued through the client's execute, and whatever screen field_1755 holds at
        // that time becomes the parent that closing returns to.
        client.execute(() -> client.method_1507(new GameBoardScreen(client.field_1755, kind)));
    }

    @Override
    protected void method_25426() {
        // A panel of at most 460 by 280 px, shrunk on small windows to leave 10 px on each side,
        // then centred.
        panelWidth = Math.min(this.field_22789 - 20, 460);
        panelHeight = Math.min(this.field_22790 - 20, 280);
        left = (this.field_22789 - panelWidth) / 2;
        top = (this.field_22790 - panelHeight) / 2;
        // Only the first layout pass sets the start time, so a later pass does not replay the
        // opening animation.
        if (shownAt == 0L) shownAt = System.currentTimeMillis();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Hands the client back to the previous screen with the same call show() uses to open this
        // one.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25420(final class_332 graphics, final int mouseX,
                             final int mouseY, final float tick) {
        // Dims the whole window behind the panel with the partly transparent BACKDROP colour.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, BACKDROP);
    }

    @Override
    public void method_25394(final class_332 graphics, final int mouseX, final int mouseY,
                             final float tick) {
        // Stored for over(); hits and tooltip are reset because each part registers them again
        // below.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        hits.clear();
        tooltip = null;

        final int x = left;
        final int y = top;
        final int w = panelWidth;
        final int h = panelHeight;
        Draw.rounded(graphics, x, y, w, h, 7, WINDOW);
        Draw.border(graphics, x, y, w, h, 7, 1, BORDER);
        // Twelve 1 px lines under the top edge in a gold tone, with alpha falling from 14 at i = 0
        // to 1 at i = 11, a faint glow that fades downward.
        for (int i = 0; i < 12; i++) {
            Draw.rect(graphics, x + 7, y + 1 + i, w - 14, 1,
                    ((int) (14 * (1f - i / 12f)) << 24) | 0xFFC83D);
        }

        final GameBoards boards = GameBoards.get();
        final GameBoards.Board board = boards.board(kind);

        header(graphics, x, y, w);
        tabs(graphics, x + 12, y + 39, x + w - 12);

        final int bodyX = x + 12;
        final int bodyY = y + 63;
        final int bodyX1 = x + w - 12;
        final int bodyY1 = y + h - 10;
        // The own-figures card takes 40 % of the body width, held between 140 and 184 px; a 460 px
        // panel gives a 436 px body and a 174 px card, with an 8 px gap before it.
        final int cardW = Math.max(140, Math.min(184, Math.round((bodyX1 - bodyX) * 0.40f)));
        final int cardX = bodyX1 - cardW - 8;

        // Until the data is loaded, only the header and tabs are drawn with a message: the failure
        // text when the fetch failed, the loading text otherwise.
        if (!boards.loaded()) {
            centered(graphics, boards.failed() ? "Der Server ist gerade nicht erreichbar." : "Lädt die Bestenliste …",
                    (bodyX + bodyX1) / 2, (bodyY + bodyY1) / 2 - 4, GRAY);
        } else {
            final List<GameBoards.Entry> rows = week ? board.week() : board.top();
            // The podium gets half the body height plus 8, at most 96; with a 280 px panel the
            // body is 207 px high, so 111 is cut down to 96.
            final int podiumH = Math.min(96, (bodyY1 - bodyY) / 2 + 8);
            podium(graphics, rows, bodyX, bodyY, cardX, podiumH);
            list(graphics, rows, board, bodyX, bodyY + podiumH + 4, cardX, bodyY1);
            card(graphics, board, cardX + 8, bodyY, bodyX1, bodyY1, boards.full());
        }

        // The base screen draws after the panel, and the tooltip after that, so the tooltip lies
        // on top.
        super.method_25394(graphics, mouseX, mouseY, tick);
        if (tooltip != null) {
            graphics.method_51438(this.field_22793, class_2561.method_43470(tooltip), mouseX, mouseY);
        }
    }

    // ── Header and tabs ─────────────────────────────────────────

    private void header(final class_332 graphics, final int x, final int y, final int w) {
        // The board's item icon is drawn an eighth larger inside a pushed matrix, which is popped
        // again so later drawing keeps the normal scale.
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x + 11, y + 8);
        graphics.method_51448().scale(1.125f, 1.125f);
        graphics.method_51427(item(kind.icon()), 0, 0);
        graphics.method_51448().popMatrix();
        graphics.method_51433(this.field_22793, "Bestenliste", x + 34, y + 9, TEXT, false);

        final String subtitle = kind.label() + "  ·  " + (week ? "diese Woche" : "alle Zeiten");
        final int right = x + w - 12;
        final int toggleW = 100;
        // The subtitle gets the width left of the toggle (100), its 6 px gap, the 18 px close chip
        // and a 10 px margin; longer text is cut with an ellipsis.
        graphics.method_51433(this.field_22793,
                fit(subtitle, right - toggleW - 6 - 18 - 10 - (x + 34)),
                x + 34, y + 20, GRAY, false);

        final int tx = right - 18 - 6 - toggleW;
        // The two halves of one toggle: the active half is highlighted, and each half registers a
        // hit that calls setWeek.
        segment(graphics, tx, y + 10, toggleW / 2, "Gesamt", !week, () -> setWeek(false));
        segment(graphics, tx + toggleW / 2, y + 10, toggleW / 2, "Woche", week, () -> setWeek(true));

        chip(graphics, right - 18, y + 10, 18, "×", this::method_25419);

        Draw.rect(graphics, x + 12, y + 33, w - 24, 1, 0x14FFFFFF);
    }

    private void tabs(final class_332 graphics, final int left, final int top, final int right) {
        final GameBoards.Kind[] kinds = GameBoards.Kind.values();
        final int gap = 3;
        // Equal tab widths after 3 px gaps; for example 436 px and five kinds give (436 - 12) / 5
        // = 84 px each.
        final int w = (right - left - gap * (kinds.length - 1)) / kinds.length;
        for (int i = 0; i < kinds.length; i++) {
            final GameBoards.Kind entry = kinds[i];
            final int tx = left + i * (w + gap);
            final boolean selected = entry == kind;
            final boolean hover = over(tx, top, tx + w, top + 18);
            Draw.rounded(graphics, tx, top, w, 18, 4,
                    selected ? PRIMARY : hover ? CHIP_HOVER : 0x10FFFFFF);
            // A 1 px accent line under the selected tab; narrow tabs show
            // only the icon and name the board in a tooltip.
            if (selected) Draw.rect(graphics, tx + 4, top + 17, w - 8, 1, ACCENT);
            // Tabs of 44 px or more show the icon and the short tab name; narrower tabs centre the
            // 12 px icon on its own.
            final boolean fits = w >= 44;
            final int ix = fits ? tx + 4 : tx + (w - 12) / 2;
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(ix, top + 3);
            graphics.method_51448().scale(0.75f, 0.75f);
            graphics.method_51427(item(entry.icon()), 0, 0);
            graphics.method_51448().popMatrix();
            if (fits) {
                graphics.method_51433(this.field_22793,
                        fit(entry.tab(), w - 18 - 4), tx + 4 + 15, top + 5,
                        selected ? TEXT : GRAY, false);
            }
            if (hover && !fits) tooltip = entry.label();
            // Each tab's hit calls pick(), which does nothing for the tab already selected.
            hits.add(new Hit(tx, top, tx + w, top + 18, () -> pick(entry)));
        }
    }

    // ── Podium ──────────────────────────────────────────────────

    private void podium(final class_332 graphics, final List<GameBoards.Entry> rows,
                        final int left, final int top, final int right, final int height) {
        // Three slots of up to 80 px each, centred in the space left of the card.
        final int slot = Math.min(80, (right - left) / 3);
        final int cx = (left + right) / 2;
        final int bottom = top + height;
        // Second place is drawn left, first in the middle and third on the right: steps 0, 1 and 2
        // map to places 1, 0 and 2 and to slot offsets -1, 0 and +1 from the centre.
        final int[] order = { 1, 0, 2 };
        // Larger faces when the podium has the room for them.
        final int face = height >= 92 ? 24 : 16;
        // Room above the block for score, name and face.
        final int label = face + 25;
        // Full block heights for first, second and third place; the blocks
        // grow to them as the screen opens.
        final int[] trackMax = { height - label - 9, height - label - 17, height - label - 23 };
        // With a height of 96 the face is 24 px and label is 49, so the full blocks are 38, 30 and
        // 24 px high.
        for (int step = 0; step < 3; step++) {
            final int place = order[step];
            final int cardX = cx + (step - 1) * slot;
            // The start of growth is delayed by (2 - place) × 90 ms: third place starts at once,
            // second after 90 ms and first after 180 ms, and each grows over 420 ms.
            final float grown = ease(since() - (2 - place) * 90L, 420L);
            // At least 2 px, so each block shows even at the very start of the animation.
            final int track = Math.max(2, Math.round(trackMax[place] * grown));
            // The block is inset 3 px from each side of its slot; right2 holds its width, slot -
            // 6, not a coordinate.
            final int left2 = cardX - slot / 2 + 3;
            final int right2 = slot - 6;
            final int top2 = bottom - track;
            // With fewer than three rows, the missing places are null and get a faint empty block
            // marked "frei".
            final GameBoards.Entry entry = place < rows.size() ? rows.get(place) : null;
            final int tone = MEDALS[place];
            // An empty place keeps a faint block.
            Draw.rounded(graphics, left2, top2, right2, track, 3,
                    entry == null ? 0x0CFFFFFF : 0x30000000 | (tone & 0xFFFFFF));
            if (entry != null) {
                // A vertical gradient from a stronger to a weaker tint of the medal colour, then a
                // 2 px cap in the full medal colour on top of the block.
                graphics.method_25296(left2 + 1, top2 + 2, left2 + right2 - 1, bottom - 1,
                        0x78000000 | (tone & 0xFFFFFF), 0x14000000 | (tone & 0xFFFFFF));
                Draw.rect(graphics, left2 + 2, top2, right2 - 4, 2, tone);
            }
            // The place number shows once the block is tall enough for it.
            if (track >= 14) {
            // First place's number is drawn at 1.5× and the others at 1.25×, centred on the slot
            // by moving left half the unscaled text width.
            final float mark = place == 0 ? 1.5f : 1.25f;
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(cardX, top2 + 4);
            graphics.method_51448().scale(mark, mark);
            final String number = String.valueOf(place + 1);
            graphics.method_51433(this.field_22793, number, -this.field_22793.method_1727(number) / 2, 0,
                    entry == null ? DIM : tone, false);
            graphics.method_51448().popMatrix();
            }
            if (entry == null) {
                centered(graphics, "frei", cardX, top2 - 12, DIM);
                continue;
            }
            // The player's own name and face frame use the accent colour instead of the medal
            // tone.
            final boolean me = isMe(entry);
            // Score just above the block, the name above the score.
            final String prize = entry.score() + " " + unit(entry.score());
            centered(graphics, fit(prize, slot), cardX, top2 - 11, tone);
            centered(graphics, fit(entry.name(), slot), cardX, top2 - 21,
                    me ? ACCENT : TEXT);
            // The face sits label px above the block top, which leaves room for the name and score
            // lines between face and block; the 1 px frame is drawn first, then the face inside
            // it.
            final int faceTop = top2 - label;
            Draw.rect(graphics, cardX - face / 2 - 1, faceTop - 1, face + 2, face + 2,
                    me ? ACCENT : tone);
            // Skin from the tab list where the player is known, a default skin otherwise.
            class_7532.method_52722(graphics, skinOf(entry.name(), entry.id()),
                    cardX - face / 2, faceTop, face);
            // The crown for first place sits just above the face, drawn in
            // dots of an eighth of the face size.
            final int pixel = face / 8;
            // Centres the 9-dot crown: a 24 px face gives pixel 3, so dots are 3 wide and 2 high,
            // left = cardX - 13 - 1 and top = faceTop - 10, and the 8 px crown ends 2 px above the
            // face; a 16 px face gives 2 by 1 dots at cardX - 9 and faceTop - 6.
            if (place == 0) {
                crown(graphics, cardX - 9 * pixel / 2 - pixel % 2, faceTop - 2 - 4 * (pixel - 1),
                        pixel, pixel - 1, tone);
            }
            // The hover area covers the block and the face, name and score above it.
            if (over(left2, faceTop - 8, left2 + right2, bottom)) {
                tooltip = about(entry, place + 1);
            }
        }
    }

    /** The crown pixel art, one rectangle of the given dot size per '#'. */
    private void crown(final class_332 graphics, final int left, final int top,
                       final int dotW, final int dotH, final int tone) {
        // Each '#' in CROWN becomes one dotW by dotH rectangle and each '.' leaves a gap, row by
        // row from the top.
        for (int row = 0; row < CROWN.length; row++) {
            for (int col = 0; col < CROWN[row].length(); col++) {
                if (CROWN[row].charAt(col) == '#') {
                    Draw.rect(graphics, left + col * dotW, top + row * dotH, dotW, dotH, tone);
                }
            }
        }
    }

    // ── The list below the podium ───────────────────────────────

    private void list(final class_332 graphics, final List<GameBoards.Entry> rows,
                      final GameBoards.Board board, final int left, final int top,
                      final int right, final int bottom) {
        final GameBoards.Mine mine = board.me();
        // The place and score are taken from the same period as the rows on show.
        final int myRank = week ? mine.weekPlace() : mine.place();
        final int myScore = week ? mine.weekScore() : mine.score();
        // Your place lies past the listed rows: leave room to pin your line.
        final int below = myRank > rows.size() ? 1 : 0;
        // When the player's place lies past the listed rows, two rows (24 px) are kept free below
        // the scroll area for the ellipsis and the pinned line; a place of 0 is never past the
        // rows, so nothing is reserved for it.
        final int scrollBottom = below != 0 ? bottom - 24 : bottom;
        // The scroll area ends on whole rows: top 100 and scrollBottom 170 give 70 / 12 = 5 rows,
        // so visible becomes 160.
        final int visible = top + Math.max(0, (scrollBottom - top) / ROW_HEIGHT) * ROW_HEIGHT;

        if (rows.isEmpty()) {
            // Nobody on this board yet.
            final String say = week ? "Diese Woche noch nichts: der erste Sieg bringt Platz 1."
                    : (kind == GameBoards.Kind.RACE
                    ? "Noch keine Rennpunkte: fahr ein Rennen mit vielen."
                    : "Noch keine Siege: der erste Sieg holt Platz 1.");
            // The empty-board message is wrapped and each line centred, stopping before a line
            // would pass the bottom of the scroll area.
            int lineY = top + 4;
            for (final class_5481 line
                    : this.field_22793.method_1728(class_2561.method_43470(say), right - left)) {
                if (lineY + 9 > visible) break;
                graphics.method_51430(this.field_22793, line,
                        left + Math.max(0, (right - left - this.field_22793.method_30880(line)) / 2),
                        lineY, GRAY, false);
                lineY += 10;
            }
        }

        // Places from four on scroll; the podium does not.
        final int hidden = Math.max(0, rows.size() - 3);
        final int room = visible - top;
        listX0 = left;
        listY0 = top;
        listX1 = right;
        listY1 = visible;
        // The scroll range is the height of the rows from place four on, minus the visible room:
        // 20 rows give 17 × 12 = 204 px, and with 60 px of room the list scrolls up to 144 px.
        scrollMost = Math.max(0, hidden * ROW_HEIGHT - room);
        // Clamped again on each frame because a refresh or a board switch can shrink the list
        // under the current scroll.
        scroll = Math.min(scroll, scrollMost);

        // Bar lengths are relative to first place's score, taken as at least 1 so empty or
        // all-zero boards never divide by zero.
        final int reference = rows.isEmpty() ? 1 : Math.max(1, rows.get(0).score());
        // The rows are drawn between this call and the matching call after the loop, both tied to
        // the list box; rows wholly outside the box are skipped in the loop.
        graphics.method_44379(left, top, right, visible);
        for (int i = 3; i < rows.size(); i++) {
            // Row i (counted from 0) is place i + 1, moved up by scroll; index i - 3 chooses its
            // stripe colour and animation delay.
            final int y = top + (i - 3) * ROW_HEIGHT - scroll;
            if (y + ROW_HEIGHT < top || y > visible) continue;
            row(graphics, rows.get(i), i + 1, reference, left, y, right, i - 3);
        }
        graphics.method_44380();

        if (scrollMost > 0) {
            final int track = visible - top;
            // The thumb length is track² / (track + scrollMost), at least 8 px: a 60 px track with
            // 144 px of scroll gives 3600 / 204 = 17 px, and its top moves down 43 px as scroll
            // goes from 0 to scrollMost.
            final int thumb = Math.max(8, track * track / (track + scrollMost));
            final int thumbY = top + Math.round((track - thumb) * (scroll / (float) scrollMost));
            Draw.rect(graphics, right + 2, top, 2, track, 0x10FFFFFF);
            Draw.rect(graphics, right + 2, thumbY, 2, thumb, 0x60FFFFFF);
        }

        // filled tracks where drawn content ends, so the pinned line and footer note are placed
        // below it without overlapping.
        int filled = Math.min(visible, top + hidden * ROW_HEIGHT - scroll);
        // With one to three entries, everyone is on the podium, so a note fills the empty list
        // when it fits.
        if (!rows.isEmpty() && rows.size() <= 3 && filled + 10 <= visible) {
            centered(graphics, "Platz 4 bis 10 sind noch frei.", (left + right) / 2, top + 4, DIM);
            filled = top + 14;
        }
        if (below != 0 && myRank > 0) {
            // The pinned line goes one row below the content, but no lower than the last row slot
            // above bottom: content ending at 160 with bottom 184 gives y = 172, with the ellipsis
            // at 161; on the week board played and won are passed as 0.
            final int y = Math.min(bottom - ROW_HEIGHT, Math.max(filled, top) + ROW_HEIGHT);
            centered(graphics, "…", (left + right) / 2, y - ROW_HEIGHT + 1, GRAY);
            filled = y + ROW_HEIGHT;
            // Your own line, built from your own figures.
            row(graphics, new GameBoards.Entry(GameRelay.me(), GameRelay.myName(), myScore,
                    week ? 0 : mine.played(), week ? 0 : mine.won()), myRank, reference, left, y, right, 0);
        }

        // The footer note needs 14 px below the content; the all-time board shows it only when the
        // board reports any players.
        if ((week || board.players() > 0) && filled + 14 <= bottom) {
            final String note = week ? "Eine neue Woche beginnt am Montag."
                    : board.players() + " Spieler auf der Liste";
            graphics.method_51433(this.field_22793, fit(note, right - left),
                    left + 2, bottom - 9, DIM, false);
        }
    }

    /** One row of the list. Names are clipped to fit. */
    private void row(final class_332 graphics, final GameBoards.Entry entry, final int rank,
                     final int reference, final int left, final int y, final int right,
                     final int index) {
        final boolean me = isMe(entry);
        // Hover also needs the mouse inside the list, so a row scrolled partly above the list top
        // does not react to the cursor over the podium.
        final boolean hover = over(left, y, right, y + ROW_HEIGHT) && mouseY >= listY0;
        // The background is an accent tint for the player's own row and lighter on hover; other
        // rows alternate stripes by index.
        Draw.rect(graphics, left, y, right - left, ROW_HEIGHT - 1,
                me ? 0x283DE0FF : hover ? 0x14FFFFFF
                        : index % 2 == 0 ? 0x08FFFFFF : 0x04FFFFFF);

        // The bars grow their widths when the screen opens, each a beat
        // after the last.
        final float grown = ease(since() - 250L - index * 40L, 500L);
        // The bar width is the score's share of the top score, capped at the full width, times the
        // animation: 300 px wide, 30 of 60 points and grown 0.5 give 75 px.
        int bar = Math.round((right - left) * Math.min(1f, entry.score() / (float) reference) * grown);
        // A nonzero score gets a stub of at least 4 px once grown, so small scores stay visible.
        if (entry.score() > 0) bar = Math.max(Math.round(4 * grown), bar);
        Draw.rect(graphics, left, y, bar, ROW_HEIGHT - 1, me ? 0x483DE0FF : 0x303DE0FF);
        if (me) Draw.rect(graphics, left, y, 2, ROW_HEIGHT - 1, ACCENT);

        // Rank right-aligned before the face.
        final String number = rank + ".";
        // The rank text ends at left + 16, right-aligned so that numbers of different widths line
        // up before the 8 px face at left + 19.
        graphics.method_51433(this.field_22793, number, left + 16 - this.field_22793.method_1727(number), y + 2,
                GRAY, false);
        class_7532.method_52722(graphics, skinOf(entry.name(), entry.id()), left + 19, y + 2, 8);

        final String prize = String.valueOf(entry.score());
        final int pw = this.field_22793.method_1727(prize);
        // The score is right-aligned 4 px from the edge, and the name gets the width left between
        // left + 30 and 4 px before the score.
        graphics.method_51433(this.field_22793, prize, right - 4 - pw, y + 2, TEXT, false);
        graphics.method_51433(this.field_22793,
                fit(entry.name(), right - 4 - pw - (left + 30) - 4),
                left + 30, y + 2, me ? ACCENT : TEXT, false);

        if (hover) tooltip = about(entry, rank);
    }

    // ── Your own card ───────────────────────────────────────────

    /**
     * {@code full} is whether the server sends the detailed figures: only
     * then do the win-loss bar, the stat cells, the form dots and the gap
     * to the next place get painted. Without it the card shows the places
     * and a note.
     */
    private void card(final class_332 graphics, final GameBoards.Board board,
                      final int left, final int top, final int right, final int bottom, final boolean full) {
        // The card content is laid out top-down with a running y; each later block checks that it
        // fits above bottom before drawing, so small cards drop the lower blocks.
        Draw.rounded(graphics, left, top, right - left, bottom - top, 5, CARD);
        Draw.border(graphics, left, top, right - left, bottom - top, 5, 1, 0x10FFFFFF);

        final GameBoards.Mine mine = board.me();
        final int l = left + 8;
        final int r = right - 8;
        int y = top + 7;
        graphics.method_51433(this.field_22793, "Deine Werte", l, y, ACCENT, false);
        y += 13;

        // With no all-time place, no games and no week place, the player gets the joining hint
        // instead of figures.
        if (mine.place() == 0 && mine.played() == 0 && mine.weekPlace() == 0) {
            notYet(graphics, l, y, r, bottom);
            return;
        }

        final boolean weekly = week;
        // The big number follows the selected period; places 1 to 3 take their medal colour, other
        // places plain text.
        final int rank = weekly ? mine.weekPlace() : mine.place();
        final int score = weekly ? mine.weekScore() : mine.score();
        final String big = rank > 0 ? rank + "." : "–";
        final int tone = rank > 0 && rank <= 3 ? MEDALS[rank - 1] : TEXT;
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(l, y);
        graphics.method_51448().scale(2f, 2f);
        graphics.method_51433(this.field_22793, big, 0, 0, tone, false);
        graphics.method_51448().popMatrix();

        // The side lines start after the big number, whose width is doubled by the 2× scale, plus
        // 6 px.
        final int bx = l + this.field_22793.method_1727(big) * 2 + 6;
        final String sub = weekly ? "diese Woche"
                : board.players() > 0 ? "von " + board.players() : "alle Zeiten";
        graphics.method_51433(this.field_22793, fit(sub, r - bx), bx, y, GRAY, false);
        final String total = rank > 0 ? score + " " + unit(score) : "noch nichts";
        graphics.method_51433(this.field_22793, fit(total, r - bx), bx, y + 9, TEXT, false);
        y += 21;

        // The other board's place, in one line.
        final int otherRank = weekly ? mine.place() : mine.weekPlace();
        final int otherScore = weekly ? mine.score() : mine.weekScore();
        // The other period's place is shown only when the player is ranked there and the line
        // fits.
        if (otherRank > 0 && y + 9 <= bottom - 4) {
            graphics.method_51433(this.field_22793, fit((weekly ? "Gesamt: " : "Woche: ")
                            + otherRank + ". Platz  ·  " + otherScore + " " + unit(otherScore), r - l),
                    l, y, GRAY, false);
            y += 12;
        }

        // Without the full figures, the card ends with a wrapped note after the places.
        if (!full) {
            wrapped(graphics, "Spiele, Serien und Bestwerte zeigt die Bestenliste nach dem"
                            + " nächsten Server-Update.", l, y + 2, r - l, bottom - 6, DIM);
            return;
        }

        // Wins, draws and losses as one bar: green left, draws after it,
        // red right.
        if (mine.played() > 0 && y + 26 <= bottom - 4) {
            final int rate = mine.rate();
            graphics.method_51433(this.field_22793,
                    kind == GameBoards.Kind.RACE ? "Anteil 1. Plätze" : "Siegquote", l, y, GRAY, false);
            final String share = rate + " %";
            graphics.method_51433(this.field_22793, share, r - this.field_22793.method_1727(share), y,
                    rate >= 50 ? GREEN : TEXT, false);
            y += 11;
            final int mini = r - l;
            final float grown = ease(since() - 150L, 600L);
            // Segment widths are shares of played games scaled by the animation: a 150 px bar with
            // 5 won, 2 drawn and 3 lost of 10 gives 75, 30 and 45 px; wins start at the left,
            // draws follow them and losses are anchored at the right end.
            final int wins = Math.round((float) (mini * mine.won()) / mine.played() * grown);
            final int draws = Math.round((float) (mini * mine.drawn()) / mine.played() * grown);
            final int losses = Math.round((float) (mini * mine.lost()) / mine.played() * grown);
            Draw.rect(graphics, l, y, mini, 4, 0x14FFFFFF);
            Draw.rect(graphics, l, y, wins, 4, GREEN);
            Draw.rect(graphics, l + wins, y, draws, 4, DRAW);
            Draw.rect(graphics, r - losses, y, losses, 4, RED);
            y += 7;
            // Race boards count first places against other places and show no draws.
            final String wld = mine.won() + (kind == GameBoards.Kind.RACE ? " erste" : " S") + "  ·  "
                    + (kind == GameBoards.Kind.RACE ? "" : mine.drawn() + " U  ·  ") + mine.lost()
                    + (kind == GameBoards.Kind.RACE ? " andere" : " N");
            // A positive since is read as epoch milliseconds and shown as day and month in the
            // system time zone; zero or less leaves the tail empty.
            final String tail = mine.since() > 0
                    ? "seit " + DAY.format(Instant.ofEpochMilli(mine.since()).atZone(ZoneId.systemDefault()))
                    : "";
            graphics.method_51433(this.field_22793, fit(wld, r - l), l, y, DIM, false);
            // The date is drawn right-aligned only when it fits after the counts with 10 px to
            // spare.
            if (!tail.isEmpty()
                    && this.field_22793.method_1727(wld) + 10 + this.field_22793.method_1727(tail) <= r - l) {
                graphics.method_51433(this.field_22793, tail, r - this.field_22793.method_1727(tail), y, DIM, false);
            }
            if (over(l, y - 11, r, y + 9)) {
                tooltip = "Gewonnen, unentschieden, verloren: alle Spiele, die zählen"
                        + (tail.isEmpty() ? "" : ", " + tail);
            }
            y += 13;
        }

        // Up to four small stat cells, two per row.
        final List<String[]> stats = new ArrayList<>();
        // Two fixed cells come first, then the kind's optional best and more cells, showing "–"
        // for negative values; the current streak and losses fill in while fewer than four, so the
        // list holds four cells in every case.
        stats.add(new String[] { kind.rounds(), String.valueOf(mine.played()) });
        stats.add(new String[] { "Beste Serie", String.valueOf(mine.bestStreak()) });
        if (kind.bestLabel() != null) stats.add(new String[] { kind.bestLabel(),
                mine.best() >= 0 ? kind.best(mine.best()) : "–" });
        if (kind.moreLabel() != null) stats.add(new String[] { kind.moreLabel(),
                mine.more() >= 0 ? kind.more(mine.more()) : "–" });
        if (stats.size() < 4) stats.add(new String[] { "Serie jetzt", String.valueOf(mine.streak()) });
        if (stats.size() < 4) stats.add(new String[] { "Niederlagen", String.valueOf(mine.lost()) });

        final int cellW = (r - l - 4) / 2;
        int index = 0;
        // Rows of two 22 px cells on a 25 px pitch are drawn while each row fits above bottom - 4.
        while (index < stats.size() && index < 4 && y + 22 <= bottom - 4) {
            for (int col = 0; col < 2 && index + col < stats.size(); col++) {
                final int ix = l + col * (cellW + 4);
                Draw.rounded(graphics, ix, y, cellW, 22, 3, 0x0CFFFFFF);
                small(graphics, stats.get(index + col)[0], ix + 4, y + 2, cellW - 8, GRAY);
                graphics.method_51433(this.field_22793, fit(stats.get(index + col)[1], cellW - 8),
                        ix + 4, y + 12, TEXT, false);
            }
            y += 25;
            index += 2;
        }

        // The last ten results as dots, the newest at the right end:
        // green = win, yellow = draw, red = loss.
        if (y + 20 <= bottom - 2) {
            graphics.method_51433(this.field_22793, "Letzte " + kind.rounds(), l, y + 1, GRAY, false);
            y += 11;
            final String form = mine.form();
            final int dot = 7;
            // The gap between the ten 7 px dots is the spare width split over nine gaps, held
            // between 1 and 3 px.
            final int step = Math.max(1, Math.min(3, (r - l - 10 * dot) / 9));
            for (int i = 0; i < 10; i++) {
                final int ix = l + i * (dot + step);
                // Results are right-aligned: with form "WWL", slots 0 to 6 stay empty and 7 to 9
                // show W, W and L; a form longer than ten shows its last ten characters.
                final int entry = i - (10 - form.length());
                if (entry < 0) {
                    Draw.rect(graphics, ix, y, dot, dot, 0x10FFFFFF);
                } else {
                    final char result = form.charAt(entry);
                    Draw.rect(graphics, ix, y, dot, dot,
                            result == 'W' ? GREEN : result == 'D' ? DRAW : RED);
                }
            }
            if (over(l, y, r, y + dot)) {
                tooltip = "Grün gewonnen, Gelb unentschieden, Rot verloren (neueste rechts)";
            }
            y += dot + 6;
        }

        // How far it is to the next place up.
        final List<GameBoards.Entry> boardRows = weekly ? board.week() : board.top();
        // rank - 2 is the index of the entry one place up, so the rank must be above 1 and that
        // entry must lie within the rows.
        if (rank > 1 && rank - 2 < boardRows.size() && y + 9 <= bottom - 4) {
            // The points needed to pass the player above, at least 1: at place 5 with 12 points
            // against 15 above, 15 - 12 + 1 = 4.
            final int gapPoints = Math.max(1, boardRows.get(rank - 2).score() - score + 1);
            final String hint = "Noch " + gapPoints + " " + unit(gapPoints) + ", dann "
                    + (rank == 2 ? "bist du vorn." : "überholst du Platz " + (rank - 1) + ".");
            // The full sentence is drawn when all its wrapped lines fit; otherwise a one-line
            // short form is drawn.
            if (y + lines(hint, r - l) * 10 - 1 <= bottom - 4) {
                wrapped(graphics, hint, l, y, r - l, bottom - 4, 0xFFE8C66A);
            } else {
                graphics.method_51433(this.field_22793,
                        fit("Noch " + gapPoints + " " + unit(gapPoints) + " bis Platz " + (rank - 1),
                                r - l), l, y, 0xFFE8C66A, false);
            }
        }
    }

    /**
     * Formats the date after "seit" as day and month only.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.");

    private void notYet(final class_332 graphics, final int left, int top,
                        final int right, final int bottom) {
        final int w = right - left;
        final String hint = kind == GameBoards.Kind.RACE
                ? "Fahr ein Rennen mit vielen (Gokart-Fenster): jeder Platz bringt Punkte."
                : "Lade jemanden mit ChronoKit ein: Menü › Mimis › Spiele.";
        final String rules = kind == GameBoards.Kind.RACE
                ? "Punkte gibt es, sobald zwei Fahrer im Ziel sind."
                : "Es zählen Spiele ab 15 Sekunden, gegen denselben Spieler bis zu 10 am Tag.";
        // Each wrapped line takes 10 px, and the rules get 6 px more for the gap above them.
        final int hintH = lines(hint, w) * 10;
        final int rulesH = lines(rules, w) * 10 + 6;
        final int free = bottom - 4 - top;
        // The icon only when everything fits below it, and the rules only
        // when hint and rules fit together, so the texts never overlap.
        final boolean draw = 57 + hintH + rulesH <= free;
        // The 57 px case counts 44 px for the icon block plus the 13 px heading; without the icon
        // only the heading is counted.
        final boolean two = 13 + hintH + rulesH <= free;
        if (draw) {
            Draw.rounded(graphics, left, top + 2, 34, 34, 6, 0x0CFFFFFF);
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(left + 5, top + 7);
            graphics.method_51448().scale(1.5f, 1.5f);
            graphics.method_51427(item(kind.icon()), 0, 0);
            graphics.method_51448().popMatrix();
            top += 44;
        }
        graphics.method_51433(this.field_22793, "Noch nicht dabei", left, top, TEXT, false);
        // The rules start 6 px below where the hint's last drawn line ended.
        final int yy = wrapped(graphics, hint, left, top + 13, w, bottom - 4, GRAY);
        if (two) wrapped(graphics, rules, left, yy + 6, w, bottom - 4, DIM);
    }

    /** How many lines the wrap below produces, for the group layout. */
    private int lines(final String text, final int width) {
        // Uses the same wrapping call as wrapped(), so the count matches the lines it draws when
        // the limit allows them all.
        return this.field_22793.method_1728(class_2561.method_43470(text), width).size();
    }

    /**
     * One line of text that is scaled down, to no less than 75 %, when it
     * does not fit, and clipped if it still does not fit at that size.
     */
    private void small(final class_332 graphics, final String text, final int x, final int y,
                       final int maxWidth, final int color) {
        final int full = this.field_22793.method_1727(text);
        if (full <= maxWidth) {
            graphics.method_51433(this.field_22793, text, x, y, color, false);
            return;
        }
        // Scales to fit but not below 0.75: a 120 px label in 100 px gets about 0.83, and a 200 px
        // label stops at 0.75.
        final float ratio = Math.max(0.75f, maxWidth / (float) full);
        graphics.method_51448().pushMatrix();
        // Moves the smaller text down by half the height lost from a 9 px line, 1.125 px at 0.75,
        // so it stays centred in the line.
        final float sink = (1f - ratio) * 4.5f;
        graphics.method_51448().translate(x, y + sink);
        graphics.method_51448().scale(ratio, ratio);
        // The width limit is divided by the ratio because it is measured in the scaled space: 100
        // px at 0.75 allows about 133 unscaled px.
        graphics.method_51433(this.field_22793, fit(text, (int) (maxWidth / ratio)), 0, 0, color, false);
        graphics.method_51448().popMatrix();
    }

    // ── Parts ───────────────────────────────────────────────────

    private void segment(final class_332 graphics, final int left, final int top, final int width,
                         final String label, final boolean selected, final Runnable action) {
        // One half of a flat 16 px toggle; its hit area matches the drawn rectangle.
        final boolean hover = over(left, top, left + width, top + 16);
        Draw.rect(graphics, left, top, width, 16,
                selected ? PRIMARY : hover ? CHIP_HOVER : CHIP);
        graphics.method_51433(this.field_22793, label,
                left + (width - this.field_22793.method_1727(label)) / 2, top + 4,
                selected ? TEXT : GRAY, false);
        hits.add(new Hit(left, top, left + width, top + 16, action));
    }

    private void chip(final class_332 graphics, final int left, final int top, final int width,
                      final String label, final Runnable action) {
        // A rounded 16 px button, used for the close chip, whose action is the screen's own close
        // method.
        Draw.rounded(graphics, left, top, width, 16, 4,
                over(left, top, left + width, top + 16) ? CHIP_HOVER : CHIP);
        graphics.method_51433(this.field_22793, label,
                left + (width - this.field_22793.method_1727(label)) / 2, top + 4, TEXT, false);
        hits.add(new Hit(left, top, left + width, top + 16, action));
    }

    /** Wraps a paragraph instead of clipping it to one line. */
    private int wrapped(final class_332 graphics, final String text, final int left, int top,
                        final int width, final int limit, final int color) {
        for (final class_5481 line
                : this.field_22793.method_1728(class_2561.method_43470(text), width)) {
            // Stops before a line whose 9 px would pass limit, and returns the y below the last
            // drawn line so callers can place text after it.
            if (top + 9 > limit) break;
            graphics.method_51430(this.field_22793, line, left, top, color, false);
            top += 10;
        }
        return top;
    }

    private void centered(final class_332 graphics, final String text, final int cx, final int y,
                          final int color) {
        graphics.method_51433(this.field_22793, text, cx - this.field_22793.method_1727(text) / 2, y, color, false);
    }

    private String about(final GameBoards.Entry entry, final int rank) {
        // Tooltip text with place, name and score; games and win rate are added only on the
        // all-time board and only when the entry has games.
        final StringBuilder text = new StringBuilder(rank + ". " + entry.name()
                + "  ·  " + entry.score() + " " + unit(entry.score()));
        if (!week && entry.played() > 0) {
            text.append("  ·  ").append(entry.played()).append(' ').append(kind.rounds())
                    .append("  ·  ").append(entry.rate()).append(" % Siege");
        }
        return text.toString();
    }

    /** Points on the race board, wins everywhere else. */
    private String unit(final int count) {
        // The singular is used only for exactly 1; zero and all other counts take the plural.
        if (kind == GameBoards.Kind.RACE) return count == 1 ? "Punkt" : "Punkte";
        return count == 1 ? "Sieg" : "Siege";
    }

    private boolean isMe(final GameBoards.Entry entry) {
        // Matches by id when the entry has one, otherwise by name, ignoring case.
        return !entry.id().isEmpty() ? entry.id().equals(GameRelay.me())
                : entry.name().equalsIgnoreCase(GameRelay.myName());
    }

    /** Milliseconds since the screen opened or the board last changed. */
    private long since() {
        return System.currentTimeMillis() - shownAt;
    }

    /** Cubic ease-out over {@code span} ms, clamped to 1.0 afterwards. */
    private static float ease(final long elapsed, final long span) {
        // The progress is clamped to 0..1 before easing, so negative elapsed times from the delays
        // give 0; halfway through, 0.5 becomes 1 - 0.125 = 0.875.
        final float raw = Math.max(0f, Math.min(1f, elapsed / (float) span));
        return 1f - (1f - raw) * (1f - raw) * (1f - raw);
    }

    private boolean over(final int x0, final int y0, final int x1, final int y1) {
        // Half-open bounds, the same rule as Hit.contains.
        return mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }

    private String fit(final String text, final int space) {
        if (this.field_22793.method_1727(text) <= space) return text;
        // Cuts the text to the space left after the ellipsis's own width, so the result with "…"
        // added fits the space.
        return this.field_22793.method_27523(text, Math.max(0, space - this.field_22793.method_1727("…"))) + "…";
    }

    // ── Actions ─────────────────────────────────────────────────

    private void pick(final GameBoards.Kind next) {
        // Does nothing for the current board, so clicking the active tab keeps the scroll and the
        // animation.
        if (next == kind) return;
        kind = next;
        // Each switch starts at the top of the list and replays the grow animations from now.
        scroll = 0;
        shownAt = System.currentTimeMillis();
    }

    private void setWeek(final boolean on) {
        // Does nothing when the period is already selected, as pick() does for boards.
        if (on == week) return;
        week = on;
        scroll = 0;
        shownAt = System.currentTimeMillis();
    }

    /**
     * A face for a place on the board: from the tab list when the player
     * is known there, otherwise the default skin for the UUID in the
     * entry's id, or, if that id is not a 32-digit hex UUID, for a UUID
     * derived from the name.
     */
    private static class_8685 skinOf(final String name, final String id) {
        final class_310 client = class_310.method_1551();
        // When method_1562 returns an object, its method_2874 lookup by name is tried first.
        if (client.method_1562() != null) {
            final class_640 known = client.method_1562().method_2874(name);
            if (known != null) return known.method_52810();
        }
        try {
            // The id's two halves are parsed as unsigned 16-digit hex numbers; a short or non-hex
            // id throws, and the fallback builds a name-based UUID from the UTF-8 name, so one
            // name gets the same face each time.
            return class_1068.method_4648(new UUID(
                    Long.parseUnsignedLong(id.substring(0, 16), 16),
                    Long.parseUnsignedLong(id.substring(16, 32), 16)));
        } catch (final RuntimeException ignored) {
            return class_1068.method_4648(
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static class_1799 item(final String path) {
        // Prefixes "minecraft:" to the given path before the lookup.
        return ArsenalStage.item("minecraft:" + path);
    }

    @Override
    public boolean method_25402(final class_11909 event, final boolean trusted) {
        // Only events whose method_74245() is 0 are matched against hits; other events and misses
        // go to the base screen.
        if (event.method_74245() == 0) {
            // Walks backwards so the area registered last, which lies on top, wins where areas
            // overlap.
            for (int i = hits.size() - 1; i >= 0; i--) {
                final Hit hit = hits.get(i);
                if (hit.contains(event.comp_4798(), event.comp_4799())) {
                    click();
                    hit.action().run();
                    return true;
                }
            }
        }
        return super.method_25402(event, trusted);
    }

    @Override
    public boolean method_25401(final double x, final double y, final double scrollX, final double scrollY) {
        // The range reaches 6 px past the list so the wheel also works over the scrollbar at right
        // + 2; each wheel unit moves 24 px, a positive scrollY scrolls up, and the result is
        // clamped to 0..scrollMost.
        if (x >= listX0 && x < listX1 + 6 && y >= listY0 && y < listY1) {
            // Two rows per wheel step.
            scroll = Math.max(0, Math.min(scrollMost, scroll - (int) Math.round(scrollY * ROW_HEIGHT * 2)));
            return true;
        }
        return super.method_25401(x, y, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(final class_11908 event) {
        final GameBoards.Kind[] kinds = GameBoards.Kind.values();
        final int key = event.comp_4795();
        // Keys 263 and 262 step back and forward through the kinds, wrapping at both ends: adding
        // kinds.length before the modulo keeps it positive, so stepping back from ordinal 0 lands
        // on the last kind.
        if (key == 263 || key == 262) {
            final int step = key == 263 ? -1 : 1;
            pick(kinds[(kind.ordinal() + step + kinds.length) % kinds.length]);
            click();
            return true;
        }
        // Keys from 49 upward choose a kind by offset, 49 for the first, and only as many keys as
        // there are kinds are accepted.
        if (key >= 49 && key < 49 + kinds.length) {
            pick(kinds[key - 49]);
            click();
            return true;
        }
        // Key 87 switches between the all-time and week figures.
        if (key == 87) {
            setWeek(!week);
            click();
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Plays the sound shared by each handled click and key press.
     */
    private static void click() {
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_47978(class_3417.field_15015, 1f));
    }
}
