// Stand-in for Minecraft 1.21.11's class_637 (client/network/ClientCommandSource): plain, called members only.
package net.minecraft;

public class class_637 {
}
