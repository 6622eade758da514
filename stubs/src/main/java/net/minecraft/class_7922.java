// Stand-in for Minecraft 1.21.11's class_7922 (registry/DefaultedRegistry): plain, called members only.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
    class_2960 method_10137(); // getDefaultId
}
