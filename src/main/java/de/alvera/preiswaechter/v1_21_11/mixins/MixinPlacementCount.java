/*
 * Brackets the use call that takes a block hit result. Its head records the stack in the used hand
 * with its item and count, and each return compares the count and reports one placement when a
 * block item's stack shrank. The three fields carry state only from the head of a call to its
 * returns.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.PlacementTracker;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts the blocks the player places, seen by the held block stack shrinking during a block use.
 */
@Mixin(class_636.class)
public abstract class MixinPlacementCount {

    @Unique
    private class_1799 preiswaechter$held = class_1799.field_8037;
    @Unique
    private class_1792 preiswaechter$item;
    @Unique
    private int preiswaechter$countBefore;

    @Inject(method = "method_2896", at = @At("HEAD"))
    private void preiswaechter$beforeUse(class_746 player, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        preiswaechter$held = player.method_5998(hand);
        preiswaechter$item = preiswaechter$held.method_7909();
        preiswaechter$countBefore = preiswaechter$held.method_7947();
    }

    @Inject(method = "method_2896", at = @At("RETURN"))
    private void preiswaechter$afterUse(class_746 player, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        class_1799 held = preiswaechter$held;
        // Cleared right away so the field does not hold the player's stack between uses.
        preiswaechter$held = class_1799.field_8037;

        if (!((Object) preiswaechter$item instanceof class_1747)) {
            return;
        }
        // The recorded stack is read again after the use: 64 before and 63 after goes on, while an
        // unchanged 64 stops here.
        if (held.method_7947() >= preiswaechter$countBefore) {
            return;
        }
        //only while building is configured and the old Platzwart is not in use
        if (Building.config() == null || de.alvera.preiswaechter.v1_21_11.build.Building.oldPlatzwart()) {
            return;
        }
        // Called once per shrinking use, however far the count dropped.
        PlacementTracker.onPlaced(preiswaechter$item);
    }
}
