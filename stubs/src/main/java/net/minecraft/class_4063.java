// Stand-in for Minecraft 1.21.11's class_4063 (client/option/CloudRenderMode): plain, called members only.
package net.minecraft;

/** How clouds are drawn. */
public enum class_4063 implements class_3542 {
    OFF, FAST, FANCY;

    /**
     * Gives "off" and "fancy" here; Minecraft saves OFF and FANCY as "false" and "true".
     */
    @Override public String method_15434() { return name().toLowerCase(java.util.Locale.ROOT); } // asString
}
