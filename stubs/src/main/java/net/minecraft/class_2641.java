// Stand-in for Minecraft 1.21.11's class_2641 (network/packet/s2c/play/CommandTreeS2CPacket): plain, called members only.
package net.minecraft;

public class class_2641 {
}
