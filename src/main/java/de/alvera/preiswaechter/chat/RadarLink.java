package de.alvera.preiswaechter.chat;

import de.alvera.labyshim.client.component.Component;
import de.alvera.preiswaechter.ui.menu.PreiswaechterMenu;

/** What the price radar needs from the component above it. */
public interface RadarLink {

    /** Checks a chat line for the radar; the returned component is what to show for it. */
    Component check(ChatLine line, long now);

    /** Number of known customers. */
    int customers();

    /** Advances on every change. */
    int revision();

    /** Fills the menu with the radar's entries. */
    void fill(PreiswaechterMenu menu);
}
