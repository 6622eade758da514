// Stand-in for Minecraft 1.21.11's class_1656 (entity/player/PlayerAbilities): plain, called members only.
package net.minecraft;

public class class_1656 {
    public boolean field_7477; // creativeMode
    public boolean field_7479; // flying
}
