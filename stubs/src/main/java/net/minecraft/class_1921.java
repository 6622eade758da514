// Stand-in for Minecraft 1.21.11's class_1921 (client/render/RenderLayer): plain, called members only.
package net.minecraft;

/** A named render layer: a pipeline plus its textures. Layers are compared by identity. */
public class class_1921 {
    private final String name;
    private final class_12247 setup;

    protected class_1921(String name, class_12247 setup) {
        this.name = name;
        this.setup = setup;
    }

    /** Makes a layer from its name and setup. */
    private static class_1921 create(String name, class_12247 setup) { return new class_1921(name, setup); }

    static class_1921 of(String name, class_12247 setup) { return create(name, setup); }

    public String getName() { return name; }

    public class_12247 setup() { return setup; }

    @Override public String toString() { return "RenderLayer[" + name + "]"; }
}
