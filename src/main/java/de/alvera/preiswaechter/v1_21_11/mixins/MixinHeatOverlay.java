/*
 * Writes 16 colours into one row through method_61941(u, v, colour) on what
 * field_21013.method_4525() returns, then calls method_4524 once per row.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.HeatOverlay;

import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_4608.class)
public abstract class MixinHeatOverlay implements HeatOverlay {

    @Shadow @Final private class_1043 field_21013;

    @Override
    public void preiswaechter$paintHeat(int stage) {
        for (int u = 0; u < 16; u++) field_21013.method_4525().method_61941(u, stage, HeatOverlay.color(u));
        field_21013.method_4524();
    }

    @Override
    public void preiswaechter$paintRow(int v, int[] row) {
        // row needs at least 16 entries, or this throws ArrayIndexOutOfBoundsException before
        // method_4524 runs.
        for (int u = 0; u < 16; u++) field_21013.method_4525().method_61941(u, v, row[u]);
        field_21013.method_4524();
    }
}
