// Stand-in for Fabric API's LivingEntityFeatureRendererRegistrationCallback (extra layers on entity renderers): plain.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3887;
import net.minecraft.class_922;

@FunctionalInterface
public interface LivingEntityFeatureRendererRegistrationCallback {
    Event<LivingEntityFeatureRendererRegistrationCallback> EVENT = new Event<>(callbacks -> (type, renderer, helper, context) -> {
        for (LivingEntityFeatureRendererRegistrationCallback callback : callbacks)
            callback.registerRenderers(type, renderer, helper, context);
    });

    /**
     * @param entityType the entity type (EntityType); unused by the mod
     * @param context    the renderer factory context (EntityRendererFactory.Context); unused by the mod
     */
    void registerRenderers(Object entityType, class_922<?, ?, ?> entityRenderer, RegistrationHelper registrationHelper,
                           Object context);

    /** Adds a feature renderer (layer) to the renderer being set up. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(class_3887<?, ?> featureRenderer);
    }
}
