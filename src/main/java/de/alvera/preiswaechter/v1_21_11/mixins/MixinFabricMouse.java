/*
 * Turns button calls of the target's method_1601 into KeyEvents carrying a MouseButton, and
 * cancels the call when a listener consumes the event.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.gui.screen.key.MouseButton;
import de.alvera.labyshim.event.client.input.KeyEvent;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet Maustasten als Laby-Ereignis; ein verbrauchtes Ereignis hält den Klick vom Spiel fern.
 */
@Mixin(class_312.class)
public abstract class MixinFabricMouse {

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void chronokit$button(long window, class_11910 rawButton, int action, CallbackInfo info) {
        if (!ChronoKitClient.running()) return;
        // Returning early lets the game handle action 2 unchanged, with no event fired.
        if (action == 2) return; // Wiederholungen werden nicht gemeldet
        // After that filter, 1 becomes PRESS and any other value, such as 0, becomes UNPRESSED.
        KeyEvent.State state = action == 1 ? KeyEvent.State.PRESS : KeyEvent.State.UNPRESSED;
        // The button is looked up from rawButton.comp_4801().
        if (Laby.fireEvent(new KeyEvent(state,
                MouseButton.get(rawButton.comp_4801()))).consumed()) info.cancel();
    }
}
