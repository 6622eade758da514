// Stand-in for Minecraft 1.21.11's class_4587 (client/util/math/MatrixStack): plain, called members only.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

/** A stack of transforms: position matrix and normal matrix per entry. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.addLast(new class_4665(new Matrix4f(), new Matrix3f())); }

    public class_4665 method_23760() { return stack.getLast(); } // peek
    public void method_22903() { stack.addLast(method_23760().method_56822()); } // push
    public void method_22909() { // pop
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.removeLast();
    }
    public boolean method_67795() { return stack.size() == 1; } // isEmpty
    public void method_46416(float x, float y, float z) { method_23760().method_67796(x, y, z); } // translate
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); } // translate
    public void method_22907(Quaternionfc rotation) { method_23760().method_67798(rotation); } // multiply
    public void method_34425(Matrix4fc matrix) { method_23760().method_67797(matrix); } // multiplyPositionMatrix

    public void method_22905(float x, float y, float z) { // scale
        class_4665 entry = method_23760();
        entry.position.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0 || y < 0 || z < 0) entry.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            entry.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    /** One entry: the position matrix and the normal matrix. */
    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        public Matrix4f method_23761() { return position; } // getPositionMatrix
        public Matrix3f method_23762() { return normal; } // getNormalMatrix
        public class_4665 method_56822() { return new class_4665(new Matrix4f(position), new Matrix3f(normal)); } // copy

        public Matrix4f method_67796(float x, float y, float z) { return position.translate(x, y, z); } // translate

        public void method_67797(Matrix4fc matrix) { // multiplyPositionMatrix
            position.mul(matrix);
            normal.mul(new Matrix3f(matrix).invert().transpose());
        }

        public void method_67798(Quaternionfc rotation) { // rotate
            position.rotate(rotation);
            normal.rotate(rotation);
        }
    }
}
