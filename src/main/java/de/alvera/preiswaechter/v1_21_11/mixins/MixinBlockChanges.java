/*
 * Forwards block changes on a class_638 to BlockChanges.blockChanged with the world and position,
 * from both a local block set and a server-reported update. Both hooks run at HEAD, so the call
 * happens before the target method applies the change and regardless of its outcome.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.build.BlockChanges;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_638.class)
public abstract class MixinBlockChanges {

    /** Lokale Blockänderung. */
    @Inject(method = "method_30092(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;II)Z", at = @At("HEAD"))
    private void chronokit$setBlock(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth,
                                     CallbackInfoReturnable<Boolean> ret) {
        // The cast through Object is needed because the mixin class is not declared as a class_638
        // subtype.
        BlockChanges.blockChanged((class_638) (Object) this, pos);
    }

    /** Vom Server gemeldete Blockänderung. */
    @Inject(method = "method_41928", at = @At("HEAD"))
    private void chronokit$serverBlock(class_2338 pos, class_2680 state, int sequence, CallbackInfo ci) {
        BlockChanges.blockChanged((class_638) (Object) this, pos);
    }
}
