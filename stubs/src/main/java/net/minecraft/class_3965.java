// Stand-in for Minecraft 1.21.11's class_3965 (util/hit/BlockHitResult): plain, called members only.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed, insideBlock;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this(true, pos, side, blockPos, insideBlock);
    }
    private class_3965(boolean hit, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        this.missed = !hit;
        this.side = side;
        this.blockPos = blockPos;
        this.insideBlock = insideBlock;
    }

    /** A result that hit no block: the ray ended at pos. */
    public static class_3965 missed(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(false, pos, side, blockPos, false);
    }

    public class_2338 method_17777() { return blockPos; } // getBlockPos
    public class_2350 side() { return side; }
    public boolean insideBlock() { return insideBlock; }
    @Override public class_239.class_240 method_17783() { return missed ? class_240.field_1333 : class_240.field_1332; } // getType
}
