/*
 * Wraps a class_742 as an Entity that only of() can create. player() casts the stored class_1297
 * back to class_742, which holds because the constructor takes only that type.
 */
package de.alvera.labyshim.client.entity.player;

import de.alvera.labyshim.client.entity.Entity;
import de.alvera.labyshim.client.world.item.ItemStack;

import net.minecraft.class_742;

public final class ClientPlayer extends Entity {

    private ClientPlayer(final class_742 player) {
        super(player);
    }

    public static ClientPlayer of(final class_742 player) {
        return new ClientPlayer(player);
    }

    private class_742 player() {
        return (class_742) this.vanilla;
    }

    /**
     * @return the item held in the main hand.
     */
    public ItemStack getMainHandItemStack() {
        return ItemStack.of(this.player().method_6047());
    }

    public ItemStack getOffHandItemStack() {
        return ItemStack.of(this.player().method_6079());
    }

    @Override
    public String getName() {
        // Unlike Entity.getName, this reads name() from what method_7334 returns, not the
        // method_5477 text.
        return this.player().method_7334().name();
    }
}
