// Stand-in for Minecraft 1.21.11's class_3887 (client/render/entity/feature/FeatureRenderer): plain, called members only.
package net.minecraft;

/** An extra layer drawn on an entity's model. */
public abstract class class_3887<S extends class_10017, M extends class_583<? super S>> {
    private final class_3883<S, M> context;

    public class_3887(class_3883<S, M> context) { this.context = context; }

    public M method_17165() { return context.method_4038(); } // getContextModel

    public abstract void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance); // render
}
