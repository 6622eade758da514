/*
 * Declares an empty interface that adds no methods to implementers.
 */
package de.alvera.labyshim.client.gui.screen;

public interface Parent {
}
