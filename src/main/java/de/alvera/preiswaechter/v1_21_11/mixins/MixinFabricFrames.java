/*
 * Brackets the target's method_3192 with a HEAD and a TAIL hook. PerfCheck.frame runs at every
 * start. While the client runs, a GameRenderEvent with Phase.PRE fires before the body and one
 * with Phase.POST fires after it.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.client.render.GameRenderEvent;
import de.alvera.preiswaechter.diag.PerfCheck;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rahmengrenzen für die Leistungsanzeige und die Laby-Render-Ereignisse vor und nach jedem Bild.
 */
@Mixin(class_757.class)
public abstract class MixinFabricFrames {

    /** Ein neuer Rahmen beginnt. */
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void chronokit$before(class_9779 deltaTracker, boolean render, CallbackInfo info) {
        // PerfCheck.frame is called even when the client is not running, unlike the two events.
        PerfCheck.frame();
        if (ChronoKitClient.running()) Laby.fireEvent(new GameRenderEvent(Phase.PRE));
    }

    /** Das Bild ist gemalt. */
    @Inject(method = "method_3192", at = @At("TAIL"))
    private void chronokit$after(class_9779 deltaTracker, boolean render, CallbackInfo info) {
        // TAIL injects before the method's final return only, so an earlier return in method_3192
        // would skip POST.
        if (ChronoKitClient.running()) Laby.fireEvent(new GameRenderEvent(Phase.POST));
    }
}
