/*
 * Wraps first-person hand rendering so each frame runs in a fixed order. method_22976 starts the
 * frame's effects and resets shared state. method_3228 then runs once per hand: the throw, reach,
 * inspect and empty-hand hooks fire at its head, the pose hook runs just before the item is drawn,
 * and the reset hook runs right after. At the end of method_22976, the frame's effects are drawn
 * and any leftover inspect push is popped. Static fields carry state between these hooks; for
 * example, the dragon progress computed on the main-hand pass is read again on the off-hand pass
 * and at frame end. The equip-offset hook holds items raised, and a guard flag lets the mixin call
 * that offset itself without being intercepted.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.DrawAnimator;
import de.alvera.preiswaechter.draw.DrawPose;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.HandGrip;
import de.alvera.preiswaechter.draw.HeldPose;
import de.alvera.preiswaechter.draw.InspectStyle;
import de.alvera.preiswaechter.draw.Inspector;
import de.alvera.preiswaechter.draw.ReaperDraw;
import de.alvera.preiswaechter.draw.ThunderCall;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.v1_21_11.AkimboMirror;
import de.alvera.preiswaechter.v1_21_11.DragonFireEffects;
import de.alvera.preiswaechter.v1_21_11.FriendHand;
import de.alvera.preiswaechter.v1_21_11.HeatOverlay;
import de.alvera.preiswaechter.v1_21_11.InspectEffects;
import de.alvera.preiswaechter.v1_21_11.InspectRig;
import de.alvera.preiswaechter.v1_21_11.PairEffects;
import de.alvera.preiswaechter.v1_21_11.ReaperThrow;
import de.alvera.preiswaechter.v1_21_11.ShowEffects;
import de.alvera.preiswaechter.v1_21_11.VersionedItemFacts;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the first-person item renderer for the draw, throw, reach and inspect
 * animations and the effects drawn with them.
 */
@Mixin(class_759.class)
public abstract class MixinDrawAnimation {

    /** Applies the equip offset for the given arm. */
    @Shadow private void method_3224(class_4587 matrices, class_1306 arm, float equipProgress) {}

    /** Draws the bare arm. */
    @Shadow private void method_3219(class_4587 matrices, class_11659 vertexConsumers, int light, float swingProgress, float equipProgress, class_1306 arm) {}

    /** The main-hand stack the renderer currently shows. */
    @Shadow private class_1799 field_4047;

    /**
     * Shadowed item draw. preiswaechter$thrown calls it directly for the thrown stack, and the
     * pose and reset hooks sit on its call inside method_3228.
     */
    @Shadow
    public abstract void method_3233(class_1309 entity, class_1799 stack, class_811 renderMode,
        class_4587 matrices, class_11659 vertexConsumers, int light);

