/*
 * Once the target's method_1507 has finished, fires a ScreenDisplayEvent while the client is
 * running.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.event.client.gui.screen.ScreenDisplayEvent;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet nach jedem Bildschirmwechsel den nun angezeigten Bildschirm als Laby-Ereignis.
 */
@Mixin(class_310.class)
public abstract class MixinFabricScreens {

    @Inject(method = "method_1507", at = @At("TAIL"))
    private void chronokit$screen(class_437 screen, CallbackInfo info) {
        // The event reads field_1755 from the instance instead of the screen argument, so it
        // reports the value the method left in that field.
        if (ChronoKitClient.running()) Laby.fireEvent(new ScreenDisplayEvent(((class_310) (Object) this).field_1755));
    }
}
