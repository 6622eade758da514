/*
 * Build-time constants naming this edition and switching features on or off; the private
 * constructor prevents instances.
 */
package de.alvera.preiswaechter;

/**
 * Was am Ende des Baus dabei sein darf.
 */
public final class Edition {

  public static final String NAME = "Öffentlich";
  public static final String CHANNEL = "oeffentlich";

  /**
   * PUBLIC is the only feature flag set to true; every flag after it is false.
   */
  public static final boolean PUBLIC = true;
  public static final boolean SHOP = false;
  public static final boolean MARKET = false;
  public static final boolean QUARTZ = false;
  public static final boolean SPRAY = false;
  public static final boolean BUNDLES = false;
  public static final boolean PLOTSIGNS = false;
  public static final boolean RADAR = false;
  public static final boolean ADMIN = false;
  public static final boolean DEV = false;

  private Edition() {

  }
}
