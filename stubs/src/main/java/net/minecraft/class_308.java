// Stand-in for Minecraft 1.21.11's class_308 (client/render/DiffuseLighting): plain, called members only.
package net.minecraft;

/** Which light directions the next draws use; only remembered. */
public class class_308 implements AutoCloseable {
    private class_11274 current;

    public void method_71034(class_308.class_11274 type) { current = type; } // setShaderLights

    public class_11274 current() { return current; }

    @Override public void close() { }

    /** The light setups. */
    public enum class_11274 { field_60028 }
}
