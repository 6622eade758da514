/*
 * Reports each true result of class_636.method_2899 to the addon's jobs tracker by calling
 * blockBroken.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.PreiswaechterAddon;

import net.minecraft.class_2338;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A successfully broken block is reported to the jobs tracker. */
@Mixin(class_636.class)
public abstract class MixinBlockBroken {

    @Inject(method = "method_2899", at = @At("RETURN"))
    private void chronokit$broken(class_2338 pos, CallbackInfoReturnable<Boolean> ret) {
        PreiswaechterAddon chronokit = PreiswaechterAddon.get();
        // The RETURN hook sees every exit, so reading the boolean result limits counting to
        // successful calls, and only when the addon and its jobs tracker exist.
        if (ret.getReturnValueZ() && chronokit != null && chronokit.jobs() != null) chronokit.jobs().blockBroken();
    }
}
