package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_2960;

/**
 * Lets the addon set a post-processing effect by its id.
 */
public interface PostEffects {
    /**
     * Sets the post-processing effect with the given id.
     */
    void preiswaechter$setPostEffect(class_2960 id);
}
