// Stand-in for Minecraft 1.21.11's class_1657 (entity/player/PlayerEntity): plain, called members only.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_11890 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    public final class_1723 field_7498; // playerScreenHandler
    public class_1703 field_7512; // currentScreenHandler
    public int field_7520; // experienceLevel

    protected class_1657(class_1937 world, GameProfile profile) {
        this.world = world;
        this.profile = profile;
        this.uuid = profile.id();
        this.field_7498 = new class_1723(inventory);
        this.field_7512 = field_7498;
    }

    public GameProfile method_7334() { return profile; } // getGameProfile
    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.name()); } // getName
    public class_1661 method_31548() { return inventory; } // getInventory
    public class_1656 method_31549() { return abilities; } // getAbilities
    public double method_55754() { return abilities.field_7477 ? 5.0 : 4.5; } // getBlockInteractionRange
    public boolean method_21823() { return method_18276(); } // shouldCancelInteraction
    @Override public float method_5751() { return method_18276() ? 1.27F : pose == class_4050.field_18078 ? 0.2F : 1.62F; } // getStandingEyeHeight

    @Override public class_1799 method_6118(class_1304 slot) { return inventory.equipped(slot); } // getEquippedStack
    @Override public void equipStack(class_1304 slot, class_1799 stack) { inventory.equip(slot, stack); }

    /** A message for this player; players without a screen of their own drop it. */
    public void method_7353(class_2561 message, boolean overlay) { } // sendMessage

    /** Back to the player's own inventory screen handler. */
    public void closeHandledScreen() { field_7512 = field_7498; }
}
