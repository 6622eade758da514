/*
 * While a kart is driven or filmed, mouse movement goes to the kart instead of the player's view.
 * Scrolling is also blocked unless a screen is open.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MixinKartMouse {

    @Shadow @Final private class_310 field_1779;
    @Shadow private double field_1789;
    @Shadow private double field_1787;

    @Inject(method = "method_1606", at = @At("HEAD"), cancellable = true)
    private void chronokit$kartLook(double time, CallbackInfo info) {
        boolean filming = KartWatch.filming();
        if (!KartDriving.driving() && !filming) return;
        // With the option value v, sens = v * 0.6 + 0.2; v 0.5 gives sens 0.5, cubed 0.125, times
        // 8 is 1.0, times 0.15 is 0.15.
        double sens = this.field_1779.field_1690.method_42495().method_41753() * 0.6 + 0.2;
        double scale = sens * sens * sens * 8.0 * 0.15; // vanilla mouse factor, scaled by 0.15
        double invert = this.field_1779.field_1690.method_42438().method_41753() ? -1.0 : 1.0;
        // Driving takes precedence; filming gets the look only when not driving.
        if (KartDriving.driving()) {
            KartDriving.look(this.field_1789 * scale, this.field_1787 * scale * invert);
        } else {
            KartWatch.look(this.field_1789 * scale, this.field_1787 * scale * invert);
        }
        // The cancelled original no longer clears these fields, so this hook does.
        this.field_1789 = 0.0;
        this.field_1787 = 0.0; // drop the accumulated movement
        info.cancel();
    }

    /**
     * Cancelled only while driving or filming with no screen open.
     */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void chronokit$kartScroll(long window, double xOffset, double yOffset, CallbackInfo info) {
        if (KartDriving.driving() || KartWatch.filming()) { // the hotbar must not switch while driving or filming
            if (this.field_1779.field_1755 == null) info.cancel(); // open screens still get their scroll
        }
    }
}
