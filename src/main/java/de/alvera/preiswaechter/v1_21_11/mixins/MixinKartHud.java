/*
 * Draws the kart HUD after class_329's method_1753. It also skips method_1736 and method_55805
 * while driving or filming.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartHud;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class MixinKartHud {

    /**
     * KartHud.render is called on every invocation, with no check in this hook.
     */
    @Inject(method = "method_1753", at = @At("TAIL"))
    private void chronokit$kartHud(class_332 graphics, class_9779 deltaTracker, CallbackInfo info) {
        KartHud.render(graphics);
    }

    /**
     * Same condition as the hotbar hook below; each one checks it separately.
     */
    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true)
    private void chronokit$kartCrosshair(class_332 graphics, class_9779 deltaTracker, CallbackInfo info) {
        if (KartDriving.driving() || KartWatch.filming()) info.cancel();
    }

    @Inject(method = "method_55805", at = @At("HEAD"), cancellable = true)
    private void chronokit$kartHotbar(class_332 graphics, class_9779 deltaTracker, CallbackInfo info) {
        if (KartDriving.driving() || KartWatch.filming()) info.cancel();
    }
}
