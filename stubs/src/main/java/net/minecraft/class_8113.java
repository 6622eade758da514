// Stand-in for Minecraft 1.21.11's class_8113 (entity/decoration/DisplayEntity): plain, called members only.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    public static class class_8123 extends class_8113 {
    }
}
