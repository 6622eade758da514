// Stand-in for Minecraft 1.21.11's class_4063 (client/option/CloudRenderMode): plain, called members only.
package net.minecraft;

public enum class_4063 implements class_3542 {
    ;
}
