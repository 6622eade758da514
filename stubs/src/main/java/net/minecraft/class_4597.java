// Stand-in for Minecraft 1.21.11's class_4597 (client/render/VertexConsumerProvider): plain, called members only.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.SequencedMap;

/** Hands out a vertex consumer per render layer. */
public interface class_4597 {
    class_4588 method_73477(class_1921 layer); // getBuffer

    /** Buffers per layer, drawn when flushed; the stand-in draws nothing, so a flush only forgets the vertices. */
    public static class class_4598 implements class_4597 {
        protected final SequencedMap<class_1921, class_9799> field_20953; // layerBuffers
        protected final class_9799 allocator;

        public class_4598(class_9799 allocator, SequencedMap<class_1921, class_9799> layerBuffers) {
            this.allocator = allocator;
            this.field_20953 = layerBuffers;
        }

        public class_4598() { this(null, new LinkedHashMap<>()); }

        @Override
        public class_4588 method_73477(class_1921 layer) { return class_4588.DISCARD; }

        public void draw() { }
        public void draw(class_1921 layer) { }
    }
}
