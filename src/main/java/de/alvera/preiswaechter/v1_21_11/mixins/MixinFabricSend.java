/*
 * Hooks three outgoing paths of the target: method_45729 for chat, method_45730 for commands and
 * method_71927 for clicked commands. Chat and typed commands fire a ChatMessageSendEvent.
 * chronokit$resend then cancels, passes through, or re-sends a changed message via the shadowed
 * methods. A static flag stops the re-sent message from firing the event again.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.chat.command.Commands;
import de.alvera.labyshim.event.client.chat.ChatMessageSendEvent;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import net.minecraft.class_437;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet ausgehende Chat-Nachrichten und Befehle als Laby-Ereignis.
 */
@Mixin(class_634.class)
public abstract class MixinFabricSend {

    @Unique
    private static boolean chronokit$inside;

    @Shadow
    public abstract void method_45729(String message);

    @Shadow
    public abstract void method_45730(String command);

    @Inject(method = "method_45729", at = @At("HEAD"), cancellable = true)
    private void chronokit$chat(String message, CallbackInfo info) {
        // While inside is set, this call is the re-send itself and goes through untouched.
        if (chronokit$inside || !ChronoKitClient.running()) return;
        chronokit$resend(Laby.fireEvent(new ChatMessageSendEvent(message)), message, info);
    }

    /**
     * Ein eigener Befehl wird hier ausgeführt; jeder andere geht mit führendem "/" als Chat-Ereignis hinaus.
     */
    @Inject(method = "method_45730", at = @At("HEAD"), cancellable = true)
    private void chronokit$command(String command, CallbackInfo info) {
        if (chronokit$inside || !ChronoKitClient.running()) return;
        if (Commands.run(command)) { // ein eigener Befehl, der Server bekommt ihn nicht
            info.cancel();
            return;
        }
        // The event sees the command with a leading slash: "spawn" becomes "/spawn". original
        // carries the slash too, so the equality check in resend compares like with like.
        chronokit$resend(Laby.fireEvent(new ChatMessageSendEvent("/" + command)), "/" + command, info);
    }

    /**
     * Der Befehl aus einem geklickten Link; ein eigener Befehl wird hier ausgeführt.
     */
    @Inject(method = "method_71927", at = @At("HEAD"), cancellable = true)
    private void chronokit$clicked(String command, class_437 screen, CallbackInfo info) {
        // Clicked commands fire no ChatMessageSendEvent and ignore the inside flag; if
        // Commands.run does not handle one, the original method proceeds.
        if (ChronoKitClient.running() && Commands.run(command)) info.cancel();
    }

    @Unique
    private void chronokit$resend(ChatMessageSendEvent event, String original, CallbackInfo info) {
        if (event.isCancelled()) {
            info.cancel();
            return;
        }
        String message = event.getMessage();
        // An unchanged message, for commands including the slash, lets the original call continue.
        if (message.equals(original)) return;
        info.cancel(); // die geänderte Nachricht ersetzt die ursprüngliche
        chronokit$inside = true;
        try {
            // A result starting with "/" goes out as a command without the slash. A blank result
            // is dropped after the original was already cancelled, so nothing is sent.
            if (message.startsWith("/")) this.method_45730(message.substring(1));
            else if (!message.isBlank()) this.method_45729(message);
        } finally {
            chronokit$inside = false;
        }
    }
}
