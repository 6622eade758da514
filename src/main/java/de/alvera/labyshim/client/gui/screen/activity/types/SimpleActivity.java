package de.alvera.labyshim.client.gui.screen.activity.types;

import de.alvera.labyshim.client.gui.screen.activity.Activity;

/**
 * A plain {@link Activity} without additional behaviour.
 */
public abstract class SimpleActivity extends Activity {}
