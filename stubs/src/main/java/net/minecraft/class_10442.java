// Stand-in for Minecraft 1.21.11's class_10442 (client/item/ItemModelManager): plain, called members only.
package net.minecraft;

/** Fills an item render state from a stack. The stand-in's item models have no quads: a non-empty stack gives one empty layer. */
public class class_10442 {
    public void method_65598(class_10444 state, class_1799 stack, class_811 displayContext, class_1937 world, class_1309 entity, int seed) { // update
        state.method_65605();
        state.displayContext = displayContext;
        if (stack != null && !stack.method_7960()) {
            state.newLayer().setRenderLayer(class_12249.method_75994(class_1059.field_5275));
        }
    }
}
