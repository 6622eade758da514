package de.alvera.preiswaechter.build;

import de.alvera.labyshim.reference.annotation.Referenceable;

/**
 * Zugriff auf Block-Texturen fuer die Bau-Hilfen, ohne LabyAPI direkt zu kennen.
 */
@Referenceable
public interface BlockPainter {

  /**
   * Farbe (ARGB) zum Material.
   */
  int color(String material);

  /**
   * Laedt {@code pixels} (ARGB, zeilenweise) mit der angegebenen Breite und Hoehe
   * fuer dieses Material hoch.
   */
  void upload(String material, int width, int height, int[] pixels);
}
