// Stand-in for Minecraft 1.21.11's class_4587 (client/util/math/MatrixStack): plain, called members only.
package net.minecraft;

public class class_4587 {
    public void method_22903() { } // push
    public void method_22904(double p0, double p1, double p2) { } // translate
    public void method_22905(float p0, float p1, float p2) { } // scale
    public void method_22907(org.joml.Quaternionfc p0) { } // multiply
    public void method_22909() { } // pop
    public class_4587.class_4665 method_23760() { return null; } // peek
    public void method_34425(org.joml.Matrix4fc p0) { } // multiplyPositionMatrix
    public void method_46416(float p0, float p1, float p2) { } // translate
    public boolean method_67795() { return false; } // ?
    public static class class_4665 {
        public org.joml.Matrix4f method_23761() { return null; } // getPositionMatrix
        public org.joml.Matrix3f method_23762() { return null; } // getNormalMatrix
        public class_4587.class_4665 method_56822() { return null; } // copy
        public org.joml.Matrix4f method_67796(float p0, float p1, float p2) { return null; } // ?
        public void method_67797(org.joml.Matrix4fc p0) { } // ?
        public void method_67798(org.joml.Quaternionfc p0) { } // ?
    }
}
