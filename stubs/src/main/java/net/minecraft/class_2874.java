// Stand-in for Minecraft 1.21.11's class_2874 (world/dimension/DimensionType): plain, called members only.
package net.minecraft;

public record class_2874(boolean comp_643) { // hasCeiling
}
