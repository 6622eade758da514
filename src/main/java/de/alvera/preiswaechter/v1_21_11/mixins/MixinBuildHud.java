/*
 * Draws the building HUD parts at the end of the class_329 render method, so they are drawn after
 * that method's own output. Nothing is drawn while HUD widgets are being edited or stream mode
 * hides everything; the full-inventory hint is always drawn otherwise, and the map preview, spray
 * part and plan HUD only when Building.litematica() is true.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.Laby;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.plan3d.PlanHud;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.FullInventoryHint;
import de.alvera.preiswaechter.v1_21_11.build.spray.MapPreviewHud;
import de.alvera.preiswaechter.v1_21_11.build.spray.SprayPart;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Zeichnet die Bau-HUDs; aus beim Bearbeiten der HUD-Widgets und im Stream-Modus. */
@Mixin(class_329.class)
public abstract class MixinBuildHud {

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void preiswaechter$renderBuilding(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        if (Laby.labyAPI().hudWidgetRegistry().editing() || StreamMode.hidesAll()) return;
        FullInventoryHint.render(graphics);
        // The full-inventory hint is drawn before this check, so it appears even without the
        // litematica condition.
        if (!Building.litematica()) return;
        MapPreviewHud.render(graphics);
        // The spray part is optional and skipped when it has not been set.
        if (SprayPart.PART != null) SprayPart.PART.renderHud(graphics);
        PlanHud.render(graphics);
    }
}
