/*
 * Changes how the target's method_4192 draws a held item, leaving every decision to WornItems. A
 * HEAD hook can skip the whole method. A wrap around the inner method_2803 call can replace that
 * call with WornItems' own placement. If the HEAD hook cancels, the wrapped call is never reached.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.alvera.preiswaechter.v1_21_11.WornItems;

import net.minecraft.class_10017;
import net.minecraft.class_10426;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_3881;
import net.minecraft.class_4587;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lässt einen gehaltenen Gegenstand für eine Geste Platz machen oder ihn in der ruhenden Hand zeigen.
 */
@Mixin(class_989.class)
public abstract class MixinEmoteWornItem {

    @Inject(method = "method_4192", at = @At("HEAD"), cancellable = true)
    private void chronokit$makeWay(class_10426 state, class_10444 renderState, class_1799 stack,
                                   class_1306 hand, class_4587 poseStack, class_11659 cameraState,
                                   int light, CallbackInfo info) {
        // When makesWay returns true, the method returns before anything is drawn for that hand.
        if (WornItems.makesWay(state, renderState, hand)) {
            info.cancel();
        }
    }

    @WrapOperation(
            method = "method_4192",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_3881;method_2803(Lnet/minecraft/class_10017;Lnet/minecraft/class_1306;Lnet/minecraft/class_4587;)V")
    )
    private void chronokit$atRest(class_3881<?> layer, class_10017 data, class_1306 hand,
                                  class_4587 poseStack, Operation<Void> operation,
                                  @Local(argsOnly = true) class_10444 renderState) {
        // toRestingHand returns true when it has placed the item itself. Only on false does the
        // original method_2803 call run, with its arguments unchanged.
        if (!WornItems.toRestingHand(layer, data, renderState, hand, poseStack)) {
            operation.call(layer, data, hand, poseStack);
        }
    }
}
