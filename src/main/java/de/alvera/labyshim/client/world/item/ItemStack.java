package de.alvera.labyshim.client.world.item;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.resources.ResourceLocation;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

public final class ItemStack {
  private final class_1799 vanilla;

  private ItemStack(class_1799 vanilla) { this.vanilla = vanilla; }

  /**
   * A null stack is replaced by the shared empty stack, so the wrapped value is never null.
   */
  public static ItemStack of(class_1799 vanilla) {
    return new ItemStack(vanilla == null ? class_1799.field_8037 : vanilla);
  }

  public class_1799 vanilla() { return this.vanilla; }

  /** Gets the item from this stack.
   *
   * @return the item
   */
  public Item getAsItem() { return new Item(this.vanilla.method_7909()); }

  /**
   * Returns the identifier of this item stack.
   *
   * @return the {@link ResourceLocation} of the item, e.g. {@code "minecraft:diamond"}
   */
  public ResourceLocation getIdentifier() {
    return ResourceLocation.of(class_7923.field_41178.method_10221(this.vanilla.method_7909()));
  }

  /**
   * Returns the displayed name of this item, which is the name that the player sees in game.
   */
  public Component getDisplayName() {
    // The name is copied before wrapping, so changes to the result do not touch the stack's own
    // name.
    return Component.of(this.vanilla.method_7964().method_27661());
  }

  /**
   * Returns the size of this item stack.
   *
   * @return the size of this item stack
   */
  public int getSize() {
    return this.vanilla.method_7947();
  }

  /**
   * Whether this item stack is empty or represents air.
   *
   * @return {@code True} if this stack is empty or represents air
   */
  public boolean isAir() {
    // True for the empty stack as well as for a zero or negative count.
    return this.vanilla.method_7960();
  }

  /**
   * Returns all stored enchantments of this item stack as a list of {@link ItemEnchantment} entries.
   *
   * @return a list of stored enchantments
   */
  public List<ItemEnchantment> getStoredEnchantmentEntries() {
    // First we get the possibly present StoredEnchantments component or if it is not present, we fall back to an empty component
    class_9304 enchantments = this.vanilla.method_58695(class_9334.field_49643, class_9304.field_49385);

    return entries(enchantments);
  }

  /**
   * Returns all enchantments of this item stack as a list of {@link ItemEnchantment} entries.
   *
   * @return a list of enchantments
   */
  public List<ItemEnchantment> getEnchantmentEntries() {
    // First we get the possibly present Enchantments component or if it is not present, we fall back to an empty component
    class_9304 enchantments = this.vanilla.method_58695(class_9334.field_49633, class_9304.field_49385);

    return entries(enchantments);
  }

  /**
   * Shared by both enchantment getters; an empty component gives an empty list.
   */
  private static List<ItemEnchantment> entries(class_9304 component) {
    // Iterate over all present enchantments in the component and map them into ItemEnchantmentEntries
    List<ItemEnchantment> enchantmentEntries = new ArrayList<>();
    for(Object2IntMap.Entry<class_6880<class_1887>> enchantment : component.method_57539()) {
      class_6880<class_1887> enchantmentHolder = enchantment.getKey();
      // A holder without a registry key yields an empty string, which is still handed to the
      // parser.
      String str = enchantmentHolder.method_40230()
          .map(registryKey -> registryKey.method_29177().toString())
          .orElse("");

      enchantmentEntries.add(new ItemEnchantment(
              ResourceLocation.parse(str), enchantment.getIntValue(),
              Component.of(class_1887.method_8179(enchantmentHolder, enchantment.getIntValue()).method_27661())
      ));
    }

    return enchantmentEntries;
  }

}
