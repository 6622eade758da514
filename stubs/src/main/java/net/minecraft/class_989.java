// Stand-in for Minecraft 1.21.11's class_989 (client/render/entity/feature/HeldItemFeatureRenderer): plain, called members only.
package net.minecraft;

/** Draws what an armed entity holds in its hands. */
public class class_989<S extends class_10426, M extends class_583<S> & class_3881<S>> extends class_3887<S, M> {
    public class_989(class_3883<S, M> context) { super(context); }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        method_4192(state, state.field_55305, class_1799.field_8037, class_1306.field_6183, matrices, queue, light);
        method_4192(state, state.field_55307, class_1799.field_8037, class_1306.field_6182, matrices, queue, light);
    }

    protected void method_4192(S state, class_10444 itemState, class_1799 stack, class_1306 arm, class_4587 matrices,
                               class_11659 queue, int light) { // renderItem
        if (itemState.method_65606()) return;
        matrices.method_22903();
        ((class_3881<S>) method_17165()).method_2803(state, arm, matrices);
        // Unlike the game, which turns the pose -90° about X and 180° about Y before this offset,
        // the stub applies only the offset.
        matrices.method_46416((arm == class_1306.field_6182 ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        itemState.method_65604(matrices, queue, light, class_4608.field_21444, state.field_61821);
        matrices.method_22909();
    }
}
