// Stand-in for Minecraft 1.21.11's class_2586 (block/entity/BlockEntity): plain, called members only.
package net.minecraft;

public abstract class class_2586 {
    protected final class_2338 field_11867; // pos
    protected class_1937 field_11863; // world
    private class_2680 cachedState;
    protected boolean field_11865; // removed

    /**
     * Takes no block entity type, unlike Minecraft's constructor.
     */
    protected class_2586(class_2338 pos, class_2680 state) { this.field_11867 = pos; this.cachedState = state; }

    public class_1937 method_10997() { return field_11863; } // getWorld
    public void method_31662(class_1937 world) { this.field_11863 = world; } // setWorld
    public class_2338 method_11016() { return field_11867; } // getPos
    public class_2680 method_11010() { return cachedState; } // getCachedState
    public void method_31664(class_2680 state) { this.cachedState = state; } // setCachedState
    public boolean method_11015() { return field_11865; } // isRemoved
    public void method_11012() { this.field_11865 = true; } // markRemoved
    public void method_10996() { this.field_11865 = false; } // cancelRemoval
}
