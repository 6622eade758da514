package de.alvera.labyshim.client.world.object;

import de.alvera.labyshim.client.world.object.submit.WorldObjectSubmitter;

import java.util.HashMap;
import java.util.Map;

/**
 * A dispatcher registry for {@link WorldObjectSubmitter}s and their {@link AbstractWorldObject}.
 */
public final class WorldObjectDispatcher {
  /**
   * Single shared registry; the map is a plain HashMap, so registration is expected on one thread.
   */
  public static final WorldObjectDispatcher INSTANCE = new WorldObjectDispatcher();

  /**
   * Registry of {@link WorldObjectSubmitter}s, keyed by the class of their {@link AbstractWorldObject}.
   */
  private final Map<Class<?>, WorldObjectSubmitter<?, ?>> submitters = new HashMap<>();

  private WorldObjectDispatcher() {
  }

  /**
   * Registers a submitter for a given {@link AbstractWorldObject}.
   *
   * @param objClass  The class of the {@link AbstractWorldObject} to register the submitter for
   * @param submitter The submitter to register
   * @param <O>       The type of {@link AbstractWorldObject} to register the submitter for
   */
  public <O extends AbstractWorldObject> void registerSubmitter(Class<O> objClass, WorldObjectSubmitter<O, ?> submitter) {
    // A second registration for the same class replaces the first.
    this.submitters.put(objClass, submitter);
  }

  @SuppressWarnings("unchecked")
  WorldObjectSubmitter<AbstractWorldObject, ?> submitter(AbstractWorldObject obj) {
    return (WorldObjectSubmitter<AbstractWorldObject, ?>) this.submitters.get(obj.getClass());
  }
}
