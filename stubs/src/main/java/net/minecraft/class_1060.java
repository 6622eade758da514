// Stand-in for Minecraft 1.21.11's class_1060 (client/texture/TextureManager): plain, called members only.
package net.minecraft;

public class class_1060 implements java.lang.AutoCloseable {
    public void method_4615(class_2960 p0) { } // destroyTexture
    public void method_4616(class_2960 p0, class_1044 p1) { } // registerTexture
    public class_1044 method_4619(class_2960 p0) { return null; } // getTexture
}
