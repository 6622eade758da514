// Stand-in for Minecraft 1.21.11's class_9276 (component/type/BundleContentsComponent): plain, called members only.
package net.minecraft;

import java.util.List;

public final class class_9276 implements class_5632 {
    public static final class_9276 field_49289 = new class_9276(List.of()); // DEFAULT
    private final List<class_1799> stacks;

    public class_9276(List<class_1799> stacks) { this.stacks = List.copyOf(stacks); }

    public Iterable<class_1799> method_57421() { return stacks; } // iterate
    public int method_57426() { return stacks.size(); } // size
    public boolean method_57427() { return stacks.isEmpty(); } // isEmpty
    @Override public String toString() { return "BundleContents" + stacks; }
}
