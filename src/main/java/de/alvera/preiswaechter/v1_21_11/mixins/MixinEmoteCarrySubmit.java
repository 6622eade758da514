/*
 * Hooks the target's method_72976 so that render data with a CARRIER entry is passed to
 * EmoteCarry.submit together with the pose stack.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.EmoteCarry;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lässt ein getragenes Wesen mit der Bewegung seines Trägers mitgehen.
 */
@Mixin(class_898.class)
public abstract class MixinEmoteCarrySubmit {

    /**
     * Shift AFTER means the first method_22904 call has already changed the pose stack when submit
     * runs, so submit builds on that step rather than replacing it.
     */
    @Inject(
            method = "method_72976(Lnet/minecraft/class_10017;Lnet/minecraft/class_12075;DDDLnet/minecraft/class_4587;Lnet/minecraft/class_11659;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22904(DDD)V", ordinal = 0, shift = At.Shift.AFTER)
    )
    private void chronokit$carried(class_10017 data, class_12075 context, double dx, double dy, double dz,
                                   class_4587 poseStack, class_11659 cameraState, CallbackInfo info) {
        // Data without a CARRIER entry skips submit and renders as before.
        if (data.getData(EmoteCarry.CARRIER) != null) {
            EmoteCarry.submit(data, poseStack);
        }
    }
}
