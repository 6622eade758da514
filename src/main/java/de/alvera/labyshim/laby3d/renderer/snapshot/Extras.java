/*
 * Holds one shared, empty instance; the private constructor means empty() always returns that
 * object.
 */
package de.alvera.labyshim.laby3d.renderer.snapshot;

public final class Extras {

    private static final Extras EMPTY = new Extras();

    private Extras() {
    }

    public static Extras empty() {
        return EMPTY;
    }
}
