package de.alvera.preiswaechter.jobs;

import de.alvera.labyshim.reference.annotation.Referenceable;

import java.util.Map;
import java.util.Set;

@Referenceable
public interface PlayerItems {

    /** Anzahl je gesuchter Item-Id. */
    Map<String, Integer> count(Set<String> wanted);

    /** Gesamter Bestand des Spielers je Item-Id. */
    Map<String, Integer> countAll();

    /**
     * True while an inventory window is open.
     */
    boolean windowOpen();
}
