// Stand-in for Minecraft 1.21.11's class_1087 (client/render/model/BakedModel): plain, called members only.
package net.minecraft;

public interface class_1087 {
    default class_1058 method_68511() { return null; } // ?
    default java.util.List method_68512(class_5819 p0) { return null; } // ?
}
