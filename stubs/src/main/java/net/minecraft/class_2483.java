// Stand-in for Minecraft 1.21.11's class_2483 (nbt/AbstractNbtList): plain, called members only.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;

public abstract class class_2483 extends AbstractList<class_2520> implements class_2520 {
    public class_2520 method_10534(int index) { return get(index); } // get

    /** A byte array element. */
    public static final class Bytes extends class_2483 {
        private byte[] values;

        public Bytes(byte[] values) { this.values = values; }

        public byte[] method_10521() { return values; } // getByteArray
        @Override public class_2520 get(int i) { return new class_2514.Value(BYTE, values[i]); }
        @Override public int size() { return values.length; }
        @Override public class_2520 set(int i, class_2520 e) { class_2520 old = get(i); values[i] = ((class_2514) e).method_10698(); return old; }
        @Override public void add(int i, class_2520 e) {
            byte[] n = new byte[values.length + 1];
            System.arraycopy(values, 0, n, 0, i); n[i] = ((class_2514) e).method_10698(); System.arraycopy(values, i, n, i + 1, values.length - i);
            values = n;
        }
        @Override public class_2520 remove(int i) {
            class_2520 old = get(i);
            byte[] n = new byte[values.length - 1];
            System.arraycopy(values, 0, n, 0, i); System.arraycopy(values, i + 1, n, i, values.length - i - 1);
            values = n;
            return old;
        }
        @Override public byte method_10711() { return BYTE_ARRAY; }
        @Override public class_2520 method_10707() { return new Bytes(values.clone()); }
        @Override public void method_10713(DataOutput out) throws IOException { out.writeInt(values.length); out.write(values); }
        /**
         * Bytes keeps AbstractList's toString and prints [1, 2] rather than the tagged [B;1B,2B]
         * form of Minecraft's byte array element; Longs below does the same.
         */
        @Override public boolean equals(Object o) { return o instanceof Bytes b && Arrays.equals(b.values, values); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
    }

    /** A long array element. */
    public static final class Longs extends class_2483 {
        private long[] values;

        public Longs(long[] values) { this.values = values; }

        public long[] method_10615() { return values; } // getLongArray
        @Override public class_2520 get(int i) { return new class_2514.Value(LONG, values[i]); }
        @Override public int size() { return values.length; }
        @Override public class_2520 set(int i, class_2520 e) { class_2520 old = get(i); values[i] = ((class_2514) e).method_10699(); return old; }
        @Override public void add(int i, class_2520 e) {
            long[] n = new long[values.length + 1];
            System.arraycopy(values, 0, n, 0, i); n[i] = ((class_2514) e).method_10699(); System.arraycopy(values, i, n, i + 1, values.length - i);
            values = n;
        }
        @Override public class_2520 remove(int i) {
            class_2520 old = get(i);
            long[] n = new long[values.length - 1];
            System.arraycopy(values, 0, n, 0, i); System.arraycopy(values, i + 1, n, i, values.length - i - 1);
            values = n;
            return old;
        }
        @Override public byte method_10711() { return LONG_ARRAY; }
        @Override public class_2520 method_10707() { return new Longs(values.clone()); }
        @Override public void method_10713(DataOutput out) throws IOException { out.writeInt(values.length); for (long v : values) out.writeLong(v); }
        @Override public boolean equals(Object o) { return o instanceof Longs b && Arrays.equals(b.values, values); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
    }
}
