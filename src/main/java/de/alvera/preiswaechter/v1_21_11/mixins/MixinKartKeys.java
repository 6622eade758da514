/*
 * Passes the options object field_1690 to KartDriving.keys, then KartWatch.keys, each time
 * class_310.method_1508 runs.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import net.minecraft.class_310;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MixinKartKeys {

    @Shadow @Final public class_315 field_1690;

    /**
     * HEAD means both run before the original body, in this order.
     */
    @Inject(method = "method_1508", at = @At("HEAD"))
    private void chronokit$kartKeys(CallbackInfo info) {
        KartDriving.keys(field_1690);
        KartWatch.keys(field_1690);
    }
}
