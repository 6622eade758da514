package de.alvera.preiswaechter.watch;

import de.alvera.labyshim.reference.annotation.Referenceable;

import java.nio.file.Path;

/**
 * Ausgabe der vom Addon erzeugten Sounds.
 */
@Referenceable
public interface ChimeOutput {

    /**
     * Spielt einen Ton mit der Tonhöhe {@code pitch} und der Lautstärke
     * {@code volume}.
     *
     * @return ob der Ton abgespielt werden konnte; bei {@code false} spielt das
     *         Spiel den Ton selbst
     */
    boolean play(float pitch, float volume);

    /**
     * Spielt den Sound {@code name} ab.
     *
     * @return ob der Sound abgespielt werden konnte
     */
    boolean playSound(String name, float pitch, float volume);

    /**
     * Spielt eine Audiodatei aus dem Ordner der eigenen Sounds ab.
     *
     * @return ob die Datei abgespielt werden konnte
     */
    default boolean playFile(Path file, float volume) {
        // Returning false reports that nothing was played; an output that cannot play files
        // inherits this, and the caller then plays nothing for that effect.
        return false;
    }

    /**
     * Bricht alle laufenden Wiedergaben ab.
     */
    default void stopSounds() {
    }

}
