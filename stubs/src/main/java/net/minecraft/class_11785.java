// Stand-in for Minecraft 1.21.11's class_11785 (client/render/command/RenderCommandQueue): plain, called members only.
package net.minecraft;

import java.util.List;
import java.util.function.BiConsumer;

/** Takes render commands; they are carried out when the frame's commands are drawn. */
public interface class_11785 {
    /** A custom command: the callback gets the pose at submit time and a consumer for the layer. */
    void method_73483(class_4587 matrices, class_1921 layer, BiConsumer<class_4587.class_4665, class_4588> custom); // submitCustom

    /** A model in the given state, without tint, sprite or tint colour. */
    <S> void method_73489(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer,
                          int light, int overlay, int outlineColor, Object crumbling); // submitModel

    /** A model in the given state. */
    <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer,
                          int light, int overlay, int tintColor, class_1058 sprite, int outlineColor, Object crumbling); // submitModel

    /** One model part. */
    void method_73494(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, class_1058 sprite,
                      boolean sheeted, boolean glint, int tintColor, Object crumbling, int outlineColor); // submitModelPart

    /** A block state. */
    void method_73481(class_4587 matrices, class_2680 state, int light, int overlay, int outlineColor); // submitBlock

    /** A line of text. */
    void method_73478(class_4587 matrices, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 layerType,
                      int light, int color, int backgroundColor, int outlineColor); // submitText

    /** The quads of an item layer. */
    void method_73480(class_4587 matrices, class_811 displayContext, int light, int overlay, int outlineColor, int[] tints,
                      List<class_777> quads, class_1921 layer, class_10444.class_10445 glint); // submitItem
}
