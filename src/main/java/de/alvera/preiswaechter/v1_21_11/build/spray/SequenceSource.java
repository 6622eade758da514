package de.alvera.preiswaechter.v1_21_11.build.spray;

/** Client→Server-Sequenzzähler für Bestätigung und RTT. */
public interface SequenceSource {

    /**
     * The dollar-prefixed name keeps the method from clashing with members of the class that
     * implements it.
     */
    int preiswaechter$currentSequence();
}
