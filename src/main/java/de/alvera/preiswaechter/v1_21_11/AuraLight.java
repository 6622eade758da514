package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_1921;

/**
 * The aura's light render type.
 */
final class AuraLight {
    private static class_1921 type;

    private AuraLight() {
    }

    /** The render type, created on first use and cached. */
    static class_1921 type() {
        // The type is built on the first call and the same instance returned afterwards; AuraDepth
        // calls this first so the light type always exists before a depth type.
        if (type == null) {
            type = ScreenWarp.create("preiswaechter_aura_light",
                    class_12247.method_75927(class_10799.field_56826)
                            .method_75938());
            DragonFireEffects.late(type);
        }
        return type;
    }
}
