package de.alvera.labyshim.client.gui;

import net.minecraft.class_11244;
import net.minecraft.class_8030;

/**
 * Extension of {@code class_332}: the scissor area currently in effect, and an entry point for
 * {@link class_11244} states that render in the shape pass.
 */
public interface GuiShapes {

   /** Scissor area to intersect results with, or {@code null} for the full screen. */
   class_8030 chronokit$scissor();

   /** Queues {@code state} for the shape pass. */
   void chronokit$submit(class_11244 state);
}
