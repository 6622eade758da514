// Stand-in for Minecraft 1.21.11's class_5955 (block/Oxidizable): plain, called members only.
package net.minecraft;

public interface class_5955 {
    public static enum class_5811 implements class_3542 {
        field_28704;
    }
}
