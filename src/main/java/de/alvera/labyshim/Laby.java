/*
 * Static entry point that hands out the two shared singletons and passes events to the shared
 * event bus.
 */
package de.alvera.labyshim;

/**
 * Der Einstiegspunkt.
 */
public final class Laby {

  private Laby() {}

  public static LabyAPI labyAPI() {
    return LabyAPI.INSTANCE;
  }

  public static References references() {
    return References.INSTANCE;
  }

  public static <T> T fireEvent(T event) {
    return LabyAPI.INSTANCE.eventBus().fire(event);
  }
}