    /**
     * Acts only when the renderer's shown main stack is being replaced by the player's current
     * main-hand stack, the two do not match, the new one is a tool or weapon, and the draws throw
     * away. It then starts ReaperThrow with method_7972 of the old stack and forces a true result,
     * skipping the hooked method's body.
     */
    @Inject(method = "method_65910", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$throwAway(class_1799 currentStack, class_1799 newStack, CallbackInfoReturnable<Boolean> info) {
        // The client player is null outside a world, so nothing is intercepted then.
        class_746 player = class_310.method_1551().field_1724;
        // These are reference comparisons, so a different stack object with equal contents does
        // not pass.
        if (player == null || currentStack != this.field_4047 || newStack != player.method_6047()) return;
        if (currentStack.method_7960() || class_1799.method_7984(currentStack, newStack)) return;
        if (!VersionedItemFacts.isToolOrWeapon(newStack)) return;
        DrawAnimator draws = preiswaechter$draws();
        if (draws == null || !draws.throwsAway()) return;
        ReaperThrow.begin(currentStack.method_7972());
        info.setReturnValue(true);
    }

    @Inject(method = "method_3228", at = @At("HEAD"))
    private void preiswaechter$thrown(class_742 player, float ticksElapsed, float cameraPitch,
                                      class_1268 hand, float swingProgress, class_1799 stack, float equipProgress,
                                      class_4587 matrices, class_11659 vertexConsumers, int light, CallbackInfo info) {
        // Only the main hand can show a throw; a negative progress, or any other hand, ends the
        // hook.
        float t = hand == class_1268.field_5808 ? ReaperThrow.progress(System.currentTimeMillis()) : -1f;
        if (t < 0f) return;
        class_1306 arm = player.method_6068();
        DrawPose flight = ReaperDraw.thrown(t);
        // The push and pop keep the throw's transforms off the regular item that the same
        // method_3228 call draws afterwards.
        matrices.method_22903();
        preiswaechter$raising = true;
        // The guard makes preiswaechter$fullyRaised return at once, so the offset runs at equip
        // progress 0 instead of being redirected. The finally block clears the guard even if the
        // call throws.
        try { method_3224(matrices, arm, 0f); } finally { preiswaechter$raising = false; }
        // The flight pose is mirrored for field_6182, the same arm test preiswaechter$draw uses.
        preiswaechter$apply(matrices, arm == class_1306.field_6182 ? flight.mirrored() : flight);
        // The render mode follows the arm: field_4322 for field_6183, field_4321 otherwise.
        method_3233(player, ReaperThrow.stack(),
            arm == class_1306.field_6183 ? class_811.field_4322 : class_811.field_4321,
            matrices, vertexConsumers, light);
        matrices.method_22909();
    }

    @Inject(method = "method_3228", at = @At("HEAD"))
    private void preiswaechter$reach(class_742 player, float ticksElapsed, float cameraPitch,
                                     class_1268 hand, float swingProgress, class_1799 stack, float equipProgress,
                                     class_4587 matrices, class_11659 vertexConsumers, int light, CallbackInfo info) {
        // Draws an extra bare main arm while ShowEffects reports a reach above 0. This is in
        // addition to whatever method_3228 draws afterwards.
        float reach = ShowEffects.armReach();
        if (hand != class_1268.field_5808 || reach <= 0f || player.method_5767()) return;
        class_1306 arm = player.method_6068();
        // home flips the X offsets and the Y and Z rotations between the field_6183 arm (+1) and
        // the other arm (-1).
        float home = arm == class_1306.field_6183 ? 1f : -1f;
        float[] t = ThunderCall.ARM_TUNE;
        // Reach raises the arm. climb = 1 - min(1, reach) lowers it by 0.55 * climb, so reach 0.25
        // drops it 0.4125, and reach 1 or more leaves it at the base height.
        float held = Math.min(1f, reach);
        float climb = 1f - held;
        float tremble = ShowEffects.armTremble();
        long now = System.currentTimeMillis();
        // Tremble is two sine waves with periods of about 107 ms and 82 ms (2π·17 and 2π·13) and
        // an amplitude of 0.004 * tremble, so tremble 0 keeps the arm still.
        float shakeX = 0.004f * tremble * (float) Math.sin(now / 17.0);
        float shakeY = 0.004f * tremble * (float) Math.sin(now / 13.0 + 1.0);

        matrices.method_22903();
        // Arm offset plus tremble, then the rotation about the shoulder.
        matrices.method_46416(home * (-0.27f + t[0]) + shakeX, 0.16f + t[1] - 0.55f * climb + shakeY, -0.15f + t[2]);
        // Translating to (home*0.479, -0.843, -0.528), rotating, and translating back turns the
        // arm about that shoulder point instead of the origin.
        matrices.method_46416(home * 0.479f, -0.843f, -0.528f);
        // Only the X rotation clamps reach to 1; the Y and Z rotations scale with raw reach and
        // keep growing past 1.
        matrices.method_22907(class_7833.field_40714.rotationDegrees((12f + t[3]) * Math.min(1f, reach)));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(home * (-16f + t[4]) * reach));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(home * (20f + t[5]) * reach));
        matrices.method_46416(-home * 0.479f, 0.843f, 0.528f);
        // Zero swing and zero equip progress draw the arm exactly at the transform built here.
        method_3219(matrices, vertexConsumers, light, 0f, 0f, arm);
        matrices.method_22909();
    }

    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$inspect(class_742 player, float ticksElapsed, float cameraPitch,
                                       class_1268 hand, float swingProgress, class_1799 stack, float equipProgress,
                                       class_4587 matrices, class_11659 vertexConsumers, int light, CallbackInfo info) {
        Inspector inspector = preiswaechter$inspector();
        long now = System.currentTimeMillis();
        // Skips when no inspector is present, no inspect is active, or method_5767 holds; it also
        // skips for field_5810, the hand value other than field_5808.
        if (inspector == null || !inspector.active(now) || player.method_5767()) return;
        if (hand == class_1268.field_5810) return;
        // An empty stack in the rendered hand ends the inspect instead of animating nothing.
        if (stack.method_7960()) { inspector.cancel(); return; }
        class_1306 arm = player.method_6068();
        // Hands pose, pushed once per frame and popped after the hands are drawn.
        DrawPose hands = inspector.hands(now);
        // The flag stops a second push if method_3228 runs again before a pop. The push stays open
        // across the item draw so the whole hand is posed, and it is popped in
        // preiswaechter$inspectDone or, failing that, in preiswaechter$handsDone.
        if (hands != null && !preiswaechter$handsPushed) {
            float home = arm == class_1306.field_6183 ? 1f : -1f;
            DrawPose pose = home > 0f ? hands : hands.mirrored();
            float[] pivot = InspectStyle.PIVOT;
            matrices.method_22903();
            preiswaechter$handsPushed = true;
            matrices.method_46416(pose.x(), pose.y(), pose.z());
            // Translate to the pivot (X mirrored by home), rotate Y then X then Z, and translate
            // back, so the hands turn about InspectStyle.PIVOT relative to the pose position.
            matrices.method_46416(home * pivot[0], pivot[1], pivot[2]);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(pose.rotY()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(pose.rotX()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(pose.rotZ()));
            matrices.method_46416(-home * pivot[0], -pivot[1], -pivot[2]);
        }
        HandGrip hand2 = inspector.hand(now);
        HeldPose frame = inspector.item(now);
        // Draws the arm gripping the inspected item while the grip is visible.
        if (hand2 != null && frame != null && hand2.shown() > 0.01f) {
            matrices.method_22903();
            // InspectRig.arm supplies the whole arm transform, which is multiplied onto the stack
            // inside its own push and pop.
            matrices.method_34425(InspectRig.arm(hand2, frame, arm == class_1306.field_6183 ? 1f : -1f));
            method_3219(matrices, vertexConsumers, light, 0f, 0f, arm);
            matrices.method_22909();
        }
    }

    /** Empty main hand: shows the bare friend hand and reports the empty hand to the draws. */
    @Inject(method = "method_3228", at = @At("HEAD"))
    private void chronokit$emptyHand(class_742 player, float ticksElapsed, float cameraPitch,
                                     class_1268 hand, float swingProgress, class_1799 stack, float equipProgress,
                                     class_4587 matrices, class_11659 vertexConsumers, int light, CallbackInfo info) {
        // Acts only on the main hand, and only when both the rendered stack and the player's
        // main-hand stack are empty.
        if (hand != class_1268.field_5808 || !stack.method_7960() || !player.method_6047().method_7960()) return;
        if (!player.method_5767()) FriendHand.bare();
        // Reports the off-hand item along with the empty main hand.
        DrawAnimator draws = preiswaechter$draws();
        if (draws == null) return;
        class_1799 off = player.method_6079();
        // The key has the same "<method_67532 value>:<item id>" form as in preiswaechter$draw,
        // with minecraft:air as the id and a tool flag of false.
        draws.showing(player.method_31548().method_67532() + ":minecraft:air",
            false, class_7923.field_41178.method_10221(off.method_7909()).toString(),
            VersionedItemFacts.isToolOrWeapon(off), AkimboMirror.possible(player), System.currentTimeMillis());
    }

    @Inject(method = "method_3228", at = @At("RETURN"))
    private void preiswaechter$inspectDone(class_742 player, float ticksElapsed, float cameraPitch,
                                           class_1268 hand, float swingProgress, class_1799 stack, float equipProgress,
                                           class_4587 matrices, class_11659 vertexConsumers, int light, CallbackInfo info) {
        // Pops the inspect push right after the main hand finishes and clears the flag, so
        // preiswaechter$handsDone does not pop it a second time.
        if (hand == class_1268.field_5808 && preiswaechter$handsPushed) {
            preiswaechter$handsPushed = false;
            matrices.method_22909();
        }
    }

    /**
     * Holds an item at the fully raised position while the draws keep it raised
     * on that arm, or while an inspect runs on the main arm.
     */
    @Inject(method = "method_3224", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$fullyRaised(class_4587 matrices, class_1306 arm, float equipProgress, CallbackInfo info) {
        // The guard is set while this mixin calls method_3224 itself; returning here lets that
        // call run with equip progress 0.
        if (preiswaechter$raising) return;
        DrawAnimator draws = preiswaechter$draws();
        class_310 client = class_310.method_1551();
        if (draws == null || client.field_1724 == null) return;
        // offHand means the arm is not the player's main arm (method_6068).
        boolean offHand = arm != client.field_1724.method_6068();
        // The game shows the item fully raised: report it and leave the offset alone.
        if (equipProgress <= 0.001f) { draws.raisedByGame(offHand); return; }
        // An active inspect keeps the main arm raised.
        Inspector inspector = preiswaechter$inspector();
        boolean inspecting = !offHand && inspector != null
            && inspector.active(System.currentTimeMillis());
        // Otherwise the hook reruns the offset under the guard with progress 0 and cancels the
        // original call. For example, at progress 0.6 the item is placed as at progress 0.
        if (!draws.holdsRaised(offHand) && !inspecting) return;
        preiswaechter$raising = true;
        try { method_3224(matrices, arm, 0f); } finally { preiswaechter$raising = false; }
        info.cancel();
    }

    /**
     * Pivot used by preiswaechter$apply, which centres rotation and scale 0.18 above the pose
     * position.
     */
    @Unique private static final float PIVOT_X = 0f;
    @Unique private static final float PIVOT_Y = 0.18f;
    @Unique private static final float PIVOT_Z = 0f;

    @Unique private static final float ARM_X = -0.27f;
    @Unique private static final float ARM_Y = 0.16f;
    @Unique private static final float ARM_Z = -0.15f;
    @Unique private static final float ARM_RX = 12f;
    @Unique private static final float ARM_RY = -16f;
    @Unique private static final float ARM_RZ = 20f;
    @Unique private static final float SHOULDER_X = 0.479f;
    @Unique private static final float SHOULDER_Y = -0.843f;
    @Unique private static final float SHOULDER_Z = -0.528f;

    /** Re-entrancy guard: raising calls the base method and must not recurse. */
    @Unique private static boolean preiswaechter$raising;

    /** Dragon effect progress for the current frame, or negative when there is none. */
    @Unique private static float preiswaechter$fireAt = -1f;

    /** Whether the inspect hands pose is pushed and still needs popping. */
    @Unique private static boolean preiswaechter$handsPushed;

    /**
     * Runs just before method_3233 draws the item inside method_3228, so any matrix change here
     * moves only that item. It also tells the effect classes which hand comes next.
     */
    @Inject(method = "method_3228", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V"))
    private void preiswaechter$draw(class_742 player, float ticksElapsed, float cameraPitch,
                                    class_1268 hand, float swingProgress, class_1799 stack, float equipProgress,
                                         class_4587 matrices, class_11659 vertexConsumers, int light, CallbackInfo info) {
        // Tells the friend hand which hand is drawn next.
        FriendHand.next(hand == class_1268.field_5808);
        DrawAnimator draws = preiswaechter$draws();
        if (draws == null) return;
        long now = System.currentTimeMillis();
        boolean mainHand = hand == class_1268.field_5808;
        // The report happens only when the rendered main stack matches the player's main-hand
        // stack under method_7984.
        if (mainHand && class_1799.method_7984(stack, player.method_6047())) {
            // Reports the held main-hand item to the arsenal, the draws and the inspector.
            class_1799 off = player.method_6079();
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            Arsenal.holding(itemId, stack.method_7942());
            // Because the key joins the method_67532 value with the item id, the same item under a
            // different value yields a new key.
            String key = player.method_31548().method_67532() + ":" + itemId;
            draws.showing(key, VersionedItemFacts.isToolOrWeapon(stack),
                class_7923.field_41178.method_10221(off.method_7909()).toString(),
                VersionedItemFacts.isToolOrWeapon(off), AkimboMirror.possible(player), now);
            Inspector inspector = preiswaechter$inspector();
            if (inspector != null) inspector.holding(key);
        }
        // Swinging, using or dying: the draw is marked as working and any inspect ends.
        if (swingProgress > 0f || (mainHand && (player.method_6115() || player.method_29504()))) {
            draws.working(now);
            Inspector inspector = preiswaechter$inspector();
            if (inspector != null) inspector.cancel();
            return;
        }
        // Progress is computed only on the main-hand pass. The off-hand pass reuses that stored
        // value, which stays at -1 from preiswaechter$handsStart if no main-hand pass ran.
        if (mainHand) preiswaechter$fireAt = draws.effectStyle() == DrawStyle.DRAGON
            ? draws.effectProgress(now) : -1f;
        // The off hand shares the effect only when effectOnBothHands is set; for example, fireAt
        // 0.4 on the off hand without it gives glow 0 and index -1.
        boolean effect = preiswaechter$fireAt >= 0f && (mainHand || draws.effectOnBothHands());
        // Dragon glow for this hand, or none.
        DragonFireEffects.glowNext(effect ? DragonFire.glow(preiswaechter$fireAt) : 0f, effect ? (mainHand ? 0 : 1) : -1);
        ShowEffects.toolNext(mainHand);
        PairEffects.next(mainHand);
        InspectEffects.next(mainHand);
        DrawPose pose = mainHand ? draws.pose(now) : draws.offPose(now);
        Inspector inspector = preiswaechter$inspector();
        HeldPose heldPose = mainHand && inspector != null ? inspector.item(now) : null;
        // The off hand's arm is the opposite of the player's main arm, found through method_5928.
        class_1306 arm = mainHand ? player.method_6068() : player.method_6068().method_5928();
        // An inspect item pose takes priority over the draw pose, and only one of the two is
        // applied.
        if (heldPose != null) {
            // Places the inspected item in the hand.
            matrices.method_34425(InspectRig.item(heldPose, arm == class_1306.field_6183 ? 1f : -1f));
        } else if (pose != null) {
            preiswaechter$apply(matrices, arm == class_1306.field_6182 ? pose.mirrored() : pose);
        }
    }

    /** The pose about the pivot - position first, then rotation, then scale. */
    @Unique
    private static void preiswaechter$apply(class_4587 matrices, DrawPose pose) {
        // The item is shifted by -pivot, scaled, rotated Z, X, Y, shifted back, then offset by the
        // pose. With scale 0.5, the item point (0, 0.18, 0) stays fixed at pose + pivot while
        // other points halve their distance to it.
        matrices.method_46416(pose.x(), pose.y(), pose.z());
        matrices.method_46416(PIVOT_X, PIVOT_Y, PIVOT_Z);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(pose.rotY()));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pose.rotX()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(pose.rotZ()));
        matrices.method_22905(pose.scale(), pose.scale(), pose.scale());
        matrices.method_46416(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
    }

    /**
     * Runs right after method_3233 returns and clears the per-item glow, overlay and light state,
     * so the next hand starts without this hand's effects.
     */
    @Inject(method = "method_3228", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V",
        shift = At.Shift.AFTER))
    private void preiswaechter$cooled(CallbackInfo info) {
        // Resets the per-item effects once the item is drawn.
        DragonFireEffects.glowNext(0f, -1);
        ShowEffects.cooled();
        PairEffects.cooled();
        InspectEffects.cooled();
        FriendHand.cooled();
    }

    /**
     * Runs at the head of method_22976, before both hands. It resets fireAt, hands
     * DragonFireEffects the current top matrix, and starts each effect with its style and
     * progress, or with null and -1 when the draws or the inspector are absent.
     */
    @Inject(method = "method_22976", at = @At("HEAD"))
    private void preiswaechter$handsStart(float tickDelta, class_4587 matrices, class_11659 vertexConsumers,
                                          class_746 player, int light, CallbackInfo info) {
        // Starts this frame's hand effects.
        preiswaechter$fireAt = -1f;
        DragonFireEffects.handsIn(matrices.method_23760().method_23761());
        DrawAnimator draws = preiswaechter$draws();
        DrawStyle style = draws == null ? null : draws.effectStyle();
        ShowEffects.begin(style, style == null ? -1f : draws.effectProgress(System.currentTimeMillis()));
        ShowEffects.beforeHands();
        PairEffects.begin(draws == null ? null : draws.pairEffects(),
            draws == null ? -1f : draws.pairProgress(System.currentTimeMillis()));
        Inspector inspector = preiswaechter$inspector();
        long now = System.currentTimeMillis();
        class_1799 held = player.method_6047();
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Inspect effects also receive the main-hand item id, the result of method_7942, and the
        // configuration's inspect-effects flag, which is false when the addon is absent.
        InspectEffects.begin(inspector == null ? null : inspector.style(),
            inspector == null ? -1f : inspector.progress(now),
            class_7923.field_41178.method_10221(held.method_7909()).toString(), held.method_7942(),
            addon != null && addon.configuration().inspectEffects().get());
    }

    @Inject(method = "method_22976", at = @At("TAIL"))
    private void preiswaechter$handsDone(float tickDelta, class_4587 matrices, class_11659 vertexConsumers,
                                         class_746 player, int light, CallbackInfo info) {
        // Balance of the push in preiswaechter$inspect for this frame.
        if (preiswaechter$handsPushed) {
            // Pops here only if preiswaechter$inspectDone did not, keeping pushes and pops
            // balanced for the frame.
            preiswaechter$handsPushed = false;
            matrices.method_22909();
        }
        // Each effect draws from vertexConsumers.method_73529(1) after both hands. fireAt holds
        // the main-hand dragon progress or -1.
        DragonFireEffects.frame(vertexConsumers.method_73529(1),
            preiswaechter$fireAt, light);
        ShowEffects.frame(vertexConsumers.method_73529(1), light);
        PairEffects.frame(vertexConsumers.method_73529(1), light);
        InspectEffects.frame(vertexConsumers.method_73529(1), light);
        FriendHand.frame(vertexConsumers.method_73529(1), light);
    }

    /** Full brightness while an effect lights the item. */
    @ModifyArg(method = "method_3233", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_10444;method_65604(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;III)V"), index = 2)
    private int preiswaechter$hotLight(int light) {
        // 0xF000F0 packs 240 into both 16-bit halves of the light value, the full-bright level.
        // The dragon glow must exceed 0.15 here, higher than the 0.01 overlay threshold.
        return DragonFireEffects.toolGlow() > 0.15f || ShowEffects.bright() || PairEffects.bright()
            || InspectEffects.bright() ? 0xF000F0 : light;
    }

    /** Overlay of the active effect, in priority order, or the original one. */
    @ModifyArg(method = "method_3233", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_10444;method_65604(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;III)V"), index = 3)
    private int preiswaechter$hotOverlay(int overlay) {
        // A dragon glow above 0.01 wins. Otherwise the first non-negative overlay among pair,
        // inspect and show is used, and the incoming overlay only when all three are negative.
        float glow = DragonFireEffects.toolGlow();
        if (glow > 0.01f) return HeatOverlay.at(glow);
        int pair = PairEffects.overlay();
        if (pair >= 0) return pair;
        int inspect = InspectEffects.overlay();
        if (inspect >= 0) return inspect;
        int show = ShowEffects.overlay();
        return show >= 0 ? show : overlay;
    }

    @Unique
    private static Inspector preiswaechter$inspector() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // The inspector counts as absent when the addon or its inspector is missing or the enabled
        // option is off, and every inspect hook then skips.
        return addon == null || addon.inspector() == null || !addon.configuration().enabled().get() ? null : addon.inspector();
    }

    @Unique
    private static DrawAnimator preiswaechter$draws() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // The draws are looked up without the enabled check that preiswaechter$inspector applies.
        return addon == null ? null : addon.draws();
    }
}
