package de.alvera.labyshim.client.gui.hud;

import net.minecraft.class_332;

/**
 * A single togglable HUD extension: whether it is {@link #available()} right now and whether
 * its toggle is on ({@link #shown()}), plus its edit-mode frame and size.
 */
public interface HudExtra {

   /** Stable config key. */
   String id();

   /** Human label shown in the menu. */
   String label();

   /** Whether the extra is currently available. */
   boolean available();

   /** Whether the extra is toggled on. */
   boolean shown();

   /** Flips the toggle. */
   void toggle();

   /** The edit-mode frame for the given screen size. */
   int[] frame(int screenW, int screenH);

   /** Draws an example instance into the given frame. */
   void drawExample(class_332 g, int fx, int fy, int fw, int fh);

   /** Whether the extra can be edited. */
   boolean movable();

   /** Side the element is docked to, or empty. */
   default String docked() { return ""; }

   /** A note shown for the element, or empty. */
   default String note() { return ""; }

   /** Sets the anchor corner the element scales out of. */
   void corner(boolean right, boolean below);

   /** Size step by {@code notches}; false when it does not scale. */
   boolean resize(int notches);

   /** Current size factor. */
   float size();

   /** Back to the default size. */
   void reset();

   /** Persists a changed layout. */
   default void save() {}
}
