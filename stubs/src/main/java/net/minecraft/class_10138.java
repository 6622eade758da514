// Stand-in for Minecraft 1.21.11's class_10138 (item/consume/TeleportRandomlyConsumeEffect): plain, called members only.
package net.minecraft;

/** Listed only because a render state's field shares its name; nothing of it is called. */
public record class_10138(float comp_3132) { // diameter
}
