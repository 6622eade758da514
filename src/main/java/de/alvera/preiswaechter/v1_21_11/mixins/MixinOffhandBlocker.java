/*
 * Cancels four interaction calls of the same client class at their head: an item use with a block
 * hit result, an item use with only the hand, an entity interaction, and an entity interaction
 * with a hit result. Each hook asks the one shared hand check and, when it says blocked, returns
 * the same fixed result constant instead of running the vanilla body.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.PreiswaechterAddon;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blockt die Nutzung von Items und die Interaktion mit Blöcken und Entitäten über die Fremdhand,
 * solange der Schalter an ist und ein Server aktiv ist.
 */
@Mixin(class_636.class)
public abstract class MixinOffhandBlocker {

    @Inject(method = "method_2896", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$useItemOn(class_746 player, class_1268 hand, class_3965 hitResult,
                                         CallbackInfoReturnable<class_1269> cir) {
        if (preiswaechter$blocked(hand)) {
            // Setting the return value on a cancellable head inject ends the call here, so the
            // vanilla body never runs for that hand.
            cir.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "method_2919", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$useItem(class_1657 player, class_1268 hand,
                                       CallbackInfoReturnable<class_1269> cir) {
        if (preiswaechter$blocked(hand)) {
            cir.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "method_2905", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$interact(class_1657 player, class_1297 entity, class_1268 hand,
                                        CallbackInfoReturnable<class_1269> cir) {
        if (preiswaechter$blocked(hand)) {
            cir.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "method_2917", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$interactAt(class_1657 player, class_1297 entity, class_3966 hitResult,
                                          class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (preiswaechter$blocked(hand)) {
            cir.setReturnValue(class_1269.field_5814);
        }
    }

    /**
     * Blockiert wird nur die Fremdhand, und nur wenn der Schalter an ist und ein Server aktiv ist.
     */
    @Unique
    private static boolean preiswaechter$blocked(class_1268 hand) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Main-hand calls pass without reading the config, and with no addon instance nothing is
        // blocked.
        if (hand != class_1268.field_5810 || addon == null) {
            return false;
        }
        // Leaving the server lifts the block without changing the setting, and rejoining one
        // brings it back.
        return addon.configuration().offhandBlocker().get() && addon.activeServer() != null;
    }
}
