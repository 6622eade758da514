/*
 * Implements LateBuffers on the target's layer map.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.LateBuffers;

import java.util.SequencedMap;

import net.minecraft.class_1921;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Adds a dedicated buffer for a render layer on demand, appended after the existing ones.
 */
@Mixin(class_4597.class_4598.class)
public abstract class MixinLateBuffers implements LateBuffers {

    /**
     * A SequencedMap keeps insertion order, so a newly put layer sits after every existing one.
     */
    @Shadow @Final protected SequencedMap<class_1921, class_9799> field_20953;

    @Override
    public void preiswaechter$drawLast(class_1921 layer) {
        // A layer already present keeps its buffer; put is never reached for it, so it is neither
        // replaced nor reordered.
        if (!field_20953.containsKey(layer)) {
            field_20953.put(layer, new class_9799(2048));
        }
    }
}
