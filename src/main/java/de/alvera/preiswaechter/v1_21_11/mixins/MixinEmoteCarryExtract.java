package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.EmoteCarry;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each extracted entity render state to the emote carry.
 */
@Mixin(class_897.class)
public abstract class MixinEmoteCarryExtract {

    /** Runtime failures of the emote carry are contained. */
    @Inject(method = "method_62354(Lnet/minecraft/class_1297;Lnet/minecraft/class_10017;F)V",
        at = @At("TAIL"))
    private void chronokit$carrier(class_1297 entity, class_10017 state, float tickDelta, CallbackInfo info) {
        // Called for every extracted entity, so a failure here would otherwise break all entity
        // rendering.
        try {
            EmoteCarry.extract(entity, state, tickDelta);
        } catch (RuntimeException skip) {
            // Ignored: rendering goes on without the carry.
        }
    }
}
