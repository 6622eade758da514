/*
 * Declares the optional spray component that callers reach through PART. Because PART is a
 * constant null here, every caller must null-check it and fall back, as SprayAim does with
 * BasicSpray.
 */
package de.alvera.preiswaechter.v1_21_11.build.spray;

import de.alvera.preiswaechter.PreiswaechterConfig;

import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * Optionaler Sprühteil; ohne ihn bleibt {@link #PART} null.
 */
public interface SprayPart {

    int MAX_LOOKAHEAD = 16;

    SprayPart PART = null;

    void tick(class_310 mc, PreiswaechterConfig cfg);

    boolean ownsRightClick(class_310 mc);

    void command(String[] p, PreiswaechterConfig cfg);

    void toggle(PreiswaechterConfig cfg);

    boolean opmatica();

    /**
     * A true result means the part took over the use. SprayAim.beforeUse passes it through
     * unchanged.
     */
    boolean beforeUse(class_310 mc);

    int[] renderContainer(class_465<?> screen, class_332 g, class_327 font, int mx, int my, int left, int top);

    void markSlot(class_465<?> screen, class_332 g, class_1735 slot);

    void renderHud(class_332 ctx);
}
