// Stand-in for Minecraft 1.21.11's class_3610 (fluid/FluidState): plain, called members only.
package net.minecraft;

import java.util.Map;

/** A fluid at a block: empty, or a still (source) fluid, owned by the fluid's id. */
public final class class_3610 extends class_2688<class_2960, class_3610> {
    private static final Map<String, class_3610> STILL = new java.util.concurrent.ConcurrentHashMap<>();

    private class_3610(class_2960 fluid) { super(fluid, Map.of()); }

    /** The still state of the fluid {@code name} ("empty", "water", "lava"). */
    public static class_3610 of(String name) { return STILL.computeIfAbsent(name, n -> new class_3610(class_2960.method_60656(n))); }

    public boolean method_15769() { return field_24739.method_12832().equals("empty"); } // isEmpty
    public boolean method_15771() { return !method_15769(); } // isStill
    /**
     * Matches by id; Minecraft checks tag membership instead.
     */
    public boolean method_15767(class_6862<?> tag) { return tag.comp_327().equals(field_24739); } // isIn
    public class_2680 method_15759() { // getBlockState
        class_2248 block = class_7923.field_41175.method_63535(method_15769() ? class_2960.method_60656("air") : field_24739);
        return block.method_9564();
    }
}
