/*
 * Checks the main-hand stack from method_6047 with DropLock using Way.HAND and forces false from
 * method_7290 when DropLock stops it.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.tools.DropGuard;
import de.alvera.preiswaechter.v1_21_11.DropLock;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels dropping the held stack when it is locked.
 */
@Mixin(class_746.class)
public abstract class MixinDropLockHand {

    /**
     * dropEntireStack is not consulted, so single-item and whole-stack drops are blocked alike.
     */
    @Inject(method = "method_7290(Z)Z", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$dropLock(boolean dropEntireStack, CallbackInfoReturnable<Boolean> info) {
        if (DropLock.stops(((class_746) (Object) this).method_6047(), DropGuard.Way.HAND)) {
            info.setReturnValue(false);
        }
    }
}
