// Stand-in for Minecraft 1.21.11's class_1007 (client/render/entity/PlayerEntityRenderer): plain, called members only.
package net.minecraft;

/** Draws players with the wide or the slim player model. */
public class class_1007 extends class_922<class_742, class_10055, class_591> {
    private static final class_2960 DEFAULT_SKIN = class_2960.method_60656("textures/entity/player/wide/steve.png");

    public class_1007(class_5599 models, boolean slim) {
        super(new class_591(models.method_32072(slim ? class_5602.field_27581 : class_5602.field_27577), slim));
    }

    @Override public class_10055 method_55269() { return new class_10055(); }

    @Override
    public void method_62354(class_742 player, class_10055 state, float tickDelta) {
        super.method_62354(player, state, tickDelta);
        state.field_53528 = player.method_5628();
        state.field_53525 = player.method_5477();
        state.field_53542 = player.method_7325();
        // Every overlay layer and both sleeves are set visible here whatever the player's
        // settings, unlike Minecraft, which reads each from the player's enabled model parts.
        state.field_53543 = state.field_53544 = state.field_53545 = state.field_53546 = true;
        state.field_53530 = state.field_53531 = true;
    }

    @Override
    public class_2960 method_3885(class_10055 state) {
        return state.field_53520 != null && state.field_53520.comp_1626() != null ? state.field_53520.comp_1626().comp_3627() : DEFAULT_SKIN;
    }

    public void renderRightArm(class_4587 matrices, class_11659 queue, int light, class_2960 skin, boolean sleeveVisible) {
        method_23205(matrices, queue, light, skin, field_4737.field_3401, sleeveVisible);
    }

    public void renderLeftArm(class_4587 matrices, class_11659 queue, int light, class_2960 skin, boolean sleeveVisible) {
        method_23205(matrices, queue, light, skin, field_4737.field_27433, sleeveVisible);
    }

    public void method_23205(class_4587 matrices, class_11659 queue, int light, class_2960 skin, class_630 arm, boolean sleeveVisible) { // renderArm
        field_4737.method_63514();
        arm.field_3665 = true;
        queue.method_73494(arm, matrices, class_12249.method_75994(skin), light, class_4608.field_21444, null, false, false, -1, null, 0);
    }
}
