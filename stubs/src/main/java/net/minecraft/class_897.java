// Stand-in for Minecraft 1.21.11's class_897 (client/render/entity/EntityRenderer): plain, called members only.
package net.minecraft;

/** Turns an entity into a render state and submits it; submitting draws nothing in the stand-in. */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected class_897() { }

    /** A fresh render state. */
    public abstract S method_55269(); // createRenderState

    public final S method_62425(T entity, float tickDelta) { // getAndUpdateRenderState
        S state = method_55269();
        state.renderer = this;
        method_62354(entity, state, tickDelta);
        return state;
    }

    public void method_62354(T entity, S state, float tickDelta) { // updateRenderState
        class_243 pos = entity.method_30950(tickDelta);
        state.field_53325 = pos.field_1352;
        state.field_53326 = pos.field_1351;
        state.field_53327 = pos.field_1350;
        state.field_53328 = tickDelta;
        state.field_53330 = entity.method_17682();
        state.field_53333 = entity.method_5767();
        state.field_53337 = null;
    }

    /** Submits the state's drawing; the base draws nothing of its own. */
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 camera) { } // render
}
