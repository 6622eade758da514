// Stand-in for Minecraft 1.21.11's class_2378 (registry/Registry): plain, called members only.
package net.minecraft;

public interface class_2378 extends class_7225.class_7226 {
    default class_2960 method_10221(Object p0) { return null; } // getId
    default boolean method_10250(class_2960 p0) { return false; } // containsId
    default java.util.Optional method_17966(class_2960 p0) { return null; } // getOptionalValue
    default Object method_63535(class_2960 p0) { return null; } // get
}
