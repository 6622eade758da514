/*
 * Draws one centered panel for the current match held by `games` and turns mouse clicks and number
 * or lane keys into calls back on `games`. On each frame, shown() picks the match to display. When
 * a new match object appears, it resets the per-match animation fields. The frame then draws the
 * frame and header, hands off to duel, four, dance or a soccer score line, and finishes with the
 * footer and the winner overlay. Animations run on wall-clock milliseconds. The counters
 * roundsSeen and stonesSeen are compared with the game state on every frame, so an animation
 * starts on the first frame that shows a new round or stone. Drawing and hit-testing both use the
 * geometry that method_25426 stores in left, top, panelWidth and panelHeight.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonObject;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.preiswaechter.games.DanceGame;
import de.alvera.preiswaechter.games.DancePractice;
import de.alvera.preiswaechter.games.DuelRules;
import de.alvera.preiswaechter.games.FourRules;
import de.alvera.preiswaechter.games.MimiGame;
import de.alvera.preiswaechter.games.MimiGames;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_6880;

/**
 * Das Mimi-Fenster: Duell (Schnick-Schnack-Schnuck mit Gegenständen auf
 * Karten), Vier gewinnt und Tanz. Fußball läuft draußen, hier steht nur der
 * Spielstand.
 */
public final class MimiGameScreen extends class_437 {

    /**
     * Colours are ARGB ints whose top byte is opacity. PANEL is partly see-through; the other
     * colours here are opaque.
     */
    private static final int PANEL = 0xE0101418;
    private static final int EDGE = 0xFF2A9DB5;
    private static final int TEXT = 0xFFE6E9EF;
    private static final int GRAY = 0xFF8A93A3;
    private static final int GREEN = 0xFF3DDC84;
    private static final int ORANGE = 0xFFF26A1B;
    private static final int YELLOW = 0xFFFFC83D;
    private static final int RED = 0xFFFF4D4D;
    /**
     * These set the size and spacing of the three duel move buttons. moveLeft, the drawing code
     * and method_25402 all read them, so changing them moves the drawn buttons and their click
     * areas together.
     */
    private static final int MOVE_WIDTH = 96;
    private static final int MOVE_HEIGHT = 44;
    private static final int MOVE_GAP = 8;

    /**
     * Every piece of match state comes from this object, and every player action is sent back to
     * it. The screen itself holds only animation and layout state.
     */
    private final MimiGames games;
    /**
     * This is the panel's top-left corner, set in method_25426. All drawing and click offsets are
     * relative to it.
     */
    private int left, top;
    private int panelWidth, panelHeight;

    /**
     * The constructor is private, so instances come only from open().
     */
    private MimiGameScreen(MimiGames games) {
        super(class_2561.method_43470("Mimi-Spiel"));
        this.games = games;
    }

    /**
     * If a MimiGameScreen is already showing, this does nothing. Otherwise it opens the game
     * window only when replaceChat is set, when no screen is open, or when the open screen counts
     * as chat. Any other open screen is left in place.
     */
    public static void open(MimiGames games, boolean replaceChat) {
        class_310 client = class_310.method_1551();
        // The current-screen check and the switch run together inside one task passed to
        // client.execute.
        client.execute(() -> {
            class_437 current = client.field_1755;
            // `class_408` ist der Chat; andere Chat-Fenster werden am Klassennamen erkannt.
            boolean chatOpen = current instanceof class_408
                    || (current != null && current.getClass().getName().toLowerCase(Locale.ROOT).contains("chat"));
            // This returns before replaceChat is tested, so repeated calls never stack a second
            // game window.
            if (current instanceof MimiGameScreen) return;   // schon offen
            if (replaceChat || current == null || chatOpen) {
                client.method_1507(new MimiGameScreen(games));
            }
        });
    }

