// Stand-in for Minecraft 1.21.11's class_776 (client/render/block/BlockRenderManager): plain, called members only.
package net.minecraft;

import java.util.List;

/** Block models by state. The stand-in has no block geometry: every model has no parts. */
public class class_776 implements class_4013 {
    private static final class_1058 MISSING = new class_1058(class_1059.field_5275, class_2960.method_60656("missingno"), 0, 1, 0, 1);
    private static final class_1087 EMPTY = new class_1087() {
        @Override public List<class_10889> method_68512(class_5819 random) { return List.of(); }
        @Override public class_1058 method_68511() { return MISSING; }
    };

    public class_1087 method_3349(class_2680 state) { return EMPTY; } // getModel

    @Override public void method_14491(class_3300 manager) { } // reload: nothing to reload in the stand-in
}
