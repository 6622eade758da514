// Stand-in for Fabric API's FabricRenderState (getData/setData that Fabric adds to EntityRenderState): plain.
package net.fabricmc.fabric.api.client.rendering.v1;

/** Implemented by the render state; the data lives in the keys, per state. */
public interface FabricRenderState {
    default <T> T getData(RenderStateDataKey<T> key) {
        return key.values.get(this);
    }

    default <T> void setData(RenderStateDataKey<T> key, T value) {
        if (value == null) key.values.remove(this);
        else key.values.put(this, value);
    }
}
