// Stand-in for Minecraft 1.21.11's class_4597 (client/render/VertexConsumerProvider): plain, called members only.
package net.minecraft;

public interface class_4597 {
    public static class class_4598 implements class_4597 {
        public java.util.SequencedMap field_20953; // layerBuffers
    }
}
