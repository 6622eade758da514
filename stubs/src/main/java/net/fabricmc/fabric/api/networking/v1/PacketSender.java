// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender: no member is called.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Has no members here; Fabric API's declares methods for sending packets.
 */
public interface PacketSender {
}
