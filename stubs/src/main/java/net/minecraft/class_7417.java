// Stand-in for Minecraft 1.21.11's class_7417 (text/TextContent): plain, called members only.
package net.minecraft;

public interface class_7417 {
}
