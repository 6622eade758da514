/*
 * Guards the client's interaction methods with ToolLock. Each HEAD hook asks ToolLock.stops,
 * passing the acting hand and a cost, and refuses before the vanilla body can send anything. Each
 * action that completes is reported through ToolLock.sent, tagged with an identity of the current
 * level and, for block actions, the level's block sequence. Breaking, attacking and piercing
 * always use the main hand with a fixed cost of 2. Use and interact costs are derived from the
 * stack held in the acting hand.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.ToolLock;
import de.alvera.preiswaechter.v1_21_11.ToolLockLevel;

import net.minecraft.class_12125;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The lock itself. A stopped action returns before sending; every action that goes through is reported to the lock
 * together with the world and, where there is one, the block sequence.
 */
@Mixin(class_636.class)
public abstract class MixinToolLock {
    @Shadow
    public abstract void method_2925();

    @Shadow
    public abstract boolean method_2923();

    @Unique
    private static int preiswaechter$world() {
        // The identity hash is the same key MixinToolLockAck passes to ToolLock.acked, so reports
        // and acknowledgements for one level line up; 0 stands for no loaded level.
        class_638 level = class_310.method_1551().field_1687;
        return level == null ? 0 : System.identityHashCode(level);
    }

    @Unique
    private static int preiswaechter$sequence() {
        // -1 means no sequence: it covers a null level, since instanceof fails on null, and a
        // level that is not a ToolLockLevel. Attack, pierce and interact reports pass -1 directly.
        return class_310.method_1551().field_1687 instanceof ToolLockLevel level ? level.preiswaechter$lockSequence() : -1;
    }

    /**
     * Returning false from HEAD skips the whole vanilla body, so nothing is sent.
     */
    @Inject(method = "method_2910", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$lockStart(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> info) {
        if (ToolLock.stops(class_310.method_1551().field_1724, class_1268.field_5808,
                2)) {
            info.setReturnValue(false);
        }
    }

    @Inject(method = "method_2902", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$lockContinue(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> info) {
        if (ToolLock.stops(class_310.method_1551().field_1724, class_1268.field_5808,
                2)) {
            // Unlike the start hook, this hook calls method_2925 before refusing, but only while
            // method_2923 is true.
            if (method_2923()) {
                method_2925();
            }
            info.setReturnValue(false);
        }
    }

    /**
     * Not cancellable: the report is made at HEAD before the vanilla body runs, whatever that body
     * returns.
     */
    @Inject(method = "method_2899", at = @At("HEAD"))
    private void preiswaechter$lockBroken(class_2338 pos, CallbackInfoReturnable<Boolean> info) {
        ToolLock.sent(class_310.method_1551().field_1724, class_1268.field_5808, 2,
                preiswaechter$world(), preiswaechter$sequence());
    }

    /**
     * Cancelling at HEAD returns before TAIL is reached, so the TAIL hook below reports only
     * attacks that were let through.
     */
    @Inject(method = "method_2918", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$lockAttack(class_1657 player, class_1297 target, CallbackInfo info) {
        if (ToolLock.stops(player, class_1268.field_5808, 2)) {
            info.cancel();
        }
    }

    @Inject(method = "method_2918", at = @At("TAIL"))
    private void preiswaechter$lockAttacked(class_1657 player, class_1297 target, CallbackInfo info) {
        ToolLock.sent(player, class_1268.field_5808, 2, preiswaechter$world(), -1);
    }

    @Inject(method = "method_75407", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$lockPierce(class_12125 mode, CallbackInfo info) {
        if (ToolLock.stops(class_310.method_1551().field_1724, class_1268.field_5808,
                2)) {
            info.cancel();
        }
    }

    @Inject(method = "method_75407", at = @At("TAIL"))
    private void preiswaechter$lockPierced(class_12125 mode, CallbackInfo info) {
        ToolLock.sent(class_310.method_1551().field_1724, class_1268.field_5808, 2,
                preiswaechter$world(), -1);
    }

    @Inject(method = "method_2896", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$lockUseOn(class_746 player, class_1268 hand, class_3965 hit,
                                         CallbackInfoReturnable<class_1269> info) {
        // A cost of 0 means there is nothing to guard, and vanilla runs untouched.
        int cost = ToolLock.useOnCost(player.method_5998(hand));
        if (cost == 0 || !ToolLock.stops(player, hand, cost)) {
            return;
        }
        class_638 level = class_310.method_1551().field_1687;
        // a block that opens a menu may still be used while not sneaking
        if (player.method_21823() || level == null
                || level.method_8320(hit.method_17777()).method_26196(level, hit.method_17777()) == null) {
            info.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "method_2896", at = @At("RETURN"))
    private void preiswaechter$lockUsedOn(class_746 player, class_1268 hand, class_3965 hit,
                                          CallbackInfoReturnable<class_1269> info) {
        // field_5814 is what the HEAD hooks return on refusal, so a result equal to it is never
        // reported. The cost is recomputed from the stack held after the call.
        if (info.getReturnValue() != class_1269.field_5814) {
            ToolLock.sent(player, hand, ToolLock.useOnCost(player.method_5998(hand)),
                    preiswaechter$world(), preiswaechter$sequence());
        }
    }

    @Inject(method = "method_2919", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$lockUse(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> info) {
        // The same check as the use-on hook, without the block exception; the cost comes from
        // ToolLock.useCost.
        if (ToolLock.stops(player, hand, ToolLock.useCost(player.method_5998(hand)))) {
            info.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "method_2919", at = @At("RETURN"))
    private void preiswaechter$lockUsed(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> info) {
        if (info.getReturnValue() != class_1269.field_5814) {
            ToolLock.sent(player, hand, ToolLock.useCost(player.method_5998(hand)),
                    preiswaechter$world(), preiswaechter$sequence());
        }
    }

    @Inject(method = "method_2905", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$lockInteract(class_1657 player, class_1297 target, class_1268 hand,
                                            CallbackInfoReturnable<class_1269> info) {
        // Entity interaction costs come from ToolLock.interactCost, and their reports below carry
        // no sequence (-1).
        if (ToolLock.stops(player, hand, ToolLock.interactCost(player.method_5998(hand)))) {
            info.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "method_2905", at = @At("RETURN"))
    private void preiswaechter$lockInteracted(class_1657 player, class_1297 target, class_1268 hand,
                                              CallbackInfoReturnable<class_1269> info) {
        if (info.getReturnValue() != class_1269.field_5814) {
            ToolLock.sent(player, hand, ToolLock.interactCost(player.method_5998(hand)),
                    preiswaechter$world(), -1);
        }
    }
}
