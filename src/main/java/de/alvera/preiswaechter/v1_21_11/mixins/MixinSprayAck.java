/*
 * Lets the spray's NetTracker match its actions to block sequences. The client level is made to
 * implement SequenceSource, which reads the shadowed sequence holder on demand. Each acknowledged
 * sequence is forwarded to NetTracker after the level has handled it.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.build.spray.NetTracker;
import de.alvera.preiswaechter.v1_21_11.build.spray.SequenceSource;

import net.minecraft.class_638;
import net.minecraft.class_7202;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Maps the net tracker to block sequences: exposes the level's current block sequence and reports every sequence
 * the server acknowledges.
 */
@Mixin(class_638.class)
public abstract class MixinSprayAck implements SequenceSource {
    @Shadow
    @Final
    private class_7202 field_37951;

    @Override
    public int preiswaechter$currentSequence() {
        return this.field_37951.method_41942();
    }

    /**
     * TAIL runs after vanilla has applied the acknowledgement, so NetTracker never hears of it
     * earlier.
     */
    @Inject(method = "method_41927", at = @At("TAIL"))
    private void preiswaechter$onAck(int sequence, CallbackInfo info) {
        NetTracker.onAck(sequence);
    }
}
