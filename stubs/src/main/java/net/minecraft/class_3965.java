// Stand-in for Minecraft 1.21.11's class_3965 (util/hit/BlockHitResult): plain, called members only.
package net.minecraft;

public class class_3965 extends class_239 {
    public class_2338 method_17777() { return null; } // getBlockPos
}
