// Stand-in for Minecraft 1.21.11's class_757 (client/render/GameRenderer): plain, called members only.
package net.minecraft;

public class class_757 implements java.lang.AutoCloseable {
    public class_4184 method_19418() { return null; } // getCamera
    public class_4608 method_22975() { return null; } // getOverlayTexture
    public void method_3172(float p0, boolean p1, org.joml.Matrix4f p2) { } // renderHand
    public void method_3192(class_9779 p0, boolean p1) { } // render
    public void method_3198(class_4587 p0, float p1) { } // tiltViewWhenHurt
    public void method_62904(class_2960 p0) { } // setPostProcessor
    public void method_62905() { } // clearPostProcessor
    public class_2960 method_62906() { return null; } // getPostProcessorId
    public class_308 method_71114() { return null; } // ?
}
