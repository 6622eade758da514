/*
 * Wraps a vanilla block state and exposes both the raw state and its block as a Block wrapper.
 */
package de.alvera.labyshim.client.world.block;

import net.minecraft.class_2680;

public final class BlockState {
  private final class_2680 vanilla;

  private BlockState(class_2680 vanilla) { this.vanilla = vanilla; }

  public static BlockState of(class_2680 vanilla) { return new BlockState(vanilla); }

  public class_2680 vanilla() { return this.vanilla; }

  /**
   * Creates a new Block wrapper on every call instead of caching one.
   */
  public Block block() { return new Block(this.vanilla.method_26204()); }
}
