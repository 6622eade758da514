// Stand-in for Minecraft 1.21.11's class_9290 (component/type/LoreComponent): plain, called members only.
package net.minecraft;

public record class_9290(java.util.List comp_2400) {
}
