// Stand-in for Minecraft 1.21.11's class_11684 (client/render/command/RenderDispatcher): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Owns the frame's command queue and carries the commands out. Nothing is drawn: custom commands
 * get their pose and a consumer that discards the vertices; the other commands are only counted.
 */
public class class_11684 {
    private final Queue queue = new Queue();
    private int carriedOut;

    public class_11659 method_73003() { return queue; } // getQueue

    public void method_73002() { // render
        Map<Integer, List<Runnable>> groups = new TreeMap<>(queue.groups);
        queue.groups.clear();
        for (List<Runnable> group : groups.values()) {
            for (Runnable command : group) {
                command.run();
                carriedOut++;
            }
        }
    }

    /** How many commands were carried out so far. */
    public int carriedOut() { return carriedOut; }

    private static class Group implements class_11785 {
        final Map<Integer, List<Runnable>> groups;
        final int order;

        Group(Map<Integer, List<Runnable>> groups, int order) { this.groups = groups; this.order = order; }

        void add(Runnable command) { groups.computeIfAbsent(order, o -> new ArrayList<>()).add(command); }

        @Override
        public void method_73483(class_4587 matrices, class_1921 layer, BiConsumer<class_4587.class_4665, class_4588> custom) {
            class_4587.class_4665 pose = matrices.method_23760().method_56822();
            add(() -> custom.accept(pose, class_4588.DISCARD));
        }

        @Override
        public <S> void method_73489(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer,
                                     int light, int overlay, int outlineColor, Object crumbling) { add(() -> { }); }

        @Override
        public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer,
                                     int light, int overlay, int tintColor, class_1058 sprite, int outlineColor, Object crumbling) { add(() -> { }); }

        @Override
        public void method_73494(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, class_1058 sprite,
                                 boolean sheeted, boolean glint, int tintColor, Object crumbling, int outlineColor) { add(() -> { }); }

        @Override
        public void method_73481(class_4587 matrices, class_2680 state, int light, int overlay, int outlineColor) { add(() -> { }); }

        @Override
        public void method_73478(class_4587 matrices, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 layerType,
                                 int light, int color, int backgroundColor, int outlineColor) { add(() -> { }); }

        @Override
        public void method_73480(class_4587 matrices, class_811 displayContext, int light, int overlay, int outlineColor, int[] tints,
                                 java.util.List<class_777> quads, class_1921 layer, class_10444.class_10445 glint) { add(() -> { }); }
    }

    private static final class Queue extends Group implements class_11659 {
        Queue() { super(new TreeMap<>(), 0); }

        @Override public class_11785 method_73529(int order) { return order == 0 ? this : new Group(groups, order); }
    }
}
