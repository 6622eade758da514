package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_1921;

/**
 * Lets draws be placed into a given render buffer so they are drawn late.
 */
public interface LateBuffers
{
    /** Routes the next draw into {@code buffer}. */
    void preiswaechter$drawLast(class_1921 buffer);
}
