// Stand-in for Minecraft 1.21.11's class_5481 (text/OrderedText): plain, called members only.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = visitor -> true; // EMPTY

    boolean accept(class_5224 visitor);
}
