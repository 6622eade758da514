// Stand-in for Minecraft 1.21.11's class_2487 (nbt/NbtCompound): plain, called members only.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class class_2487 implements class_2520 {
    /**
     * Keys keep their insertion order here, so getKeys, write and toString follow the order of the
     * puts; Minecraft's compound holds a hash map, whose order does not follow insertion.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() { }

    public Set<String> method_10541() { return entries.keySet(); } // getKeys
    public int method_10546() { return entries.size(); } // getSize
    public boolean method_33133() { return entries.isEmpty(); } // isEmpty
    public boolean method_10545(String key) { return entries.containsKey(key); } // contains
    public class_2520 method_10580(String key) { return entries.get(key); } // get
    public class_2520 method_10566(String key, class_2520 value) { // put
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return entries.put(key, value);
    }
    public void method_10551(String key) { entries.remove(key); } // remove

    public void method_10567(String key, byte v) { method_10566(key, new class_2514.Value(BYTE, v)); } // putByte
    public void method_10575(String key, short v) { method_10566(key, new class_2514.Value(SHORT, v)); } // putShort
    public void method_10569(String key, int v) { method_10566(key, class_2497.method_23247(v)); } // putInt
    public void method_10544(String key, long v) { method_10566(key, new class_2514.Value(LONG, v)); } // putLong
    public void method_10548(String key, float v) { method_10566(key, new class_2514.Value(FLOAT, v)); } // putFloat
    public void method_10549(String key, double v) { method_10566(key, new class_2514.Value(DOUBLE, v)); } // putDouble
    public void method_10556(String key, boolean v) { method_10567(key, (byte) (v ? 1 : 0)); } // putBoolean
    public void method_10582(String key, String v) { method_10566(key, class_2519.method_23256(v)); } // putString
    public void method_10570(String key, byte[] v) { method_10566(key, new class_2483.Bytes(v)); } // putByteArray
    public void method_10539(String key, int[] v) { method_10566(key, new class_2495(v)); } // putIntArray
    public void method_10564(String key, long[] v) { method_10566(key, new class_2483.Longs(v)); } // putLongArray

    private Optional<Number> number(String key) { class_2520 e = entries.get(key); return e == null ? Optional.empty() : e.method_68600(); }
    public Optional<Integer> method_10550(String key) { return number(key).map(Number::intValue); } // getInt
    public int method_68083(String key, int fallback) { return method_10550(key).orElse(fallback); } // getInt
    public Optional<Long> method_10537(String key) { return number(key).map(Number::longValue); } // getLong
    public long method_68080(String key, long fallback) { return method_10537(key).orElse(fallback); } // getLong
    public Optional<Boolean> method_10577(String key) { return number(key).map(n -> n.byteValue() != 0); } // getBoolean
    public boolean method_68566(String key, boolean fallback) { return method_10577(key).orElse(fallback); } // getBoolean
    public Optional<String> method_10558(String key) { class_2520 e = entries.get(key); return e == null ? Optional.empty() : e.method_68658(); } // getString
    public String method_68564(String key, String fallback) { return method_10558(key).orElse(fallback); } // getString
    public Optional<class_2487> method_10562(String key) { return entries.get(key) instanceof class_2487 c ? Optional.of(c) : Optional.empty(); } // getCompound
    public class_2487 method_68568(String key) { return method_10562(key).orElseGet(class_2487::new); } // getCompoundOrEmpty
    public Optional<class_2499> method_10554(String key) { return entries.get(key) instanceof class_2499 l ? Optional.of(l) : Optional.empty(); } // getList
    public class_2499 method_68569(String key) { return method_10554(key).orElseGet(class_2499::new); } // getListOrEmpty
    public Optional<int[]> method_10561(String key) { return entries.get(key) instanceof class_2495 a ? Optional.of(a.method_10588()) : Optional.empty(); } // getIntArray
    public Optional<byte[]> method_10547(String key) { return entries.get(key) instanceof class_2483.Bytes a ? Optional.of(a.method_10521()) : Optional.empty(); } // getByteArray
    public Optional<long[]> method_10565(String key) { return entries.get(key) instanceof class_2483.Longs a ? Optional.of(a.method_10615()) : Optional.empty(); } // getLongArray

    @Override public byte method_10711() { return COMPOUND; }
    @Override public class_2487 method_10707() { return method_10553(); }
    public class_2487 method_10553() { class_2487 c = new class_2487(); entries.forEach((k, v) -> c.entries.put(k, v.method_10707())); return c; } // copy
    @Override public void method_10713(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            out.writeByte(e.getValue().method_10711());
            out.writeUTF(e.getKey());
            e.getValue().method_10713(out);
        }
        out.writeByte(END);
    }
    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    /**
     * Keys are joined unquoted, unlike Minecraft's compound, whose text form quotes any key
     * holding characters other than letters, digits and ._+-, so a key "a b" prints here as {a
     * b:…}.
     */
    @Override public String toString() {
        return entries.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
