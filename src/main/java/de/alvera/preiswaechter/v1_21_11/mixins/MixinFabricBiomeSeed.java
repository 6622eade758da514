/*
 * Mixin accessor that exposes the long field_20641 as chronokit$seed() on instances cast to this
 * interface.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import net.minecraft.class_4543;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Gibt den Biom-Samen des Biom-Zugriffs heraus. */
@Mixin(class_4543.class)
public interface MixinFabricBiomeSeed {
    @Accessor("field_20641")
    long chronokit$seed();
}
