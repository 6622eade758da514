// Stand-in for Minecraft 1.21.11's class_1043 (client/texture/NativeImageBackedTexture): plain, called members only.
package net.minecraft;

public class class_1043 extends class_1044 {
    public void method_4524() { } // upload
    public class_1011 method_4525() { return null; } // getImage
}
