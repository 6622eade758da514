// Stand-in for Minecraft 1.21.11's class_804 (client/render/model/json/Transformation): plain, called members only.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Rotation (degrees), translation and scale of an item model for one display context. */
public record class_804(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final class_804 field_4284 = new class_804(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1)); // IDENTITY

    public void method_23075(boolean leftHanded, class_4587.class_4665 entry) { // apply
        if (this == field_4284) return;
        float sign = leftHanded ? -1.0F : 1.0F;
        entry.method_67796(sign * translation.x(), translation.y(), translation.z());
        float x = rotation.x(), y = rotation.y() * sign, z = rotation.z() * sign;
        entry.method_67798(new Quaternionf().rotationXYZ((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z)));
        // Scales positions only; the game also adjusts the normal matrix.
        entry.method_23761().scale(scale.x(), scale.y(), scale.z());
    }
}
