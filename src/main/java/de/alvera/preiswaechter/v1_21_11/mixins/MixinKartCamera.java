/*
 * Lets KartDriving and KartWatch take over the camera. At the head of method_19321 both advance a
 * frame, and at its tail the pose they report replaces what the original set. A pose holds x, y,
 * z, yaw, pitch and a sixth value whose sign decides field_18719.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class MixinKartCamera {

    @Shadow private boolean field_18719;
    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow protected abstract void method_19327(double x, double y, double z);

    @Inject(method = "method_19321", at = @At("HEAD"))
    private void chronokit$kartFrame(class_1937 level, class_1297 entity, boolean detached,
                                     boolean backwards, float tickDelta, CallbackInfo info) {
        // Both advance before the original runs, so the tail hook reads this frame's state.
        KartDriving.frame();
        KartWatch.frame();
    }

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void chronokit$kartCamera(class_1937 level, class_1297 entity, boolean detached,
                                      boolean backwards, float tickDelta, CallbackInfo info) {
        double[] pose = KartDriving.camera();
        if (pose == null) pose = KartWatch.camera(); // driving always wins
        if (pose == null) return; // vanilla frame untouched
        // Set on every frame that has a pose: true only when pose[5] is above zero, so zero and
        // negatives both clear it.
        field_18719 = pose[5] > 0;
        method_19325((float) pose[3], (float) pose[4]);
        method_19327(pose[0], pose[1], pose[2]);
    }
}
