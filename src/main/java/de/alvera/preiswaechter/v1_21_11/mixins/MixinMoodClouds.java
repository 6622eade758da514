/*
 * Rewrites the color argument of one cloud method at its head, fading only its alpha byte by the
 * share MoodWorld keeps.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.MoodWorld;

import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_9955.class)
public abstract class MixinMoodClouds {

    /** Scales the cloud color's alpha by the share of clouds the music mood keeps. */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int preiswaechter$moodClouds(int color) {
        float kept = MoodWorld.cloudsKept();
        if (kept >= 0.999F) {
            return color;
        }
        // The unsigned shift gives 0 to 255 even when the top bit makes the int negative.
        int alpha = color >>> 24;
        // Example: alpha 255 with kept 0.5 gives Math.round(127.5) = 128.
        alpha = Math.round(alpha * Math.max(0F, kept));
        return alpha << 24 | color & 0x00FFFFFF;
    }
}
