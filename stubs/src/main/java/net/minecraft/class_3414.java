// Stand-in for Minecraft 1.21.11's class_3414 (sound/SoundEvent): plain, called members only.
package net.minecraft;

import java.util.Optional;

public record class_3414(class_2960 comp_3319, Optional<Float> comp_3320) { // id, fixedRange
    public static class_3414 method_47908(class_2960 id) { return new class_3414(id, Optional.empty()); } // of
    public static class_3414 method_47909(class_2960 id, float range) { return new class_3414(id, Optional.of(range)); } // of
}
