// Stand-in for Minecraft 1.21.11's class_898 (client/render/entity/EntityRenderDispatcher): plain, called members only.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;

/** Picks the renderer for an entity and submits render states. */
public class class_898 implements class_4013 {
    private final class_5599 models;
    private class_1007 widePlayers;
    private final class_897<class_1297, class_10017> plain = new class_897<>() {
        @Override public class_10017 method_55269() { return new class_10017(); }
    };

    public class_898(class_5599 models) { this.models = models; }

    @SuppressWarnings("unchecked")
    public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) { // getRenderer
        // Every player gets the wide-arm model here; the game picks wide or slim by the skin's
        // model.
        if (entity instanceof class_742) {
            if (widePlayers == null) widePlayers = withFeatures(new class_1007(models, false));
            return (class_897<? super E, ?>) (Object) widePlayers;
        }
        return plain;
    }

    /** Lets Fabric's callback add its feature layers to a new renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R extends class_922<?, ?, ?>> R withFeatures(R renderer) {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(null, renderer,
                feature -> ((class_922) renderer).method_4046((class_3887) feature), null);
        return renderer;
    }

    /** Submits one entity's state at the given offset from the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void method_72976(class_10017 state, class_12075 camera, double x, double y, double z, class_4587 matrices, class_11659 queue) { // render
        class_897 renderer = state.renderer != null ? state.renderer : plain;
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        renderer.method_3936(state, matrices, queue, camera);
        matrices.method_22909();
    }

    @Override public void method_14491(class_3300 manager) { } // reload: nothing to reload in the stand-in
}
