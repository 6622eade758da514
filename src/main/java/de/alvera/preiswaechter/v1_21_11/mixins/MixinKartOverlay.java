/*
 * Skips class_4603.method_23067 while a kart is driven or filmed.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import net.minecraft.class_11659;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4603.class)
public abstract class MixinKartOverlay {

    /**
     * isOnFire and brightness are not read; only the kart state decides.
     */
    @Inject(method = "method_23067", at = @At("HEAD"), cancellable = true)
    private void chronokit$kartOverlay(boolean isOnFire, float brightness,
                                       class_11659 collector, CallbackInfo info) {
        if (KartDriving.driving() || KartWatch.filming()) info.cancel();
    }
}
