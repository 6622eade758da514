// Stand-in for Minecraft 1.21.11's class_9139 (network/codec/PacketCodec): plain, called members only.
package net.minecraft;

public interface class_9139<B, V> {
}
