// Stand-in for Minecraft 1.21.11's class_2519 (nbt/NbtString): plain, called members only.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) { this.value = value; }

    public static class_2519 method_23256(String value) { return new class_2519(value); } // of
    public String value() { return value; }
    @Override public byte method_10711() { return STRING; }
    @Override public class_2520 method_10707() { return this; }
    @Override public void method_10713(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public Optional<String> method_68658() { return Optional.of(value); }
    @Override public boolean equals(Object o) { return o instanceof class_2519 s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    /**
     * Always quotes with double quotes; the game's escaping may pick single quotes when the string
     * holds a double quote.
     */
    @Override public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