    @Override
    protected void method_25426() {    // init
        MimiGames.Match match = games.match();
        boolean dance = match != null && match.game() == MimiGame.DANCE;
        // The dance panel is 470×330 and the others are 340×236, each clamped to leave at least 8
        // px per side. For example, at a width of 400 the dance width is min(384, 470) = 384 and
        // left = (400 − 384) / 2 = 8. The size depends on games.match() at the time this runs.
        this.panelWidth = Math.min(field_22789 - 16, dance ? 470 : 340);
        this.panelHeight = Math.min(field_22790 - 16, dance ? 330 : 236);
        this.left = (field_22789 - panelWidth) / 2;
        this.top = (field_22790 - panelHeight) / 2;
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // kein Verdunkeln
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // If shown() returns null (no live match, and no finished dance kept with a result), the
        // window closes and nothing is drawn.
        MimiGames.Match match = shown();
        if (match == null) { method_25419(); return; }

        // The EDGE rectangle is one pixel larger on every side and PANEL is filled over it, which
        // leaves a 1 px border.
        context.method_25294(left - 1, top - 1, left + panelWidth + 1, top + panelHeight + 1, EDGE);
        context.method_25294(left, top, left + panelWidth, top + panelHeight, PANEL);

        int y = top + 8;
        int padding = 10;
        // Beim laufenden Tanz entfällt die Kopfzeile.
        if (match.game() != MimiGame.DANCE || match.invited()) {
            context.method_25303(field_22793, match.game().label(), left + padding, y, TEXT);
            String versus = "Du gegen " + match.opponentName();
            // The opponent label is right-aligned by subtracting its text width from the right
            // padding edge.
            context.method_25303(field_22793, versus, left + panelWidth - padding - field_22793.method_1727(versus), y, GRAY);
            context.method_25294(left + padding, y + 12, left + panelWidth - padding, y + 13, 0x40FFFFFF);
        }
        // y moves down by 20 even when the header is skipped, so every game body starts at top +
        // 28. dance() takes 20 back by drawing from y − 20.
        y += 20;

        // While the invitation is still open, only the waiting line is shown and no game body is
        // drawn.
        if (match.invited()) {
            center(context, "Warte, bis " + match.opponentName() + " annimmt …", top + panelHeight / 2, GRAY);
        } else {
            switch (match.game()) {
                case DUEL -> duel(context, match, y, mouseX, mouseY);
                case FOUR -> four(context, match, y, mouseX, mouseY);
                case DANCE -> dance(context, match, y);
                case SOCCER -> center(context, "Fußball spielst du draußen: lauf in den Ball! " + games.score(match),
                        top + panelHeight / 2, TEXT);
            }
        }

        // The winner overlay is drawn after the footer and the superclass render, which puts it on
        // top.
        footer(context, match, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        // Siegerehrung, außer beim Tanz.
        GameWinner.update(games);
        if (match.game() != MimiGame.DANCE) {
            GameWinner.render(context, field_22793, field_22789, field_22790, true);
        }
    }

    // ---------------------------------------------------------------- Duell

    private static final int SIDE_A = 0xFFE5484D;
    /**
     * SIDE_A colours side 1 and SIDE_B colours side 2 on the Four board. SIDE_B also colours the
     * duel chant, the hidden cards and the "your turn" arrow.
     */
    private static final int SIDE_B = 0xFFFFC83D;

    /** Die Züge als Gegenstände, in der Reihenfolge von `DuelRules.Move`. */
    private static final class_1799[] MOVE_ITEMS = {
            new class_1799(class_1802.field_8868),   // Stein
            new class_1799(class_1802.field_20391),  // Schere
            new class_1799(class_1802.field_8407),   // Papier
    };
    /** Zählreim während des Schüttelns. */
    private static final String[] CHANT = {"Schnick", "Schnack", "Schnuck!"};
    /**
     * This is the number of duel rounds already animated. At −1 the next frame adopts the current
     * count without replaying an old round.
     */
    private int roundsSeen = -1;
    /**
     * This is the wall-clock time at which the latest new round was noticed. It stays 0 until
     * then, so age is very large and no reveal runs.
     */
    private long revealStart;
    /**
     * This is the last countdown beat that played a sound, so each beat sounds once even though
     * frames repeat.
     */
    private int chantSaid = -1;
    /**
     * It starts true so that no verdict sound plays before a round has actually been revealed.
     */
    private boolean verdictSaid = true;

    /**
     * This centres the row of three buttons. The row is 3·96 + 2·8 = 304 px wide, so in a 340 px
     * panel the row starts at left + 18 and button i sits at left + 18 + i·104.
     */
    private int moveLeft(int index) { return left + (panelWidth - (3 * MOVE_WIDTH + 2 * MOVE_GAP)) / 2 + index * (MOVE_WIDTH + MOVE_GAP); }
    /**
     * The row sits below the header (28) plus the card area (114). The same value is used for
     * drawing and for clicks.
     */
    private int moveTop() { return top + 28 + 114; }

    /**
     * This lookup relies on MOVE_ITEMS being listed in the same order as the ordinals of
     * DuelRules.Move.
     */
    private static class_1799 item(DuelRules.Move move) { return MOVE_ITEMS[move.ordinal()]; }

    private void duel(class_332 context, MimiGames.Match match, int y, int mouseX, int mouseY) {
        DuelRules.State state = games.duelState();
        long now = System.currentTimeMillis();
        // mySide is compared with 1 to choose between the A and B fields, both here and in every
        // later mapping of round moves to "mine" and "theirs".
        int mine = match.mySide();
        int wins = mine == 1 ? state.winsA() : state.winsB();
        int theirWins = mine == 1 ? state.winsB() : state.winsA();

        // On the first frame the count is only adopted. After that, any increase starts a reveal:
        // it stamps the time and re-arms the chant and verdict sounds.
        if (roundsSeen < 0) roundsSeen = state.rounds().size();
        else if (state.rounds().size() > roundsSeen) {
            roundsSeen = state.rounds().size();
            revealStart = now;
            chantSaid = -1;
            verdictSaid = false;
        }
        // A reveal lasts 2100 ms. The first 660 ms show the countdown and the rest shows the
        // result. For example, age 300 is in the countdown and age 1200 shows the result.
        long age = now - revealStart;
        boolean reveal = age < 2100 && !state.rounds().isEmpty();
        DuelRules.Round last = state.rounds().isEmpty() ? null : state.rounds().get(state.rounds().size() - 1);

        // Während des Zählens zeigt der Stand noch den Wert vor dieser Runde.
        if (reveal && age < 660 && last != null && last.winner() != 0) {
            // For example, a win that moved winsA from 1 to 2 still shows one pip during the
            // countdown, and the second pip appears when the cards flip. A draw changes no score.
            if (last.winner() == mine) wins--; else theirWins--;
        }

        int centerX = left + panelWidth / 2;
        // Namen je Seite samt Siegpunkten.
        context.method_25303(field_22793, "Du", left + 12, y, GREEN);
        pips(context, left + 30, y + 1, wins, GREEN);
        String theirName = match.opponentName();
        int x2 = left + panelWidth - 12 - field_22793.method_1727(theirName);
        context.method_25303(field_22793, theirName, x2, y, ORANGE);
        // The three pips span 9 px steps, so the opponent's pips end 6 px before the name's left
        // edge, mirroring how "Du" and its pips sit on the left.
        pips(context, x2 - 6 - 27, y + 1, theirWins, ORANGE);
        // The +1 is added only outside a reveal. The label therefore stays on the value from
        // state.round() while a round is being shown, and moves up by one afterwards.
        String status = state.over() ? "Vorbei" : "Runde " + (state.round() + (reveal ? 0 : 1));
        context.method_25300(field_22793, status, centerX, y, GRAY);

        // Zwei Karten: erst verdeckt und wackelnd im Takt des Zählens, dann
        // aufgedeckt mit dem Urteil darunter.
        int cardY = y + 18;
        // The two cards sit mirrored around the centre with a 44 px gap between them.
        int aX = centerX - 22 - CARD_WIDTH;
        int bX = centerX + 22;
        boolean waiting = games.duelWaiting();
        DuelRules.Move mine_move = games.duelChosen();
        String verdict = null; int verdictColor = TEXT;
        // There are four cases: the countdown; the last round's result (during a reveal or after
        // the match is over); own move chosen while waiting; and still choosing.
        if (reveal && age < 660) {
            // Countdown: Karten wackeln, darunter "Schnick" … im Takt.
            int count = (int) (age * 3 / 660);
            if (count != chantSaid) { chantSaid = count; sound(class_3417.field_15047, 0.9f + count * 0.1f, 0.6f); }
            // shake follows |sin| over three half-periods, so the cards hop up to 4 px once per
            // beat. sway is a faster sideways jitter, mirrored between the two cards.
            int shake = java.lang.Math.round(4 * (float) java.lang.Math.abs(java.lang.Math.sin(age / 660f * 3 * java.lang.Math.PI)));
            int sway = java.lang.Math.round(3 * (float) java.lang.Math.sin(age / 40.0));
            card(context, aX + sway, cardY - shake, null, "?", SIDE_B, 0, 1);
            card(context, bX - sway, cardY - shake, null, "?", SIDE_B, 0, 1);
            big(context, CHANT[java.lang.Math.min(2, count)], cardY + CARD_HEIGHT + 10, 1.5f, SIDE_B);
        } else if (last != null && (reveal || state.over())) {
            // Moves are mapped by side, so the left card always shows the player's own move.
            DuelRules.Move mineM = mine == 1 ? last.a() : last.b();
            DuelRules.Move theirM = mine == 1 ? last.b() : last.a();
            // outcome is +1 for a point to the player, −1 for a point to the opponent, and 0 for a
            // draw.
            int outcome = last.winner() == 0 ? 0 : (last.winner() == mine ? 1 : -1);
            // e rises from 0 to 1 over 220 ms after the flip, which grows the winning card to
            // 1.08. Once the match is over, the scale is fixed at 1.06.
            float e = java.lang.Math.min(1, (age - 660) / 220f);
            float hero = state.over() ? 1.06f : (1 + 0.08f * e);
            // Each is a 3 px sine offset that lasts 500 ms after the flip. loseWobble moves the
            // own card when the player lost; winBob moves the opponent's card when the player won.
            int loseWobble = (outcome < 0 && age - 660 < 500) ? java.lang.Math.round(3 * (float) java.lang.Math.sin(age / 25.0)) : 0;
            int winBob = (outcome > 0 && age - 660 < 500) ? java.lang.Math.round(3 * (float) java.lang.Math.sin(age / 25.0)) : 0;
            // The winner's card gets GREEN, the glow and the hero scale, and the loser's card gets
            // RED. On a draw both cards are YELLOW at scale 1.
            card(context, aX + loseWobble, cardY, item(mineM), mineM.label(), outcome > 0 ? GREEN : (outcome < 0 ? RED : YELLOW), outcome > 0 ? 1 : 0, outcome > 0 ? hero : 1);
            card(context, bX + winBob, cardY, item(theirM), theirM.label(), outcome < 0 ? GREEN : (outcome > 0 ? RED : YELLOW), outcome < 0 ? 1 : 0, outcome < 0 ? hero : 1);
            verdict = outcome > 0 ? mineM.label() + " schlägt " + theirM.label() + ": Punkt für dich!"
                    : outcome < 0 ? theirM.label() + " schlägt " + mineM.label() + ": Punkt für " + theirName
                    : "Beide " + mineM.label() + ": gleich!";
            verdictColor = outcome > 0 ? GREEN : (outcome < 0 ? ORANGE : YELLOW);
            // Rendering repeats every frame, so this flag limits the result sounds to one play per
            // revealed round.
            if (!verdictSaid) {
                verdictSaid = true;
                // Einmal je Runde ein Ton passend zum Ausgang.
                if (outcome > 0) {
                    sound(class_3417.field_14622, 1.6f, 0.6f);
                    sound(class_3417.field_14725, 1.2f, 0.4f);
                } else if (outcome < 0) {
                    sound(class_3417.field_14624, 0.7f, 0.6f);
                } else {
                    sound(class_3417.field_15204, 1.2f, 0.5f);
                }
            }
        } else if (waiting && mine_move != null) {
            // Gewählt: die eigene Karte offen, der Gegner überlegt noch.
            card(context, aX, cardY, item(mine_move), "Gewählt", EDGE, 0, 1);
            // The dot count cycles 1, 2, 3, changing every 400 ms.
            int dots = 1 + (int) ((now / 400) % 3);
            card(context, bX, cardY, null, "überlegt" + ".".repeat(dots), 0xFF3A4254, 0, 1);
        } else {
            // Wahl offen: die eigene Karte pulsiert leicht.
            float pulse = 0.5f + 0.5f * (float) java.lang.Math.sin(now / 220.0);
            card(context, aX, cardY, null, "Wähle unten", DanceView.mix(EDGE, 0xFFFFFFFF, 0.30f * pulse), 0, 1);
            card(context, bX, cardY, null, "?", 0xFF3A4254, 0, 1);
        }
        // "VS" fills the gap between the cards whenever there is no verdict line to show.
        if (verdict == null || (reveal && age < 660)) big(context, "VS", cardY + CARD_HEIGHT / 2, 1.4f, 0xFF5C6475);
        if (verdict != null) {
            context.method_25300(field_22793, verdict, centerX, cardY + CARD_HEIGHT + 9, verdictColor);
        }

        int choiceY = moveTop();
        // Once the match is over, the result text replaces the move buttons.
        if (state.over()) {
            result(context, state.winner(), match, choiceY + 12);
        } else {
            // locked only changes how the buttons look (no hover, greyed labels). method_25402 and
            // method_25404 decide separately whether a choice is sent.
            boolean locked = waiting || reveal;
            DuelRules.Move[] moves = DuelRules.Move.values();
            for (int i = 0; i < moves.length; i++) {
                int bx = moveLeft(i);
                boolean hover = !locked && inside(mouseX, mouseY, bx, choiceY, MOVE_WIDTH, MOVE_HEIGHT);
                boolean picked = waiting && moves[i] == mine_move;
                // Rahmen als zwei Rechtecke.
                context.method_25294(bx - 1, choiceY - 1, bx + MOVE_WIDTH + 1, choiceY + MOVE_HEIGHT + 1,
                        picked ? GREEN : hover ? 0xFF6FD8FF : 0xFF2A3344);
                context.method_25294(bx, choiceY, bx + MOVE_WIDTH, choiceY + MOVE_HEIGHT,
                        hover ? 0xFF22506A : picked ? 0xFF1E3A2A : locked ? 0xFF161B24 : 0xFF1D2430);
                // Gegenstand doppelt groß, daneben Name und Hinweis.
                context.method_51448().pushMatrix();
                context.method_51448().translate(bx + 8, choiceY + 6 - (hover ? 2 : 0));
                context.method_51448().scale(2, 2);
                context.method_51427(item(moves[i]), 0, 0);
                context.method_51448().popMatrix();
                context.method_25303(field_22793, moves[i].label(), bx + 44, choiceY + 10, locked && !picked ? GRAY : TEXT);
                // Replacing "Schlägt " with "› " shortens the hint so it fits beside the item.
                context.method_25303(field_22793, moves[i].hint().replace("Schlägt ", "› "), bx + 44, choiceY + 24, 0xFF5C6475);
                // The corner digit matches the 1–3 keys handled in method_25404.
                context.method_25303(field_22793, String.valueOf(i + 1), bx + 3, choiceY + 2, locked ? 0x50FFFFFF : 0xA0FFFFFF);
            }
        }

        // Runden-Verlauf unter den Zugtasten.
        rounds(context, match, state, left + 14, choiceY + MOVE_HEIGHT + 6);
    }
    /** Drei kleine Punkte: gefüllt in der Seitenfarbe, dunkel sonst. */
    private void pips(class_332 context, int cx, int cy, int wins, int color) {
        // Up to three pips are filled. Scores above 3 still fill all three, and 0 or less fills
        // none.
        for (int i = 0; i < 3; i++) disc(context, cx + 4 + i * 9, cy + 3, 3, i < wins ? color : 0xFF2A3344);
    }

    /**
     * The card size is shared by card() and by the card positions and text offsets in duel().
     */
    private static final int CARD_WIDTH = 64, CARD_HEIGHT = 76;

    /**
     * Eine Karte: Rahmen in der Akzentfarbe, darin der Gegenstand groß oder
     * verdeckt ein Fragezeichen, darunter die Beschriftung. Skaliert um die
     * Kartenmitte.
     */
    private void card(class_332 context, int cx, int cy, class_1799 stack, String caption, int accent, int outcome, float scale) {
        // The transform moves to the card centre, scales, and moves back. A scale of 1.08
        // therefore grows the card evenly around its middle.
        context.method_51448().pushMatrix();
        context.method_51448().translate(cx + CARD_WIDTH / 2f, cy + CARD_HEIGHT / 2f);
        context.method_51448().scale(scale, scale);
        context.method_51448().translate(-CARD_WIDTH / 2f, -CARD_HEIGHT / 2f);
        // The glow is two rectangles in GREEN's RGB, with alpha 0x30 at 4 px and 0x50 at 2 px
        // outside the card, drawn under the border.
        if (outcome > 0) {      // samt grünem Schein
            context.method_25294(-4, -4, CARD_WIDTH + 4, CARD_HEIGHT + 4, 0x30000000 | (GREEN & 0x00FFFFFF));
            context.method_25294(-2, -2, CARD_WIDTH + 2, CARD_HEIGHT + 2, 0x50000000 | (GREEN & 0x00FFFFFF));
        }
        context.method_25294(-1, -1, CARD_WIDTH + 1, CARD_HEIGHT + 1, accent);
        context.method_25294(0, 0, CARD_WIDTH, CARD_HEIGHT, stack == null ? 0xFF161B24 : 0xFF1D2430);
        if (stack == null) {
            // Punktraster auf der verdeckten Karte.
            for (int y = 6; y < CARD_HEIGHT - 16; y += 8) {
                for (int x = 6 + ((y / 8) % 2) * 4; x < CARD_WIDTH - 4; x += 8) {
                    context.method_25294(x, y, x + 2, y + 2, 0x18FFFFFF);
                }
            }
            context.method_51448().pushMatrix();
            context.method_51448().translate(CARD_WIDTH / 2f, 26);
            context.method_51448().scale(2.4f, 2.4f);
            context.method_25300(field_22793, "?", 0, -4, GRAY);
            context.method_51448().popMatrix();
        } else {
            context.method_51448().pushMatrix();
            // At 2.5× a 16 px item is 40 px wide, and (64 − 40) / 2 = 12 centres it horizontally.
            context.method_51448().translate(12, 8);
            context.method_51448().scale(2.5f, 2.5f);
            context.method_51427(stack, 0, 0);
            context.method_51448().popMatrix();
        }
        // The caption is clipped to 60 px so it stays inside the 64 px card.
        String name = DanceView.clip(field_22793, caption, CARD_WIDTH - 4);
        context.method_25300(field_22793, name, CARD_WIDTH / 2, CARD_HEIGHT - 13, stack == null ? GRAY : TEXT);
        // This pop matches the push at the start. Every push in this class is paired with a pop in
        // the same method.
        context.method_51448().popMatrix();
    }

    /**
     * Runden-Leiste: die letzten acht Runden als Gegenstandspaare (meiner,
     * dann der des Gegners), darunter ein Streifen in der Ergebnisfarbe.
     */
    private void rounds(class_332 context, MimiGames.Match match, DuelRules.State state, int x, int y) {
        int mine = match.mySide();
        List<DuelRules.Round> rounds = state.rounds();
        // With no rounds yet, it shows the move cycle as a hint and returns.
        if (rounds.isEmpty()) {
            context.method_25303(field_22793, "Stein › Schere › Papier › Stein", x, y + 4, 0xFF5C6475);
            return;
        }
        context.method_25303(field_22793, "Runden", x, y + 5, 0xFF5C6475);
        int start = x + field_22793.method_1727("Runden") + 6;
        // show is the index of the first round drawn, which limits the strip to the last 8. With
        // 11 rounds, show = 3, and rounds 3–10 fill cells 0–7 at 34 px each.
        int cell = 34, show = java.lang.Math.max(0, rounds.size() - 8);
        for (int r = show; r < rounds.size(); r++) {
            DuelRules.Round round = rounds.get(r);
            DuelRules.Move mineM = mine == 1 ? round.a() : round.b();
            DuelRules.Move theirM = mine == 1 ? round.b() : round.a();
            int cx = start + (r - show) * cell;
            // The stripe is YELLOW for a draw, GREEN for a round the player won and ORANGE for one
            // they lost.
            int accent = round.winner() == 0 ? YELLOW : (round.winner() == mine ? GREEN : ORANGE);
            context.method_25294(cx, y, cx + 30, y + 16, 0x14FFFFFF);
            // At 0.75 scale each item is about 12 px, so both fit in the 30 px cell: the player's
            // own item on the left and the opponent's on the right.
            smallItem(context, item(mineM), cx + 1, y + 2);
            smallItem(context, item(theirM), cx + 15, y + 2);
            context.method_25294(cx, y + 16, cx + 30, y + 18, accent);  // Akzent-Streifen
        }
    }

    /** Ein verkleinerter Gegenstand für die Runden-Leiste. */
    private void smallItem(class_332 context, class_1799 stack, int x, int y) {
        // This is the same push–translate–scale–pop pattern as card(), so the shrink does not leak
        // into later drawing.
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, y);
        context.method_51448().scale(0.75f, 0.75f);
        context.method_51427(stack, 0, 0);
        context.method_51448().popMatrix();
    }

