package de.alvera.labyshim.client.world.item;

import de.alvera.labyshim.client.resources.ResourceLocation;

import net.minecraft.class_1799;
import net.minecraft.class_7923;

public final class ItemStackFactory {
  /**
   * Creates an {@link ItemStack} of {@code identifier}.
   * If no item with {@code identifier} is registered, an empty stack is returned.
   *
   * @param identifier The identifier of the item to create the stack of
   * @return A new {@link ItemStack} describing the item with {@code identifier}
   */
  public ItemStack create(ResourceLocation identifier) {
    return create(identifier, 1);
  }

  /**
   * Creates an {@link ItemStack} of {@code identifier},
   * with a quantity of {@code size}.
   * If no item with {@code identifier} is registered, an empty stack is returned.
   *
   * @param identifier The identifier of the item to create the stack of
   * @param size The size of the stack
   * @return A new {@link ItemStack} describing the item with {@code identifier}
   */
  public ItemStack create(ResourceLocation identifier, int size) {
    // An unknown identifier maps to the empty stack; size is passed through unchanged, with no
    // range check.
    return ItemStack.of(class_7923.field_41178.method_17966(identifier.vanilla()).map(item -> new class_1799(item, size)).orElse(class_1799.field_8037));
  }
}
