// Stand-in for Minecraft 1.21.11's class_4588 (client/render/VertexConsumer): plain, called members only.
package net.minecraft;

public interface class_4588 {
    default class_4588 method_22913(float p0, float p1) { return null; } // texture
    default class_4588 method_22918(org.joml.Matrix4f p0, float p1, float p2, float p3) { return null; } // vertex
    default class_4588 method_22922(int p0) { return null; } // overlay
    default class_4588 method_39415(int p0) { return null; } // color
    default class_4588 method_56824(class_4587.class_4665 p0, float p1, float p2, float p3) { return null; } // vertex
    default class_4588 method_60803(int p0) { return null; } // light
    default class_4588 method_60831(class_4587.class_4665 p0, float p1, float p2, float p3) { return null; } // normal
    default class_4588 method_61032(class_4587.class_4665 p0, org.joml.Vector3f p1) { return null; } // vertex
    default class_4588 method_70815(org.joml.Matrix3x2f p0, float p1, float p2, float p3) { return null; } // ?
}