    /** Ein zentrierter Text, `factor`-fach vergrößert. */
    private void big(class_332 context, String text, int top, float factor, int color) {
        // The −4 is in scaled units, so the text stays vertically centred on `top` for any factor.
        context.method_51448().pushMatrix();
        context.method_51448().translate(left + panelWidth / 2f, top);
        context.method_51448().scale(factor, factor);
        context.method_25300(field_22793, text, 0, -4, color);
        context.method_51448().popMatrix();
    }

    // ----------------------------------------------------------- Vier gewinnt

    /** Zellgröße nach der Fensterhöhe, zwischen 16 und 24. */
    private int cell() { return java.lang.Math.max(16, java.lang.Math.min(24, (panelHeight - 28 - 18 - 30) / 7)); }
    /**
     * This centres the seven columns. With cell 22 the board is 154 px wide, which in a 340 px
     * panel puts it at left + 93.
     */
    private int boardLeft() { return left + (panelWidth - 7 * cell()) / 2; }
    /**
     * The extra cell height leaves a row above the board for the floating stone. method_25402
     * starts its click area one cell higher for the same reason.
     */
    private int boardTop() { return top + 28 + 14 + cell(); }   // unter der Statuszeile
    /**
     * This works like roundsSeen. −1 makes the first frame adopt the current stone count, so
     * stones already on the board do not fall when the window opens.
     */
    private int stonesSeen = -1;
    /**
     * dropColumn −1 means no falling animation. dropRow is the row, counted from the bottom, where
     * the falling stone comes to rest.
     */
    private int dropColumn = -1, dropRow;
    private long dropStart;
    /** Fürs einmalige Klacken beim Aufsetzen (sonst klackt es jeden Frame). */
    private boolean dropLanded = true;

