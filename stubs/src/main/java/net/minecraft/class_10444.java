// Stand-in for Minecraft 1.21.11's class_10444 (client/render/item/ItemRenderState): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** How an item looks for one frame: its display context and its layers of quads. */
public class class_10444 {
    public class_811 displayContext = class_811.field_4319;
    public int field_55339; // layerCount
    public class_10444.class_10446[] field_55340 = new class_10446[0]; // layers

    public void method_65605() { // clear
        field_55339 = 0;
        displayContext = class_811.field_4319;
    }

    public boolean method_65606() { return field_55339 == 0; } // isEmpty

    /** Adds a layer and returns it. */
    public class_10444.class_10446 newLayer() {
        if (field_55339 == field_55340.length) {
            class_10446[] grown = java.util.Arrays.copyOf(field_55340, Math.max(4, field_55340.length * 2));
            for (int i = field_55340.length; i < grown.length; i++) grown[i] = new class_10446(this);
            field_55340 = grown;
        }
        class_10446 layer = field_55340[field_55339++];
        layer.clear();
        return layer;
    }

    public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) { // render
        for (int i = 0; i < field_55339; i++) field_55340[i].method_65614(matrices, queue, light, overlay, outlineColor);
    }

    /** Visits every corner of every quad of every layer, in the layer's transform. */
    public void method_67991(Consumer<Vector3fc> consumer) { // load vertices
        class_4587 matrices = new class_4587();
        for (int i = 0; i < field_55339; i++) {
            class_10446 layer = field_55340[i];
            matrices.method_22903();
            layer.field_56967.method_23075(false, matrices.method_23760());
            for (class_777 quad : layer.field_56964)
                for (int c = 0; c < 4; c++)
                    consumer.accept(matrices.method_23760().method_23761().transformPosition(quad.method_76648(c), new Vector3f()));
            matrices.method_22909();
        }
    }

    /** Kinds of glint. */
    public enum class_10445 { NONE, STANDARD, SPECIAL }

    public static class class_10446 {
        private final class_10444 owner;
        final List<class_777> field_56964 = new ArrayList<>(); // quads
        class_804 field_56967 = class_804.field_4284; // transform
        class_1921 layer;
        class_10444.class_10445 glint = class_10445.NONE;
        int[] tints = new int[0];

        public class_10446(class_10444 owner) { this.owner = owner; }

        public void clear() {
            field_56964.clear();
            field_56967 = class_804.field_4284;
            layer = null;
            glint = class_10445.NONE;
            tints = new int[0];
        }

        public List<class_777> getQuads() { return field_56964; }

        public void setRenderLayer(class_1921 layer) { this.layer = layer; }

        public void setGlint(class_10444.class_10445 glint) { this.glint = glint; }

        public void setTransform(class_804 transform) { field_56967 = transform; }

        public void method_65614(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) { // render
            matrices.method_22903();
            field_56967.method_23075(false, matrices.method_23760());
            queue.method_73480(matrices, owner.displayContext, light, overlay, outlineColor, tints, field_56964, layer, glint);
            matrices.method_22909();
        }
    }
}
