// Stand-in for Minecraft 1.21.11's class_337 (client/gui/hud/BossBarHud): plain, called members only.
package net.minecraft;

public class class_337 {
    public java.util.Map field_2060; // bossBars
}
