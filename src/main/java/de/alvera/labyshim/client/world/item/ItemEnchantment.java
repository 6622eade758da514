package de.alvera.labyshim.client.world.item;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.resources.ResourceLocation;

/**
 * An entry that represents an enchantment on an item.
 *
 * @param id        the ID of the enchantment, e.g. "minecraft:sharpness"
 * @param level     the level of the enchantment
 * @param fullName  the formatted full name of the enchantment with level included, e.g. "Sharpness V"
 */
public record ItemEnchantment(ResourceLocation id, int level, Component fullName) {}
