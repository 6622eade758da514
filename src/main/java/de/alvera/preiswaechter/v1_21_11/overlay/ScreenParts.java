/*
 * Declares two callback contracts for container screens: a market panel drawn beside the screen
 * and a bundle view drawn on it. Both take the screen's left and top origin and its size, so an
 * implementation can place itself relative to the container. The class only holds the two
 * interfaces and one constant of each type, and it cannot be instantiated.
 */
package de.alvera.preiswaechter.v1_21_11.overlay;

import net.minecraft.class_11909;
import net.minecraft.class_1735;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * Schnittstellen für die Screen-Anteile: das Markt-Paneel und die Bündel-Ansicht.
 */
public final class ScreenParts {

  private ScreenParts() {}

  /**
   * Das Markt-Paneel neben einem Container-Screen.
   */
  public interface Market {
    void render(
        class_465<?> screen,
        class_332 g,
        class_327 f,
        int left,
        int top,
        int xSize,
        int ySize,
        int mx,
        int my);

    /**
     * Takes the same layout values as render, but the mouse position comes in as doubles here
     * instead of ints.
     */
    boolean click(
        class_465<?> screen,
        class_327 f,
        int left,
        int top,
        int xSize,
        int ySize,
        double mx,
        double my);

    int takePending();
  }

  /**
   * This constant is final and set to null, so it never refers to an implementation; the same
   * holds for BUNDLES.
   */
  public static final Market MARKET = null;

  /**
   * Die Bündel-Ansicht auf einem Container-Screen.
   */
  public interface Bundles {
    void render(class_465<?> screen, class_332 g, class_327 f, int left, int top, int ySize);

    void markSlot(class_465<?> screen, class_332 g, class_1735 slot);

    boolean press(class_465<?> screen, class_1735 slot, class_11909 click);

    boolean dragging(class_465<?> screen);

    double[] lastMouse();

    void over(class_1735 slot);

    void moved(double mx, double my);

    boolean release(class_465<?> screen);
  }

  public static final Bundles BUNDLES = null;
}
