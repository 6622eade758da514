// Stand-in for Minecraft 1.21.11's class_1011 (client/texture/NativeImage): plain, called members only.
package net.minecraft;

public class class_1011 implements java.lang.AutoCloseable {
    public void method_4304(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6, boolean p7) { } // copyRect
    public void method_4305(int p0, int p1, int p2) { } // setColor
    public int method_4307() { return 0; } // getWidth
    public static class_1011 method_4309(java.io.InputStream p0) { return null; } // read
    public void method_4314(java.nio.file.Path p0) { } // writeTo
    public void method_4317(class_1011 p0) { } // copyFrom
    public int method_4323() { return 0; } // getHeight
    public void method_4326(int p0, int p1, int p2, int p3, int p4) { } // fillRect
    public static class_1011 method_49277(byte[] p0) { return null; } // read
    public int method_61940(int p0, int p1) { return 0; } // getColorArgb
    public void method_61941(int p0, int p1, int p2) { } // setColorArgb
    public static enum class_1012 {
        field_4997;
    }
}
