package de.alvera.labyshim.client.gui.screen.widget.widgets.input;

import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;

public abstract class Focusable extends AbstractWidget<Widget>  {

    private boolean focused;
    /** Zeitpunkt (Nanosekunden, {@link System#nanoTime()}) des letzten Fokus-Verlusts. */
    private long lostAt;

    /** Ob das Feld gerade Eingaben entgegennimmt. */
    public boolean isFocused() { return focused; }

    /** Setzt den Fokus direkt. */
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        if (!this.isVisible() || !this.bounds.isInRectangle(mouseX, mouseY)) return false;
        setFocused(true);
        clicked(mouseX, mouseY, button);
        return true;
    }

    /** Hook für Unterklassen nach einem Klick, der den Fokus gesetzt hat. */
    protected void clicked(float mouseX, float mouseY, int button) {}

    /** Ob der Fokus vor weniger als 50 ms verloren wurde. */
    protected boolean justLostFocus() {
        // True for 50 ms (50,000,000 ns) after unfocusAll removed focus.
        return System.nanoTime() - lostAt < 50_000_000L;
    }

    @Override
    public void unfocusAll(AbstractWidget<?> except) {
        // Only a focused widget other than the exception records a loss time, so justLostFocus can
        // tell real focus losses apart.
        if (except != this && focused) {
            setFocused(false);
            lostAt = System.nanoTime();
        }
    }

    @Override
    protected boolean fitsWidthByDefault() {
        return false;
    }

    @Override
    protected boolean fitsHeightByDefault() {
        return false;
    }

}
