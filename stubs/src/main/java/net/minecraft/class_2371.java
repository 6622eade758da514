// Stand-in for Minecraft 1.21.11's class_2371 (util/collection/DefaultedList): plain, called members only.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected class_2371(List<E> list, E defaultValue) { this.list = list; this.defaultValue = defaultValue; }

    /** A growable list without a default. */
    public static <E> class_2371<E> method_10211() { return new class_2371<>(new ArrayList<>(), null); } // of
    /** A list of the given size, filled with the default, whose elements can be set but not added or removed. */
    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E defaultValue) { // ofSize
        Object[] a = new Object[size];
        Arrays.fill(a, defaultValue);
        return new class_2371<>((List<E>) Arrays.asList(a), defaultValue);
    }

    @Override public E get(int i) { return list.get(i); }
    /**
     * A null becomes the default here when there is one; the game's list throws on null instead.
     */
    @Override public E set(int i, E e) { return list.set(i, e == null && defaultValue != null ? defaultValue : e); }
    @Override public void add(int i, E e) { list.add(i, e); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() {
        if (defaultValue == null) list.clear();
        else for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
