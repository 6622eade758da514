package de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list;

import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.action.ListSession;

/**
 * A list that arranges its entries vertically (top to bottom).
 *
 * @see HorizontalListWidget
 */
public class VerticalListWidget<T extends Widget> extends ListWidget<T> {

    /**
     * Held so a ScrollWidget can keep its scroll position here; a session passed in may be shared
     * with other code.
     */
    private final ListSession<T> session;

    public VerticalListWidget() {
        this(new ListSession<>());
    }

    public VerticalListWidget(ListSession<T> session) {
        super(true);
        this.session = session;
    }

    /**
     * The session holding this list's state, such as its scroll position.
     */
    public ListSession<T> session() {
        return session;
    }
}
