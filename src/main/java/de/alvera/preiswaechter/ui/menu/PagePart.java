package de.alvera.preiswaechter.ui.menu;

/** One part of a page: it gets the page, reads settings and adds its widgets. */
public interface PagePart {

    /**
     * Called while the page is being built, and parts add widgets in the order they run.
     */
    void fill(PreiswaechterMenu page);
}
