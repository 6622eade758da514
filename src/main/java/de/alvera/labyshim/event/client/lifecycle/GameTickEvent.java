/*
 * Event record whose only data is a Phase, PRE or POST.
 */
package de.alvera.labyshim.event.client.lifecycle;

import de.alvera.labyshim.event.Event;
import de.alvera.labyshim.event.Phase;

public record GameTickEvent(Phase phase) implements Event {
}
