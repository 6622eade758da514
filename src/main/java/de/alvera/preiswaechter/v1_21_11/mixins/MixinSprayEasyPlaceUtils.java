/*
 * Intercepts a Litematica helper at its start. While SprayAim claims the right mouse button, the
 * helper answers true without running its body. Otherwise it runs unchanged.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.build.spray.SprayAim;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips Litematica's `handleEasyPlaceWithMessage` while the spray owns the right mouse button.
 */
@Pseudo
@Mixin(targets = "fi/dy/masa/litematica/util/EasyPlaceUtils", remap = false)
public abstract class MixinSprayEasyPlaceUtils {
    @Inject(method = "handleEasyPlaceWithMessage", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void preiswaechter$skipEasyPlace(CallbackInfoReturnable<Boolean> info) {
        if (SprayAim.ownsRightClick(class_310.method_1551())) {
            // Setting a return value cancels the call, so the caller receives true.
            info.setReturnValue(true);
        }
    }
}
