// Stand-in for Minecraft 1.21.11's class_10138 (item/consume/TeleportRandomlyConsumeEffect): plain, called members only.
package net.minecraft;

public record class_10138() {
    public static class_9139 field_53820; // PACKET_CODEC
}
