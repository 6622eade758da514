/*
 * Mixin accessor that exposes the class_303 list stored in field_2061 of a class_338 through
 * chronokit$allMessages.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import java.util.List;

import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_338.class)
public interface ChatLinesAccess {

    @Accessor("field_2061")
    List<class_303> chronokit$allMessages();
}
