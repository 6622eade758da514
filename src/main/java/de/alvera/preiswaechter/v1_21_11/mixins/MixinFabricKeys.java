/*
 * Turns each call of the target's method_1466 into a KeyEvent while the client runs, and cancels
 * the call when a listener consumes the event.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.event.client.input.KeyEvent;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet Tastendrücke als Laby-Ereignis; ein verbrauchtes Ereignis hält die Taste vom Spiel fern.
 */
@Mixin(class_309.class)
public abstract class MixinFabricKeys {

    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void chronokit$key(long window, int action, class_11908 key, CallbackInfo info) {
        if (!ChronoKitClient.running()) return;
        // An action of 1 maps to PRESS and 2 to HOLDING. Any other value, 0 included, maps to
        // UNPRESSED.
        KeyEvent.State state = action == 1 ? KeyEvent.State.PRESS
                : action == 2 ? KeyEvent.State.HOLDING : KeyEvent.State.UNPRESSED;
        // The key is looked up from key.comp_4795(). It is consumed(), not cancellation, that
        // keeps the call from the game.
        if (Laby.fireEvent(new KeyEvent(state, Key.get(key.comp_4795()))).consumed()) info.cancel();
    }
}
