/*
 * Mixin accessor that reads the class_804 held in field_56967 of a class_10444.class_10446
 * instance.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import net.minecraft.class_10444;
import net.minecraft.class_804;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to an item layer's transform. */
@Mixin(class_10444.class_10446.class)
public interface AccessorItemLayer {

    @Accessor("field_56967")
    class_804 chronokit$transform();
}
