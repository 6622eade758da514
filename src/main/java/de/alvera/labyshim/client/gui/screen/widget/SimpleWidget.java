package de.alvera.labyshim.client.gui.screen.widget;

/**
 * A plain widget that fills the available space by default unless its style asks to fit its content.
 */
public abstract class SimpleWidget extends AbstractWidget<Widget> {

    /**
     * Fills the parent unless the style requests fit-content.
     */
    @Override
    protected boolean fitsWidthByDefault() {
        return false;
    }

    @Override
    protected boolean fitsHeightByDefault() {
        return false;
    }
}
