// Stand-in for Minecraft 1.21.11's class_1945 (world/ModifiableWorld): plain, called members only.
package net.minecraft;

public interface class_1945 {
    boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth); // setBlockState
}
