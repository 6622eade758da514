// Stand-in for Minecraft 1.21.11's class_9955 (client/render/CloudRenderer): plain, called members only.
package net.minecraft;

public class class_9955 implements java.lang.AutoCloseable {
    public void method_62168(int p0, class_4063 p1, float p2, class_243 p3, float p4) { } // renderClouds
}
