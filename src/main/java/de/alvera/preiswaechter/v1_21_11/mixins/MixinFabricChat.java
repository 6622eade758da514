/*
 * Intercepts the target's method_44811 at its head and fires a ChatReceiveEvent. The message then
 * passes through, is dropped, or is replaced by calling method_44811 again with the rewritten
 * text. A static flag marks that inner call, so it skips the event and runs the original logic.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.event.client.chat.ChatReceiveEvent;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet eingehende Chat-Nachrichten als Laby-Ereignis.
 * Eine umgeschriebene Nachricht wird an Stelle der ursprünglichen angezeigt.
 */
@Mixin(class_338.class)
public abstract class MixinFabricChat {

    /**
     * Static, so a single flag serves every instance; it is true only during the re-entrant call.
     */
    @Unique
    private static boolean chronokit$inside;

    @Shadow
    public abstract void method_44811(class_2561 message, class_7469 signature, class_7591 indicator);

    @Inject(
            method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void chronokit$receive(class_2561 message, class_7469 signature, class_7591 indicator, CallbackInfo info) {
        if (chronokit$inside || !ChronoKitClient.running()) return;
        ChatReceiveEvent event = Laby.fireEvent(new ChatReceiveEvent(Component.of(message.method_27661())));
        // Listeners still receive the event, but in streaming mode its cancellation and rewrite
        // are both ignored.
        if (StreamMode.hidesAll()) return; // im Streaming-Modus bleibt die Nachricht unverändert
        if (event.isCancelled()) {
            info.cancel();
            return;
        }
        class_2561 rewritten = event.message().vanilla();
        // A rewrite is assumed if the plain strings differ or the two objects are not equal. A
        // message whose string matches but whose object differs is therefore re-sent as well.
        if (!rewritten.getString().equals(message.getString()) || !rewritten.equals(message)) {
            info.cancel();
            // The flag is cleared in finally, so an exception in the inner call cannot leave later
            // messages bypassing the event.
            chronokit$inside = true;
            try {
                this.method_44811(rewritten, signature, indicator); // erscheint in der umgeschriebenen Form
            } finally {
                chronokit$inside = false;
            }
        }
    }
}
