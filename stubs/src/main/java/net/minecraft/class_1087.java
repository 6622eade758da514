// Stand-in for Minecraft 1.21.11's class_1087 (client/render/model/BlockStateModel): plain, called members only.
package net.minecraft;

import java.util.List;

/** The model of a block state: its parts and its particle sprite. */
public interface class_1087 {
    List<class_10889> method_68512(class_5819 random); // getParts

    class_1058 method_68511(); // particleSprite
}
