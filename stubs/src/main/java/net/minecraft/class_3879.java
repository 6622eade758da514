// Stand-in for Minecraft 1.21.11's class_3879 (client/model/Model): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A model: a root part, a layer per texture, and a pose set from a state of type S. */
public abstract class class_3879<S> {
    protected final class_630 root; // root
    protected final Function<class_2960, class_1921> layerFactory; // layerFactory
    private final List<class_630> parts = new ArrayList<>();

    public class_3879(class_630 root, Function<class_2960, class_1921> layerFactory) {
        this.root = root;
        this.layerFactory = layerFactory;
    }

    public final class_1921 getLayer(class_2960 texture) { return layerFactory.apply(texture); }

    /** Poses the model for the state; the base only puts every part back to its default. */
    public void method_2819(S state) { method_63514(); } // setAngles

    public final void method_62100(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) { // render
        root.method_22699(matrices, vertices, light, overlay, color);
    }

    public final class_630 method_63512() { return root; } // getRootPart

    public final void method_63514() { root.method_41923(); } // resetTransforms

    /** A model with just one part and no state. */
    public static class class_9948 extends class_3879<Void> {
        public class_9948(class_630 root, Function<class_2960, class_1921> layerFactory) { super(root, layerFactory); }
    }
}
