// Stand-in for Minecraft 1.21.11's class_5481 (text/OrderedText): plain, called members only.
package net.minecraft;

public interface class_5481 {
}
