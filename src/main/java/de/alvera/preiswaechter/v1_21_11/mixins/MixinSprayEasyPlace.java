package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.build.spray.SprayAim;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the spray owns the right mouse button, Litematica's easy place is skipped. `easyPlaceOnUseTick` is the
 * tick-driven variant, `handleEasyPlace` the place-on-click one; when they are not skipped, the spray gets its
 * before-use pass first.
 */
@Pseudo
@Mixin(targets = "fi/dy/masa/litematica/util/WorldUtils", remap = false)
public abstract class MixinSprayEasyPlace {
    /**
     * Optional target: require = 0 keeps the game loading when Litematica or this method is
     * absent.
     */
    @Inject(method = "easyPlaceOnUseTick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void preiswaechter$skipEasyPlaceTick(CallbackInfo info) {
        class_310 mc = class_310.method_1551();
        // Cancelling skips the whole easy-place tick while the spray holds the button.
        if (SprayAim.ownsRightClick(mc)) {
            info.cancel();
        } else if (mc.field_1690.field_1904.method_1434()) {
            SprayAim.beforeUse(mc);
        }
    }

    /**
     * The click variant runs on a click, so no key check is needed before the before-use pass.
     */
    @Inject(method = "handleEasyPlace", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void preiswaechter$skipEasyPlace(CallbackInfoReturnable<Boolean> info) {
        class_310 mc = class_310.method_1551();
        if (SprayAim.ownsRightClick(mc)) {
            // Returning true reports the click as handled, so Litematica does not fall back to its
            // own placement.
            info.setReturnValue(true);
        } else {
            SprayAim.beforeUse(mc);
        }
    }
}
