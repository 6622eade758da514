package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.ToolLock;
import de.alvera.preiswaechter.v1_21_11.ToolLockLevel;

import net.minecraft.class_638;
import net.minecraft.class_7202;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Maps the lock to block sequences: exposes the level's current block sequence and reports every sequence the
 * server acknowledges to the lock.
 */
@Mixin(class_638.class)
public abstract class MixinToolLockAck implements ToolLockLevel {
    /**
     * This is the same block-sequence object the spray tracker reads on this level.
     */
    @Shadow
    @Final
    private class_7202 field_37951;

    @Override
    public int preiswaechter$lockSequence() {
        // Returns the current value without advancing it, matching what the tool lock records for
        // sent actions.
        return this.field_37951.method_41942();
    }

    /**
     * Reported at the tail, once the level has applied the acknowledgement.
     */
    @Inject(method = "method_41927", at = @At("TAIL"))
    private void preiswaechter$lockAck(int sequence, CallbackInfo info) {
        // The identity hash ties this acknowledgement to the world key that was recorded when the
        // action was sent.
        ToolLock.acked(System.identityHashCode(this), sequence);
    }
}
