/*
 * Skips method_3172 of class_757 entirely while a kart is driven or filmed.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class MixinKartHand {

    /**
     * Cancelling at HEAD skips the whole original body; otherwise it runs unchanged.
     */
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void chronokit$kartHand(float tickDelta, boolean inventoryMenu, Matrix4f matrix,
                                    CallbackInfo info) {
        if (KartDriving.driving() || KartWatch.filming()) { // no hand while driving or filming
            info.cancel();
        }
    }
}
