// Stand-in for Minecraft 1.21.11's class_591 (client/render/entity/model/PlayerEntityModel): plain, called members only.
package net.minecraft;

/** The player body with its outer layers; slim models have thinner arms. */
public class class_591 extends class_572<class_10055> {
    public final class_630 leftSleeve;
    public final class_630 rightSleeve;
    public final class_630 leftPants;
    public final class_630 rightPants;
    public final class_630 jacket;
    private final boolean thinArms;

    public class_591(class_630 root, boolean thinArms) {
        super(root, class_12249::method_75994);
        this.thinArms = thinArms;
        leftSleeve = field_27433.method_32086("left_sleeve");
        rightSleeve = field_3401.method_32086("right_sleeve");
        leftPants = field_3397.method_32086("left_pants");
        rightPants = field_3392.method_32086("right_pants");
        jacket = field_3391.method_32086("jacket");
    }

    /** Poses the player and shows the outer layers the state asks for. */
    public void method_62110(class_10055 state) {
        super.method_17087(state);
        hat.field_3665 = state.field_53543;
        jacket.field_3665 = state.field_53544;
        leftPants.field_3665 = state.field_53545;
        rightPants.field_3665 = state.field_53546;
        leftSleeve.field_3665 = state.field_53530;
        rightSleeve.field_3665 = state.field_53531;
    }

    @Override public void method_17087(class_10055 state) { method_62110(state); }

    /** Moves the pose to the given arm. */
    public void method_72859(class_10055 state, class_1306 arm, class_4587 matrices) {
        super.method_72852(state, arm, matrices);
        if (thinArms) matrices.method_46416((arm == class_1306.field_6183 ? 0.5F : -0.5F) / 16.0F, 0.0F, 0.0F);
    }

    @Override public void method_72852(class_10055 state, class_1306 arm, class_4587 matrices) { method_72859(state, arm, matrices); }
}
