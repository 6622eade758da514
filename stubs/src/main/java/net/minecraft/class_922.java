// Stand-in for Minecraft 1.21.11's class_922 (client/render/entity/LivingEntityRenderer): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A renderer with a model and feature layers. */
public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
        extends class_897<T, S> implements class_3883<S, M> {
    protected M field_4737; // model
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>(); // features

    protected class_922(M model) { this.field_4737 = model; }

    @Override public M method_4038() { return field_4737; } // getModel

    public final boolean method_4046(class_3887<S, M> feature) { return field_4738.add(feature); } // addFeature

    /** The texture the model is drawn with. */
    public abstract class_2960 method_3885(S state); // getTexture

    @Override
    public void method_62354(T entity, S state, float tickDelta) {
        super.method_62354(entity, state, tickDelta);
        state.field_53446 = entity.method_36454();
        state.field_53447 = 0.0F;
        state.field_53448 = entity.method_5695(tickDelta);
        state.field_53465 = entity.method_18376();
        state.field_53458 = entity.method_5799();
        state.field_53460 = entity.field_6235 > 0;
        state.field_53461 = entity.method_5767();
    }

    @Override
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 camera) {
        matrices.method_22903();
        // The game first applies the entity's setup transforms, such as turning by body yaw,
        // before this flip; the stub only flips and lifts the model.
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        field_4737.method_2819(state);
        int overlay = method_23622(state, 0.0F);
        // Always submits with the texture's layer; the game picks the layer from visibility and
        // skips the model when none applies.
        queue.method_73490(field_4737, state, matrices, field_4737.getLayer(method_3885(state)), state.field_61820, overlay,
                -1, null, state.field_61821, null);
        for (class_3887<S, M> feature : field_4738)
            feature.method_4199(matrices, queue, state.field_61820, state, state.field_53446, state.field_53448);
        matrices.method_22909();
    }

    public static int method_23622(class_10042 state, float whiteOverlayProgress) { // getOverlay
        return class_4608.method_23624(whiteOverlayProgress, state.field_53460);
    }
}
