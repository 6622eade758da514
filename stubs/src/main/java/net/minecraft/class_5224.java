// Stand-in for Minecraft 1.21.11's class_5224 (text/CharacterVisitor): plain, called members only.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
