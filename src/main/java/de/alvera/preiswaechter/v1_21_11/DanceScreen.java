/*
 * Shows a dance practice round in a centered panel, sends lane key presses and releases to the
 * shared DancePractice game, and draws that game through a DanceView. A round starts through open,
 * which begins the practice for a song choice on the client executor before the screen is built,
 * so the constructor picks up that game and the stored best score. Each frame advances practice
 * time, plays due notes, and records the result once, when the game first reports finished. Footer
 * buttons and Enter restart the same choice or open DancePickScreen, and closing stops the
 * practice only if it still belongs to this screen.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.games.DanceGame;
import de.alvera.preiswaechter.games.DancePractice;
import de.alvera.preiswaechter.games.DanceSongs;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class DanceScreen extends class_437 {
    private static final int PANEL = 0xEC0E121A;
    private static final int EDGE = 0xFF2A9DB5;
    private static final int TEXT = 0xFFE6E9EF;

    private final DanceView view = new DanceView();
    private final DanceSongs.Choice choice;
    /**
     * One flag per lane index from DanceView.lane, so a held key that repeats presses the lane
     * only once until its release clears the flag.
     */
    private final boolean[] held = new boolean[4];
    /**
     * Instance taken at construction; on close it is compared with DancePractice.game() so that
     * only the practice still holding this same game gets stopped.
     */
    private final DanceGame game;

    private int best;
    private boolean over;
    private boolean newBest;

    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    private DanceScreen(DanceSongs.Choice choice) {
        super(class_2561.method_43470("Tanzen"));
        this.choice = choice;
        this.game = DancePractice.game();
        this.best = DancePractice.best(choice.song(), choice.level());
    }

    public static void open(DanceSongs.Choice choice) {
        class_310 client = class_310.method_1551();
        // Start and screen creation run in one task, so the constructor reads the game and best
        // score that start has just set up.
        client.execute(() -> {
            DancePractice.start(choice);
            client.method_1507(new DanceScreen(choice));
        });
    }

    @Override
    protected void method_25426() {
        // Panel is at most 470 by 330 and keeps at least 8 px on each side; e.g. a width of 400
        // gives a panel 384 wide with left at 8.
        this.panelWidth = Math.min(this.field_22789 - 16, 470);
        this.panelHeight = Math.min(this.field_22790 - 16, 330);
        this.left = (this.field_22789 - this.panelWidth) / 2;
        this.top = (this.field_22790 - this.panelHeight) / 2;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x60000000);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        DanceGame game = DancePractice.game();
        // With no running game the screen closes itself and draws nothing.
        if (game == null) {
            method_25419();
            return;
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
        DancePractice.update();
        DanceAuto.alone();
        long now = DancePractice.time();
        DanceSound.pump(game, now);

        // finished stays true on later frames, so the over flag makes the result get stored and
        // the end sound play only once.
        if (game.finished(now) && !over) {
            over = true;
            int previous = best;
            newBest = DancePractice.remember(game);
            // Keeps the higher of the old best and the stored best after remembering this run.
            best = Math.max(previous, DancePractice.best(choice.song(), choice.level()));
            DanceSound.end(newBest ? 1 : 0);
        }

        graphics.method_25294(left - 1, top - 1, left + panelWidth + 1, top + panelHeight + 1, EDGE);
        graphics.method_25294(left, top, left + panelWidth, top + panelHeight, PANEL);

        // Once a finished run has set a new best, 0 is passed instead of best.
        view.render(graphics, this.field_22793, left + 6, top + 6,
                panelWidth - 12, panelHeight - 30, game, now, null, null,
                0, over && newBest ? 0 : best, newBest);

        footer(graphics, mouseX, mouseY);
    }

    /**
     * Buttons are laid out right to left from 10 px inside the right edge, each label width plus
     * 14 wide with a 6 px gap; buttonAt repeats this layout, so both must change together.
     */
    private void footer(class_332 graphics, int mouseX, int mouseY) {
        int y = top + panelHeight - 20;
        String state = over ? "Enter: noch mal  \u00b7  Esc: zu" : "Esc: aufh\u00f6ren";
        graphics.method_25303(this.field_22793, state, left + 10, y + 4, 0xFF8A93A3);

        String[] labels = over ? new String[] {"Anderes Lied", "Noch mal"} : new String[] {"Aufh\u00f6ren"};
        int cursor = left + panelWidth - 10;
        for (int index = labels.length - 1; index >= 0; index--) {
            int width = this.field_22793.method_1727(labels[index]) + 14;
            int x = cursor - width;
            boolean hit = inside(mouseX, mouseY, x, y, width, 15);
            // Only after the end is the rightmost label, "Noch mal", drawn as the primary button.
            boolean primary = index == labels.length - 1 && over;
            graphics.method_25294(x, y, x + width, y + 15,
                    hit ? 0xC02A9DB5 : primary ? 0x902A9DB5 : 0x40FFFFFF);
            graphics.method_25300(this.field_22793, labels[index], x + width / 2, y + 4, TEXT);
            cursor = x - 6;
        }
    }

    /**
     * Returns the label of the button under the point, or null when none is hit.
     */
    private String buttonAt(double mouseX, double mouseY) {
        int y = top + panelHeight - 20;
        String[] labels = over ? new String[] {"Anderes Lied", "Noch mal"} : new String[] {"Aufh\u00f6ren"};
        int cursor = left + panelWidth - 10;
        for (int index = labels.length - 1; index >= 0; index--) {
            int width = this.field_22793.method_1727(labels[index]) + 14;
            int x = cursor - width;
            if (inside(mouseX, mouseY, x, y, width, 15)) return labels[index];
            cursor = x - 6;
        }
        return null;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Only button 0 is checked against the footer; other buttons and misses go to the
        // superclass.
        String button = event.method_74245() == 0 ? buttonAt(event.comp_4798(), event.comp_4799()) : null;
        if (button == null) return super.method_25402(event, doubleClick);
        switch (button) {
            case "Noch mal" -> open(choice);
            case "Anderes Lied" -> DancePickScreen.open(null, null);
            // Covers "Aufhören", the only label while the round runs.
            default -> method_25419();
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int lane = DanceView.lane(event.comp_4795());
        DanceGame game = DancePractice.game();
        // Lane keys are consumed even while already held, so repeats never reach the superclass
        // handler.
        if (lane >= 0 && game != null) {
            if (!held[lane]) {
                held[lane] = true;
                view.pressed(lane);
                long now = DancePractice.time();
                // The game is brought up to the press time before the press is applied.
                game.update(now, null);
                game.press(lane, now);
            }
            return true;
        }
        // Only after the end do these two key codes restart the same choice, matching the footer
        // hint.
        if (over && (event.comp_4795() == 257 || event.comp_4795() == 335)) {
            open(choice);
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event) {
        int lane = DanceView.lane(event.comp_4795());
        DanceGame game = DancePractice.game();
        if (lane >= 0) {
            // The flag is cleared even with no game, so a later press is not blocked.
            held[lane] = false;
            if (game != null) game.release(lane, DancePractice.time());
            return true;
        }
        return super.method_16803(event);
    }

    @Override
    public void method_25432() {
        if (DancePractice.game() == game) DancePractice.stop();
        super.method_25432();
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
