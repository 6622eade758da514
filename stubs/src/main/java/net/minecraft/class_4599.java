// Stand-in for Minecraft 1.21.11's class_4599 (client/render/BufferBuilderStorage): plain, called members only.
package net.minecraft;

/** The client's shared vertex buffers. */
public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() { return entityVertexConsumers; } // getEntityVertexConsumers
}
