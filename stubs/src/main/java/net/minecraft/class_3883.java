// Stand-in for Minecraft 1.21.11's class_3883 (client/render/entity/feature/FeatureRendererContext): plain, called members only.
package net.minecraft;

/** What a feature renderer is attached to: it gives the model. */
public interface class_3883<S extends class_10017, M extends class_583<? super S>> {
    M method_4038(); // getModel
}