    private void four(class_332 context, MimiGames.Match match, int y, int mouseX, int mouseY) {
        FourRules.State state = games.fourState();
        long now = System.currentTimeMillis();
        int cell = cell();
        if (stonesSeen < 0) stonesSeen = state.moves();
        else if (state.moves() > stonesSeen && state.last() >= 0) {   // neuer Stein: er fällt
            stonesSeen = state.moves();
            dropColumn = state.last();
            int row = state.landing(dropColumn);
            // The new stone sits one row below the next free row. For example, if landing returns
            // 1 in a column that now holds one stone, dropRow is 0.
            dropRow = row < 0 ? 5 : row - 1;   // dort liegt er jetzt (volle Spalte: oberste Reihe)
            dropStart = now;
            dropLanded = false;
        }

        int mine = match.mySide();
        // Side 1 is SIDE_A on both clients, so both players see the same stone colours.
        int colorMine = mine == 1 ? SIDE_A : SIDE_B;
        int colorTheirs = mine == 1 ? SIDE_B : SIDE_A;

        String status;
        int statusColor;
        if (state.over()) {
            // A winner value of 3 means a draw. Any other value is a side number compared with
            // mine.
            status = state.winner() == 3 ? "Unentschieden: das Brett ist voll"
                    : state.winner() == mine ? "Vier in einer Reihe: du gewinnst!"
                    : match.opponentName() + " hat vier in einer Reihe";
            statusColor = state.winner() == mine ? GREEN
                    : state.winner() == 3 ? YELLOW : ORANGE;
        } else if (state.next() == mine) {
            status = "Du bist dran: klick eine Spalte (1\u20137)";
            statusColor = SIDE_B;
        } else {
            status = match.opponentName() + " \u00fcberlegt" + ".".repeat(1 + (int) ((now / 400) % 3));
            statusColor = GRAY;
        }
        center(context, status, y, statusColor);

        int boardLeft = boardLeft();
        int boardTop = boardTop();
        int boardW = 7 * cell, boardH = 6 * cell;

        // Hover-Spalte (nur wenn ich dran bin), mit schwebendem Stein über dem Brett.
        int hovered = -1;
        // A column counts as hovered only on the player's own turn, with the mouse over the board
        // or the row above it. For example, an x offset of 50 with cell 22 gives column 2.
        if (!state.over() && state.next() == mine
                && mouseX >= boardLeft && mouseX < boardLeft + boardW
                && mouseY >= boardTop - cell && mouseY < boardTop + boardH) {
            hovered = (mouseX - boardLeft) / cell;
        }

        // Je Spieler ein Stein samt Name, links und rechts neben dem Brett.
        int sideW = (boardLeft - left - 8) / 2;
        player(context, left + 8 + sideW, boardTop + boardH / 2, "Du", colorMine, !state.over() && state.next() == mine);
        int rightSideW = left + panelWidth - (boardLeft + boardW);   // bis zum rechten Fensterrand
        player(context, boardLeft + boardW + rightSideW / 2, boardTop + boardH / 2, match.opponentName(), colorTheirs,
                !state.over() && state.next() != mine);

        // Rahmen, Brett und heller Streifen an der Oberkante.
        context.method_25294(boardLeft - 5, boardTop - 5, boardLeft + boardW + 5, boardTop + boardH + 5, 0xFF163A7E);
        context.method_25294(boardLeft - 4, boardTop - 4, boardLeft + boardW + 4, boardTop + boardH + 4, 0xFF1F4FA8);
        context.method_25294(boardLeft - 4, boardTop - 4, boardLeft + boardW + 4, boardTop - 2, 0xFF3D6FD0);

        // Mulden und Steine.
        int stone = cell * 7 / 20;
        for (int column = 0; column < 7; column++) {
            // Only a column that can still take a stone is highlighted.
            if (column == hovered && state.open(column)) {
                context.method_25294(boardLeft + column * cell, boardTop, boardLeft + column * cell + cell,
                        boardTop + boardH, 0x30FFFFFF);
            }
            for (int row = 0; row < 6; row++) {
                int sx = boardLeft + column * cell + cell / 2;
                // Rows count from the bottom, so row 0 is drawn at the lowest position (5 − row).
                int sy = boardTop + (5 - row) * cell + cell / 2;
                int occupant = state.cells()[column][row];
                // The stone is already recorded in the state, so this hides it in place until the
                // falling copy lands and it is not drawn twice.
                if (column == dropColumn && row == dropRow && !dropLanded) occupant = 0;   // fliegt noch, Mulde bleibt leer
                if (occupant == 0) {
                    // Mulde: dunkler Grund mit etwas hellerem Inneren.
                    disc(context, sx, sy, stone, 0xFF0B1A33);
                    disc(context, sx, sy + 1, stone - 1, 0xFF0F2342);
                } else stone(context, sx, sy, stone, occupant == 1 ? SIDE_A : SIDE_B);
            }
        }

        // Schwebender Stein über der gezielten Spalte, samt Ziel-Ring am Landeplatz.
        if (hovered >= 0 && state.open(hovered)) {
            int sx = boardLeft + hovered * cell + cell / 2;
            int hover = java.lang.Math.round(2 * (float) java.lang.Math.sin(now / 150.0));
            {
                stone(context, sx, boardTop - cell / 2 - 3 + hover, stone, colorMine);
                int landRow = state.landing(hovered);
                // Ziel-Ring, halbdurchsichtig in der eigenen Farbe.
                ring(context, sx, boardTop + (5 - landRow) * cell + cell / 2, stone, 0x90000000 | (colorMine & 0x00FFFFFF));
            }
        }

        // Der fallende Stein (Schwerkraft, ease-in) + Sieg-Linie darüber.
        falling(context, state, boardLeft, boardTop, now, cell, stone);
        // line holds column,row pairs one after another, so 8 or more ints means at least four
        // stones. The glowing line runs from the first pair to the last.
        int[] line = state.line();
        if (line.length >= 8) {
            // The alpha pulses between 65 and 255.
            int glow = java.lang.Math.round(160 + 95 * (float) java.lang.Math.sin(now / 120.0));
            int fromX = boardLeft + line[0] * cell + cell / 2, fromY = boardTop + (5 - line[1]) * cell + cell / 2;
            int toX = boardLeft + line[line.length - 2] * cell + cell / 2;
            int toY = boardTop + (5 - line[line.length - 1]) * cell + cell / 2;
            thickLine(context, fromX, fromY, toX, toY, (glow << 24) | 0x00FFFFFF);
            for (int i = 0; i + 1 < line.length; i += 2) {
                ring(context, boardLeft + line[i] * cell + cell / 2, boardTop + (5 - line[i + 1]) * cell + cell / 2,
                        stone + 1, 0xFFFFFFFF);
            }
        }
        // Spalten-Zahlen unter dem Brett, die gezielte Spalte hell.
        for (int column = 0; column < 7; column++) {
            context.method_25300(field_22793, String.valueOf(column + 1), boardLeft + column * cell + cell / 2,
                    boardTop + boardH + 7, column == hovered ? TEXT : 0xFF5C6475);
        }
    }

