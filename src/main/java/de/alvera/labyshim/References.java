/*
 * Central point for rendering and world helpers. It creates its own component renderer and
 * item-stack factory once. The world-object dispatcher and registry come from those classes' own
 * INSTANCE fields, so all callers of Laby.references() share the same objects.
 */
package de.alvera.labyshim;

import de.alvera.labyshim.client.render.font.ComponentRenderer;
import de.alvera.labyshim.client.world.item.ItemStackFactory;
import de.alvera.labyshim.client.world.object.WorldObjectDispatcher;
import de.alvera.labyshim.client.world.object.WorldObjectRegistry;

/** Sammelstelle fürs Drumherum, das LabyMod schon mitbringt. */
public final class References {

  /**
   * Built at class initialisation, and the private constructor allows no second instance.
   */
  static final References INSTANCE = new References();

  private final ComponentRenderer componentRenderer = new ComponentRenderer();
  private final ItemStackFactory itemStackFactory = new ItemStackFactory();

  private References() {}

  public ComponentRenderer componentRenderer() {
    return componentRenderer;
  }

  public ItemStackFactory itemStackFactory() {
    return itemStackFactory;
  }

  public WorldObjectDispatcher worldObjectDispatcher() {
    return WorldObjectDispatcher.INSTANCE;
  }

  public WorldObjectRegistry worldObjectRegistry() {
    return WorldObjectRegistry.INSTANCE;
  }
}
