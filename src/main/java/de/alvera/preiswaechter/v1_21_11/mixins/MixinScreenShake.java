package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.ShowShake;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shakes the view by the current show shake, scaled by the player's option value. Each rotation
 * mixes sines of unrelated frequencies, so the motion does not visibly repeat; the second
 * rotation swings 0.6 and the third 0.4 as far as the first.
 */
@Mixin(class_757.class)
public abstract class MixinScreenShake {

    @Inject(method = "method_3198", at = @At("HEAD"))
    private void preiswaechter$shake(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        float level = ShowShake.now();
        // Near-zero levels skip the option lookup and all rotations.
        if (level <= 0.001F) {
            return;
        }
        class_310 client = class_310.method_1551();
        float amount = level * client.field_1690.method_42453().method_41753().floatValue();
        if (amount <= 0.001F) {
            return;
        }

        // Time is in seconds from nanoTime, so the motion does not depend on tickDelta.
        double time = System.nanoTime() / 1e9;
        // Each pair of weights sums to 1, so sway stays within ±amount degrees, nick within ±0.6
        // amount and tilt within ±0.4 amount.
        float sway = amount * (float) (Math.sin(time * 47.0) * 0.6 + Math.sin(time * 83.0 + 1.3) * 0.4);
        float nick = amount * 0.6F * (float) (Math.sin(time * 61.0 + 0.7) * 0.6 + Math.sin(time * 97.0) * 0.4);
        float tilt = 0.4F * amount * (float) Math.sin(time * 53.0 + 2.1);

        // The rotations are applied to the matrices before the method uses them.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(sway));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(nick));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(tilt));
    }
}