    private void player(class_332 context, int cx, int y, String name, int color, boolean active) {
        // The stone sits 10 px above y, and the name is clipped to 70 px so it stays within the
        // side space.
        stone(context, cx, y - 10, 8, color);
        // Name gekürzt, damit er nicht über den Rand ragt.
        context.method_25300(field_22793, DanceView.clip(field_22793, name, 70), cx, y + 4, active ? TEXT : GRAY);
        if (active) {   // ▼ über dem Stein des Spielers am Zug
            int bob = java.lang.Math.round(2 * (float) java.lang.Math.sin(System.currentTimeMillis() / 160.0));
            context.method_25300(field_22793, "▼", cx, y - 30 + bob, SIDE_B);
        }
    }

    /** Der fallende Stein: Schwerkraft (quadratisch) bis `dropRow`, mit Aufprall-Hüpfer. */
    private void falling(class_332 context, FourRules.State state, int boardLeft, int boardTop, long now, int cell, int stone) {
        // Nothing is drawn before the first drop or after resetRun.
        if (dropColumn < 0 || dropRow < 0) return;
        // The fall takes 120 ms plus 60 ms per row fallen: 420 ms to row 0 and 120 ms to row 5.
        long duration = 120 + 60L * (5 - dropRow);
        long age = now - dropStart;
        int cx = boardLeft + dropColumn * cell + cell / 2;
        // The stone starts at the centre of the row above the board and ends at the centre of its
        // resting cell.
        int fromY = boardTop - cell / 2, toY = boardTop + (5 - dropRow) * cell + cell / 2;
        // The colour is read from the board cell, which already holds the new stone.
        int color = state.cells()[dropColumn][dropRow] == 1 ? SIDE_A : SIDE_B;
        if (age < duration) {
            float t = (float) age / duration;
            // t² eases the fall in. For a 420 ms drop, at 210 ms t = 0.5 and the stone has covered
            // a quarter of the distance.
            int y = java.lang.Math.round(fromY + (toY - fromY) * t * t);
            stone(context, cx, y, stone, color);
        } else {
            // Am Boden einmalig klacken, dann kurz hüpfen.
            if (!dropLanded) { dropLanded = true;
                sound(class_3417.field_15047, 1.7f, 0.5f);
                sound(class_3417.field_15204, 1.4f, 0.3f); }
            long after = age - duration;
            // For 160 ms a dark disc covers the board's copy of the stone, and the stone is
            // redrawn lifted up to 3 px by a half sine.
            if (after < 160) {
                int bounce = java.lang.Math.round(3 * (float) java.lang.Math.sin(after / 160f * java.lang.Math.PI));
                disc(context, cx, toY, stone, 0xFF0B1A33);
                stone(context, cx, toY - bounce, stone, color);
            }
        }
    }

