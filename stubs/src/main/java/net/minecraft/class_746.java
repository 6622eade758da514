// Stand-in for Minecraft 1.21.11's class_746 (client/network/ClientPlayerEntity): plain, called members only.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_744 field_3913 = new class_744(); // input
    public final class_634 field_3944; // networkHandler

    public class_746(class_638 world, GameProfile profile, class_634 networkHandler) {
        super(world, profile);
        this.field_3944 = networkHandler;
    }

    /** Drops one item of the selected stack, or all of it; false if there was nothing to drop. */
    public boolean method_7290(boolean entireStack) { // dropSelectedItem
        class_1661 inv = method_31548();
        class_1799 stack = inv.method_5438(inv.method_67532());
        if (stack == null || stack.method_7960()) return false;
        // Nothing is sent to the server here, unlike the game, which reports each drop.
        int left = entireStack ? 0 : stack.method_7947() - 1;
        inv.method_5447(inv.method_67532(), left > 0 ? stack.method_46651(left) : class_1799.field_8037);
        method_6104(class_1268.field_5808);
        return true;
    }

    /** Shown in the chat, or above the hotbar when overlay is set. */
    @Override public void method_7353(class_2561 message, boolean overlay) { // sendMessage
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1705 == null) return;
        if (overlay) client.field_1705.method_1758(message, false);
        else client.field_1705.method_1743().method_1812(message);
    }
}
