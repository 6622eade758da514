package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.build.spray.SprayAim;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the spray owns the right mouse button, or takes the use over in its before-use pass, vanilla must not use
 * items at all.
 */
@Mixin(class_310.class)
public abstract class MixinSprayUseItem {
    /**
     * Cancelled at the head, so vanilla never starts its item use once the spray holds the button
     * or takes the use over.
     */
    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$leaveRightClickToSpray(CallbackInfo info) {
        class_310 mc = (class_310) (Object) this;
        // Short-circuit: the before-use pass runs only when the spray does not already own the
        // button.
        if (SprayAim.ownsRightClick(mc) || SprayAim.beforeUse(mc)) {
            info.cancel();
        }
    }
}
