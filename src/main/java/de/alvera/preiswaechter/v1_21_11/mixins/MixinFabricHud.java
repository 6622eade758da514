/*
 * Draws extra overlays in the target's method_1753. The music rim is drawn at its start, before
 * the method's own drawing. At its end come ChronoKit's HUD, the Mimi game display, the shop
 * bubble and the streaming note, in that order.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.fabric.ChronoKitClient;
import de.alvera.preiswaechter.v1_21_11.MimiGameHud;
import de.alvera.preiswaechter.v1_21_11.MusicRim;
import de.alvera.preiswaechter.v1_21_11.StreamKey;
import de.alvera.preiswaechter.v1_21_11.shopsign.ShopBubble;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Zeichnet die eigenen Anzeigen in die Spielanzeige.
 */
@Mixin(class_329.class)
public abstract class MixinFabricHud {

    /**
     * Der Musik-Rand, vor der übrigen Spielanzeige gemalt.
     * Im Streaming-Modus entfällt er.
     */
    @Inject(method = "method_1753", at = @At("HEAD"))
    private void chronokit$musicRim(class_332 graphics, class_9779 tick, CallbackInfo info) {
        // Each DrawGuard.run call gets a label naming the overlay it wraps.
        if (!StreamMode.hidesAll())
            DrawGuard.run("Der Musik-Rand", () -> MusicRim.render(graphics));
    }

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void chronokit$renderHud(class_332 graphics, class_9779 tick, CallbackInfo info) {
        // renderHud is called directly, outside DrawGuard, and without any check of
        // ChronoKitClient.running or streaming mode.
        ChronoKitClient.renderHud(graphics);
        DrawGuard.run("Die Mimi-Spiel-Anzeige", () -> MimiGameHud.render(graphics));
        // Of the end-of-method overlays, only the shop bubble is skipped in streaming mode; the
        // streaming note is still drawn.
        if (!StreamMode.hidesAll()) DrawGuard.run("Die Shop-Helfer-Blase", () -> ShopBubble.render(graphics));
        DrawGuard.run("Die Streaming-Meldung", () -> StreamKey.renderNote(graphics));
    }
}
