// Stand-in for Minecraft 1.21.11's class_7469 (network/message/MessageSignatureData): plain, called members only.
package net.minecraft;

public record class_7469(byte[] data) {
}
