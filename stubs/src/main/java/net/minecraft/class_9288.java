// Stand-in for Minecraft 1.21.11's class_9288 (component/type/ContainerComponent): plain, called members only.
package net.minecraft;

import java.util.List;

public final class class_9288 {
    public static final class_9288 field_49334 = new class_9288(List.of()); // DEFAULT
    private final List<class_1799> stacks;

    private class_9288(List<class_1799> stacks) { this.stacks = List.copyOf(stacks); }

    /**
     * Stacks are not copied here; the game copies each one and drops trailing empty slots.
     */
    public static class_9288 method_57493(List<class_1799> stacks) { return new class_9288(stacks); } // fromStacks
    public Iterable<class_1799> method_59714() { return stacks.stream().filter(s -> !s.method_7960()).toList(); } // iterateNonEmpty
    @Override public String toString() { return "Container" + stacks; }
}
