// Stand-in for Minecraft 1.21.11's class_2689 (state/StateManager): plain, called members only.
package net.minecraft;

public class class_2689 {
    public com.google.common.collect.ImmutableList method_11662() { return null; } // getStates
}
