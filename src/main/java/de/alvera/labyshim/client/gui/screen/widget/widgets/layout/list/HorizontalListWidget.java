package de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list;

import de.alvera.labyshim.client.gui.screen.widget.Widget;

/**
 * A list that arranges its entries horizontally and can wrap them to the next line.
 *
 * <p>By default the entries keep their natural width and are simply placed next to each other.
 * With {@code wrap: true} they flow like words in a text editor: an entry moves to a new line as
 * soon as it no longer fits within the available width.
 *
 * <p>The setting changes how much height the list needs: a wrapped list is as tall as its lines,
 * while an unwrapped one only needs the height of its tallest entry.
 */
public class HorizontalListWidget extends ListWidget<Widget> {

    public HorizontalListWidget() {
        // False selects row layout in ListWidget, which is also the only mode where wrap applies.
        super(false);
    }
}
