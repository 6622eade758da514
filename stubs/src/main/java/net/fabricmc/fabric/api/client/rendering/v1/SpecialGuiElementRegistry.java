// Stand-in for Fabric API's SpecialGuiElementRegistry (factories for special GUI element renderers): plain.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_11239;
import net.minecraft.class_4597;

public final class SpecialGuiElementRegistry {
    private static final List<Factory> FACTORIES = new CopyOnWriteArrayList<>();

    private SpecialGuiElementRegistry() {
    }

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    /** For the host's GUI renderer: the registered factories, in order. */
    public static List<Factory> factories() {
        return Collections.unmodifiableList(FACTORIES);
    }

    @FunctionalInterface
    public interface Factory {
        class_11239<?> createSpecialRenderer(Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_4597.class_4598 vertexConsumers();
    }
}
