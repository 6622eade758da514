/*
 * Makes the class_5684 factory method_32663 return an ItemPreview unchanged when the given
 * class_5632 data is one, skipping the original creation.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.preview.ItemPreview;

import net.minecraft.class_5632;
import net.minecraft.class_5684;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Preview tooltip data is used directly as its own client tooltip component. */
@Mixin(class_5684.class)
public interface MixinClientTooltipComponent {

    @Inject(method = "method_32663(Lnet/minecraft/class_5632;)Lnet/minecraft/class_5684;", at = @At("HEAD"), cancellable = true)
    private static void preiswaechter$create(class_5632 data, CallbackInfoReturnable<class_5684> ret) {
        // Any other data falls through to the original factory; the preview object serves as both
        // the data and the component.
        if (data instanceof ItemPreview chronokitPreview) ret.setReturnValue(chronokitPreview);
    }
}