    /** Ein Spielstein mit Licht von oben: Rand, Korpus, Glanzfleck. */
    private static void stone(class_332 context, int cx, int cy, int radius, int color) {
        // The stone is three discs: a base darkened 35% toward black, a body of radius − 2 shifted
        // 1 px up, and a highlight up and to the left of at least 1 px radius.
        disc(context, cx, cy, radius, DanceView.mix(color, 0xFF000000, 0.35f));   // Schatten unten
        disc(context, cx, cy - 1, radius - 2, color);
        disc(context, cx - radius / 3, cy - radius / 3 - 1, java.lang.Math.max(1, radius / 4),
                DanceView.mix(color, 0xFFFFFFFF, 0.55f));   // Glanz
    }

    /** Ein ungefüllter Ring. */
    private static void ring(class_332 context, int cx, int cy, int radius, int color) {
        // This uses the same box as disc(), but passes it to Draw.border instead of Draw.rounded.
        Draw.border(context, cx - radius - 0.5f, cy - radius - 0.5f,
                2 * radius + 1, 2 * radius + 1, radius + 0.5f, 1, color);
    }

    /** Dicke Linie aus kleinen Quadraten entlang der Strecke. */
    private static void thickLine(class_332 context, int x1, int y1, int x2, int y2, int color) {
        // The step count is the larger axis distance. Every second step gets a 3×3 square, and
        // max(1, …) avoids dividing by zero when both ends are the same point.
        int steps = java.lang.Math.max(java.lang.Math.abs(x2 - x1), java.lang.Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i += 2) {
            int px = x1 + (x2 - x1) * i / java.lang.Math.max(1, steps);
            int py = y1 + (y2 - y1) * i / java.lang.Math.max(1, steps);
            context.method_25294(px - 1, py - 1, px + 2, py + 2, color);
        }
    }

