// Stand-in for Minecraft 1.21.11's class_9280 (component/type/CustomModelDataComponent): plain, called members only.
package net.minecraft;

import java.util.List;

public record class_9280(List<Float> comp_3354, List<Boolean> comp_3355, List<String> comp_3356, List<Integer> comp_3357) { // floats, flags, strings, colors
}
