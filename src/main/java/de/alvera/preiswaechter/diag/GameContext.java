package de.alvera.preiswaechter.diag;

import de.alvera.labyshim.reference.annotation.Referenceable;

/** Auskünfte aus dem Spiel für die Addon-Seite. */
@Referenceable
public interface GameContext {
    String now();

    boolean windowActive();

    long gameTime();

    long dayTime();
}
