// Stand-in for Minecraft 1.21.11's class_12249 (client/render/RenderLayers: the render layer factories): plain, called members only.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Each factory returns the same layer for the same arguments. */
public final class class_12249 {
    private static final Map<List<Object>, class_1921> LAYERS = new ConcurrentHashMap<>();

    private class_12249() { }

    private static class_1921 layer(String name, class_2960 texture, Object... extra) {
        List<Object> key = extra.length == 0 ? java.util.Arrays.asList(name, texture)
                : java.util.Arrays.asList(name, texture, java.util.Arrays.asList(extra));
        return LAYERS.computeIfAbsent(key, k -> {
            // Every layer gets the same pipeline, field_56826, whatever its name, and the u, v or
            // outline arguments only make the cache key distinct; in Minecraft each of these
            // layers has its own pipeline, and the offsets and flag change how it draws.
            class_12247.Builder setup = class_12247.method_75927(class_10799.field_56826);
            if (texture != null) setup.method_75934("Sampler0", texture);
            return class_1921.of(name, setup.method_75938());
        });
    }

    public static class_1921 method_75967(class_2960 texture, float u, float v) { return layer("breeze_wind", texture, u, v); } // breezeWind
    public static class_1921 method_75972() { return layer("lightning", null); } // lightning
    public static class_1921 method_75974(class_2960 texture, float u, float v) { return layer("energy_swirl", texture, u, v); } // energySwirl
    public static class_1921 method_75977() { return layer("end_portal", null); } // endPortal
    public static class_1921 method_75988(class_2960 texture, boolean outline) { return layer("item_entity_translucent_cull", texture, outline); }
    public static class_1921 method_75990(class_2960 texture) { return layer("armor_cutout_no_cull", texture); }
    public static class_1921 method_75994(class_2960 texture) { return layer("entity_cutout_no_cull", texture); }
    public static class_1921 method_76000(class_2960 texture) { return layer("entity_translucent", texture); }
    public static class_1921 method_76002(class_2960 texture) { return layer("entity_translucent_emissive", texture); }
    public static class_1921 method_76005() { return layer("leash", null); }
    public static class_1921 method_76006(class_2960 texture) { return layer("entity_decal", texture); }
    public static class_1921 method_76007() { return layer("lines", null); }
    public static class_1921 method_76011() { return layer("debug_quads", null); }
    public static class_1921 method_76012(class_2960 texture) { return layer("entity_smooth_cutout", texture); } // dragon explosion alpha
    public static class_1921 method_76014(class_2960 texture) { return layer("eyes", texture); }
    public static class_1921 method_76016(class_2960 texture) { return layer("breeze_eyes", texture); }
    public static class_1921 method_76022(class_2960 texture) { return layer("entity_solid", texture); }
    public static class_1921 method_76028(class_2960 texture) { return layer("outline", texture); }
}
