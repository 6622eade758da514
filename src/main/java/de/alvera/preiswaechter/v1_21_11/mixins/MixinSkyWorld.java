/*
 * At the tail of a world render method, reads the camera direction and rotation from the layer
 * parameters and passes them, with the pose stack and command queue, to ten effect submitters in a
 * fixed order: the sky, hell, war, arsenal and aura shows, frost snow, the music mood, lyrics,
 * friends and the markers. Each is checked against stream mode, the friends also against the
 * client switch, and the whole method is timed as the world part.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.client.world.object.WorldObjectRegistry;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.diag.PerfCheck;
import de.alvera.preiswaechter.fabric.ChronoKitClient;
import de.alvera.preiswaechter.v1_21_11.ArsenalWorld;
import de.alvera.preiswaechter.v1_21_11.AuraWorld;
import de.alvera.preiswaechter.v1_21_11.FriendsWorld;
import de.alvera.preiswaechter.v1_21_11.FrostSnow;
import de.alvera.preiswaechter.v1_21_11.HellWorld;
import de.alvera.preiswaechter.v1_21_11.LyricsWorld;
import de.alvera.preiswaechter.v1_21_11.MoodWorld;
import de.alvera.preiswaechter.v1_21_11.SkyWorld;
import de.alvera.preiswaechter.v1_21_11.WarWorld;

import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Submits the addon's world effects at the end of this world render pass, each behind its
 * stream-mode check and draw guard, and times them for the performance check.
 */
@Mixin(class_761.class)
public abstract class MixinSkyWorld {

    @Inject(method = "method_72916", at = @At("TAIL"))
    private void preiswaechter$skyWorld(class_4587 matrices, class_11658 layerParameters,
                                        class_11659 commandQueue, CallbackInfo ci) {
        // Timing starts before the camera check, so frames that skip every effect still report a
        // time.
        long start = PerfCheck.begin();
        // Missing camera data skips all ten effects for the frame, so no submitter gets a null
        // direction or rotation.
        if (layerParameters.field_63082 != null && layerParameters.field_63082.field_63078 != null
                && layerParameters.field_63082.field_63081 != null) {
            class_243 cameraDirection = layerParameters.field_63082.field_63078;
            Quaternionf cameraRotation = layerParameters.field_63082.field_63081;
            // The five shows all hide together with the ANIMATIONS keep group.
            if (!StreamMode.hides(StreamMode.Keep.ANIMATIONS)) {
                DrawGuard.world("Die Himmels-Show", matrices,
                        () -> SkyWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            if (!StreamMode.hides(StreamMode.Keep.ANIMATIONS)) {
                DrawGuard.world("Die Höllen-Show", matrices,
                        () -> HellWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            if (!StreamMode.hides(StreamMode.Keep.ANIMATIONS)) {
                DrawGuard.world("Die Drachen-Show", matrices,
                        () -> WarWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            if (!StreamMode.hides(StreamMode.Keep.ANIMATIONS)) {
                DrawGuard.world("Das Arsenal", matrices,
                        () -> ArsenalWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            if (!StreamMode.hides(StreamMode.Keep.ANIMATIONS)) {
                DrawGuard.world("Die Show-Effekte", matrices,
                        () -> AuraWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            // Frost snow follows the COSMETICS group instead.
            if (!StreamMode.hides(StreamMode.Keep.COSMETICS)) {
                DrawGuard.world("Der Schnee der Frostschwingen", matrices,
                        () -> FrostSnow.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            // The mood and lyrics ignore keep groups and hide only when stream mode hides
            // everything.
            if (!StreamMode.hidesAll()) {
                DrawGuard.world("Die Stimmung zur Musik", matrices,
                        () -> MoodWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            if (!StreamMode.hidesAll()) {
                DrawGuard.world("Der Liedtext am Himmel", matrices,
                        () -> LyricsWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            // The friends need the client switch on as well as the MIMIS group shown.
            if (ChronoKitClient.enabled() && !StreamMode.hides(StreamMode.Keep.MIMIS)) {
                DrawGuard.world("Die Mimis", matrices,
                        () -> FriendsWorld.submit(matrices, commandQueue, cameraDirection, cameraRotation));
            }
            if (!StreamMode.hidesAll()) {
                // The markers go through the shared world object registry and also take a float
                // read from the client's render tick counter with false.
                DrawGuard.world("Die Markierungen", matrices, () -> WorldObjectRegistry.INSTANCE.submit(matrices,
                        commandQueue,
                        cameraDirection,
                        cameraRotation,
                        class_310.method_1551().method_61966().method_60637(false)));
            }
        }
        // Reached whether or not any effect ran, closing the span opened at the start.
        PerfCheck.end(PerfCheck.Part.WORLD, start);
    }
}
