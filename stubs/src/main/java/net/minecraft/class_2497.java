// Stand-in for Minecraft 1.21.11's class_2497 (nbt/NbtInt): plain, called members only.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2497 extends class_2514 {
    private final int value;

    private class_2497(int value) { this.value = value; }

    /**
     * Always allocates a new element; Minecraft's NbtInt.of reuses cached elements for small
     * values.
     */
    public static class_2497 method_23247(int value) { return new class_2497(value); } // of
    @Override public Number number() { return value; }
    @Override public byte method_10711() { return INT; }
    @Override public void method_10713(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public String toString() { return Integer.toString(value); }
}
