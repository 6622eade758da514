/*
 * Fires an ActionBarReceiveEvent at the start of the target's method_1758 and cancels the original
 * call when a listener cancels the event.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.event.client.chat.ActionBarReceiveEvent;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet jede Aktionsleisten-Nachricht als Laby-Ereignis; ein abgebrochenes Ereignis unterdrückt sie.
 */
@Mixin(class_329.class)
public abstract class MixinFabricActionBar {

    @Inject(method = "method_1758", at = @At("HEAD"), cancellable = true)
    private void chronokit$actionBar(class_2561 text, boolean visible, CallbackInfo info) {
        // While the client is not running, or when the text is null, no event is fired and the
        // original method runs as usual.
        if (!ChronoKitClient.running() || text == null) return;
        // The event is built from text.method_27661(), not from text itself. Only cancellation is
        // read back, so edits to the event's message have no effect here.
        if (Laby.fireEvent(new ActionBarReceiveEvent(Component.of(text.method_27661()))).isCancelled()) info.cancel();
    }
}
