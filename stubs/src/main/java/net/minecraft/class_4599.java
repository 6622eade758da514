// Stand-in for Minecraft 1.21.11's class_4599 (client/render/BufferBuilderStorage): plain, called members only.
package net.minecraft;

public class class_4599 {
    public class_4597.class_4598 method_23000() { return null; } // getEntityVertexConsumers
}
