// Stand-in for Minecraft 1.21.11's class_2509 (nbt/NbtOps): plain, called members only.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509(); // INSTANCE

    protected class_2509() { }
}
