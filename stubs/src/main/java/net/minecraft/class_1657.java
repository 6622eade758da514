// Stand-in for Minecraft 1.21.11's class_1657 (entity/player/PlayerEntity): plain, called members only.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    public class_1723 field_7498; // playerScreenHandler
    public class_1703 field_7512; // currentScreenHandler
    public int field_7520; // experienceLevel
    public boolean method_21823() { return false; } // shouldCancelInteraction
    public class_1661 method_31548() { return null; } // getInventory
    public class_1656 method_31549() { return null; } // getAbilities
    public double method_55754() { return 0; } // getBlockInteractionRange
    public com.mojang.authlib.GameProfile method_7334() { return null; } // getGameProfile
    public void method_7353(class_2561 p0, boolean p1) { } // sendMessage
}