    /**
     * For example, radius 7 gives a 15 px box with corner radius 7.5.
     */
    private static void disc(class_332 context, int cx, int cy, int radius, int color) {
        // Gefüllter Kreis als vollständig abgerundetes Rechteck.
        Draw.rounded(context, cx - radius - 0.5f, cy - radius - 0.5f,
                2 * radius + 1, 2 * radius + 1, radius + 0.5f, color);
    }

    /** Die angezeigte Partie; ein beendeter Tanz bleibt mit Ergebnis stehen. */
    private MimiGames.Match shown() {
        // A change of match object, compared by identity, resets the animation fields before the
        // new match is drawn, even when it directly replaces another one.
        MimiGames.Match live = games.match();
        if (live != null) {
            // Eine neue Partie beginnt mit frischem Zustand, auch wenn sie die vorige ohne Pause ablöst.
            if (live != kept) resetRun();
            kept = live; return live;
        }
        // With no live match, only a finished dance with a stored result stays on screen. A null
        // return closes the window in method_25394.
        return kept != null && kept.game() == MimiGame.DANCE && danceWinner != 0 ? kept : null;
    }

    // ------------------------------------------------------------------ Tanz

    private MimiGames.Match kept;

    /**
     * All counters go back to their starting values, so the next frame adopts the new state
     * without replaying animations. held and danceView are not reset here.
     */
    private void resetRun() {
        danceEndSounded = false; danceRemembered = false; danceNewBest = false;
        danceBest = -1; danceWinner = 0;
        roundsSeen = -1; revealStart = 0; chantSaid = -1; verdictSaid = true;
        stonesSeen = -1; dropColumn = -1; dropLanded = true;
    }

    /** Die Tanzbühne, gezeichnet von `DanceView`. */
    private final DanceView danceView = new DanceView();
    /**
     * Each flag makes one step run once per match: the end sound, reading and saving the best
     * score, and the new-best result.
     */
    private boolean danceEndSounded, danceRemembered, danceNewBest;
    /**
     * The value is −1 until read and is clamped to 0 when passed to DanceView.
     */
    private int danceBest = -1;

    /** Ergebnis des Tanzes, bleibt nach Spielende stehen. */
    private int danceWinner;

    private void dance(class_332 context, MimiGames.Match match, int y) {
        DanceGame game = games.dance();
        // No game body is drawn while games has no dance.
        if (game == null) return;
        long time = games.songTime(match);
        JsonObject theirsJson = games.theirDance();
        // Missing keys in the opponent's JSON fall back to 0 or false.
        DanceView.Opponent theirs = new DanceView.Opponent(match.opponentName(),
                theirsJson.has("s") ? theirsJson.get("s").getAsInt() : 0,
                theirsJson.has("cb") ? theirsJson.get("cb").getAsInt() : 0,
                theirsJson.has("d") && theirsJson.get("d").getAsBoolean(),
                !theirsJson.has("v") && game.run().legacy());

        String end = null; int endColor = TEXT;
        if (game.finished(time)) {
            // Einmal je Tanz: bisherigen Bestwert lesen, dann den eigenen Lauf merken.
            if (!danceRemembered) {
                danceRemembered = true;
                // Own dances use the fixed key "dein". A dance with no song gets a best score of
                // 0.
                String song = game.kind() == DanceGame.Kind.YOURS ? "dein"
                        : (game.song() == null ? null : game.song().id());
                danceBest = song == null ? 0 : DancePractice.best(song, game.level());
                danceNewBest = DancePractice.remember(game);
            }
            // While the match is live, the result comes from games. After it is gone, the stored
            // danceWinner is kept. A zero falls back to match.finalResult().
            int result = games.match() == null ? danceWinner : games.result();
            if (result == 0) result = match.finalResult();
            // Storing a nonzero result is what lets shown() keep the window open after the live
            // match ends.
            danceWinner = result;
            if (result == 0) { end = "Warte auf " + match.opponentName() + " …"; endColor = GRAY; }
            else {
                int mine = match.mySide();
                end = result == 3 ? "Unentschieden!"
                        : result == mine ? "Gewonnen!" : match.opponentName() + " gewinnt";
                endColor = result == 3 ? YELLOW : (result == mine ? GREEN : ORANGE);
                if (!danceEndSounded) {
                    danceEndSounded = true;
                    // DanceSound.end gets 0 for a draw, 1 for a win and −1 for a loss, once per
                    // match.
                    DanceSound.end(result == 3 ? 0 : (result == mine ? 1 : -1));
                }
            }
        }
        // The stage takes the header space (y − 20) and stops 22 px above the panel bottom,
        // leaving room for the footer.
        danceView.render(context, field_22793, left + 6, y - 20, panelWidth - 12, top + panelHeight - 22 - (y - 20),
                game, time, theirs, end, endColor, java.lang.Math.max(0, danceBest), danceNewBest);
    }

