// Stand-in for Minecraft 1.21.11's class_2568 (text/HoverEvent): plain, called members only.
package net.minecraft;

public interface class_2568 {
    record class_10613(class_2561 value) implements class_2568 { // ShowText
    }
}
