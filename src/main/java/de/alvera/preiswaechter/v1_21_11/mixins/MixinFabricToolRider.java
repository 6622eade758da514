/*
 * Hooks the target's method_4192 so FriendTool.begin is called at its head for matching states and
 * FriendTool.end is called when it returns.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.FriendTool;

import net.minecraft.class_10055;
import net.minecraft.class_10426;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet FriendTool Beginn und Ende des Malens eines gehaltenen Gegenstands.
 */
@Mixin(class_989.class)
public abstract class MixinFabricToolRider {

    @Inject(method = "method_4192", at = @At("HEAD"))
    private void chronokit$begin(class_10426 state, class_10444 figureState, class_1799 stack,
                                 class_1306 rider, class_4587 matrices, class_11659 buffers,
                                 int light, CallbackInfo info) {
        // begin runs only when state is a class_10055 whose field_55303 equals the hand passed as
        // rider. It receives that state's field_53528.
        if ((Object) state instanceof class_10055 tool && rider == tool.field_55303)
            FriendTool.begin(tool.field_53528);
    }

    @Inject(method = "method_4192", at = @At("RETURN"))
    private void chronokit$end(class_10426 state, class_10444 figureState, class_1799 stack,
                               class_1306 rider, class_4587 matrices, class_11659 buffers,
                               int light, CallbackInfo info) {
        // end is called on return even when begin was skipped, so begin and end calls are not
        // always paired.
        FriendTool.end();
    }
}
