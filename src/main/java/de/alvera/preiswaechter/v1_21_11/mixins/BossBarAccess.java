/*
 * Mixin accessor that exposes the field_2060 map of class_345 entries, keyed by UUID, held by
 * class_337 instances.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_337.class)
public interface BossBarAccess {

    @Accessor("field_2060")
    Map<UUID, class_345> chronokit$bars();
}
