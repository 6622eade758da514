/*
 * Hooks the end of the renderer's arm method and passes its pose stack, command queue, light and
 * arm part on to the cosmetic sleeve code, so the sleeve is submitted under the same transforms as
 * the arm just drawn.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.v1_21_11.CosmeticRendering;

import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Zeichnet nach dem Arm den Outfit-Ärmel dazu. */
@Mixin(class_1007.class)
public abstract class MixinOutfitHand {

    @Inject(method = "method_23205", at = @At("TAIL"))
    private void chronokit$sleeve(class_4587 poses,
                                  class_11659 commandQueue,
                                  int light,
                                  class_2960 texture,
                                  class_630 arm,
                                  boolean mirror,
                                  CallbackInfo ci) {
        // The model is fetched from the target instance and cast to the model type the sleeve code
        // takes; going through Object is needed because the mixin class is not itself the renderer
        // type.
        class_591 model = (class_591) (Object) ((class_1007) (Object) this).method_4038();
        DrawGuard.run("Outfit-Ärmel", () ->
                CosmeticRendering.sleeve(model, arm, poses, commandQueue, light));
    }
}
