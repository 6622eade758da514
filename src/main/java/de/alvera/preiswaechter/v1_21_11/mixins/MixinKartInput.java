/*
 * Extends class_744 so the inherited fields field_54155 and field_55868 can be written directly.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public abstract class MixinKartInput extends class_744 {

    /**
     * At TAIL the original has already computed this tick's values, so both are overwritten with
     * the constants field_54098 and field_1340.
     */
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void chronokit$kartInput(CallbackInfo info) {
        if (KartDriving.driving() || KartWatch.filming()) {
            this.field_54155 = class_10185.field_54098; // no player movement while driving or filming
            this.field_55868 = class_241.field_1340;
        }
    }
}
