// Stand-in for Minecraft 1.21.11's class_1935 (item/ItemConvertible): plain, called members only.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389(); // asItem
}
