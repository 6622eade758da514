// Stand-in for Minecraft 1.21.11's class_9280 (component/type/CustomModelDataComponent): plain, called members only.
package net.minecraft;

public record class_9280(java.util.List comp_3354) {
}
