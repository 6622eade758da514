package de.alvera.preiswaechter.v1_21_11.mixins;

import net.minecraft.class_10444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to an item render state's layers and their count. */
@Mixin(class_10444.class)
public interface AccessorItemStackRenderState {

    /**
     * The array may be longer than the layers in use, so readers should stop at the layer count
     * rather than the array length.
     */
    @Accessor("field_55340")
    class_10444.class_10446[] chronokit$layers();

    /**
     * Number of valid entries at the front of the layers array.
     */
    @Accessor("field_55339")
    int chronokit$layerCount();
}
