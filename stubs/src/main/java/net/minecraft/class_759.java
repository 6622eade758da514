// Stand-in for Minecraft 1.21.11's class_759 (client/render/item/HeldItemRenderer): plain, called members only.
package net.minecraft;

/** Submits the first-person hands and what they hold. */
public class class_759 {
    private final class_310 client;
    private final class_10442 itemModels;
    private final class_10444 itemState = new class_10444();
    private class_1799 field_4047 = class_1799.field_8037; // mainHand
    private class_1799 field_4048 = class_1799.field_8037; // offHand

    public class_759(class_310 client, class_10442 itemModels) {
        this.client = client;
        this.itemModels = itemModels;
    }

    /** Whether a stack swap needs no equip animation. */
    private boolean method_65910(class_1799 from, class_1799 to) { return from == to; } // shouldSkipHandAnimationOnSwap

    /** Takes over the stacks the player now holds. */
    public void updateHeldItems(class_746 player) {
        class_1799 main = player.method_6047();
        method_65910(field_4047, main);
        field_4047 = main;
        field_4048 = player.method_6079();
    }

    /** Submits both hands. */
    public void method_22976(float tickDelta, class_4587 matrices, class_11659 queue, class_746 player, int light) { // renderItem
        updateHeldItems(player);
        float pitch = player.method_5695(tickDelta);
        // Swing and equip progress are always 0 here, so the hands never swing or lower, unlike
        // the game.
        method_3228(player, tickDelta, pitch, class_1268.field_5808, 0.0F, field_4047, 0.0F, matrices, queue, light);
        method_3228(player, tickDelta, pitch, class_1268.field_5810, 0.0F, field_4048, 0.0F, matrices, queue, light);
    }

    /** Submits one hand: the bare arm when the main hand is empty, else the held stack. */
    private void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress,
                             class_1799 stack, float equipProgress, class_4587 matrices, class_11659 queue, int light) { // renderFirstPersonItem
        boolean main = hand == class_1268.field_5808;
        class_1306 arm = main ? player.method_6068() : player.method_6068().method_5928();
        matrices.method_22903();
        if (stack.method_7960()) {
            if (main && !player.method_5767()) method_3219(matrices, queue, light, swingProgress, equipProgress, arm);
        } else {
            method_3224(matrices, arm, equipProgress);
            method_3233(player, stack, arm == class_1306.field_6183 ? class_811.field_4322 : class_811.field_4321, matrices, queue, light);
        }
        matrices.method_22909();
    }

    /** Moves the pose to where the hand sits, lowered by how far it still has to come up. */
    private void method_3224(class_4587 matrices, class_1306 arm, float equipProgress) { // applyEquipOffset
        int side = arm == class_1306.field_6183 ? 1 : -1;
        matrices.method_46416(side * 0.56F, -0.52F + equipProgress * -0.6F, -0.72F);
    }

    /** Submits the bare arm. */
    private void method_3219(class_4587 matrices, class_11659 queue, int light, float swingProgress, float equipProgress, class_1306 arm) { // renderArmHoldingItem
        method_3224(matrices, arm, equipProgress);
        if (client == null || client.field_1724 == null) return;
        class_897<?, ?> renderer = client.method_1561() == null ? null : client.method_1561().method_3953(client.field_1724);
        if (renderer instanceof class_1007 players) {
            class_2960 skin = players.method_3885(new class_10055());
            if (arm == class_1306.field_6183) players.renderRightArm(matrices, queue, light, skin, true);
            else players.renderLeftArm(matrices, queue, light, skin, true);
        }
    }

    /** Submits a stack as the given display context shows it. */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices, class_11659 queue, int light) { // renderItem
        if (stack.method_7960()) return;
        itemModels.method_65598(itemState, stack, displayContext, null, entity, 0);
        itemState.method_65604(matrices, queue, light, class_4608.field_21444, 0);
    }
}
