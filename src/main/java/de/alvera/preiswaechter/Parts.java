package de.alvera.preiswaechter;

/**
 * Lädt Teile über ihren Klassennamen, da nicht jede Edition alle Teile enthält.
 * Fehlt eines, schlägt das Laden mit einer klaren Meldung fehl.
 */
public final class Parts {

  private Parts() {

  }

  /**
   * Needs a public or accessible no-argument constructor. A missing class, a wrong type or a
   * failing constructor all end up as the same IllegalStateException.
   */
  public static <T> T load(String name, Class<T> kind) {
    try {
      return kind.cast(Class.forName(name).getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException | ClassCastException ex) {
      throw new IllegalStateException("Teil fehlt in dieser Edition: " + name, ex);
    }
  }
}
