package de.alvera.labyshim.client.world.item;

import de.alvera.labyshim.client.resources.ResourceLocation;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_7923;

/**
 * Wraps one item type; instances are created by ItemStack.
 */
public final class Item {
  private final class_1792 vanilla;

  Item(class_1792 vanilla) { this.vanilla = vanilla; }

  public class_1792 vanilla() { return this.vanilla; }

  /**
   * Whether this item is empty air, which represents the absence of an item.
   *
   * @return {@code true} if this item is air, otherwise {@code false}
   */
  public boolean isAir() {
    return this.vanilla == class_1802.field_8162;
  }

  /**
   * Returns the identifier of this item.
   *
   * @return the identifier of this item
   */
  public ResourceLocation getIdentifier() {
    // The id comes from the item registry lookup of the wrapped item.
    return ResourceLocation.of(class_7923.field_41178.method_10221(this.vanilla));
  }
}
