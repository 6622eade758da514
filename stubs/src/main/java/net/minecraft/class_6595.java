// Stand-in for Minecraft 1.21.11's class_6595 (SaveVersion): plain, called members only.
package net.minecraft;

public record class_6595(int comp_4038, String series) { // id, series
}
