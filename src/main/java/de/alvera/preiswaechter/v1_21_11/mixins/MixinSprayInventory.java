/*
 * Passes inventory packets from the server on to CanSwaps after the client has applied them.
 * Full-contents packets count only for container 0. Container slot packets are narrowed to
 * container 0 and remapped to inventory indices. The inventory-slot packet is passed on as it
 * comes.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.build.spray.CanSwaps;

import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_9835;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the server's updates of the player inventory to the can swaps.
 */
@Mixin(class_634.class)
public abstract class MixinSprayInventory {
    /**
     * RETURN runs after vanilla has stored the contents, so anything read through the client
     * already includes the update.
     */
    @Inject(method = "method_11153", at = @At("RETURN"))
    private void preiswaechter$afterContents(class_2649 packet, CallbackInfo info) {
        // Container id 0 is the player's own inventory; packets for any other open container are
        // ignored.
        if (packet.comp_3837() == 0) {
            CanSwaps.onServerContents(class_310.method_1551());
        }
    }

    @Inject(method = "method_11109", at = @At("RETURN"))
    private void preiswaechter$afterSlot(class_2653 packet, CallbackInfo info) {
        if (packet.method_11452() != 0) {
            return;
        }
        // For example, slot 36 becomes 0, slot 44 becomes 8, and slot 20 stays 20. Slots below 9
        // or from 45 upward give -1 and are dropped.
        int slot = packet.method_11450();
        // container slots 36..44 are the hotbar, 9..35 the main inventory
        int hotbar = slot >= 36 && slot < 45 ? slot - 36
                : slot >= 9 && slot < 36 ? slot : -1;
        if (hotbar >= 0) {
            CanSwaps.onServerSlot(class_310.method_1551(), hotbar, packet.method_11449());
        }
    }

    @Inject(method = "method_61188", at = @At("RETURN"))
    private void preiswaechter$afterInventorySlot(class_9835 packet, CallbackInfo info) {
        // No container check or remap happens here: the packet's slot and item go straight
        // through.
        CanSwaps.onServerSlot(class_310.method_1551(), packet.comp_2891(), packet.comp_2892());
    }
}