    private void result(class_332 context, int result, MimiGames.Match match, int baseline) {
        int mine = match.mySide();
        String text = result == 3 ? "Unentschieden!"
                : result == mine ? "Gewonnen!" : match.opponentName() + " gewinnt";
        // The colours are YELLOW for a draw, GREEN for a win and ORANGE for a loss, the same
        // scheme as the Four status and the dance end text.
        int color = result == 3 ? YELLOW : (result == mine ? GREEN : ORANGE);
        context.method_51448().pushMatrix();
        context.method_51448().translate(left + panelWidth / 2f, baseline);
        context.method_51448().scale(2, 2);
        // At 2× scale the text is centred on the panel's middle, starting at baseline.
        context.method_25300(field_22793, text, 0, 0, color);
        context.method_51448().popMatrix();
    }

    // ---------------------------------------------------------------- Fußleiste

    private void footer(class_332 context, MimiGames.Match match, int mouseX, int mouseY) {
        int baseline = top + panelHeight - 18;
        context.method_25303(field_22793, "Esc: Fenster zu, Spiel läuft weiter", left + 10, baseline + 4, GRAY);
        // The label is "Zurücknehmen" while invited, "Aufgeben" while a live match has no result
        // yet, and "Schließen" otherwise. method_25402 repeats this logic, so the two must change
        // together.
        String label = match.invited() ? "Zurücknehmen"
                : (!match.ended() && games.result() == 0 && games.match() != null) ? "Aufgeben" : "Schließen";
        int width = field_22793.method_1727(label) + 12;
        int x = left + panelWidth - 10 - width;
        // The button is 14 px high and as wide as its text plus 12, right-aligned 10 px inside the
        // panel.
        boolean hover = inside(mouseX, mouseY, x, baseline, width, 14);
        context.method_25294(x, baseline, x + width, baseline + 14, hover ? 0x80F26A1B : 0x40FFFFFF);
        context.method_25300(field_22793, label, x + width / 2, baseline + 3, TEXT);
    }

    private void center(class_332 context, String text, int y, int color) {
        context.method_25300(field_22793, text, left + panelWidth / 2, y, color);
    }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // The ranges are half-open, so a point on the right or bottom edge is outside.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    // ---------------------------------------------------------------- Eingaben

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {   // mouseClicked
        MimiGames.Match match = shown();
        // Only the left button (0) is handled. Other buttons, and clicks with nothing shown, go to
        // the superclass.
        if (match == null || event.method_74245() != 0) return super.method_25402(event, doubleClick);
        double mouseX = event.comp_4798(), mouseY = event.comp_4799();
        int baseline = top + panelHeight - 18;
        // The label is computed again exactly as in footer(), so the clickable area matches the
        // drawn button's width.
        String label = match.invited() ? "Zurücknehmen"
                : (!match.ended() && games.result() == 0 && games.match() != null) ? "Aufgeben" : "Schließen";
        int width = field_22793.method_1727(label) + 12;
        if (inside(mouseX, mouseY, left + panelWidth - 10 - width, baseline, width, 14)) {
            // "Schließen" only closes the window. The other two labels call games.leave() first
            // and then close.
            if (label.equals("Schließen")) method_25419();
            else { games.leave(); method_25419(); }
            click();
            return true;
        }
        // Move clicks are sent whenever the match is playing. The locked look in duel() does not
        // block them.
        if (match.game() == MimiGame.DUEL && match.playing()) {
            for (int i = 0; i < 3; i++) {
                if (inside(mouseX, mouseY, moveLeft(i), moveTop(), MOVE_WIDTH, MOVE_HEIGHT)) {
                    games.duelChoose(DuelRules.Move.values()[i]);
                    click();
                    return true;
                }
            }
        }
        if (match.game() == MimiGame.FOUR && match.playing()) {
            // The click area is 7 cells square starting one cell above the board. That covers the
            // hover row plus the six board rows, and the column is (x − boardLeft) / cell.
            int boardLeft = boardLeft(), boardTop = boardTop() - cell(), cell = cell();
            if (inside(mouseX, mouseY, boardLeft, boardTop, 7 * cell, 7 * cell)) {
                games.fourDrop((int) ((mouseX - boardLeft) / cell));
                click();
                return true;
            }
        }
        return super.method_25402(event, doubleClick);
    }

    /**
     * There is one flag per dance lane, used to ignore key repeats until the key is released.
     */
    private final boolean[] held = new boolean[4];

    @Override
    public boolean method_25404(class_11908 event) {   // keyPressed
        // Keys use the live match only, so once the match has ended, key presses go to the
        // superclass.
        MimiGames.Match match = games.match();
        if (match == null || !match.playing()) return super.method_25404(event);
        // GLFW key codes for the digit keys equal their ASCII values, so '1' − '1' = 0 selects the
        // first move or column.
        int key = event.comp_4795();   // Tastencode: 1-3 / 1-7
        if (match.game() == MimiGame.DUEL && key >= '1' && key <= '3') {
            games.duelChoose(DuelRules.Move.values()[key - '1']);
            click();
            return true;
        }
        if (match.game() == MimiGame.FOUR && key >= '1' && key <= '7') {
            games.fourDrop(key - '1');
            click();
            return true;
        }
        if (match.game() == MimiGame.DANCE) {
            // Feste Taste je Spur; eine gehaltene Taste löst nur einmal aus.
            int lane = DanceView.lane(key);
            if (lane >= 0) {
                // A held lane returns true without acting again, so repeat events neither hit
                // twice nor reach the superclass.
                if (!held[lane]) { held[lane] = true; danceView.pressed(lane); games.danceHit(lane); }
                return true;
            }
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event) {   // keyReleased
        // Release clears the lane and calls danceRelease whenever DanceView maps the key to a
        // lane, whatever the game or match state.
        int lane = DanceView.lane(event.comp_4795());
        if (lane >= 0) { held[lane] = false; games.danceRelease(lane); }
        return super.method_16803(event);
    }

    /**
     * This is the short confirmation sound played after each accepted click or key.
     */
    private static void click() { sound(class_3417.field_15015, 1.0f, 0.4f); }

    private static void sound(class_6880<class_3414> event, float pitch, float volume) {
        // The sound is built with pitch first and then volume, and played through the client's
        // sound manager.
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4757(event.comp_349(), pitch, volume));
    }
}
