// Stand-in for Minecraft 1.21.11's class_11239 (client/gui/render/SpecialGuiElementRenderer): plain, called members only.
package net.minecraft;

/**
 * Draws one kind of special gui element. The stand-in has no render target: rendering an element
 * runs the drawing into the renderer's vertex consumers, which keep nothing.
 */
public abstract class class_11239<T extends class_11256> implements AutoCloseable {
    protected final class_4597.class_4598 field_59933; // vertexConsumers
    private T lastState;

    protected class_11239(class_4597.class_4598 vertexConsumers) { this.field_59933 = vertexConsumers; }

    /** The class of state this renderer draws. */
    public abstract Class<T> method_70903(); // getElementClass

    /** The name used when debugging. */
    protected abstract String method_70906(); // getName

    /** Draws the element with the pose set up for the element's rectangle. */
    protected abstract void method_70905(T state, class_4587 matrices); // render

    /** Whether the picture made for the previous state can be shown again. */
    protected boolean method_72113(T state) { return false; } // shouldBypassScaling

    /** How far the element's content is lifted, in gui units, for the given size. */
    protected float method_70907(int height, int windowScaleFactor) { return height / 2.0F; } // getYOffset

    /** Renders one element unless the previous picture can be reused. */
    public final void renderElement(T state, int windowScaleFactor) {
        if (lastState != null && method_72113(state)) return;
        lastState = state;
        int width = (state.comp_4124() - state.comp_4122()) * windowScaleFactor;
        int height = (state.comp_4125() - state.comp_4123()) * windowScaleFactor;
        class_4587 matrices = new class_4587();
        matrices.method_46416(width / 2.0F, method_70907(height, windowScaleFactor), 0.0F);
        float scale = windowScaleFactor * state.comp_4133();
        matrices.method_22905(scale, scale, -scale);
        method_70905(state, matrices);
        field_59933.draw();
    }

    /**
     * Empty here; the game's renderer closes its textures.
     */
    @Override public void close() { }
}
