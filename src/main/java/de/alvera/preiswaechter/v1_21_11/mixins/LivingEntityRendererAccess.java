/*
 * Mixin accessor for the field_4738 list of a class_922, typed as a wildcard list so callers must
 * check element types themselves.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import java.util.List;

import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Zugriff auf alle Render-Layer des Renderers. */
@Mixin(class_922.class)
public interface LivingEntityRendererAccess {

    @Accessor("field_4738")
    List<?> chronokit$allLayers();
}
