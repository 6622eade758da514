// Stand-in for Fabric API's RenderStateDataKey (a key for extra data on a render state): plain, called members only.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class RenderStateDataKey<T> {
    private final Supplier<String> debugName;
    /** The value per render state (see FabricRenderState); states are compared by identity. */
    final Map<Object, T> values = Collections.synchronizedMap(new WeakHashMap<>());

    private RenderStateDataKey(Supplier<String> debugName) {
        this.debugName = debugName;
    }

    public static <T> RenderStateDataKey<T> create(Supplier<String> debugName) {
        return new RenderStateDataKey<>(debugName);
    }

    @Override
    public String toString() {
        return "RenderStateDataKey[" + debugName.get() + "]";
    }
}
