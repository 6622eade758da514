// Stand-in for Minecraft 1.21.11's class_2499 (nbt/NbtList): plain, called members only.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_2499 extends class_2483 {
    private final List<class_2520> values;

    public class_2499() { this(new ArrayList<>()); }
    private class_2499(List<class_2520> values) { this.values = values; }

    @Override public class_2520 get(int i) { return values.get(i); }
    @Override public int size() { return values.size(); }
    @Override public class_2520 set(int i, class_2520 e) { return values.set(i, e); }
    @Override public void add(int i, class_2520 e) { values.add(i, e); }
    @Override public class_2520 remove(int i) { return values.remove(i); }

    public Optional<class_2487> method_10602(int i) { return i >= 0 && i < size() && get(i) instanceof class_2487 c ? Optional.of(c) : Optional.empty(); } // getCompound
    public class_2487 method_68582(int i) { return method_10602(i).orElseGet(class_2487::new); } // getCompoundOrEmpty
    public Optional<String> method_10608(int i) { return i >= 0 && i < size() ? get(i).method_68658() : Optional.empty(); } // getString
    public String method_68577(int i, String fallback) { return method_10608(i).orElse(fallback); } // getString
    public Optional<class_2499> method_36133(int i) { return i >= 0 && i < size() && get(i) instanceof class_2499 l ? Optional.of(l) : Optional.empty(); } // getList
    public int method_68579(int i, int fallback) { // getInt
        return i >= 0 && i < size() ? get(i).method_68600().map(Number::intValue).orElse(fallback) : fallback;
    }

    @Override public byte method_10711() { return LIST; }
    @Override public class_2520 method_10707() { List<class_2520> copy = new ArrayList<>(); for (class_2520 e : values) copy.add(e.method_10707()); return new class_2499(copy); }
    /** Mixed lists are written as lists of compounds, each non-compound wrapped under the key "". */
    @Override public void method_10713(DataOutput out) throws IOException {
        byte type = values.isEmpty() ? END : values.get(0).method_10711();
        boolean mixed = values.stream().anyMatch(e -> e.method_10711() != values.get(0).method_10711());
        out.writeByte(mixed ? COMPOUND : type);
        out.writeInt(values.size());
        for (class_2520 e : values) {
            if (mixed && !(e instanceof class_2487)) { class_2487 w = new class_2487(); w.method_10566("", e); w.method_10713(out); }
            else e.method_10713(out);
        }
    }
    @Override public boolean equals(Object o) { return o instanceof class_2499 l && l.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    /**
     * Uses List.toString, which puts a space after each comma, unlike Minecraft's list text form,
     * which joins elements with a bare comma.
     */
    @Override public String toString() { return values.toString(); }
}
