/*
 * Lets addon code cast the target renderer to PostEffects and reach its private method that takes
 * an identifier, through the shadow stub below.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.PostEffects;

import net.minecraft.class_2960;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_757.class)
public abstract class MixinPostEffects implements PostEffects {

    @Shadow
    private void method_62904(class_2960 path) {
    }

    @Override
    public void preiswaechter$setPostEffect(class_2960 effect) {
        this.method_62904(effect);
    }
}
