// Stand-in for Minecraft 1.21.11's class_9691 (entity/decoration/BlockAttachedEntity): plain, called members only.
package net.minecraft;

public abstract class class_9691 extends class_1297 {
    protected class_2338 attachedBlockPos;

    protected class_9691(class_1937 world, class_2338 attachedBlockPos) { super(world); this.attachedBlockPos = attachedBlockPos; }

    public class_2338 method_59940() { return attachedBlockPos; } // getAttachedBlockPos
}
