// Stand-in for Minecraft 1.21.11's class_4588 (client/render/VertexConsumer): plain, called members only.
package net.minecraft;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Takes vertices; the stand-in's consumers draw nothing, so every call just returns this consumer. */
public interface class_4588 {
    /** A consumer that throws every vertex away. */
    class_4588 DISCARD = new class_4588() { };

    default class_4588 method_22913(float u, float v) { return this; } // texture
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) { return this; } // vertex
    default class_4588 method_22922(int overlay) { return this; } // overlay
    default class_4588 method_39415(int argb) { return this; } // color
    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) { return this; } // vertex
    default class_4588 method_60803(int light) { return this; } // light
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) { return this; } // normal
    default class_4588 method_61032(class_4587.class_4665 pose, Vector3f position) { return this; } // vertex
    default class_4588 method_70815(Matrix3x2fc pose, float x, float y) { return this; } // vertex (2D)
}
