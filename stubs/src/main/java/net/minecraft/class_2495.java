// Stand-in for Minecraft 1.21.11's class_2495 (nbt/NbtIntArray): plain, called members only.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class class_2495 extends class_2483 {
    private int[] values;

    public class_2495(int[] values) { this.values = values; }
    public class_2495(List<Integer> values) { this(values.stream().mapToInt(Integer::intValue).toArray()); }

    public int[] method_10588() { return values; } // getIntArray
    @Override public class_2520 get(int i) { return class_2497.method_23247(values[i]); }
    @Override public int size() { return values.length; }
    @Override public class_2520 set(int i, class_2520 e) { class_2520 old = get(i); values[i] = ((class_2514) e).method_10701(); return old; }
    @Override public void add(int i, class_2520 e) {
        int[] n = new int[values.length + 1];
        System.arraycopy(values, 0, n, 0, i); n[i] = ((class_2514) e).method_10701(); System.arraycopy(values, i, n, i + 1, values.length - i);
        values = n;
    }
    @Override public class_2520 remove(int i) {
        class_2520 old = get(i);
        int[] n = new int[values.length - 1];
        System.arraycopy(values, 0, n, 0, i); System.arraycopy(values, i + 1, n, i, values.length - i - 1);
        values = n;
        return old;
    }
    @Override public byte method_10711() { return INT_ARRAY; }
    @Override public class_2520 method_10707() { return new class_2495(values.clone()); }
    @Override public void method_10713(DataOutput out) throws IOException { out.writeInt(values.length); for (int v : values) out.writeInt(v); }
    @Override public boolean equals(Object o) { return o instanceof class_2495 a && Arrays.equals(a.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
    @Override public String toString() { return "[I;" + Arrays.toString(values).replaceAll("[\\[\\] ]", "") + "]"; }
}
