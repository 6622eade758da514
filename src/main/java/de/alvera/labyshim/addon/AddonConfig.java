package de.alvera.labyshim.addon;

import de.alvera.labyshim.configuration.loader.property.ConfigProperty;

/**
 * Die Einstellungen eines Addons. Jedes {@link ConfigProperty}-Feld ist eine Einstellung.
 */
public abstract class AddonConfig {

  /** An/Aus des ganzen Addons. */
  public abstract ConfigProperty<Boolean> enabled();
}
