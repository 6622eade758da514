/*
 * At the tail of class_761.method_72916, hands field_63078 and field_63081 of state.field_63082 to
 * KartWorld.submit with the same matrices and collector.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartWorld;

import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class MixinKartWorld {

    @Inject(method = "method_72916", at = @At("TAIL"))
    private void chronokit$kartWorld(class_4587 matrices, class_11658 state,
                                     class_11659 collector, CallbackInfo info) {
        // Any null in the chain returns early, so submit only receives non-null values.
        if (state.field_63082 == null || state.field_63082.field_63078 == null
                || state.field_63082.field_63081 == null) return;
        KartWorld.submit(matrices, collector, state.field_63082.field_63078,
                state.field_63082.field_63081);
    }
}
