// Stand-in for Minecraft 1.21.11's class_636 (client/network/ClientPlayerInteractionManager): plain, called members only.
package net.minecraft;

/** What the player does to blocks, items, entities and slots; block actions carry a sequence number. */
public class class_636 {
    /** Progress a breaking block gains per update; a block breaks at 1. */
    public static final float BREAK_STEP = 0.25F;

    private final class_310 client;
    private class_2338 breakingPos;
    private float breakingProgress;

    public class_636(class_310 client) { this.client = client; }

    private class_638 world() { return client.field_1687; }
    private class_746 player() { return client.field_1724; }
    /** The next sequence number of the client's block actions. */
    private void nextSequence() {
        if (world() != null) world().pendingUpdateManager().incrementSequence();
    }

    /** Each tick the server has answered all block actions sent so far. */
    public void tick() {
        class_638 world = world();
        if (world != null && world.pendingUpdateManager().hasPendingSequence()) world.method_41927(world.pendingUpdateManager().method_41942());
    }

    public boolean method_2910(class_2338 pos, class_2350 side) { // attackBlock
        class_638 world = world();
        class_746 player = player();
        if (world == null || player == null) return false;
        nextSequence();
        if (player.method_31549().field_7477) {
            method_2899(pos);
            return true;
        }
        breakingPos = pos.method_10062();
        breakingProgress = 0;
        return true;
    }

    public boolean method_2902(class_2338 pos, class_2350 side) { // updateBlockBreakingProgress
        if (!method_2923() || !breakingPos.equals(pos)) return method_2910(pos, side);
        // Fixed step, so a block breaks on the fourth update; Minecraft adds the block's breaking
        // delta for the player.
        breakingProgress += BREAK_STEP;
        if (breakingProgress >= 1.0F) {
            nextSequence();
            method_2899(pos);
            method_2925();
        }
        return true;
    }

    /** Breaks the block: air takes its place. False if there was nothing to break. */
    public boolean method_2899(class_2338 pos) { // breakBlock
        class_638 world = world();
        if (world == null) return false;
        class_2680 state = world.method_8320(pos);
        if (state == null || state.method_26215()) return false;
        return world.method_30092(pos, class_1937.air(), 11, 512);
    }

    public boolean method_2923() { return breakingPos != null; } // isBreakingBlock
    public void method_2925() { breakingPos = null; breakingProgress = 0; } // cancelBlockBreaking

    /**
     * Uses the held stack on a block: a block item is placed against the side that was hit, an item frame hangs on
     * that side; one is used up.
     */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) { // interactBlock
        class_638 world = world();
        if (world == null) return class_1269.field_5814;
        nextSequence();
        class_1799 stack = player.method_5998(hand);
        if (stack != null && stack.method_7909() == class_1802.field_8143) {
            world.addEntity(new class_1533(world, hit.method_17777().method_10093(hit.side()), hit.side()));
            if (!player.method_31549().field_7477) stack.method_7934(1);
            player.method_6104(hand);
            return class_1269.SUCCESS;
        }
        if (stack == null || stack.method_7960() || !(stack.method_7909() instanceof class_1747 item)) return class_1269.PASS;
        class_2338 at = hit.method_17777().method_10093(hit.side());
        class_2680 there = world.method_8320(at);
        if (there != null && !there.method_26215()) return class_1269.field_5814;
        class_2680 state = item.method_7711().method_9564();
        if (!world.method_30092(at, state, 11, 512)) return class_1269.field_5814;
        if (!player.method_31549().field_7477) stack.method_7934(1);
        player.method_6104(hand);
        return class_1269.SUCCESS;
    }

    /** Uses the held stack in the air; the stand-in's items do nothing there. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) { // interactItem
        nextSequence();
        return class_1269.PASS;
    }

    /** Uses the held stack on an entity: an empty item frame takes one of it (as the frame's own interaction does). */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) { // interactEntity
        class_1799 stack = player.method_5998(hand);
        if (!(entity instanceof class_1533 frame) || !frame.method_6940().method_7960() || stack.method_7960()) return class_1269.PASS;
        frame.setHeldItemStack(stack.method_46651(1));
        if (!player.method_31549().field_7477) stack.method_7934(1);
        return class_1269.SUCCESS;
    }
    /**
     * Always PASS; Minecraft's version lets the entity answer the click, as an armor stand does.
     */
    public class_1269 method_2917(class_1657 player, class_1297 entity, class_3966 hit, class_1268 hand) { return class_1269.PASS; } // interactEntityAtLocation

    public void method_2918(class_1657 player, class_1297 target) { // attackEntity
        player.method_6104(class_1268.field_5808);
        // No damage is dealt; Minecraft's version has the player attack the target.
        if (target instanceof class_1309 living) living.field_6235 = 10;
    }

    /** A stab with a piercing weapon. */
    public void method_75407(class_12125 mode) { // ?
        class_746 player = player();
        if (player != null) player.method_6104(class_1268.field_5808);
    }

    /** A click in the open screen handler's slot, as the server would apply it. */
    public void method_2906(int syncId, int slotId, int button, class_1713 action, class_1657 player) { // clickSlot
        class_1703 handler = player.field_7512;
        if (handler.field_7763 != syncId || slotId < 0 || slotId >= handler.field_7761.size()) return;
        class_1799 inSlot = handler.getSlot(slotId).method_7677();
        // Only these three actions do anything; others, such as a shift click, change nothing,
        // unlike Minecraft.
        switch (action) {
            case field_7790 -> { // pick up or put down: the cursor and the slot trade stacks
                class_1799 cursor = handler.method_34255();
                handler.setCursorStack(inSlot);
                handler.setStackInSlot(slotId, cursor);
            }
            case field_7791 -> { // number key: the slot and a hotbar (or off hand) slot trade stacks
                class_1661 inv = player.method_31548();
                class_1799 other = inv.method_5438(button);
                inv.method_5447(button, inSlot);
                handler.setStackInSlot(slotId, other);
            }
            case field_7795 -> { // throw one, or the whole stack with button 1
                if (!handler.method_34255().method_7960() || inSlot.method_7960()) return;
                int left = button == 1 ? 0 : inSlot.method_7947() - 1;
                handler.setStackInSlot(slotId, left > 0 ? inSlot.method_46651(left) : class_1799.field_8037);
            }
        }
    }
}
