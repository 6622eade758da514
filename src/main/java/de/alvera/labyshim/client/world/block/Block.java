/*
 * Wraps a vanilla block, exposing its registry identifier and an air check made on its default
 * state.
 */
package de.alvera.labyshim.client.world.block;

import de.alvera.labyshim.client.resources.ResourceLocation;

import net.minecraft.class_2248;
import net.minecraft.class_7923;

public final class Block {
  private final class_2248 vanilla;

  /**
   * Package-private, so only code in this package, such as BlockState.block(), creates these
   * wrappers.
   */
  Block(class_2248 vanilla) { this.vanilla = vanilla; }

  public ResourceLocation id() {
    return ResourceLocation.of(class_7923.field_41175.method_10221(this.vanilla));
  }

  public boolean isAir() {
    return this.vanilla.method_9564().method_26215();
  }
}
