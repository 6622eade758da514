/*
 * Forwards push, pop, translate, scale, rotate and matrix multiplication to the wrapped vanilla
 * pose stack and keeps no state beyond that reference. As with any pose stack, each push needs a
 * matching pop.
 */
package de.alvera.labyshim.client.render.matrix;

import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Stateless wrapper over the vanilla {@code PoseStack}.
 */
public final class Stack {

    private final class_4587 vanilla;

    public Stack(class_4587 vanilla) {
        this.vanilla = vanilla;
    }

    public class_4587 vanilla() {
        return this.vanilla;
    }

    public void push() {
        this.vanilla.method_22903();
    }

    public void pop() {
        this.vanilla.method_22909();
    }

    public void translate(float x, float y, float z) {
        this.vanilla.method_46416(x, y, z);
    }

    /**
     * The double overload calls a different vanilla method than the float overload.
     */
    public void translate(double x, double y, double z) {
        this.vanilla.method_22904(x, y, z);
    }

    public void scale(float x, float y, float z) {
        this.vanilla.method_22905(x, y, z);
    }

    public void rotate(float angleDegrees, float x, float y, float z) {
        // Degrees are converted to radians for JOML rotationAxis, which expects (x, y, z) to be a
        // unit vector; 90 degrees becomes about 1.5708 radians.
        this.vanilla.method_22907(new Quaternionf().rotationAxis((float) Math.toRadians(angleDegrees), x, y, z));
    }

    public void rotate(Quaternionf rotation) {
        this.vanilla.method_22907(rotation);
    }

    public void mul(Matrix4f matrix) {
        this.vanilla.method_34425(matrix);
    }

    /** A vanilla rotation axis for use with {@link #rotate(Quaternionf)}. */
    public static class_7833 axis() {
        return class_7833.field_40716;
    }
}
