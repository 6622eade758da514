// Stand-in for Minecraft 1.21.11's class_10889 (client/render/model/BlockModelPart): plain, called members only.
package net.minecraft;

import java.util.List;

/** One part of a block model: quads per side, and those for no side (null). */
public interface class_10889 {
    List<class_777> method_68509(class_2350 side); // getQuads
}
